package com.meldelix.sdk.economy.stores;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.Map;

/**
 * A store that sells items for real money (Google Play, Amazon Appstore, 360).
 */
public interface StoreFront {

	void initialize(Context context, EconomyListener listener);

	/**
	 * Connects to the store once the economy has started up.
	 */
	void startup();

	/**
	 * Asks the store for the localized prices of the catalog's items.
	 */
	void updateItemPrices();

	/**
	 * Starts the store's purchase flow for an item.
	 *
	 * @param trackingId  the purchase-tracking id of the events of this purchase
	 */
	void purchase(Item item, Activity activity, Map<String, String> additionalProperties, String trackingId);

	void restoreNonConsumablePurchases();

	void finishPurchase(RealMoneyPurchase purchase);

	/**
	 * Records a purchase the store reported and has the server handle it.
	 */
	void createPurchase(RealMoneyPurchase purchase, String localInAppPurchaseInfoId);

	void reconcileFinishedPurchase(RealMoneyPurchase purchase);

	void recordFailedPurchase(RealMoneyPurchase purchase);

	/**
	 * @return true when the result belonged to this store's purchase flow
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * @return the request code of the store's purchase activity, or -1 when it has none
	 */
	int getActivityRequestCode();

	void onDestroy();
}
