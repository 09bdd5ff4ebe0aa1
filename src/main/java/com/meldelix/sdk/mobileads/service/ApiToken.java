package com.meldelix.sdk.mobileads.service;

import android.util.Log;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a dapi validation token.
 */
public class ApiToken {

    static String LOG_TAG = ApiToken.class.getSimpleName();

    static String PARSE_ERROR = "Error parsing tokenJSON";

    private final JSONObject mToken;

    /**
     * Creates a new ApiToken object suitable for use in a dapi call.
     *
     * @param networkId The networkId from which the user is coming from. e.g. Facebook, GWF, Anonymous, ZLive, etc.
     *                  see {@link ApiToken.SocialNetworkId}
     * @param appId     The appId of the game
     * @param zid       The zid of the user
     * @param networkUserId The singular user id associated with this token.
     * @param platformSessionToken The networkUserId's session token.
     */
    public ApiToken(final int networkId, final String appId, final String zid, final String networkUserId, final String platformSessionToken) {
        final JSONObjectBuilder token = new JSONObjectBuilder();

        // Token JSON is {"a":appId,"n":networkId,"u":zid,"s":session}.
        token.put(ApiTokenJson.AppId, appId);
        token.put(ApiTokenJson.SocialNetworkId, networkId);
        token.put(ApiTokenJson.Zid, zid);

        // Only Facebook tokens nest user id and access token under "s"; every other network stores
        // the session token string directly.
        switch (networkId) {
            case SocialNetworkId.Facebook:
                final JSONObjectBuilder facebookSession = new JSONObjectBuilder();

                facebookSession.put(ApiTokenJson.FacebookUserId, networkUserId);
                facebookSession.put(ApiTokenJson.FacebookAccessToken, platformSessionToken);

                token.put(ApiTokenJson.Session, facebookSession.getJSONObject());
                break;
            default:
                token.put(ApiTokenJson.Session, platformSessionToken);
        }

        mToken = token.getJSONObject();
    }

    /**
     * Creates a new ApiToken object from an existing JSONObject.
     */
    public ApiToken(final JSONObject token) {
        mToken = token;
    }

    /**
     * Creates the Api Validation token from the provided json String. If the provided string does not convert into a JSONObject this returns null.
     *
     * @param tokenJSON
     * @return
     */
    public static ApiToken createTokenFromJSON(final String tokenJSON) {
        ApiToken apiToken = null;

        // Null input returns null with no log; malformed JSON is logged and also returns null.
        if (tokenJSON != null) {
            try {
                final JSONObject jsonToken = new JSONObject(tokenJSON);

                apiToken = new ApiToken(jsonToken);
            } catch (final JSONException e) {
                Log.e(LOG_TAG, PARSE_ERROR, e);
            }
        }

        return apiToken;
    }

    /**
     * Gets the underlying token.
     *
     * @return
     */
    public JSONObject getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        // String.valueOf keeps this from throwing when the token is null.
        return String.valueOf(mToken);
    }

    public interface SocialNetworkId {
        int Anonymous = 24;
        int Facebook = 1;
        int Gwf = 22;
        int ZLive = 104;
    }

    /**
     * Interface declaring json keys use within the ApiToken
     */
    interface ApiTokenJson {
        String AppId = "a";
        String FacebookAccessToken = "access_token";
        String FacebookUserId = "user_id";
        String Session = "s";
        String SocialNetworkId = "n";
        String Zid = "u";
    }
}
