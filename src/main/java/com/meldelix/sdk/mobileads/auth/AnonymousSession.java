package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.service.ApiToken;

/**
 * An anonymous user's session: the user's zid and the token that validates calls.
 */
public class AnonymousSession {
    private final String mZid;
    private final ApiToken mApiToken;

    /**
     * Both values are kept as given; neither is checked for null.
     */
    public AnonymousSession(String zid, ApiToken apiToken) {
        mZid = zid;
        mApiToken = apiToken;
    }

    public String getZid() {
        return mZid;
    }

    public ApiToken getApiToken() {
        return mApiToken;
    }
}
