package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Result of the economy startup.
 */
public interface StartupListener {
	/**
	 * Before this call, the account read and transaction calls throw
	 * AccountDataNotAvailableException.
	 */
	void onSuccess();

	void onError(EconomyErrorCode errorCode, String message);
}
