/*
 * Runs background tasks on a single process-wide pool that callers get from getSharedThreadPool.
 * Tasks wait in an unbounded queue. Because there are no core threads, a worker is started when a
 * task arrives and none exists, and idle workers exit after one second.
 */
package com.meldelix.sdk.mobileads.execution;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides an executor that supports limited CPU utilization on background threads.
 */
public class ServiceThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int DEFAULT_CORE_THREADS = 0;
    private static final int DEFAULT_MAX_THREADS = 3;
    private static final int DEFAULT_THREAD_KEEP_ALIVE = 1;
    private static final TimeUnit DEFAULT_THREAD_KEEP_ALIVE_UNITS = TimeUnit.SECONDS;
    private static ServiceThreadPoolExecutor SHARED_THREAD_POOL = null;

    /**
     * The LinkedBlockingQueue has no capacity limit, so submitted tasks are queued rather than
     * rejected.
     */
    public ServiceThreadPoolExecutor() {
        super(DEFAULT_CORE_THREADS,
                DEFAULT_MAX_THREADS,
                DEFAULT_THREAD_KEEP_ALIVE,
                DEFAULT_THREAD_KEEP_ALIVE_UNITS,
                new LinkedBlockingQueue<Runnable>());
        // The factory is set before any task is submitted, so every worker gets the shared thread
        // name.
        setThreadFactory(new ServiceThreadPoolExecutorFactory());
    }


    /**
     * Synchronized so that concurrent first calls cannot each create a pool; every later call
     * returns the same instance.
     */
    public static synchronized ServiceThreadPoolExecutor getSharedThreadPool() {
        if (SHARED_THREAD_POOL == null) {
            SHARED_THREAD_POOL = new ServiceThreadPoolExecutor();
        }
        return SHARED_THREAD_POOL;
    }

    /**
     * Basic thread factory that lets us assign a name hint to the thread.
     */
    static class ServiceThreadPoolExecutorFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            // Every worker gets the same name, so threads from this pool cannot be told apart by
            // name.
            return new Thread(runnable, "ServiceThread");
        }
    }
}
