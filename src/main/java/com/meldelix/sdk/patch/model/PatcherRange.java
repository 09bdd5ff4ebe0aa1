/*
 * Inclusive range of longs: from 5 to 9 contains both 5 and 9 but not 10. A range whose from value
 * is above its to value contains nothing.
 */
package com.meldelix.sdk.patch.model;

public class PatcherRange {

	private long mFrom;
	private long mTo;

	public PatcherRange(long from, long to) {
		mFrom = from;
		mTo = to;
	}

	public boolean contains(long value) {
		boolean result = false;
		if (mFrom <= value && value <= mTo) {
			result = true;
		}
		return result;
	}

	public long getFrom() {
		return mFrom;
	}

	public void setFrom(long from) {
		this.mFrom = from;
	}

	public long getTo() {
		return mTo;
	}

	public void setTo(long to) {
		this.mTo = to;
	}
}
