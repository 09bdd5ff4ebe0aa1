/*
 * Computes Adler-32 incrementally, with sums A and B kept modulo 65521. mSize counts the bytes
 * added so far, which lets bump take a byte back out of the front for a rolling window.
 */
package com.meldelix.sdk.patch.digest;

public class PatcherAdler32 {
	
	private static final int MAX = 65521;

	private long mA = 1;
	private long mB = 0;
	private long mSize = 0;
	
	private void add(int b) {
		mA = (mA + b) % MAX;
		mB = (mB + mA) % MAX;
		mSize++;
	}
	
	public int update(int b) {
		add(b);
		return getValue();
	}
	
	public int update(byte[] data) {
		if (data != null) {
			return update(data, 0, data.length);
		} else {
			return getValue();
		}
	}
	
	public int update(byte[] data, int offset, int length) {
		if (data != null) {
			int end = offset + length;
			for (int n = offset; n < end; n++) {
				add(((int) data[n]) & 0xFF);
			}
		}
		return getValue();
	}
	
	public int bump(byte b) {
		// Removing the first byte x from n bytes takes x from A. From B it takes x once for each
		// of the n sums it entered, plus the starting 1 of A; for example, x=3 and n=4 subtract
		// 13.
		long byteMulSize = (((long) (b & 0xff)) * mSize + 1) % MAX;
		mA = mA - ((long) (b & 0xff));
		mB = mB - byteMulSize;
		mSize = mSize - 1;
		
		if (mA < 0) mA += MAX;
		if (mB < 0) mB += MAX;
		
		return getValue();
	}
	
	public int getValue() {
		// B fills the high 16 bits and A the low 16 bits; both stay below 65521, so each fits.
		return (int) ((mB << 16) + mA);
	}
}
