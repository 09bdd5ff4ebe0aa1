package com.meldelix.sdk.economy.util;

/**
 * Null-safe equality.
 */
public class EqualsUtils {

	private EqualsUtils() {
	}

	/**
	 * @return true when both are null or a.equals(b)
	 */
	public static boolean areEqual(Object a, Object b) {
		// When a is not null, a null b is left to a.equals, which by the equals contract returns
		// false.
		return a == null ? b == null : a.equals(b);
	}
}
