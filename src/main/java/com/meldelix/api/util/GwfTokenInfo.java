package com.meldelix.api.util;

/**
 * A GWF token as account.getGwfToken returns it: the GWF id, the account's zid (if known), its
 * username, the token and the token's name.
 */
public class GwfTokenInfo {

    private final String mGwfId;
    private final String mZid;
    private final String mUsername;
    private final String mGwfToken;
    private final String mGwfTokenName;

    /**
     * Every field is stored exactly as passed, with no null checks. The zid in particular may be
     * null.
     */
    public GwfTokenInfo(String gwfId, String zid, String username, String gwfToken, String gwfTokenName) {
        mGwfId = gwfId;
        mZid = zid;
        mUsername = username;
        mGwfToken = gwfToken;
        mGwfTokenName = gwfTokenName;
    }

    public String getGwfId() {
        return mGwfId;
    }

    public String getZid() {
        return mZid;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getGwfToken() {
        return mGwfToken;
    }

    public String getGwfTokenName() {
        return mGwfTokenName;
    }
}
