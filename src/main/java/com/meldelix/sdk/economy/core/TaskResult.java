package com.meldelix.sdk.economy.core;

/**
 * The outcome of a background task: its result and, if it failed, the error.
 *
 * @param <T>  the result type
 */
public class TaskResult<T> {

    /**
     * Result and error are set independently: a failed task may still carry a result, so check the
     * error before trusting it.
     */
    private final T mResult;
    private final MeldelixError mError;

    public TaskResult(final T result, final MeldelixError error) {
        mResult = result;
        mError = error;
    }

    /**
     * @return the result; it may be set even when there is an error
     */
    public T getResult() {
        return mResult;
    }

    /**
     * @return the error, or null when the task succeeded
     */
    public MeldelixError getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "TaskResult [result=" + mResult + ", error=" + mError + "]";
    }
}
