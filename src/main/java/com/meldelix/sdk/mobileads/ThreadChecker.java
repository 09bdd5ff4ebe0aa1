/*
 * Checks whether the calling thread is an expected one; on a mismatch it builds an
 * IllegalThreadError naming both threads and, depending on two static flags, logs it, throws it,
 * does both or does neither. The main-thread checks compare against MAIN_THREAD, which must be
 * assigned beforehand.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

class ThreadChecker {

    private static final String LOG_TAG = ThreadChecker.class.getSimpleName();

    /**
     * Both flags default to false, so a mismatch is ignored until a caller turns one on.
     */
    public static boolean enableThreadLogs = false;
    public static boolean enableThreadErrors = false;

    /**
     * Null until assigned, and Thread.currentThread() is never null, so while this is unset every
     * main-thread check fails.
     */
    public static Thread MAIN_THREAD;

    private static void assertFailed(Error error, String msg) {
        if (error instanceof IllegalThreadError && ThreadChecker.enableThreadLogs) {
            AdLog.e(LOG_TAG, "ASSERT: " + msg, error);
        }
        if (error instanceof IllegalThreadError && ThreadChecker.enableThreadErrors) {
            throw error;
        }
    }

    public static void assertOnMainThread() {
        ThreadChecker.assertOnThread(MAIN_THREAD);
    }

    public static void assertOnUiThread() {
        assertOnMainThread();
    }

    public static void assertOnThread(Thread thread) {
        Thread curThread = Thread.currentThread();
        if (curThread != thread) {
            Error error = new IllegalThreadError(thread);
            assertFailed(error, "onThread " + (thread == null ? "null" : thread.getName()));
        }
    }

    public static class IllegalThreadError extends Error {

        private static final long serialVersionUID = 3965061260233210476L;

        public IllegalThreadError(Thread expected) {
            super("Wrong Thread : " + Thread.currentThread().getName() + " Expected : "
                    + (expected == null ? "null" : expected.getName()));
        }
    }
}
