/*
 * Wraps an IabResult in a checked exception, so blocking billing steps such as consumption and the
 * inventory query can fail with a response code and message.
 */
package com.meldelix.sdk.economy.stores.google;

/**
 * An in-app billing operation that failed, with its result.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return mResult;
    }
}
