package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.List;

/**
 * Result of fetching the player's real-money purchase history.
 */
public interface RealMoneyPurchaseHistoryListener {
	/**
	 * The list holds purchases paid with real money, not virtual ones.
	 */
	void onSuccess(List<RealMoneyPurchase> purchases);

	void onError(EconomyErrorCode errorCode, String message);
}
