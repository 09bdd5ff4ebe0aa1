/*
 * Turns platform in-app purchases into server-verified economy transactions, tracked as local
 * TransactionRecords whose status moves from PENDING to PROCESSED, FINISHED and RECONCILED, or to
 * FAILED. initialize must run first, since every server callback reports through the listener it
 * stores. createPurchase stores a pending record, sends createIAPPurchase, checks the transaction
 * and player-data signatures, saves the player data and economy digest, then marks the record
 * PROCESSED and calls handlePurchase. finishPurchase marks it FINISHED and
 * reconcileFinishedPurchase sends finishIAPPurchase; recordFailedPurchase reports failures.
 * getTransactionData builds the request body shared by all three server calls, and subclasses
 * supply the platform purchase, restore and closePurchase steps.
 */
package com.meldelix.sdk.economy.stores;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.EconomyTransactionManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.AdditionalCurrencyGranter;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseStoreFront implements StoreFront {
	protected boolean mIsBillingSupported = true; //Can be set to false to disable IAB processing

	private static final String LOG_TAG = BaseStoreFront.class.getSimpleName();

	private EconomyListener mListener;	//Listener notified of purchase results.
	/**
	 * Holds the application context taken from the passed context, so a passed Activity is not
	 * kept by this object.
	 */
	private Context mContext;

	@Override
	public void initialize(Context context, EconomyListener listener) {
		// Both arguments are checked before either field is assigned, so a rejected call leaves
		// any earlier context and listener in place.
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null");
		}

		//Store the context
		this.mContext = context.getApplicationContext();

		//Store the listener
		this.mListener = listener;
	}

	@Override
	public abstract void purchase(Item item, Activity parentActivity, Map<String, String>xData, String trackingId);

	@Override
	public abstract void restoreNonConsumablePurchases();

	public abstract void closePurchase(RealMoneyPurchase realMoneyPurchase);

	@Override
	public void onDestroy() {
		// getListener returns null after this until initialize runs again.
		this.mListener = null;
	}

	//Record the failed purchase and its error message as a local transaction record
	public void createFailedPurchase(String uniqueId,
									 String itemSku, Item item, String errorMessage, String variantCode) {
		// The message is stored under "error_message", the key that recordFailedPurchase and
		// getTransactionData look for before reporting the failure to the server.
		Map<String, String> map = new HashMap<String, String>();
		map.put("error_message", errorMessage);
		JSONObject xData = new JSONObject(map);

		// Quantity is 1 and the timestamp is now; a null uniqueId is replaced by a random UUID so
		// the record always has a transaction identifier.
		RealMoneyPurchase realMoneyPurchase = new RealMoneyPurchase(
				itemSku, null, 1, new Date(), null, null, null, uniqueId == null ? UUID.randomUUID().toString()
				: uniqueId, null, xData, variantCode);

		if (item != null) {
			realMoneyPurchase.populatePurchaseFromItem(item);
		}

		// The record is stored directly as FAILED; this method makes no server call.
		TransactionRecord record = new TransactionRecord(realMoneyPurchase.getTransactionIdentifier(), realMoneyPurchase.getTimestamp(),
				TransactionRecord.Status.FAILED, realMoneyPurchase, "Purchase", -1, -1, null, null, false, null);
		LocalStorage.getInstance().addTransactionRecord(record);
	}

	protected boolean isBillingSupported() {
		return mIsBillingSupported;
	}

	protected Context getContext() {
		return this.mContext;
	}

	protected EconomyListener getListener() {
		return this.mListener;
	}

	@Override
	public void createPurchase(final RealMoneyPurchase realMoneyPurchase,
							   final String localInAppPurchaseInfoId) {
		// Fills price and code details from the catalog item matching both sku and variant code,
		// when one exists.
		Item item = EconomyManager.getSharedManager().getCatalog()
				.getItemBySkuAndVariantCode(realMoneyPurchase.getItemSku(), realMoneyPurchase.getItemVariantCode());
		if (item != null) {
			realMoneyPurchase.populatePurchaseFromItem(item);
		}

		// Runs on every path, before the stored record is looked up.
		AdditionalCurrencyGranter.applySignature(realMoneyPurchase);
		// Dispatch on an existing record with the same identifier: none creates a PENDING record;
		// PENDING resends to the server; PROCESSED replays handlePurchase; FINISHED, FAILED or
		// RECONCILED only clean up; any other status is logged and also resent.
		TransactionRecord oldRecord = LocalStorage.getInstance().getTransactionRecord(realMoneyPurchase.getTransactionIdentifier());
		if (oldRecord == null) {
			TransactionRecord record = new TransactionRecord(realMoneyPurchase.getTransactionIdentifier(), realMoneyPurchase.getTimestamp(),
					TransactionRecord.Status.PENDING, realMoneyPurchase, "Purchase", -1, -1, null, null, false, null);
			LocalStorage.getInstance().addTransactionRecord(record);

			// When this game setting is on, a newly stored record stays PENDING and no request is
			// sent now; a later call with the same identifier finds the PENDING record, skips this
			// branch and reaches the server.
			if (EconomyConfiguration.sharedConfiguration().getGameConfig().duplicateCreateIap()) {
				EconomyTrackHelper.logRealMoneyPurchaseWarning();
				mListener.onPurchaseWarning(realMoneyPurchase.getItemSku(), null);
				return;
			}
		} else if (oldRecord.getStatus() != TransactionRecord.Status.PENDING){
			//If transaction is not pending, then we don't need to create it again
			if (oldRecord.getStatus() == TransactionRecord.Status.PROCESSED) {
				//Already processed, so hand the purchase to the listener again
				EconomyLog.w(LOG_TAG, "Transaction (" + oldRecord.getTransactionIdentifier() + ") found in processed state (" + oldRecord.getStatus() + ").  Retry handle.");
				EconomyTrackHelper.logRealMoneyPurchaseRetryHandle();
				// Reuses the economy digest saved on the record by the earlier success path, then
				// clears the local purchase info and closes the platform purchase.
				mListener.handlePurchase(realMoneyPurchase, oldRecord.getEconomyDigest(), null);
				LocalStorage.getInstance().deleteItemPurchaseInfo(localInAppPurchaseInfoId);
				closePurchase(realMoneyPurchase);
				return;
			} else if (oldRecord.getStatus() == TransactionRecord.Status.FINISHED ||
					oldRecord.getStatus() == TransactionRecord.Status.FAILED ||
					oldRecord.getStatus() == TransactionRecord.Status.RECONCILED) {
				//Skip. no need to create again
				LocalStorage.getInstance().deleteItemPurchaseInfo(localInAppPurchaseInfoId);
				closePurchase(realMoneyPurchase);
				EconomyLog.w(LOG_TAG, "Transaction (" + oldRecord.getTransactionIdentifier() + ") found in completed state (" + oldRecord.getStatus() + ").  Skipping.");
				return;
			} else {
				EconomyLog.w(LOG_TAG, "Transaction (" + oldRecord.getTransactionIdentifier() + ") found in unrecognized state: " + oldRecord.getStatus());
			}
		}

		// Throws IllegalStateException if the body cannot be serialized, before any request is
		// sent.
		JSONObject requestObj = getTransactionData(realMoneyPurchase);

		// Captured as a final local so the anonymous listener below can compare it with the
		// identifier the server returns.
		final String transactionIdentifier = realMoneyPurchase.getTransactionIdentifier();

		RemoteService.getInstance().createIAPPurchase(requestObj, new RemoteRequestListener() {

			@Override
			public void onSuccess(JSONObject response) {
				String economyDigest = null;
				try {
					//Verify a transaction if was returned.
					JSONObject transactionJson = response.optJSONObject("transaction");
					if (transactionJson != null) {
						String serverTransactionIdentifier = transactionJson.optString("transaction_identifier");
						List<AccountAdjustmentRecord> currencyAdjustments = Item.parseCurrencyAdjustments(
								transactionJson.optJSONArray("virtual_currency_adjustments"));
						List<AccountAdjustmentRecord> goodAdjustments = Item.parseGoodAdjustments(
								transactionJson.optJSONArray("good_adjustments"),
								transactionJson.optJSONArray("good_adjustment_expiries"));
						String transactionVerificationSignature = transactionJson.optString("transaction_verification_signature");

						// On a failed check the record keeps PENDING status and the purchase is
						// neither closed nor marked processed, leaving it open for a later
						// createPurchase attempt.
						if (!EconomyTransactionManager.getInstance().verifyTransaction(transactionIdentifier,
																					   serverTransactionIdentifier,
																					   currencyAdjustments,
																					   goodAdjustments,
																					   transactionVerificationSignature,
																					   true)) {
							//Error out.  Transaction could not be verified.
							EconomyLog.w(LOG_TAG, "Transaction Signature (" + transactionVerificationSignature + ") does not match signature");
							EconomyTrackHelper.logRealMoneyPurchaseWarning();
							EconomyTrackHelper.logSignatureError("transaction");
							
							Item itemForPurchase = LocalStorage.getInstance().getCatalog().getItemByCode(realMoneyPurchase.getItemCode());
							EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(realMoneyPurchase.getTrackingId(),
                                    PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED, null,
                                    "Transaction Signature could not be verified", itemForPurchase, realMoneyPurchase.getQuantity(), realMoneyPurchase.getTransactionIdentifier() ));

							mListener.onPurchaseWarning(realMoneyPurchase.getItemSku(), null); 
							//do not call finishPurchase
							return;
						}
					}

					//Update current playerData
					JSONObject playerJson = response.getJSONObject("player");

					PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
					// Player data that fails its signature check is never saved, and the record
					// again stays PENDING.
					if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
						//If we could not validate the player data signature, we just don't save it and notify the Listener with a warning
						EconomyTrackHelper.logSignatureError("playerData");
						EconomyTrackHelper.logRealMoneyPurchaseWarning();
						
						Item itemForPurchase = LocalStorage.getInstance().getCatalog().getItemByCode(realMoneyPurchase.getItemCode());
						EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(realMoneyPurchase.getTrackingId(),
                                PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED, null,
                                "Player Signature could not be verified", itemForPurchase, realMoneyPurchase.getQuantity(), realMoneyPurchase.getTransactionIdentifier() ));

						mListener.onPurchaseWarning(realMoneyPurchase.getItemSku(), null);
						return;
					}

					// Runs before setPlayerData, so the data that gets saved is the result after
					// the local transactions are applied.
					EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);

					//Update local data
					LocalStorage.getInstance().setPlayerData(playerData, true);

					//Set the ZID on the configuration object if it is not set yet
					if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
						EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
					}

					// Saving the digest on the record lets a later createPurchase for a PROCESSED
					// record replay handlePurchase with it.
					economyDigest = response.getJSONObject("transaction").getString("economy_digest");
					LocalStorage.getInstance().updateTransactionEconomyDigest(
							realMoneyPurchase.getTransactionIdentifier(), economyDigest);
				} catch (JSONException e) {
					// Any parse error leaves the record PENDING and the purchase unclosed, like
					// the signature failures above.
					EconomyLog.e(LOG_TAG, "Could not parse real money purchase verification response", e);
					Item itemForPurchase = LocalStorage.getInstance().getCatalog().getItemByCode(realMoneyPurchase.getItemCode());
                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(realMoneyPurchase.getTrackingId(),
                            PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED, null,
                            "Transaction Signature could not be verified", itemForPurchase, realMoneyPurchase.getQuantity(), realMoneyPurchase.getTransactionIdentifier() ));
 					
					EconomyTrackHelper.logRealMoneyPurchaseWarning();
					mListener.onPurchaseWarning(realMoneyPurchase.getItemSku(), null);
					return;
				}

                // A code missing from the catalog leaves sku, code and variant name null in the
                // success event.
                Item itemPurchased = LocalStorage.getInstance().getCatalog().getItemByCode(realMoneyPurchase.getItemCode());
                String itemSku = null;
                String itemCode = null;
                String itemVariantName = null;
                if (itemPurchased != null) {
                    itemCode = itemPurchased.getCode();
                    itemSku = itemPurchased.getSku();
                    itemVariantName = itemPurchased.getVariantName();
                }

				EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(realMoneyPurchase.getTrackingId(),
						PurchaseTrackingEvent.PurchaseEventName.PURCHASE_SUCCEEDED, null, null, itemCode,
						itemSku, itemVariantName, null, null, null, null, realMoneyPurchase.getTransactionIdentifier(), null,
                        1, realMoneyPurchase.getQuantity(), realMoneyPurchase.getItemPrice().getDisplayPrice(),
                        realMoneyPurchase.getItemLocalizedPrice().getDisplayPrice(), realMoneyPurchase.getItemLocalizedPrice().getCurrencyCode(),
                        realMoneyPurchase.getReceiptData()));
				
				//Delete local receipt data and update status to processed
				LocalStorage.getInstance().updateTransactionStatus(realMoneyPurchase.getTransactionIdentifier(),
						TransactionRecord.Status.PROCESSED);

				// Status is set to PROCESSED before local info is deleted and the purchase is
				// closed, so a retry of the same identifier takes the PROCESSED replay branch.
				LocalStorage.getInstance().deleteItemPurchaseInfo(localInAppPurchaseInfoId);
				closePurchase(realMoneyPurchase);

				//Notify listener
				EconomyTrackHelper.logRealMoneyPurchaseHandle();
				// The listener hears of the purchase only after storage, tracking and close have
				// all been updated.
				mListener.handlePurchase(realMoneyPurchase, economyDigest, null);
			}


			@Override
			public void onError(int code, String error, JSONObject response) {
				// Only code 428 is treated as a final rejection: the record becomes FAILED, local
				// info is deleted and the purchase is closed. Any other code counts as transient,
				// leaving the record PENDING and the purchase open so a later createPurchase
				// resends it.
				if (code == RemoteService.getServerRejectedRequestCode()) {
					EconomyTrackHelper.logRealMoneyPurchaseReceiptRejected();
					LocalStorage.getInstance().updateTransactionStatus(realMoneyPurchase.getTransactionIdentifier(),
							TransactionRecord.Status.FAILED);
					LocalStorage.getInstance().deleteItemPurchaseInfo(localInAppPurchaseInfoId);
					closePurchase(realMoneyPurchase);
					mListener.onPurchaseError(realMoneyPurchase.getItemSku(), EconomyErrorCode.ServerRejectedRequest, error);
					
					Item itemForPurchase = LocalStorage.getInstance().getCatalog().getItemByCode(realMoneyPurchase.getItemCode());
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(realMoneyPurchase.getTrackingId(),
							PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED, null, "Server rejected the purchase", 
							itemForPurchase, realMoneyPurchase.getQuantity(), realMoneyPurchase.getTransactionIdentifier()));

				} else {//Transient failure (time out)
					EconomyTrackHelper.logRealMoneyPurchaseWarning();
					
					Item itemForPurchase = LocalStorage.getInstance().getCatalog().getItemByCode(realMoneyPurchase.getItemCode());
					EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(realMoneyPurchase.getTrackingId(),
							PurchaseTrackingEvent.PurchaseEventName.HANDLE_PURCHASE_TIMED_OUT_TRANSIENTLY, 
							null, (String)null, itemForPurchase, realMoneyPurchase.getQuantity(), realMoneyPurchase.getTransactionIdentifier()));
					mListener.onPurchaseWarning(realMoneyPurchase.getItemSku(), null);
					//Do not close purchase here
				}
			}

		});
	}

	@Override
	public void finishPurchase(final RealMoneyPurchase realMoneyPurchase) {
		// FINISHED is stored before the listener and the server call, so createPurchase skips this
		// identifier from now on even if reconciliation later fails.
		LocalStorage.getInstance().updateTransactionStatus(realMoneyPurchase.getTransactionIdentifier(),
				TransactionRecord.Status.FINISHED);
		EconomyTrackHelper.logRealMoneyPurchaseFinished();
		
		getListener().onPurchaseFinished(realMoneyPurchase);
		reconcileFinishedPurchase(realMoneyPurchase);
	}

	@Override
	public void reconcileFinishedPurchase(final RealMoneyPurchase realMoneyPurchase) {
		JSONObject requestObj = getTransactionData(realMoneyPurchase);

		final String transactionIdentifier = realMoneyPurchase.getTransactionIdentifier();

		final Item itemForPurchase = LocalStorage.getInstance().getCatalog().getItemByCode(realMoneyPurchase.getItemCode());
		
		// Success moves the record to RECONCILED; an error only queues a tracking event, leaving
		// it FINISHED for a later reconcile call.
		RemoteService.getInstance().finishIAPPurchase(requestObj, new RemoteRequestListener() {

			@Override
			public void onSuccess(JSONObject response) {
				EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(realMoneyPurchase.getTrackingId(),
						PurchaseTrackingEvent.PurchaseEventName.FINISH_PURCHASE_SUCCEEDED, null, (String)null, itemForPurchase, 
						realMoneyPurchase.getQuantity(), realMoneyPurchase.getTransactionIdentifier()));
				//Update status
				LocalStorage.getInstance().updateTransactionStatus(transactionIdentifier,
						TransactionRecord.Status.RECONCILED);
			}

			@Override
			public void onError(int code, String error, JSONObject response) {
				EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(realMoneyPurchase.getTrackingId(),
						PurchaseTrackingEvent.PurchaseEventName.FINISH_PURCHASE_FAILED_TRANSIENTLY, null, 
						error, itemForPurchase, realMoneyPurchase.getQuantity(), realMoneyPurchase.getTransactionIdentifier()));
				 
			}


		});
	}

	/**
	 * Purchase was rejected
	 */
	@Override
	public void recordFailedPurchase(final RealMoneyPurchase realMoneyPurchase) {
		//Report the failure to the server only if an error message was recorded
        if(realMoneyPurchase.getXData() != null && realMoneyPurchase.getXData().has("error_message")) {
            // The body carries the recorded message as a one-element "errors" array.
            JSONObject requestObj = getTransactionData(realMoneyPurchase);

            final String transactionIdentifier = realMoneyPurchase.getTransactionIdentifier();

            // Only a successful reply marks the record RECONCILED; an error leaves its status
            // unchanged.
            RemoteService.getInstance().failIAPPurchase(requestObj, new RemoteRequestListener() {

                @Override
                public void onSuccess(JSONObject response) {
                    //Update status.
                    LocalStorage.getInstance().updateTransactionStatus(transactionIdentifier,
                            TransactionRecord.Status.RECONCILED);
                }

                @Override
                public void onError(int code, String error, JSONObject response) {
                }

            });

        } else {
            // Without a recorded message, the record is marked RECONCILED locally and nothing is
            // sent to the server.
            EconomyLog.i(LOG_TAG, "no error messages found in xData: " + realMoneyPurchase.getXData());
            LocalStorage.getInstance().updateTransactionStatus(realMoneyPurchase.getTransactionIdentifier(),
                    TransactionRecord.Status.RECONCILED);
        }
    }

	/**
	 * Builds the body for create, finish and fail requests. With org.json, putting a null value
	 * removes the key, so absent fields such as a null receipt signature are simply left out of
	 * the body. The four price fields are added only when the item price is set. Serialization
	 * errors are rethrown as IllegalStateException so that callers need no checked handling.
	 */
	public static JSONObject getTransactionData(RealMoneyPurchase realMoneyPurchase) {
		JSONObject jsonData = new JSONObject();

		try {
			jsonData.put("processor_sku", realMoneyPurchase.getItemSku());
			jsonData.put("variant_code", realMoneyPurchase.getItemVariantCode());
			jsonData.put("item_code", realMoneyPurchase.getItemCode());
			
			if (realMoneyPurchase.getItemPrice() != null) {
				jsonData.put("unit_price_currency_code", realMoneyPurchase.getItemPrice().getCurrencyCode());
				jsonData.put("unit_price_amount", realMoneyPurchase.getItemLocalizedPrice().getPriceAsDouble());
			}
			
			if (realMoneyPurchase.getItemPrice() != null) {
				jsonData.put("localized_unit_price_currency_code", realMoneyPurchase.getItemPrice().getCurrencyCode());
				jsonData.put("localized_unit_price_amount", realMoneyPurchase.getItemLocalizedPrice().getPriceAsDouble());
			}
			
			jsonData.put("quantity", realMoneyPurchase.getQuantity());
			jsonData.put("occurred_at", realMoneyPurchase.getTimestamp());
			jsonData.put("receipt_data", realMoneyPurchase.getReceiptData());
			jsonData.put("receipt_signature", realMoneyPurchase.getReceiptSignature());
			jsonData.put("transaction_identifier", realMoneyPurchase.getTransactionIdentifier());
			jsonData.put("receipt_user", realMoneyPurchase.getReceiptUser());

			jsonData.put("x_data", realMoneyPurchase.getXData());

			jsonData.put("tracking_id", realMoneyPurchase.getTrackingId());

			// Repeats the xData error message as an "errors" array, e.g. "error_message":"x" adds
			// "errors":["x"].
			if (realMoneyPurchase.getXData() != null && realMoneyPurchase.getXData().has("error_message")) {
				JSONArray errorsArr = new JSONArray();
				errorsArr.put(realMoneyPurchase.getXData().get("error_message"));
				jsonData.put("errors", errorsArr);
			}
		} catch (JSONException e) {
			EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + realMoneyPurchase.getItemSku(), e);
			throw new IllegalStateException("Could not create JSON object", e);
		}


		return jsonData;
	}
	
}
