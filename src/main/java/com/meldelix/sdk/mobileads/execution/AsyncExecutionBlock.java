package com.meldelix.sdk.mobileads.execution;

/**
 * A runnable that computes a result on the executor's thread and hands it to its completion block
 * on the main thread.
 */
public abstract class AsyncExecutionBlock<Type> implements Runnable {
    private final CompletionBlock<Type> mCompletionBlock;

    public AsyncExecutionBlock(CompletionBlock<Type> completionBlock) {
        mCompletionBlock = completionBlock;
    }

    /**
     * Runs on the executor's thread.
     */
    protected abstract Type execute();

    @Override
    public void run() {
        // The result is posted even when null; if execute throws, the completion never runs.
        Type result = execute();
        // A null completion block is dropped by postResult.
        MainThreadExecutor.postResult(result, mCompletionBlock);
    }
}
