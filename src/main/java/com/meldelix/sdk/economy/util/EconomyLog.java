/*
 * Wraps android.util.Log behind one process-wide switch that each call checks. enableLogging and
 * disableLogging flip the switch, and the change applies to later calls.
 */
package com.meldelix.sdk.economy.util;

import android.util.Log;

/**
 * The economy's log: android.util.Log while logging is enabled (the default), nothing once the
 * game has disabled it.
 */
public class EconomyLog {
	/**
	 * Volatile, so a switch made on one thread is seen by log calls on other threads without
	 * locking.
	 */
	private static volatile boolean sEnabled = true;

	private EconomyLog() {
	}

	public static void enableLogging() {
		sEnabled = true;
	}

	public static void disableLogging() {
		sEnabled = false;
	}

	public static boolean isEnabled() {
		return sEnabled;
	}

	public static void d(String tag, String message) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		if (sEnabled) Log.d(tag, String.valueOf(message));
	}

	public static void i(String tag, String message) {
		if (sEnabled) Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		if (sEnabled) Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		if (sEnabled) Log.e(tag, String.valueOf(message));
	}

	public static void e(String tag, String message, Throwable throwable) {
		if (sEnabled) Log.e(tag, String.valueOf(message), throwable);
	}
}
