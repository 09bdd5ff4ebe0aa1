package com.meldelix.sdk.mobileads;

import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands a container's delegate to the container: the delegate is parked here under an id, the id
 * is given to the container, and the container takes the delegate out again.
 */
class InterstitialAdContainerDelegateProvider {

    /**
     * SparseArray is not thread-safe, so every access locks on it.
     */
    private static final SparseArray<InterstitialAdContainerDelegate> sDelegates =
            new SparseArray<InterstitialAdContainerDelegate>();

    /**
     * An atomic counter, so two adds never get the same id, even from different threads.
     */
    private static final AtomicInteger sNextDelegateId = new AtomicInteger();

    static int addDelegate(InterstitialAdContainerDelegate delegate) {
        int delegateId = sNextDelegateId.getAndIncrement();
        synchronized (sDelegates) {
            sDelegates.put(delegateId, delegate);
        }
        return delegateId;
    }

    /**
     * Returns the delegate parked under the id and removes it, so each is taken once; null when
     * there is none.
     */
    static InterstitialAdContainerDelegate getDelegate(int delegateId) {
        synchronized (sDelegates) {
            InterstitialAdContainerDelegate delegate = sDelegates.get(delegateId);
            // Removed on the first read, so a delegate is handed out once and is not kept alive
            // here.
            sDelegates.delete(delegateId);
            return delegate;
        }
    }
}
