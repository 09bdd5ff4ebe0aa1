package com.meldelix.sdk.economy.util;

/**
 * Hash code and hex helpers.
 */
public class HashCodeUtils {
	private static final int PRIME = 37;
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private HashCodeUtils() {
	}

	/**
	 * Folds one more value into a hash code; null counts as 0.
	 */
	public static int hash(int seed, Object value) {
		// Overflow wraps silently, which is harmless for a hash. For example, hash(1, "a") is 37 +
		// 97 = 134.
		return seed * PRIME + (value == null ? 0 : value.hashCode());
	}

	/**
	 * @return the bytes as lower-case hex, two digits per byte
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops the sign bits that >> carries in for negative bytes. For example,
			// byte -1 gives "ff".
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
