/*
 * Keeps the anonymous login's zid, user ID, password, token and expiry in the most recently
 * constructed instance, which static methods reach through Instance. While no instance exists, the
 * getters return empty strings and the other static methods do nothing. updateSessionData stores
 * new values, saves them to a private preferences file and creates or refreshes the Anonymous
 * session in UserSessionManager. restoreSessionData reloads the values from that file, and reset
 * blanks them and writes the blanks to disk synchronously. Every save also tells BackupManager
 * that the preferences changed.
 */
package com.meldelix.game;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.helper.WozContextHelper;

public class AnonymousChannel implements SocialNetworkChannel {
    public static final String PREFERENCES_FILE_NAME = "anon_prefs";
    public static final String PREFERENCES_BACKUP_KEY = "anon_prefs_backup";
    private static final String PREFERENCES_USERID_KEY = "userId";
    private static final String PREFERENCES_PASSWORD_KEY = "password";
    private static final String PREFERENCES_ZID_KEY = "zid";
    private static final String PREFERENCES_TOKEN_KEY = "token";
    private static final String PREFERENCES_EXPIRES_KEY = "expires";
    // Singleton instance
    public static AnonymousChannel Instance;

    /** @return The ZID */
    public static String getZid() {
        // Returns "" only when there is no instance; with an instance, the field can still be null
        // before any restore or update.
        return Instance != null ? Instance.mZid : "";
    }

    /** @return The user ID */
    public static String getUid() {
        return Instance != null ? Instance.mUserId : "";
    }

    public static String getToken() {
        return Instance != null ? Instance.mToken : "";
    }

    public static String getExpires() {
        return Instance != null ? Instance.mExpires : "";
    }

    public static String getPassword() {
        return Instance != null ? Instance.mPassword : "";
    }

    public static String getAdId() {
        // The value is the device's Android ID.
        return Settings.Secure.getString(WozContextHelper.INSTANCE.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static final String KEY_ZID = "zid";
    private static final String KEY_USER_ID = "uid";
    private static final String KEY_PASSWORD = "pwd";

    private static final String FILE_PATH = "/Extras/ZDK";

    private static final int MAGIC_KEY = 338246824;

    private String mToken;
    private String mExpires;
    private String mUserId;

    private String mPassword;

    private String mZid;
    private Context mContext;

    /**
     * Each new instance replaces the static singleton, so the last channel constructed is the one
     * all static methods use.
     */
    public AnonymousChannel(Context context) {
        super();
        Instance = this;
        mContext = context;
    }

    /**
     * Stores empty strings rather than removing keys and commits synchronously, so the cleared
     * state is on disk when this returns; a later restore then reports false.
     */
    public static void reset() {
        if (Instance != null) {
            Instance.mZid = "";
            Instance.mToken = "";
            Instance.mExpires = "";
            Instance.mUserId = "";
            Instance.mPassword = "";

            Instance.saveToPreferences(true);
        }
    }

    /**
     * Returns false when no instance exists or the stored credentials are incomplete.
     */
    public static boolean restoreSessionData() {
        if (Instance != null) {
            return Instance.restoreFromPreferences();
        }

        return false;
    }

    /**
     * In-memory fields are set first so the save writes the new values. An existing Anonymous
     * session gets only the new token and expiry; otherwise a new session is built from all values
     * plus the configured app ID.
     */
    public static void updateSessionData(String zid, String uid, String pwd, String token, String expires) {
        if (Instance != null) {
            Instance.mZid = zid;
            Instance.mUserId = uid;
            Instance.mPassword = pwd;
            Instance.mToken = token;
            Instance.mExpires = expires;

            Instance.saveToPreferences();

            UserSessionManager userSessionManager = UserSessionManager.getInstance(Instance.mContext);
            if (userSessionManager != null) {
                if (userSessionManager.hasSession(SocialUtil.SNID.Anonymous)) {
                    ((AnonUserSession) userSessionManager.getSession(SocialUtil.SNID.Anonymous)).update(token, expires);
                } else {
                    AnonUserSession session = new AnonUserSession(zid, ConfigManager.appConfig.MeldelixAppId, uid, pwd, token, expires);
                    userSessionManager.addSession(SocialUtil.SNID.Anonymous, session);
                }
            }
        }
    }

    /**
     * All five fields are overwritten even when the result is false. Only user ID, password and
     * zid must be non-null and non-empty; token and expiry may be missing.
     */
    private boolean restoreFromPreferences() {
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        mUserId = prefs.getString(PREFERENCES_USERID_KEY, null);
        mPassword = prefs.getString(PREFERENCES_PASSWORD_KEY, null);
        mZid = prefs.getString(PREFERENCES_ZID_KEY, null);
        mToken = prefs.getString(PREFERENCES_TOKEN_KEY, null);
        mExpires = prefs.getString(PREFERENCES_EXPIRES_KEY, null);

        if (mUserId == null || mUserId.isEmpty() || mPassword == null || mPassword.isEmpty() || mZid == null || mZid.isEmpty()) {
            return false;
        }

        return true;
    }

    private void saveToPreferences() {
        saveToPreferences(false);
    }

    /**
     * True commits to disk before returning; false hands the editor to
     * SharedPreferencesCompat.apply.
     */
    private void saveToPreferences(boolean bSynchronizeToDisk) {
        final SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(PREFERENCES_USERID_KEY, mUserId);
        editor.putString(PREFERENCES_PASSWORD_KEY, mPassword);
        editor.putString(PREFERENCES_ZID_KEY, mZid);
        editor.putString(PREFERENCES_TOKEN_KEY, mToken);
        editor.putString(PREFERENCES_EXPIRES_KEY, mExpires);

        if (bSynchronizeToDisk) {
            editor.commit();
        } else {
            SharedPreferencesCompat.apply(editor);
        }

        // This method just notifies backupmanager that a change in sharedprefs
        // has happened.
        // backup can potentially happen sometime in the future.
        BackupManager.dataChanged(mContext.getPackageName());
    }

    /**
     * Has an empty body, so activity results are ignored for this channel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
