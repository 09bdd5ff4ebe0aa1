package com.meldelix.game;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.Map;

/**
 * Simple key-value store persisted in shared preferences.
 */
public class MeldelixKeyStore {

    public static MeldelixKeyStore Instance;

    private Map<String, String> mValues;
    private Context mContext;

    private Boolean mRestored = false;
    private static final int MAGIC_KEY = 338246824;

    private static final String FILE_PATH = "/Extras/MeldelixKeyStore";
    public static final String PREFERENCES_FILE_NAME = "zyngakeystore_prefs";
    public static final String PREFERENCES_BACKUP_KEY = "zyngakeystore_prefs_backup";
    private static final String PREFERENCES_MELDELIX_ACCOUNTS_V2_KEY = "zyngakeystore";

    public MeldelixKeyStore(Context context) {
        // The static methods act on the most recently constructed store.
        Instance = this;
        mValues = new Hashtable<>();
        mContext = context;
    }

    //
    // Pass-through
    //

    /**
     * Returns the value that was previously stored for a given key.
     *
     * @param key - String name of the key used to store the value.
     * @return String value for this key, or null if not found.
     */
    public static String getValue(String key) {
        if (Instance.mValues == null) {
            Instance.mValues = new Hashtable<>();
        }

        // mRestored stays false in this class, so every getValue and setValue rereads the map from
        // preferences first.
        if (!Instance.mRestored) {
            restoreSessionData();
        }

        return Instance != null ? Instance.mValues.get(key) : "";
    }

    /**
     * Sets a value in the store; if the key already exists, it will be replaced with the new value.
     * A null value removes the key. Entries are persisted to shared preferences.
     *
     * @param key   - String name of the key to be used to store the value.
     * @param value - String value to be stored.
     */
    public static void setValue(String key, String value) {
        if (Instance.mValues == null) {
            Instance.mValues = new Hashtable<>();
        }

        if (!Instance.mRestored) {
            restoreSessionData();
        }

        if (Instance != null) {
            if (Instance.mValues.get(key) != null) {
                Instance.mValues.remove(key);
            }

            // Hashtable rejects null values, so a null value is stored as the key's absence.
            if (value != null) {
                Instance.mValues.put(key, value);
            }

            Instance.saveToPreferences();
        }
    }

    public static void reset() {
        if (Instance != null) {
            Instance.mValues = new Hashtable<>();
            Instance.saveToPreferences();
        }
    }

    public static boolean restoreSessionData() {
        if (Instance != null) {
            return Instance.restoreFromPreferences();
        }

        return false;
    }

    //
    // Helpers
    //

    private boolean restoreFromPreferences() {
        boolean ret = false;

        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String data = pref.getString(PREFERENCES_MELDELIX_ACCOUNTS_V2_KEY, null);

        if (data != null) {
            Gson gson = new GsonBuilder().create();
            // The saved map replaces mValues wholesale, so entries held only in memory are
            // dropped. A stored JSON null gives a null map and leaves mValues as it was.
            Map<String, String> collection = gson.fromJson(data, new TypeToken<Map<String, String>>(){}.getType());
            if (collection != null) {
                mValues = collection;
            }
        }

        // True only when data was stored and the restored map is non-empty, so after reset the
        // saved "{}" yields false.
        if(data != null && mValues.size() > 0) {
            ret = true;
        }

        return ret;
    }

    private void saveToPreferences() {
        Gson gson = new GsonBuilder().create();
        String data = gson.toJson(mValues);

        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putString(PREFERENCES_MELDELIX_ACCOUNTS_V2_KEY, data);
            // commit writes synchronously before the backup service is told the data changed.
            editor.commit();
            BackupManager.dataChanged(mContext.getPackageName());
        }
    }

}
