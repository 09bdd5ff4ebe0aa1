/*
 * Holds a Google Play login with the same layout as the Facebook session: user ids, an access
 * token and an expiry as a long, tagged with the GooglePlay network id. Instances come from values
 * at sign-in or from serialize's JSON when UserSessionManager restores saved sessions, and update
 * refreshes token and expiry.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayUserSession extends UserSession {

    private static final String TAG = GooglePlayUserSession.class.getSimpleName();
    public long mAccessTokenExpires;

    public GooglePlayUserSession(String zid, String appId, String userId, String accessToken, long expiresAt) {
        super(zid, appId, userId);
        init(accessToken, expiresAt);
    }

    /**
     * All five keys must be present. A JSONException is logged and swallowed, so a failed parse
     * yields an object whose mSnId is null and whose expiry is 0.
     */
    GooglePlayUserSession(String val) {
        super(val);
        try {
            JSONObject json = new JSONObject(val);
            mZid = json.getString(ZID_KEY);
            mAppId = json.getString(APP_ID_KEY);
            mUserId = json.getString(USER_ID_KEY);
            init(json.getString(TOKEN_KEY), json.getLong(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void init(String accessToken, long expiresAt) {
        mToken = accessToken;
        mAccessTokenExpires = expiresAt;
        mSnId = SocialUtil.SNID.GooglePlay;
    }

    @Override
    String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(ZID_KEY, mZid);
            json.put(APP_ID_KEY, mAppId);
            json.put(USER_ID_KEY, mUserId);
            json.put(TOKEN_KEY, mToken);
            json.put(EXPIRES_KEY, mAccessTokenExpires);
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
        // Expiry goes in as a boxed Long, and the app id is not included.
        sessionMap.put(EXPIRES_KEY, mAccessTokenExpires);
        return sessionMap;
    }

    /**
     * Ids and mSnId are unchanged.
     */
    public void update(String accessToken, long expiresAt) {
        mToken = accessToken;
        mAccessTokenExpires = expiresAt;
    }
}
