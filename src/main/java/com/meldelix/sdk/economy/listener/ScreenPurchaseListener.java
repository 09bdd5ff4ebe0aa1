package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Result of screening a real-money purchase; reject is true when the server refuses it.
 */
public interface ScreenPurchaseListener {
	/**
	 * Success means the screening ran; the purchase is still refused when reject is true.
	 */
	void onSuccess(boolean reject);

	void onError(EconomyErrorCode errorCode, String message);
}
