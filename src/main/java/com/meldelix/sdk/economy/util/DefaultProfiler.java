/*
 * Times named operations. startProfile stores a start time and an empty step log under a key, and
 * checkpoint appends the elapsed milliseconds with a message. stopProfileAndPrint removes both
 * entries and logs the total along with the steps. All three methods synchronize on the single
 * instance, which guards the two maps they share.
 */
package com.meldelix.sdk.economy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared profiler. It keeps and logs timings only while EconomyConstants.PROFILER_MODE is
 * on; otherwise every call does nothing.
 */
public class DefaultProfiler implements Profiler {
	private static final String LOG_TAG = "Profiler";
	private static final DefaultProfiler mInstance = new DefaultProfiler();

	private final Map<String, Long> mStartTimes = new HashMap<String, Long>();
	private final Map<String, StringBuilder> mSteps = new HashMap<String, StringBuilder>();

	private DefaultProfiler() {
	}

	public static Profiler getInstance() {
		return mInstance;
	}

	@Override
	public synchronized void startProfile(String key) {
		if (!EconomyConstants.PROFILER_MODE) {
			return;
		}
		// Starting a key again restarts its clock and drops its earlier steps.
		mStartTimes.put(key, System.currentTimeMillis());
		mSteps.put(key, new StringBuilder());
	}

	@Override
	public synchronized void checkpoint(String key, String message) {
		Long start = mStartTimes.get(key);
		if (!EconomyConstants.PROFILER_MODE || start == null) {
			return;
		}
		// With a start at 1000 ms and a checkpoint at 1250 ms, this appends "+250 ms: " and then
		// the message.
		mSteps.get(key).append("\n  +").append(System.currentTimeMillis() - start).append(" ms: ").append(message);
	}

	@Override
	public synchronized void stopProfileAndPrint(String key, boolean success) {
		// Both entries are removed before the check, so a stop without a start, or a second stop,
		// logs nothing.
		Long start = mStartTimes.remove(key);
		StringBuilder steps = mSteps.remove(key);
		if (!EconomyConstants.PROFILER_MODE || start == null) {
			return;
		}
		EconomyLog.i(LOG_TAG, key + (success ? " succeeded" : " failed") + " in "
				+ (System.currentTimeMillis() - start) + " ms" + steps);
	}
}
