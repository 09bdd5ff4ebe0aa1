package com.meldelix.sdk.economy.core;

import java.io.Serializable;

/**
 * Observer of an asynchronous Meldelix API call.
 *
 * @param <T>  the result type
 */
public interface ResponseListener<T> extends Serializable {

    /**
     * Called once the call has finished, on the thread that ran it.
     *
     * @param result  the result and error of the call
     */
    public void onComplete(TaskResult<T> result);
}
