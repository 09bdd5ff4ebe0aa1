package com.meldelix.sdk.economy.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool of background threads that runs asynchronous API calls.
 */
public enum TaskPool {

    INSTANCE;

    private static final int THREAD_COUNT = 4;

    /**
     * Four fixed threads are shared by every caller; tasks beyond four wait in the queue instead
     * of starting new threads.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);

    /**
     * Queues a task; it runs on one of the pool's threads.
     *
     * @param task  the task to run
     */
    public void execute(final Runnable task) {
        mExecutor.execute(task);
    }
}
