/*
 * Parses a fingerprint file laid out as a 10-byte header and then 20-byte records. The header
 * holds a 2-byte block size and an 8-byte file length. Each record holds a 4-byte Adler checksum
 * and a 16-byte MD5. getChecksums groups records by their Adler checksum, then by MD5, and maps
 * each to its record position.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

import java.util.HashMap;

public class ZFPFile {

	private static final int HEADER_SIZE = 2 + 8;
	private static final int CHECKSUM_SIZE = 4 + MD5Checksum.MD5_SIZE;
	private static final int BLOCKSIZE_SIZE = 2;
	private static final int FILELENGTH_SIZE = 8;
	
	private byte[] mData;
	private int mBlockSize;
	private int mFileSize;
	
	
	public ZFPFile(byte[] data) throws Exception {
		setData(data);
	}
	
	public void setData(byte[] data) throws Exception {
		mData = data;
		// The size must be the header plus whole records: 10+3*20=70 bytes passes, while 71 does
		// not. Arrays shorter than the header leave a nonzero negative remainder and are rejected
		// too.
		if (data == null || ((mData.length - HEADER_SIZE) % CHECKSUM_SIZE) != 0) {
			throw new Exception("Invalid file size");
		}
		mBlockSize = (int) ByteUtil.getLongFromBytes(mData, 0, BLOCKSIZE_SIZE);
		// Both header values are cast down to int, so a length above Integer.MAX_VALUE does not
		// survive the cast.
		mFileSize = (int) ByteUtil.getLongFromBytes(mData, BLOCKSIZE_SIZE, FILELENGTH_SIZE);
	}
	
	public int getBlockSize() {
		return mBlockSize;
	}
	
	public int getFileLength() {
		return mFileSize;
	}
	
	public int getChecksumCount() {
		if (mData == null) {
			return 0;
		}
		return (mData.length - HEADER_SIZE) / CHECKSUM_SIZE;
	}
	
	public HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> getChecksums() {
		HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> result = new HashMap<AdlerChecksum, HashMap<MD5Checksum,Integer>>();
		
		if (mData == null) return result;
		
		int length = 0;
		AdlerChecksum adler;
		MD5Checksum md5;
		HashMap<MD5Checksum, Integer> md5Map;
		
		
		// length counts records from 0, so the first record after the header maps to 0, the next
		// to 1, and so on.
		for (int i = HEADER_SIZE; i < mData.length; i += CHECKSUM_SIZE, length ++) {
			adler = new AdlerChecksum(mData, i);
			// The MD5 starts right after the 4-byte Adler value inside the same record.
			md5 = new MD5Checksum(mData, i + 4);
			
			md5Map = result.get(adler);
			if (md5Map == null) {
				md5Map = new HashMap<MD5Checksum, Integer>();
				result.put(adler, md5Map);
			}
			// If two records share both their Adler and their MD5 values, the later record's
			// position replaces the earlier one.
			md5Map.put(md5, new Integer(length));
		}
		return result;
	}
	
}
