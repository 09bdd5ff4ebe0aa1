package com.meldelix.sdk.economy.core;

/**
 * An error of a Meldelix API call: where it arose (the domain), a code and a message.
 */
public class MeldelixError {

    /**
     * Where an error arose: inside the SDK, in the HTTP transport, in the API's answer, or in the
     * calling plugin (for example a cancelled call).
     */
    public enum Domain {
        INTERNAL,
        HTTP,
        API,
        PLUGIN
    }

    private final Domain mDomain;
    private final int mCode;
    private final String mMessage;

    /**
     * Nothing is validated, so domain and message may be null.
     */
    public MeldelixError(final Domain domain, final int code, final String message) {
        mDomain = domain;
        mCode = code;
        mMessage = message;
    }

    public Domain getDomain() {
        return mDomain;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        // For example "MeldelixError (HTTP, 404): Not Found".
        return "MeldelixError (" + mDomain + ", " + mCode + "): " + mMessage;
    }
}
