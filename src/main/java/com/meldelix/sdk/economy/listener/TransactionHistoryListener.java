/*
 * Callers get either the list of transaction records through onSuccess or an error code and
 * message through onError.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;

/**
 * Result of reading the local transaction history.
 */
public interface TransactionHistoryListener {
	void onSuccess(List<TransactionRecord> transactions);

	void onError(EconomyErrorCode errorCode, String message);
}
