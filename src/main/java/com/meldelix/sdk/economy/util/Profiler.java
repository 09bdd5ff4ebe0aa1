package com.meldelix.sdk.economy.util;

/**
 * Measures how long named operations take; a key names one running profile.
 */
public interface Profiler {

	/**
	 * Begins timing under this key; checkpoint and stopProfileAndPrint must name the same key.
	 */
	void startProfile(String key);

	/**
	 * Notes a step of a running profile.
	 */
	void checkpoint(String key, String message);

	/**
	 * Ends a profile and logs its steps and duration.
	 */
	void stopProfileAndPrint(String key, boolean success);
}
