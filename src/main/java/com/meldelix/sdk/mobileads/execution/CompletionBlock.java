package com.meldelix.sdk.mobileads.execution;

/**
 * Receives the result of an asynchronous operation.
 */
public interface CompletionBlock<Type> {
    /**
     * The result may be null; the producer decides which thread calls this.
     */
    void onComplete(Type result);
}
