package com.meldelix.sdk.economy.exception;

/**
 * Thrown by the economy's read and transaction calls before startup has synced the player's
 * account. Unchecked: most callers do not declare it.
 */
public class AccountDataNotAvailableException extends RuntimeException {
	/**
	 * Fixed at 1; change it only if the serialized form of the exception changes.
	 */
	private static final long serialVersionUID = 1L;

	public AccountDataNotAvailableException() {
		super("Account data is not available until the economy has started up");
	}
}
