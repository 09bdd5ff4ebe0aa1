/*
 * Keeps a rolling Adler-32 checksum over a fixed-size circular window of bytes. The constructor
 * has the subclass fill the window through initBuffer, then seeds the checksum with the whole
 * window. Each bump replaces the oldest byte with a new one, and mIndex moves around the ring to
 * mark the next byte to leave.
 */
package com.meldelix.sdk.patch.digest;

import com.meldelix.core.util.Log;

public abstract class Adler32Helper {

	private final PatcherAdler32 mAdler;
	private final byte[] mBuffer;
	private int mIndex;
	
	public Adler32Helper(int windowSize) throws Exception{
		mAdler = new PatcherAdler32();
		mBuffer = new byte[windowSize];
		mIndex = 0;
		if (!initBuffer(mBuffer)) {
			Log.d("ADLER", "Failed to init");
			throw new Exception("Failed to init buffer");
		}
		mAdler.update(mBuffer);
	}
	
	public int bump(int value) {
		// The leaving byte must be removed before the new one is added: PatcherAdler32.bump weighs
		// it by the current byte count, which at this point equals the window length.
		mAdler.bump(mBuffer[mIndex]);
		int result = mAdler.update(value);
		mBuffer[mIndex] = (byte) value;
		mIndex++;
		if (mIndex >= mBuffer.length) mIndex = 0;
		
		return result;
	}
	
	public int getValue() {
		return mAdler.getValue();
	}
	
	public byte[] getBuffer() {
		return mBuffer;
	}
	
	public abstract boolean initBuffer(byte[] buffer);

	public int getIndex() {
		return mIndex;
	}
	
	public int getLength() {
		return mBuffer.length - mIndex;
	}
}
