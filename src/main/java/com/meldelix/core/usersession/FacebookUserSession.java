/*
 * Holds a Facebook login: user ids, an access token and an expiry as a long. It is created from
 * values at login or rebuilt from the JSON its serialize produced, as UserSessionManager does when
 * restoring from preferences. update replaces token and expiry in place.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserSession extends UserSession {

    private static final String TAG = FacebookUserSession.class.getSimpleName();
    protected static final String OAUTH = "oauth";
    public long mAccessTokenExpires;

    public FacebookUserSession(String zid, String appId, String userId, String accessToken, long expiresAt) {
        super(zid, appId, userId);
        init(accessToken, expiresAt);
    }

    /**
     * Rebuilds from serialize output, and all five keys are required. On any JSONException the
     * error is only logged, leaving mSnId null and mAccessTokenExpires at 0 when init was not
     * reached.
     */
    FacebookUserSession(String val) {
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
        mSnId = SocialUtil.SNID.Facebook;
    }

    @Override
    String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(ZID_KEY, mZid);
            json.put(APP_ID_KEY, mAppId);
            json.put(USER_ID_KEY, mUserId);
            json.put(TOKEN_KEY, mToken);
            // Written as a JSON number, so the reading constructor's getLong gets it back
            // unchanged.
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
        // The long is boxed to Long, and the app id is left out of the map.
        sessionMap.put(EXPIRES_KEY, mAccessTokenExpires);
        return sessionMap;
    }

    public void update(String accessToken, long expiresAt) {
        mToken = accessToken;
        mAccessTokenExpires = expiresAt;
    }
}
