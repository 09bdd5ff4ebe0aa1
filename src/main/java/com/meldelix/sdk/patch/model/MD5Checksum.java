/*
 * Holds a 16-byte MD5 digest read from a buffer as two longs: the first eight bytes form the high
 * half and the next eight the low half. This makes digests cheap to compare and to use as hash
 * keys.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

public class MD5Checksum {

	public static final int MD5_SIZE = 16;
	
	private static final int HIGH_SIZE = 8;
	private static final int LOW_SIZE = 8;
	
	private long mLowBits;
	private long mHighBits;
	
	public MD5Checksum(byte[] buffer, int offset) {
		mHighBits = ByteUtil.getLongFromBytes(buffer, offset, HIGH_SIZE);
		// LOW_SIZE serves here as the offset of the low half; this works only because both halves
		// are 8 bytes.
		mLowBits = ByteUtil.getLongFromBytes(buffer, offset + LOW_SIZE, LOW_SIZE);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MD5Checksum) {
			MD5Checksum other = (MD5Checksum) obj;
			if (other.mHighBits == mHighBits && other.mLowBits == mLowBits) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// The low half alone is enough for hashing, because equal digests always have equal low
		// bits.
		return (int)mLowBits;
	}
	
	@Override
	public String toString() {
		return String.format("#%16X", mHighBits) + "," + String.format("#%16X", mLowBits);
	}
}
