/*
 * Keeps an anonymous account identity (user id, password, zid) for the app and turns it into a
 * session token. On construction, restore loads the identity from shared preferences, or else from
 * a DES-encrypted file on external storage, or else asks a mapping server keyed by the device's
 * ANDROID_ID. Whichever source yields an identity, connect then runs registerDevice (when no user
 * id exists) or issueToken, and both report back through an AnonymousAuthListener. A complete
 * identity is copied to every store it was missing from, and its mapping is posted to the server
 * through the shared static ZidClient. The client and the outer instance write each other's state,
 * so restore must bind them with setupClient before any request starts.
 */
package com.meldelix.core.anon;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.internal.Utility;
import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.game.ConfigManager;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.helper.WozPermissionHelper;
import com.meldelix.lh.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one anonymous identity for one app id; the nested ZidClient reads and rewrites its private
 * fields directly.
 */
public class AnonymousAuth {


    /**
     * Network client for the mapping server. It keeps a back reference to the AnonymousAuth whose
     * fields it reads and fills in, plus the listener to hand to connect once a lookup settles.
     */
    private static class ZidClient extends BaseClient{
        @Override
        public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> actualDispatch) {
            return actualDispatch;
        }

        /**
         * Read when a lookup callback runs, not when the request is sent, so clearing it later
         * stops any pending lookup from calling connect.
         */
        private AnonymousAuthListener pListener;
        private AnonymousAuth pAuth;

        public ZidClient(Context context) {
            super(context);

        }

        /**
         * Rebinds the single static client to the latest AnonymousAuth instance; a later instance
         * replaces both references for every instance.
         */
        public void setupClient(AnonymousAuthListener anonymousAuthListener, AnonymousAuth anonymousAuth){
            pListener = anonymousAuthListener;
            pAuth = anonymousAuth;
        }

        /**
         * Posts the current uid, password and zid under this device's ANDROID_ID so that a later
         * install on the same device can fetch them. It returns without sending anything unless
         * all four values are non-empty, and the response is only logged.
         */
        public void saveSessionDataToServer(){
            String deviceId = Settings.Secure.getString(WozContextHelper.INSTANCE.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A mapping with any blank part would be stored as-is on the server, so the whole call
            // is skipped instead.
            if (deviceId.isEmpty() || pAuth.mPassword.isEmpty() ||
                    pAuth.mUserId.isEmpty() || pAuth.mZid.isEmpty()){
                return;
            }
            try{
                Random generator = new Random();
                Map<String, String> mapping = new LinkedHashMap<>();
                mapping.put("action", "setMapping");
                mapping.put("ad_id", deviceId);
                mapping.put("auth_user_hash", this.pAuth.mPassword);
                mapping.put("auth_user_id", this.pAuth.mUserId);
                mapping.put("auth_zid", this.pAuth.mZid);
                mapping.put("client_id", ClientIdUtil.getClientId(WozContextHelper.INSTANCE.getApplicationContext()));
                // nextInt(999999) gives a value from 0 to 999998, which varies the request and
                // therefore its hash on every call.
                mapping.put("r", Integer.toString(generator.nextInt(999999)));
                mapping.put("sku_key", ConfigManager.appConfig.SkuId);
                mapping.put("sn_id", "24");
                // salted hash over the parameter values
                StringBuilder sb = new StringBuilder();
                // The hash input is every parameter value in this fixed order with the salt
                // between neighbours, for example "setMapping" + salt + deviceId + salt + … +
                // "24". The order must stay aligned with the server, and adding a parameter means
                // adding it here too.
                sb.append(mapping.get("action")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("ad_id")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("auth_user_hash")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("auth_user_id")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("auth_zid")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("client_id")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("r")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("sku_key")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("sn_id"));
                // The MD5 digest is computed before "h" is added, so the hash never covers itself.
                String hash = Utility.md5hash(sb.toString());
                mapping.put("h", hash);

                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // The user agent is the app store id, one space, then the platform's http.agent
                // system property.
                headers.put("User-Agent", ConfigManager.appConfig.AppStoreId + " " + System.getProperties().getProperty("http.agent"));

                Log.w("AnonymousAuth.java saveSessionDataToServer", ConfigManager.appConfig.ZidServerURL);

                // Fire-and-forget: neither outcome changes state or calls the listener.
                ResponseListener<HttpEntity> respListener = new ResponseListener<HttpEntity>() {
                    @Override
                    public void onError(int errorCode, String errorMessage, HttpEntity data) {
                        Log.d("zidClient onError", errorMessage);
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, HttpEntity response) {
                        try {
                            Log.d("zidClient onSuccess", EntityUtils.toString(response));
                        }
                        catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                };

                // The parameters are sent as a form-encoded body in the map's insertion order.
                HttpPostRequest httpPostRequest = new HttpPostRequest(ConfigManager.appConfig.ZidServerURL, headers, Utils.buildQueryString(mapping).getBytes(), respListener);
                // Marked immediate and executed with this client as the owner, so it bypasses
                // preQueueDispatch batching as far as the flag allows.
                httpPostRequest.setIsImmediate(true);
                ConnectionManager.INSTANCE.executeRequest(httpPostRequest, this);
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }

        /**
         * Looks up a stored identity for this device on the mapping server and fills pAuth from
         * it. When no lookup can be made, or the lookup fails, it falls back to a fresh random
         * password with no user id, so connect goes down the registerDevice path.
         */
        public void retrieveSessionDataFromServer(){
            String deviceId = Settings.Secure.getString(WozContextHelper.INSTANCE.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // No device id or no network: skip the lookup entirely.
            if (deviceId.isEmpty() || !com.meldelix.game.ConnectionManager.isConnected(WozContextHelper.INSTANCE.getApplicationContext())){
                // A password that is already present is kept, and in that case connect is not
                // called from here at all.
                if (TextUtils.isEmpty(this.pAuth.mPassword)){
                    // The UUID text is lowercased and its dashes stripped, giving 32 hex
                    // characters, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
                    // 123e4567e89b12d3a456426614174000.
                    this.pAuth.mPassword = UUID.randomUUID().toString();
                    this.pAuth.mPassword = this.pAuth.mPassword.toLowerCase(Locale.getDefault());
                    this.pAuth.mPassword = this.pAuth.mPassword.replace("-","");
                    if (this.pListener != null) {
                        this.pAuth.connect(this.pListener);
                    }
                }
                return;
            }
            try{
                Random generator = new Random();
                Map<String, String> mapping = new LinkedHashMap<>();
                // getMapping hashes only the six identifying values; the auth fields are not sent
                // in a lookup.
                mapping.put("action", "getMapping");
                mapping.put("ad_id", deviceId);
                mapping.put("client_id", ClientIdUtil.getClientId(WozContextHelper.INSTANCE.getApplicationContext()));
                mapping.put("r", Integer.toString(generator.nextInt(999999)));
                mapping.put("sku_key", ConfigManager.appConfig.SkuId);
                mapping.put("sn_id", "24");
                // salted hash over the parameter values
                StringBuilder sb = new StringBuilder();
                // Same salted ordering rule as in saveSessionDataToServer, over the shorter
                // parameter list.
                sb.append(mapping.get("action")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("ad_id")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("client_id")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("r")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("sku_key")).append(ZID_SERVER_SALT);
                sb.append(mapping.get("sn_id"));
                String hash = Utility.md5hash(sb.toString());
                mapping.put("h", hash);

                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("User-Agent", ConfigManager.appConfig.AppStoreId + " " + System.getProperties().getProperty("http.agent"));
                Log.w("AnonymousAuth.java:retrieveSessionDataFromServer", ConfigManager.appConfig.ZidServerURL);

                ResponseListener<HttpEntity> respListener = new ResponseListener<HttpEntity>() {
                    @Override
                    public void onError(int errorCode, String errorMessage, HttpEntity data) {
                        // On a failed request, connect runs only if a new password had to be made.
                        // An existing password leaves the flow waiting with no callback.
                        if (TextUtils.isEmpty(pAuth.mPassword)){
                            pAuth.mPassword = UUID.randomUUID().toString();
                            pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                            pAuth.mPassword = pAuth.mPassword.replace("-","");
                            if (pListener != null) {
                                pAuth.connect(pListener);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, HttpEntity response) {
                        try {
                            // A body of "null" or "error", in any letter case, means there is no
                            // usable mapping; any other body must be JSON.
                            String resp = EntityUtils.toString(response);
                            if (!resp.equalsIgnoreCase(ZID_SERVER_RESPONSE_EMPTY) && !resp.equalsIgnoreCase(ZID_SERVER_RESPONSE_ERROR)) {
                                JSONObject entityJSON = new JSONObject(resp);
                                // getString throws when a key is absent, so a partial object can
                                // leave mPassword set from the server while the uid and zid keep
                                // their earlier values. The catch below then keeps that password.
                                pAuth.mPassword = entityJSON.getString(ZID_SERVER_AUTH_HASH);
                                pAuth.mUserId = entityJSON.getString(ZID_SERVER_AUTH_UID );
                                pAuth.mZid = entityJSON.getString(ZID_SERVER_AUTH_ZID);
                                // A mapping with any empty part is dropped entirely. The uid and
                                // zid are cleared and a new password is generated, so connect
                                // registers a fresh device rather than reusing half an identity.
                                if (TextUtils.isEmpty(pAuth.mPassword) ||
                                        TextUtils.isEmpty(pAuth.mUserId) ||
                                        TextUtils.isEmpty(pAuth.mZid)) {
                                    pAuth.mUserId = "";
                                    pAuth.mZid = "";
                                    pAuth.mPassword = UUID.randomUUID().toString();
                                    pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                                    pAuth.mPassword = pAuth.mPassword.replace("-","");
                                }
                            }else if (TextUtils.isEmpty(pAuth.mPassword)){
                                // No mapping stored: keep an existing password, otherwise create
                                // one for registration.
                                pAuth.mPassword = UUID.randomUUID().toString();
                                pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                                pAuth.mPassword = pAuth.mPassword.replace("-","");
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            // Unparseable body: same rule, a password is created only if none
                            // exists.
                            if (TextUtils.isEmpty(pAuth.mPassword)) {
                                pAuth.mPassword = UUID.randomUUID().toString();
                                pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                                pAuth.mPassword = pAuth.mPassword.replace("-","");
                            }
                        }
                        finally {
                            // Runs after every success-path outcome, parsed or not, so connect
                            // always follows a completed lookup unless the listener has been
                            // cleared.
                            if (pListener != null) {
                                pAuth.connect(pListener);
                            }
                        }
                    }
                };
                HttpPostRequest httpPostRequest = new HttpPostRequest(ConfigManager.appConfig.ZidServerURL, headers, Utils.buildQueryString(mapping).getBytes(), respListener);
                httpPostRequest.setIsImmediate(true);
                ConnectionManager.INSTANCE.executeRequest(httpPostRequest, this);
            }
            catch (Exception err) {
                err.printStackTrace();
                // A failure while building or sending the request gets the same fallback as an
                // offline device: a new password and connect, but only when none existed.
                if (TextUtils.isEmpty((pAuth.mPassword))) {
                    pAuth.mPassword = UUID.randomUUID().toString();
                    pAuth.mPassword = pAuth.mPassword.toLowerCase(Locale.getDefault());
                    pAuth.mPassword = pAuth.mPassword.replace("-","");
                    if (pListener != null) {
                        pAuth.connect(pListener);
                    }
                }
            }
        }
    }

    /**
     * Bridges results to native code by calling notifyComplete with the stored pointer.
     */
    public static class AnonymousAuthJNIListener implements AnonymousAuthListener {

        /**
         * Implemented natively. The token and the error are mutually exclusive: the unused one is
         * passed as null.
         */
        private native void notifyComplete(long responsePointer, String token, String error, int error_code) ;
        // this one is for internal use
        private long mResponsePointer = 0;
        @Override
        public void onError(int errorCode, String errorDescription) {
            notifyComplete(mResponsePointer, null, errorDescription, errorCode);

        }

        @Override
        public void onSuccess(String zid) {
            Log.d(TAG, " ok we are calling onSuccess " + mResponsePointer);
            // Success is signalled with error code -1 and a null error, and the zid is passed in
            // the token slot.
            notifyComplete(mResponsePointer, zid, null, -1);

        }
    }

    /**
     * Receives the final outcome of connect, registerDevice, issueToken or getTokenInfo; each path
     * ends in at most one of these calls.
     */
    public interface AnonymousAuthListener {
        /**
         * Called when auth request succeeds
         *
         */
        void onSuccess(String zid);

        /**
         * Called when dapi request fails
         *
         * @param errorCode    The error code
         * @param errorText    The error text
         */
        void onError(int errorCode, String errorText);

    }

    private static final String IMEI_SALT = "338246824";
    private static final String TAG = AnonymousAuth.class.getSimpleName();
    private static final String FILE_PATH = "/Extras/ZDK";

    /**
     * JSON keys of the mapping server's getMapping response.
     */
    private static final String ZID_SERVER_AUTH_HASH = "auth_user_hash";
    private static final String ZID_SERVER_AUTH_UID = "auth_user_id";
    private static final String ZID_SERVER_AUTH_ZID = "auth_zid";
    private static final String ZID_SERVER_ACTION = "action";
    private static final String ZID_SERVER_CLIENT_ID = "client_id";
    private static final String ZID_SERVER_HASH = "h";
    private static final String ZID_SERVER_REQUEST = "r";
    private static final String ZID_SERVER_SKU = "sku_key";
    private static final String ZID_SERVER_SNID = "sn_id";
    private static final String ZID_SERVER_ADID = "ad_id";

    /**
     * Salt placed between parameter values before MD5 hashing for the mapping server; changing it
     * breaks hash checks against that server.
     */
    private static final String ZID_SERVER_SALT = "UJM%$KAdDFJab";

    /**
     * Exact response bodies, compared ignoring case, that mean no mapping is available.
     */
    private static final String ZID_SERVER_RESPONSE_EMPTY = "null";
    private static final String ZID_SERVER_RESPONSE_ERROR = "error";

    private static final int MAGIC_KEY = 338246824;

    /**
     * DAPI method names sent to the auth endpoint.
     */
    private static final String ISSUE_TOKEN = "auth.issueToken";
    private static final String REGISTER_DEVICE = "auth.registerDevice";
    private static final String GET_TOKEN_INFO = "auth.getTokenInfo";

    /**
     * Keys inside the encrypted external-storage JSON.
     */
    private static final String KEY_PASSWORD = "pwd";
    private static final String KEY_USER_ID = "uid";
    private static final String KEY_ZID = "zid";

    /**
     * Keys used both in shared preferences and in DAPI request and response JSON.
     */
    private static final String USERID_KEY = "userId";
    private static final String PASSWORD_KEY = "password";
    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String APP_ID_KEY = "appId";
    private static final String EXPIRES_KEY = "expires";
    private static final String TOKEN_KEY = "token";
    private static final String ZID_KEY = "zid";

    /**
     * Shared preferences file holding the identity, the token and its expiry.
     */
    public final static String PREFERENCES_FILE_NAME = "anon_prefs";
    public final static String PREFERENCES_BACKUP_KEY = "anon_prefs_backup";

    private final Context mContext;
    private final String mUrl;
    private final String mAppId;

    /**
     * The identity triple is valid only when all three are non-empty (see hasValidData). The token
     * and expiry come from issueToken.
     */
    private String mUserId;
    private String mZid;
    private String mExpires;
    private String mToken;
    private String mPassword;

    private boolean mNeedsBackup;

    /**
     * One client shared by every instance. It takes the application context from WozContextHelper
     * when this class is first loaded, so that helper must already hold a context by then.
     */
    private static final ZidClient mClient = new ZidClient(WozContextHelper.INSTANCE.getApplicationContext());

    /**
     * Uses a fixed default endpoint; see the four-argument constructor for validation and startup.
     */
    public AnonymousAuth(Context context, String appId, AnonymousAuthListener listener) {
        this(context, "https://api.vendor.example/", appId, listener);
    }

    /**
     * Validates its input, then immediately begins restoring the identity, which may start network
     * requests and later call the listener.
     */
    public AnonymousAuth(Context context, String url, String appId, AnonymousAuthListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Need a context to get anonymous zid");
        }

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("The url cannot be empty");
        }

        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("The appId cannot be empty");
        }

        // Only the application context is kept, so no activity is held by this long-lived object.
        mContext = context.getApplicationContext();
        mUrl = url;
        mAppId = appId;

        // ensure that connection manager initialized
        ConnectionManager.INSTANCE.init(mContext);

        // restore
        restore(listener);
    }

    /**
     * Derives the DES key from the salt constant followed by ANDROID_ID. Encryption and decryption
     * both call this, so any change here makes previously written files unreadable.
     */
    private SecretKey generateKey() throws InvalidKeyException, UnsupportedEncodingException,
            InvalidKeySpecException, NoSuchAlgorithmException {

        String seed = IMEI_SALT + "" + Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The seed text is encoded as UTF-8 bytes to form the DES key material.
        DESKeySpec keySpec = new DESKeySpec(seed.getBytes("UTF8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(keySpec);

        return key;
    }

    /**
     * Builds the external-storage path from the fixed sub-path, plus "/appId" when an app id is
     * given. With null it is just the shared directory.
     */
    private File getStorageDirectoryFile(String appId) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_PATH
                + (appId != null ? "/" + appId : ""));
    }

    /**
     * False if any of uid, password or zid is null or empty; the token is not considered.
     */
    private boolean hasValidData() {
        return (mUserId == null || mUserId.isEmpty() ||
                mPassword == null || mPassword.isEmpty() ||
                mZid == null || mZid.isEmpty()) ? false : true;
    }

    /**
     * Reads and decrypts the external backup and loads the identity into the fields only when all
     * three values are non-empty. Any failure, including a bad key or padding, a missing file or
     * bad JSON, is swallowed and returns false with the fields untouched.
     */
    private boolean restoreFromExternal() {

        try {
            Log.d("AnonymousAuth", "restoreFromExternal");

            // Reading is gated on the write permission as well.
            if (!WozPermissionHelper.INSTANCE.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                return false;
            }

            // state
            String state = Environment.getExternalStorageState();

            // ensure readable
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // read from file
                String data = FileUtils.readTextFile(getStorageDirectoryFile(mAppId));

                // did we read any data?
                if (data != null) {
                    // decrypt
                    Cipher cipher;
                    // Plain "DES" picks the provider's default mode and padding; it must match the
                    // transformation used in saveToExternal.
                    cipher = Cipher.getInstance("DES");
                    SecretKey key = generateKey();
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    // The file holds Base64 text of the ciphertext; it is decoded before
                    // decryption.
                    byte[] clear = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
                    JSONObject json = new JSONObject(new String(clear));

                    // extract data
                    String uid = json.optString(KEY_USER_ID, "");
                    String pwd = json.optString(KEY_PASSWORD, "");
                    String zid = json.optString(KEY_ZID, "");

                    // Check for data
                    if (uid.isEmpty() || pwd.isEmpty() || zid.isEmpty()) {
                        // An incomplete record counts as no backup, and the fields are not
                        // touched.
                        return false;
                    }

                    // save
                    mUserId = uid;
                    // The fields are assigned only after every value has been checked, so a
                    // failure never leaves them half-replaced.
                    mPassword = pwd;
                    mZid = zid;

                    return true;
                }
            }
        } catch (Exception err) {
        }

        return false;
    }

    /**
     * Missing keys load as null, which hasValidData treats as invalid. The token and expiry are
     * restored alongside the identity.
     */
    private void restoreFromPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        mUserId = prefs.getString(USERID_KEY, null);
        mPassword = prefs.getString(PASSWORD_KEY, null);
        mZid = prefs.getString(ZID_KEY, null);
        mToken = prefs.getString(TOKEN_KEY, null);
        mExpires = prefs.getString(EXPIRES_KEY, null);
    }

    /**
     * Encrypts uid, password and zid into the file named after the app id. It first runs
     * restoreFromExternal, so an already complete external record replaces the in-memory uid,
     * password and zid before they are written back. Errors are swallowed and return false.
     */
    private boolean saveToExternal() {

        try {
            Log.d("AnonymousAuth", "saveToExternal");

            if (!WozPermissionHelper.INSTANCE.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                return false;
            }

            // load any existing external data
            restoreFromExternal();

            // state
            String state = Environment.getExternalStorageState();

            // ensure writable
            if (Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // write to storage
                File dir = getStorageDirectoryFile(null);

                // create the directory
                if (FileUtils.createDirectories(dir, "")) {
                    // create json
                    JSONObject store = new JSONObject();
                    // A null field is stored as an absent key, which restoreFromExternal reads
                    // back as empty and rejects.
                    store.put(KEY_USER_ID, mUserId);
                    store.put(KEY_PASSWORD, mPassword);
                    store.put(KEY_ZID, mZid);

                    // encrypt
                    Cipher cipher;
                    // Same transformation and key derivation as restoreFromExternal, so the two
                    // stay symmetrical.
                    cipher = Cipher.getInstance("DES");
                    SecretKey key = generateKey();
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    byte[] crypt = cipher.doFinal(store.toString().getBytes("UTF8"));
                    // Base64 makes the ciphertext storable as text; the DEFAULT flag inserts line
                    // breaks, which decode accepts.
                    String data = Base64.encodeToString(crypt, Base64.DEFAULT);

                    // save to file
                    FileUtils.saveToFile(dir, mAppId, data.getBytes(), false);

                    // True means the directory was available and the write was attempted.
                    return true;
                }
            }
        }
        catch (Exception err) {
        }

        return false;
    }

    /**
     * Writes all five values, including the token and expiry; null values are stored as null
     * strings.
     */
    private void saveToPreferences() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USERID_KEY, mUserId);
        editor.putString(PASSWORD_KEY, mPassword);
        editor.putString(ZID_KEY, mZid);
        editor.putString(TOKEN_KEY, mToken);
        editor.putString(EXPIRES_KEY, mExpires);
        SharedPreferencesCompat.apply(editor);
    }

    private boolean saveToServer() {

        return false;
    }

    /**
     * The user id alone selects the path. Without one, registerDevice obtains an id and zid and
     * then calls issueToken; with one, issueToken is called directly with the stored uid and
     * password.
     */
    public void connect(final AnonymousAuthListener listener) {
        // do we have an userid
        if (TextUtils.isEmpty(mUserId)) {
            // register
            registerDevice(listener);
        } else {
            // refresh
            issueToken(listener);
        }
    }

    public String getExpires() {
        return mExpires;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Sends the current token to auth.getTokenInfo. The request carries the token both in the JSON
     * body and quoted as a separate argument, for example abc becomes "abc", along with the zid.
     */
    public void getTokenInfo(final AnonymousAuthListener listener) {
        // get json
        JSONObject data = new JSONObject();

        // create data
        try {
            data.put(TOKEN_KEY, mToken);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "JSONException occurred when creating the dapi request");
        }

        try {
            // create request
            DAPIRequest request = new DAPIRequest(mUrl, GET_TOKEN_INFO, data.toString(), mAppId,
                    SocialUtil.SNID.Anonymous, JSONObject.quote(mToken), mZid, new ResponseListener<DAPIResponse>() {

                private static final long serialVersionUID = 3944549047404139846L;

                @Override
                public void onError(int errorCode, String errorText, DAPIResponse data) {
                    Log.v(TAG, "getTokenInfo error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \""
                            + errorText + "\", data=\"" + data + "\"");
                    listener.onError(errorCode, errorText);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, DAPIResponse data) {

                    // A null response or one flagged unsuccessful is reported as error code 0.
                    if (data == null || !data.isSuccess()) {
                        Log.e(TAG, "dapi response was null or not successful");
                        listener.onError(0, "dapi response was null or not successful");
                        return;
                    }

                    // log
                    Log.v(TAG, "getTokenInfo success at " + new Date() + ": responseCode=" + statusCode + "\", data=\""
                            + data.toString() + "\"");


                }
            });

            // execute
            ConnectionManager.INSTANCE.executeRequest(request, null);

        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "Exception occurred when creating the dapi request");
        }
    }

    public String getUserId() {
        return mUserId;
    }

    public String getZid() {
        return mZid;
    }

    /**
     * Exchanges the stored uid and password for a token and expiry, checks that the returned zid
     * matches the stored one, then records the token in the anonymous user session before
     * reporting success.
     */
    void issueToken(final AnonymousAuthListener listener) {
        // get json
        JSONObject data = new JSONObject();

        // create data
        try {
            // The password travels in the request body; the uid must be non-empty for a meaningful
            // call.
            data.put(USERID_KEY, mUserId);
            data.put(PASSWORD_KEY, mPassword);
            data.put(APP_ID_KEY, mAppId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "JSONException occurred when creating the dapi request");
            return;
        }

        try {

            // create request
            DAPIRequest request = new DAPIRequest(mUrl, ISSUE_TOKEN, data.toString(), mAppId,
                    SocialUtil.SNID.Anonymous, null, new ResponseListener<DAPIResponse>() {

                private static final long serialVersionUID = 8960914613485088987L;

                @Override
                public void onError(int errorCode, String errorText, DAPIResponse data) {
                    Log.v(TAG, "issueToken error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \""
                            + errorText + "\", data=\"" + data + "\"");
                    listener.onError(errorCode, errorText);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, DAPIResponse data) {
                    // A null or unsuccessful response is reported as error code 0.
                    if (data == null || !data.isSuccess()) {
                        Log.e(TAG, "dapi response was null or not successful");
                        listener.onError(0, "dapi response was null or not successful");
                        return;
                    }

                    // log (the response carries the token, so it is left out)
                    Log.v(TAG, "issueToken success at " + new Date() + ": responseCode=" + statusCode);

                    // get json object
                    try {
                        // parse response
                        JSONObject json = data.getDataJSONObject();

                        // get fields
                        mToken = json.getString(TOKEN_KEY);
                        // The token and expiry are stored before the zid check, so they stay set
                        // even when a mismatch is reported.
                        mExpires = json.getString(EXPIRES_KEY);
                        String zid = json.getString(ZID_KEY);

                        // A different zid means the credentials belong to another account. The
                        // error is reported and no session is created or updated.
                        if (!mZid.equals(zid)) {
                            Log.v(TAG, "issueToken zid mismatch error: expected " + mZid + ", got " + zid);
                            listener.onError(0, "issueToken zid mismatch error: expected " + mZid + ", got " + zid);
                            return;
                        }

                        // user session
                        UserSessionManager manager = UserSessionManager.getInstance(mContext);

                        // has session?
                        if (manager.hasSession(SocialUtil.SNID.Anonymous)) {
                            // we have a session, update the data
                            AnonUserSession session = (AnonUserSession)manager.getSession(SocialUtil.SNID.Anonymous);
                            // An existing session keeps its identity and only gets the new token
                            // and expiry.
                            session.update(mToken, mExpires);
                        } else {
                            // create a new session
                            AnonUserSession session = new AnonUserSession(mZid, mAppId, mUserId, mPassword, mToken, mExpires);
                            // First token for this run: a session is built from the full identity
                            // and the new token.
                            manager.addSession(SocialUtil.SNID.Anonymous, session);
                        }

                        // call listener
                        listener.onSuccess(zid);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        listener.onError(0, "Json exception occured while parsing the dapi response");
                    }
                }
            });

            // execute
            ConnectionManager.INSTANCE.executeRequest(request, null);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "Exception occurred when creating the dapi request");
        }
    }

    /**
     * Registers a new anonymous account by sending only the password. The server returns the zid
     * and user id, which are persisted through save before issueToken runs, so the identity
     * survives even if the token request fails.
     */
    void registerDevice(final AnonymousAuthListener listener) {
        // get json
        JSONObject data = new JSONObject();
        // create data
        try {
            // create json
            data.put(PASSWORD_KEY, mPassword);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "JSONException occurred when creating the dapi request");
            return;
        }

        try {

            // create request
            DAPIRequest request = new DAPIRequest(mUrl, REGISTER_DEVICE, data.toString(), mAppId,
                    new ResponseListener<DAPIResponse>() {

                private static final long serialVersionUID = -4010081181896915311L;

                @Override
                public void onError(int errorCode, String errorText, DAPIResponse data) {
                    Log.v(TAG, "registerDevice error at " + new Date() + ": errorCode=" + errorCode + ", errorMessage: \""
                            + errorText + "\", data=\"" + data + "\"");
                    // The response data is appended after a newline so the caller sees the
                    // server's detail.
                    listener.onError(errorCode, errorText + "\n" + data);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, DAPIResponse data) {

                    if (data == null || !data.isSuccess()) {
                        Log.e(TAG, "dapi response was null or not successful");
                        listener.onError(0, "dapi response was null or not successful");
                        return;
                    }

                    // log
                    Log.v(TAG, "registerDevice success at " + new Date() + ": responseCode=" + statusCode + "\", data=\""
                            + data.toString() + "\"");

                    // set data
                    try {
                        // parse response
                        JSONObject json = data.getDataJSONObject();

                        // get fields
                        mZid = json.getString(ZID_KEY);
                        // If either key is missing, parsing stops here, the error is reported and
                        // nothing is saved.
                        mUserId = json.getString(USERID_KEY);

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        listener.onError(0, "Json exception occured while parsing the dapi response");
                        return;
                    }

                    // save
                    save();

                    // register
                    issueToken(listener);
                }
            });


            // execute
            ConnectionManager.INSTANCE.executeRequest(request, null);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError(0, "Exception occured while making the dapi request");
        }
    }

    /**
     * Chooses where the identity comes from. Valid preferences are backed up externally and to the
     * mapping server. A complete external file is copied into preferences and sent to the server.
     * With neither, the server lookup decides and calls connect from its callbacks.
     */
    void restore(AnonymousAuthListener anonymousAuthListener) {
        // setup client
        mClient.setupClient(anonymousAuthListener, this);

        // restore from preferences
        restoreFromPreferences();

        // do we have valid data?
        if (hasValidData()) {
            // back up to external storage
            saveToExternal();

            // Pushes the mapping so a reinstall can recover it even after local storage is
            // cleared.
            mClient.saveSessionDataToServer();

            // connect
            connect(anonymousAuthListener);
        }
        else if (restoreFromExternal()) {
            // save into preferences
            saveToPreferences();

            // The file was the only intact copy, so preferences and the server are refreshed from
            // it.
            mClient.saveSessionDataToServer();

            // connect
            connect(anonymousAuthListener);
        }
        else {
            // No local identity: connect is not called here, but from the lookup's callbacks or
            // fallback.
            mClient.retrieveSessionDataFromServer();
        }
    }

    /**
     * Persists the identity to preferences first, then to the external file, then to the mapping
     * server.
     */
    void save() {
        // preferences
        saveToPreferences();

        // external storage
        saveToExternal();

        // Clears the client's listener before posting, so a lookup response that is still pending
        // will no longer call connect.
        mClient.setupClient(null, this);
        mClient.saveSessionDataToServer();
    }
}
