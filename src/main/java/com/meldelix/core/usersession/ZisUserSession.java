package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session for MeldelixGameAccount; same layout as the anonymous session, with a password and a string
 * expiry.
 */
public class ZisUserSession extends UserSession {

    private static final String TAG = ZisUserSession.class.getSimpleName();

    public static final String PASSWORD_KEY = "password";

    String mPassword;
    public String mTokenExpires;

        public ZisUserSession(String zid, String appId, String userId, String password, String accessToken, String expiresTime) {
        super(zid, appId, userId);
        init(password, accessToken, expiresTime);
    }

    /**
     * Restores from serialize() output, though the manager's restore never builds this type, so a
     * saved one is not reloaded.
     */
    ZisUserSession(String val) {
        super(val);
        try {
            JSONObject json = new JSONObject(val);
            mZid = json.getString(ZID_KEY);
            mAppId = json.getString(APP_ID_KEY);
            mUserId = json.getString(USER_ID_KEY);
            // The password key is optional; if any of the other five is missing the error is logged
            // and the fields stay partly unset.
            init(json.optString(PASSWORD_KEY, null), json.getString(TOKEN_KEY), json.getString(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void init(String password, String accessToken, String expiresTime) {
        mPassword = password;
        mToken = accessToken;
        mTokenExpires = expiresTime;
        mSnId = SocialUtil.SNID.MeldelixGameAccount;
    }

    @Override
    String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(ZID_KEY, mZid);
            json.put(APP_ID_KEY, mAppId);
            json.put(USER_ID_KEY, mUserId);
            // The password is kept in memory only; the persisted JSON holds the token.
            json.put(TOKEN_KEY, mToken);
            json.put(EXPIRES_KEY, mTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return json.toString();
    }

    @Override
    public HashMap<String, Object> getSessionMap() {
        HashMap<String, Object> sessionMap = new HashMap<String, Object>();
        sessionMap.put(ZID_KEY, mZid);
        sessionMap.put(USER_ID_KEY, mUserId);
        sessionMap.put(TOKEN_KEY, mToken);
        // Throws if the expiry is null or not a plain integer string.
        sessionMap.put(EXPIRES_KEY, Long.parseLong(mTokenExpires));
        return sessionMap;
    }

    /**
     * Replaces only the token and expiry; the caller must save again to persist them.
     */
    public void update(String accessToken, String expiresTime) {
        mToken = accessToken;
        mTokenExpires = expiresTime;
    }
}
