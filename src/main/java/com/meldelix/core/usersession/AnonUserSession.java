/*
 * Holds the anonymous network's login: user ids, an access token, an expiry kept as a string, and
 * an optional password. A session is built either from values at login or from the JSON that
 * serialize wrote earlier, which UserSessionManager reads back from preferences. update later
 * swaps in a fresh token and expiry while keeping the password.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonUserSession extends UserSession {

    private static final String TAG = AnonUserSession.class.getSimpleName();

    public static final String PASSWORD_KEY = "password";

    String mPassword;
    public String mTokenExpires;

        public AnonUserSession(String zid, String appId, String userId, String password, String accessToken, String expiresTime) {
        super(zid, appId, userId);
        init(password, accessToken, expiresTime);
    }

    /**
     * Parses JSON produced by serialize; on any JSONException it only logs, so init may never run
     * and mSnId, mToken and mTokenExpires stay null.
     */
    AnonUserSession(String val) {
        super(val);
        try {
            JSONObject json = new JSONObject(val);
            mZid = json.getString(ZID_KEY);
            mAppId = json.getString(APP_ID_KEY);
            mUserId = json.getString(USER_ID_KEY);
            // The password key is optional; getString fails if any of the other five is absent,
            // so JSON written by another session type will not load here.
            init(json.optString(PASSWORD_KEY, null), json.getString(TOKEN_KEY), json.getString(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void init(String password, String accessToken, String expiresTime) {
        mPassword = password;
        mToken = accessToken;
        mTokenExpires = expiresTime;
        mSnId = SocialUtil.SNID.Anonymous;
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
        // Long.parseLong turns the string expiry into a number, for example "3600" becomes 3600L;
        // a null or non-numeric expiry throws NumberFormatException here. The app id is not put in
        // this map.
        sessionMap.put(EXPIRES_KEY, Long.parseLong(mTokenExpires));
        return sessionMap;
    }

    /**
     * The password is left as it was.
     */
    public void update(String accessToken, String expiresTime) {
        mToken = accessToken;
        mTokenExpires = expiresTime;
    }
}
