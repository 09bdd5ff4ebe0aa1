package com.meldelix.sdk.push;

/**
 * Result of a push request: the response object on success, or an error message.
 */
public interface PushResponseListener {

    void onSuccess(Object response);

    void onError(String errorMessage);
}
