package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

/**
 * A block's Adler-32 checksum, as stored in a ZFP file (4 bytes) or as computed by the rolling
 * checksum; used as a map key.
 */
public class AdlerChecksum {

	public static final int ADLER_SIZE = 4;

	private final int mValue;

	public AdlerChecksum(byte[] buffer, int offset) {
		// The four stored bytes are read big-endian, and the cast keeps all 32 bits, so values
		// from 0x80000000 up become negative.
		mValue = (int) ByteUtil.getLongFromBytes(buffer, offset, ADLER_SIZE);
	}

	public AdlerChecksum(int value) {
		mValue = value;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof AdlerChecksum) && ((AdlerChecksum) obj).mValue == mValue;
	}

	@Override
	public int hashCode() {
		// Equal checksums give equal hashes, as map keys require.
		return mValue;
	}

	@Override
	public String toString() {
		return String.format("#%08X", mValue);
	}
}
