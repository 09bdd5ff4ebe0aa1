package com.meldelix.sdk.economy.stores.google;

/**
 * The outcome of an in-app billing operation: a billing response code (IabHelper's
 * BILLING_RESPONSE_* or IABHELPER_* constants) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is always appended to the message. For example ("Purchase failed", 5) gives
        // "Purchase failed (response: 5)", and a null message gives just "(response: 5)".
        mMessage = (message == null ? "" : message + " ") + "(response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Only this one code counts as success; every other code, including the IABHELPER_* ones,
        // is a failure.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
