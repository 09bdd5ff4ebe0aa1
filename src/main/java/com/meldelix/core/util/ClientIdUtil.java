package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.wizardofoz.R;

/**
 * Lazily resolves one client id per process, held in a static field, with an explicit id winning
 * over a backed-up one and both winning over the bundled resource.
 */
public class ClientIdUtil {

    private static final String TAG = ClientIdUtil.class.getSimpleName();

    private static String mClientId;

    public static final String BACKUP_PERFERENCES_FILE_NAME = "clientid_preferences";

    private static final String CLIENT_ID_KEY = "uuid";

    public static String getClientId(Context context) {

        // Only the first call, or a call after the static field is lost, reads preferences; later
        // calls return the cached value without touching storage.
        if (null == mClientId) {
            // mClientId not set, so restore it from backup preferences
            mClientId = restore(context);
            // Falls back to the resource only when no id was ever stored, so the resource value is
            // never written back to preferences.
            if (null == mClientId) {
                // Nothing backed up, so pick it up from resources.
                mClientId = context.getResources().getString(R.string.client_id);
            }
        }

        // If mClientId is not null => either games sets the value, or we have backed up value or resource value
        Log.d(TAG, "getClientId " + mClientId);
        return mClientId;
    }

    /**
     * Writes preferences asynchronously, so a later restore in the same process could read before
     * the write lands; the in-memory value covers that gap.
     */
    public static void setClientId(Context context, String clientId) {
        // Back it up to preferences.
        SharedPreferences.Editor editor = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(CLIENT_ID_KEY, clientId);
        SharedPreferencesCompat.apply(editor);

        Log.d(TAG, "Backing up locally in shared preferences: uuid value: " + clientId);

        // Also set the local value in memory
        mClientId = clientId;
    }

    /**
     * Returns null when the key is absent, which is what lets getClientId fall through to the
     * resource.
     */
    private static String restore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        String clientId = prefs.getString(CLIENT_ID_KEY, null);

        Log.d(TAG, "Retrieving key: " + CLIENT_ID_KEY + " with value: " + clientId);
        return clientId;
    }
}
