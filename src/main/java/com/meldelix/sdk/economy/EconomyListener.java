/*
 * Callbacks through which the economy code reports sync results, real-money purchase progress,
 * restores of non-consumable purchases, and the outcome of virtual transactions. handlePurchase is
 * the only callback that returns a value to its caller.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.Map;

public interface EconomyListener {

	void onSync(boolean success);

	void onSyncFailed(EconomyErrorCode code, String message);

	boolean handlePurchase(RealMoneyPurchase purchase, String productIdentifier,
			Map<String, String> transactionExtraInfo);

	void onPurchaseFinished(RealMoneyPurchase purchase);

	void onPurchaseSuccessPendingGrant(String productId, Map<String, String> transactionExtraInfo);

	void onPurchaseCancel(String productId,	Map<String, String> transactionExtraInfo);

	void onPurchaseWarning(String productId, Map<String, String> transactionExtraInfo);

	void onPurchaseError(String productId, EconomyErrorCode errorCode, String message);

	void onRestoreNonConsumablePurchasesInitiated();

	void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode,
			String message);

	void onTransactionFinished(TransactionRecord transaction);

	/**
	 * EconomyTransaction.incurTransaction calls this when the balance check returns a code. It
	 * passes that code's name() as the message, and the record has not been applied to the cache.
	 */
	void onTransactionFailed(TransactionRecord transaction,
			EconomyErrorCode code, String message);

	void onTransactionWarning(TransactionRecord transaction);
}
