package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Result of an economy request that returns no data.
 */
public interface GenericRequestListener {
	/**
	 * There is no payload: success is reported only by this call.
	 */
	void onSuccess();

	void onError(EconomyErrorCode errorCode, String message);
}
