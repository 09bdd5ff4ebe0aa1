/*
 * Carries one token's fields, and each of the three constructors fills its own subset, leaving the
 * rest null. All three set the zid, validity, token and expiry, which cannot change afterwards; no
 * other field is written after construction either.
 */
package com.meldelix.api.util;

/**
 * An auth token as the auth.* and account.* calls return it. Which fields are set depends on the
 * call: token info (Auth), a login token (MeldelixAccount) or a master token with its login token.
 */
public class AuthTokenInfo {

    private final String mZid;
    private String mUserId;
    private String mGwfId;
    private String mAppId;
    private String mNetwork;
    private String mUsername;
    /**
     * Boxed, so a constructor given null stores null; isValid then returns null, and unboxing it
     * in a condition throws NullPointerException.
     */
    private final Boolean mValid;
    private final String mToken;
    private final Integer mExpires;
    private String mMasterToken;
    private Integer mMasterExpires;

    public AuthTokenInfo(String zid, String userId, String gwfId, String appId, String network,
                         Boolean valid, Integer expires, String token) {
        mZid = zid;
        mUserId = userId;
        mGwfId = gwfId;
        mAppId = appId;
        mNetwork = network;
        mValid = valid;
        mExpires = expires;
        mToken = token;
    }

    public AuthTokenInfo(String zid, String gwfId, Boolean valid, Integer expires, String token) {
        mZid = zid;
        mGwfId = gwfId;
        mValid = valid;
        mExpires = expires;
        mToken = token;
    }

    /**
     * Takes the token before its expiry, the reverse of the first constructor's order, so match
     * arguments by name rather than by position. User id, GWF id, app id and network stay null
     * here.
     */
    public AuthTokenInfo(String zid, String username, Boolean valid, String masterToken,
                         Integer masterExpires, String token, Integer expires) {
        mZid = zid;
        mUsername = username;
        mValid = valid;
        mMasterToken = masterToken;
        mMasterExpires = masterExpires;
        mToken = token;
        mExpires = expires;
    }

    public String getZid() {
        return mZid;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getGwfId() {
        return mGwfId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public String getUsername() {
        return mUsername;
    }

    public Boolean isValid() {
        return mValid;
    }

    public String getToken() {
        return mToken;
    }

    public Integer getExpires() {
        return mExpires;
    }

    public String getMasterToken() {
        return mMasterToken;
    }

    public Integer getMasterExpires() {
        return mMasterExpires;
    }
}
