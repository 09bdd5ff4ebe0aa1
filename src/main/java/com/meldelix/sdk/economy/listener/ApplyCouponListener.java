package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Result of applying a coupon: the transaction the coupon granted.
 */
public interface ApplyCouponListener {
	void onSuccess(TransactionRecord transaction);

	/**
	 * errorCode classifies the failure; message adds detail in words.
	 */
	void onError(EconomyErrorCode errorCode, String message);
}
