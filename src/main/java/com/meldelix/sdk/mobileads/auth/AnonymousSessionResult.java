package com.meldelix.sdk.mobileads.auth;

/**
 * The session, or when there is none, why it could not be had.
 */
public class AnonymousSessionResult {
    private final AnonymousSession mSession;
    private final String mErrorMessage;

    /**
     * A null session means failure; the message may itself be null when an exception carried none.
     */
    public AnonymousSessionResult(AnonymousSession session, String errorMessage) {
        mSession = session;
        mErrorMessage = errorMessage;
    }

    public AnonymousSession getSession() {
        return mSession;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
