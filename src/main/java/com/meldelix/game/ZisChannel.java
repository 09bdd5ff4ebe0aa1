/*
 * Keeps the game-account session (zid, user id, password, token, expiry) in static-reachable
 * fields and persists it in two places: private shared preferences and a DES-encrypted,
 * Base64-encoded file on external storage. The constructor publishes itself as Instance, and every
 * static method works through that Instance or falls back to an empty or false result.
 * restoreSessionData reads preferences first and uses the external file only when preferences lack
 * a complete login. updateSessionData writes both stores and then creates or refreshes the
 * matching session in UserSessionManager, while reset blanks all fields and writes the blanks to
 * both stores.
 */
package com.meldelix.game;

import android.Manifest;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.usersession.ZisUserSession;
import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.helper.WozPermissionHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public class ZisChannel implements SocialNetworkChannel {
    public static ZisChannel Instance;

    private String mZid;
    private String mToken;
    private String mExpires;
    private String mUserId;
    private String mPassword;
    private Context mContext;

    /**
     * Combined with the device's ANDROID_ID in generateKey, so the same key is rebuilt for writing
     * and reading the external file.
     */
    private static final int MAGIC_KEY = 338246824;

    private static final String KEY_ZID = "zid";
    private static final String KEY_USER_ID = "uid";
    private static final String KEY_PASSWORD = "pwd";
    /**
     * Relative to the external storage root; the app id from ConfigManager is used as the file
     * name inside this directory.
     */
    private static final String FILE_PATH = "/Extras/ZDK";

    public static final String PREFERENCES_FILE_NAME = "zis_prefs";
    public static final String PREFERENCES_BACKUP_KEY = "zis_prefs_backup";
    private static final String PREFERENCES_ZID_KEY = "zid";
    private static final String PREFERENCES_TOKEN_KEY = "token";
    private static final String PREFERENCES_EXPIRES_KEY = "expires";
    private static final String PREFERENCES_USERID_KEY = "userId";
    private static final String PREFERENCES_PASSWORD_KEY = "password";

    /**
     * Each construction replaces Instance, so the most recently created channel serves all static
     * calls.
     */
    public ZisChannel(Context context) {
        Instance = this;
        mContext = context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    //
    // Pass-through
    //

    public static String getZid() {
        // These getters return "" only when there is no Instance; before a restore or update the
        // fields can still be null.
        return Instance != null ? Instance.mZid : "";
    }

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

    /**
     * Does not depend on Instance, since it reads ANDROID_ID through the application context held
     * by WozContextHelper.
     */
    public static String getAdId() {
        return Settings.Secure.getString(
                    WozContextHelper.INSTANCE.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID
                );
	}

    /**
     * Writing blanks rather than clearing keys means a later restore finds empty strings, which
     * both restore paths reject, so the device reads as having no session.
     */
    public static void reset() {
        if (Instance != null) {
            Instance.mZid = "";
            Instance.mToken ="";
            Instance.mExpires = "";
            Instance.mUserId  = "";
            Instance.mPassword = "";
            Instance.saveToPreferences();
            Instance.saveToExternal();
        }
    }

    /**
     * The preferences path counts as success only with non-empty user id, password and zid;
     * otherwise the external file is tried, and its result is returned.
     */
    public static boolean restoreSessionData() {
        if (Instance != null) {
            if (!Instance.restoreFromPreferences()) {
                return Instance.restoreFromExternal();
            }

            return true;
        }

        return false;
    }

    /**
     * Fields are replaced even with null arguments, and both stores are written before the session
     * manager is touched.
     */
    public static void updateSessionData(String zid, String userId, String password, String token, String expires) {
        if (Instance != null) {
            Instance.mZid = zid;
            Instance.mUserId = userId;
            Instance.mPassword = password;
            Instance.mToken  = token;
            Instance.mExpires = expires;
            Instance.saveToPreferences();
            Instance.saveToExternal();

            // An existing session only has its token and expiry refreshed; a new one is built from
            // all five values plus the configured app id.
            UserSessionManager usm = UserSessionManager.getInstance(Instance.mContext);
            if (usm != null) {
                boolean hasZisSession = usm.hasSession(SocialUtil.SNID.MeldelixGameAccount);
                ZisUserSession session = null;
                if (hasZisSession) {
                    session = (ZisUserSession)usm.getSession(SocialUtil.SNID.MeldelixGameAccount);
                    session.update(token, expires);
                } else {
                    session = new ZisUserSession(zid, ConfigManager.appConfig.MeldelixAppId,
                                                 userId, password, token, expires);
                    usm.addSession(SocialUtil.SNID.MeldelixGameAccount, session);
                }
            }
        }
    }

    //
    // Helpers
    //

    private boolean restoreFromPreferences() {
        // Overwrites all five fields from preferences even on failure, so a failed read leaves
        // nulls behind for the external fallback to fill partly.
        boolean ret = false;

        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        mUserId = pref.getString(PREFERENCES_USERID_KEY, null);
        mPassword = pref.getString(PREFERENCES_PASSWORD_KEY, null);
        mZid = pref.getString(PREFERENCES_ZID_KEY, null);
        mToken = pref.getString(PREFERENCES_TOKEN_KEY, null);
        mExpires = pref.getString(PREFERENCES_EXPIRES_KEY, null);

        // Token and expiry are not required here; a stored login with no token still counts as
        // restored.
        if (mUserId != null && !mUserId.isEmpty() &&
            mPassword != null && !mPassword.isEmpty() &&
            mZid != null && !mZid.isEmpty()) {
            ret = true;
        }

        return ret;
    }

    private void saveToPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putString(PREFERENCES_USERID_KEY, mUserId);
            editor.putString(PREFERENCES_PASSWORD_KEY, mPassword);
            editor.putString(PREFERENCES_ZID_KEY, mZid);
            editor.putString(PREFERENCES_TOKEN_KEY, mToken);
            editor.putString(PREFERENCES_EXPIRES_KEY, mExpires);
            editor.commit();
            BackupManager.dataChanged(mContext.getPackageName());
        }
    }

    /**
     * Any failure, including a missing file, a wrong key or bad JSON, is caught and returns false,
     * leaving the fields as they were.
     */
    private boolean restoreFromExternal() {
        boolean retVal = false;

        try {
            if (WozPermissionHelper.INSTANCE.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String state = Environment.getExternalStorageState();
                // Reading accepts read-only media, unlike saving, which needs writable media.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

                    final File directory = getStorageDirectoryFile(ConfigManager.appConfig.MeldelixAppId);

                    // The path from getStorageDirectoryFile with the app id is the file that
                    // saveToExternal writes, not a directory.
                    String encodedValues = FileUtils.readTextFile(directory);
                    if(encodedValues != null) {
                        Cipher cipher = Cipher.getInstance("DES");
                        cipher.init(Cipher.DECRYPT_MODE, generateKey());
                        byte[] bytes = Base64.decode(encodedValues, Base64.DEFAULT);
                        byte[] decryptedBytes = cipher.doFinal(bytes);

                        JSONObject json = new JSONObject(new String(decryptedBytes));
                        // Only user id, password and zid are stored in the file, so token and
                        // expiry keep whatever the preferences restore left in them.
                        String userId = json.optString(KEY_USER_ID, "");
                        String password = json.optString(KEY_PASSWORD, "");
                        String zid = json.optString(KEY_ZID, "");

                        if (!userId.isEmpty() && !password.isEmpty() && !zid.isEmpty()) {
                            mUserId = userId;
                            mPassword = password;
                            mZid = zid;
                            retVal = true;
                        }
                    }
                }
            }
        }
        catch (Exception e) {

        }

        return retVal;
    }

    /**
     * Like the restore path, any exception yields false and the file is left untouched; the result
     * is ignored by both callers.
     */
    private boolean saveToExternal() {
        boolean retVal = false;

        try {
            if (WozPermissionHelper.INSTANCE.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

                    // Passing null gives the bare directory, which must exist before the app-id
                    // file is written inside it.
                    final File rootDirectory = getStorageDirectoryFile(null);
                    if (FileUtils.createDirectories(rootDirectory, "")) {

                        JSONObject json = new JSONObject();
                        json.put(KEY_USER_ID, mUserId);
                        json.put(KEY_PASSWORD, mPassword);
                        json.put(KEY_ZID, mZid);

                        Cipher cipher = Cipher.getInstance("DES");
                        cipher.init(Cipher.ENCRYPT_MODE, generateKey());

                        byte[] bytes = json.toString().getBytes("UTF8");
                        byte[] encryptedBytes = cipher.doFinal(bytes);
                        String encodedValues = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

                        // The Base64 text is written in the platform default charset, which the
                        // restore path reads back before decoding.
                        FileUtils.saveToFile(rootDirectory, ConfigManager.appConfig.MeldelixAppId, encodedValues.getBytes(), false);

                        retVal = true;
                    }

                }
            }
        }
        catch (Exception e) {

        }

        return retVal;
    }

    /**
     * For example, a sub-directory "abc" yields the external root path followed by
     * "/Extras/ZDK/abc", and null yields ".../Extras/ZDK".
     */
    private File getStorageDirectoryFile(String subDirectory) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_PATH + (subDirectory != null ? "/" + subDirectory : ""));
    }

    private SecretKey generateKey()
            throws InvalidKeyException, UnsupportedEncodingException, InvalidKeySpecException,
                    NoSuchAlgorithmException {

        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The key string is the decimal text of MAGIC_KEY followed by ANDROID_ID, encoded as UTF-8
        // for DESKeySpec.
        String keyValue = String.valueOf(MAGIC_KEY) + androidId;

        DESKeySpec keySpec = new DESKeySpec(keyValue.getBytes("UTF8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(keySpec);

        return key;
    }

}
