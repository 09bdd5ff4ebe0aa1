package com.meldelix.identities.sso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One single-sign-on token as the game hands it over: a JSON object that names the account by its
 * numeric "zid"; every other field is kept as given.
 */
public class SsoTokenInfo {

    static final String ZID_KEY = "zid";

    private final long mZid;
    private final JSONObject mJson;

    private SsoTokenInfo(long zid, JSONObject json) {
        mZid = zid;
        mJson = json;
    }

    /**
     * @throws JSONException when the text is not a JSON object or has no numeric zid
     */
    public static SsoTokenInfo Parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // getLong also accepts a zid given as a numeric string.
        return new SsoTokenInfo(object.getLong(ZID_KEY), object);
    }

    public long getZid() {
        return mZid;
    }

    public JSONObject toJson() {
        try {
            // Returns a fresh copy on each call, so callers cannot change the stored token.
            return new JSONObject(mJson.toString());
        } catch (JSONException e) {
            // mJson was parsed from JSON, so its own text always parses
            throw new IllegalStateException(e);
        }
    }
}
