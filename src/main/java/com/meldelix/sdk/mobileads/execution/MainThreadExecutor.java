package com.meldelix.sdk.mobileads.execution;

import android.os.Handler;
import android.os.Looper;

/**
 * Provides a mechanism for executing runnables on the main UI thread. This is
 * useful if you want to ensure that a completion block is always called back on the UI thread.
 */
public class MainThreadExecutor {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * A null block is dropped without posting; otherwise the block runs later on the main thread,
     * never inline, even when called from it.
     */
    public static <Type> void postResult(final Type result, final CompletionBlock<Type> block) {
        if (block != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    block.onComplete(result);
                }
            });
        }
    }
}
