package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base session; serialize() output must be readable by the matching subclass's string constructor,
 * since the manager persists and restores it that way.
 */
public abstract class UserSession {

    private static final String TAG = UserSession.class.getSimpleName();

    public static final String EXPIRES_KEY = "expires";
    public static final String ZID_KEY = "zid";
    public static final String APP_ID_KEY = "app_id";
    public static final String TOKEN_KEY = "access_token";
    public static final String USER_ID_KEY = "user_id";

    public String mToken;
    public String mZid;
    public String mAppId;
    public String mUserId;
    public SocialUtil.SNID mSnId;

    /**
     * Leaves every field unset; the subclass fills them from the JSON.
     */
    UserSession(String val) {
    }

    UserSession(String zid, String appId, String userId) {
        // Empty ids are only logged, not rejected.
        if( TextUtils.isEmpty(zid) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId) )
            Log.e(TAG, "Some params were empty");
        mZid = zid;
        mAppId = appId;
        mUserId = userId;
    }

    abstract String serialize();

    public abstract HashMap<String,Object> getSessionMap();

    /**
     * The session a user-authorized DAPI call carries: the access token as a JSON string, as
     * AnonymousAuth sends it; null without a token.
     */
    public String getDapiToken() {
        return mToken == null ? null : JSONObject.quote(mToken);
    }

    /**
     * The user a user-authorized DAPI call is made for: the session's zid.
     */
    public String getDapiUser() {
        return mZid;
    }

    /**
     * Needs the ids and the token non-null; an empty string still passes.
     */
    public boolean shouldSaveSession() {
        return (mZid != null && mAppId != null && mUserId != null && mToken != null);
    }
}
