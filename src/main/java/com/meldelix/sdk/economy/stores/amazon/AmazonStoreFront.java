/*
 * Connects the SDK's store abstraction to the Amazon in-app purchasing service. startup registers
 * one PurchasingListener and then asks for prices of catalog items that can be bought with real
 * money. purchase and restoreNonConsumablePurchases start requests and keep the returned id in
 * mRequestId. The listener callbacks check responses against that id, record receipts through
 * LocalStorage and createPurchase, queue tracking events, and report results to the base listener.
 * closePurchase tells Amazon a purchase was fulfilled, and a small JSON file in the app cache
 * directory is rewritten on startup and after a restore finishes.
 */
package com.meldelix.sdk.economy.stores.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonStoreFront extends BaseStoreFront
{
	private static final String LOG_TAG = AmazonStoreFront.class.getSimpleName();
	private static final String AMAZON_SDK_VERSION_KEY = "amazon_sdk_version";
	private static final String AMAZON_SDK_VERSION = "2.0";
	private static final String AMAZON_CONFIG_JSON = "amazon_config.json";
	
	/**
	 * Id of the latest purchase or restore request. onPurchaseResponse rejects responses carrying
	 * any other id, and processReceipt uses it as the key for the stored variant code, properties
	 * and tracking id. Only one pending request is tracked, so each new purchase or restore call
	 * replaces it.
	 */
	private String mRequestId;
	private PurchasingListener purchasingListener;
	/**
	 * Passed to every getPurchaseUpdates call; nothing in this class sets it to anything but
	 * false.
	 */
	private boolean reset = false;
	
	@Override
	public synchronized void startup() {
		// A non-null listener means startup already ran, so repeated calls do nothing until
		// onDestroy clears it; the method is synchronized so two threads cannot both register.
		if(purchasingListener == null) {
			loadConfig();
			
		    purchasingListener = new PurchasingListener() {

				@Override
				public void onUserDataResponse(UserDataResponse response) {		
					// A missing or unsuccessful user data response clears the base class's billing
					// flag; a successful one leaves the flag as it was.
					if(response == null || response.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
						mIsBillingSupported = false;
						return;
					}
				}
				
				
				@Override
				public void onPurchaseResponse(PurchaseResponse response) {
					if (response == null) {
						onError(null);
						return;
					}

					// report an error if the response does not match the pending request
					RequestId requestId = response.getRequestId();
					// A response whose id differs from the pending request is reported as an error
					// and never processed as a purchase.
					if (mRequestId == null || requestId == null || !mRequestId.equals(requestId.toString())) {
						onError((response==null)?null:response.getReceipt());
						return;
					}

					Receipt receipt = response.getReceipt();
					// The tracking id was stored under this request id by purchase.
					String eventId = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(response.getRequestId().toString());
					switch (response.getRequestStatus()) {
					case SUCCESSFUL:
						processReceipt(receipt.getReceiptId(), receipt.getSku(), response.getUserData().getUserId());
						break;
					case FAILED:
					case INVALID_SKU:
						// When Amazon returns no receipt, the placeholder sku is used for the
						// catalog lookup, the failed purchase record and the listener call.
						String sku = "UNKNOWN";
						if(receipt != null) {
							sku = receipt.getSku();
						}
						
						EconomyLog.d(LOG_TAG, "Amazon Purchase Response failed due to INVALID_SKU");
						String itemPurchaseVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(response.getRequestId().toString());
						
						Item item;
						// A variant code stored for this request selects the variant-specific
						// catalog entry; otherwise the item is found by sku alone.
						if (itemPurchaseVariantCode != null) {
							item = LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(sku, itemPurchaseVariantCode);
						} else {
							item = LocalStorage.getInstance().getCatalog().getItemBySku(sku);
						}
						
						EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(eventId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED, null, "Amazon Purchase Response failed due to INVALID_SKU", null, -1, null));
						// FAILED and INVALID_SKU are handled the same way: a failed purchase
						// record, then an InvalidItemSKU error to the listener.
						createFailedPurchase(null, sku, item, response.getRequestStatus().toString(), eventId);
						getListener().onPurchaseError(sku, EconomyErrorCode.InvalidItemSKU, "Amazon Purchase Response failed due to INVALID_SKU");
						break;
					default:
						// Any other status is reported as an UnknownError with no sku.
						onError(null);
						break;
					}
				}


				@Override
				public void onProductDataResponse(ProductDataResponse response) {
					// On failure the previously stored prices are left unchanged.
					if(response == null || response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
						EconomyLog.i(LOG_TAG, "Amazon returned with no SKUS");
						return;
					}
					// Maps each sku to the price string Amazon returned, and the map is handed to
					// LocalStorage to update the catalog.
					Map<String, String> skuPriceMap = new HashMap<String, String>();
					for(Product p : response.getProductData().values()) {
						skuPriceMap.put(p.getSku(), p.getPrice());
					}
					LocalStorage.getInstance().updatePricesFromPaymentProvider(skuPriceMap);
				 }
				
				@Override
			    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
					// Only a FAILED status, or no response at all, is reported as a restore error
					// here.
					if(response == null || PurchaseUpdatesResponse.RequestStatus.FAILED == response.getRequestStatus()) {
						getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.FailedToRestore, "An unknown server error occurred");
						return;
					}
					// process each receipt
					for (Receipt receipt : response.getReceipts()) {
						// Each restored receipt takes the same path as a new successful purchase,
						// including the tracking event and createPurchase.
						processReceipt(receipt.getReceiptId(), receipt.getSku(), response.getUserData().getUserId());
					}
					// keep requesting updates while more are available
					if(response.hasMore()) {
						PurchasingService.getPurchaseUpdates(reset);
					}
					else {
						writeConfig();
						getListener().onRestoreNonConsumablePurchasesInitiated();	
					}
				}
				
				// Reports an UnknownError, with the receipt's sku when there is a receipt.
				private void onError(Receipt receipt) {
					getListener().onPurchaseError((receipt==null)?null:receipt.getSku(), EconomyErrorCode.UnknownError, "Error completing purchase");
				}
				
				/**
				 * Records a successful receipt as a real money purchase
				 */
				private void processReceipt(final String receiptId, final String sku, final String userId){
					EconomyLog.d(LOG_TAG, "Amazon Purchase Response successful! sku: " + sku + " receiptId: " + receiptId);
					
					EconomyTrackHelper.logRealMoneyPurchaseSuccess();

					// These lookups are keyed by mRequestId, the id saved by the last purchase or
					// restore call, not by the receipt.
					String itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(mRequestId);
					JSONObject additionalProperties = LocalStorage.getInstance().getItemPurchaseAdditionalProperties(mRequestId);
					String eventId = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(mRequestId);
					
					try{
						// The receipt id is attached as storefront_response. If building the JSON
						// throws, the event is queued without it.
						JSONObject jsonObject = new JSONObject().put("storefront_response", receiptId);
						EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(eventId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, jsonObject, "Amazong Purchase Response failed due to INVALID_SKU", null, -1, null));
					}catch(JSONException e){
						EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(eventId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED, null, "Amazon Purchase Response failed due to INVALID_SKU", null, -1, null));
					}
					
					// Makes sure there is an object to put the SDK version key into.
					if(additionalProperties == null) {
						additionalProperties = new JSONObject();		
					}
					
					try {
						additionalProperties.put(AMAZON_SDK_VERSION_KEY, AMAZON_SDK_VERSION);
					} catch (JSONException e) {
						EconomyLog.e(LOG_TAG, "Could not add Amazon SDK version to additionalProperties", e);
					}
					RealMoneyPurchase purchase = new RealMoneyPurchase(sku, itemVariantCode, mRequestId, null, receiptId, userId, additionalProperties, eventId);
					createPurchase(purchase, mRequestId);
				}
			};
			// The listener must be registered before any PurchasingService request, so the price
			// request comes after it.
			PurchasingService.registerListener(getContext(), purchasingListener);
			updateItemPrices();
		}
	}
	
	@Override
	public void updateItemPrices()
	{
		EconomyLog.i(LOG_TAG, "fetchItemInfo method called");
		
		// Loop through the catalog and fetch info about all skus
		Set<String> productSkus = new HashSet<String>();
		// Null items and items without a real-money purchase are skipped, and the set collapses
		// duplicate skus. Prices arrive later in onProductDataResponse.
		for (final Item item : LocalStorage.getInstance().getCatalog().getItems()) {
			if (item != null && item.isRealPurchaseAvailable()) {
				productSkus.add(item.getSku());
			}
		}
		PurchasingService.getProductData(productSkus);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the listener lets a later startup register again.
		purchasingListener = null;
	}

	@Override
	public boolean handleActivityResult(int activityRequestCode, int resultCode,
			Intent data) {
		// The Amazon flow does not use activity results, so nothing is handled here.
		return false;
	}

	@Override
	public int getActivityRequestCode() {
		return -1;
	}
	
	@Override
	public void purchase(Item item, Activity activity, Map<String, String> additionalProperties, String eventId) {
		if (isBillingSupported()) {
			// The request id returned by Amazon is saved before anything else so the asynchronous
			// response can be matched against it.
			RequestId newRequest = PurchasingService.purchase(item.getSku());
			mRequestId = newRequest.toString();
			// Creating the JSONObject from the additionalProperties Map
			JSONObject propertiesJson = null;
			if(additionalProperties != null) {
				propertiesJson = new JSONObject(additionalProperties);
			}
			EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(eventId, PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATED, null, null, item, 1, null));
			// Stores the sku, variant code, properties and tracking id under the request id; the
			// listener callbacks read them back.
			LocalStorage.getInstance().addItemPurchaseInfo(item.getSku(), item.getVariantCode(), mRequestId, propertiesJson, eventId);
		} else {
			getListener().onPurchaseError((item==null)?null:item.getSku(), EconomyErrorCode.BillingNotSupported, "Billing is not supported");
		}
	}

	@Override
	public void restoreNonConsumablePurchases() {
		// Replacing mRequestId here means a purchase response that arrives later for an earlier
		// request fails the id check.
		RequestId purchaseUpdates = PurchasingService.getPurchaseUpdates(reset);
		mRequestId = purchaseUpdates.toString();
	}

	@Override
	public void closePurchase(RealMoneyPurchase pendingRealMoneyPurchase) {
		// notifyFulfillment is called only when this value is non-null.
		String requestId = pendingRealMoneyPurchase.getReceiptSignature();
		if (requestId != null) {
			PurchasingService.notifyFulfillment(requestId, FulfillmentResult.FULFILLED);
		}
	}
	
	/**
	 * Replaces the cache file with an empty JSON object. Any I/O failure is swallowed.
	 */
	private void writeConfig() {
		try {
			File configFile = new File(getContext().getCacheDir(), AMAZON_CONFIG_JSON);
			if (configFile.exists()) {
				configFile.delete();
				configFile.createNewFile();
			}
			FileWriter fileWriter = new FileWriter(configFile);
			try {
				JSONObject config = new JSONObject();
				fileWriter.write(config.toString());
				fileWriter.flush();
			} finally {
				fileWriter.close();
			}
		} catch (Exception e) {
			// not a problem
		}
	}

	/**
	 * Any read or parse error is ignored, and the file is rewritten in every case.
	 */
	private void loadConfig() {
		File configFile = new File(getContext().getCacheDir(), AMAZON_CONFIG_JSON);
		if (configFile.exists()) {
			try {
				new JSONObject(readFile(configFile));
			} catch (Exception e) {
				// not a problem
			}
		}
		writeConfig();
	}

	/**
	 * Returns the file text with the platform line separator after every line, including the last.
	 * The reader is closed even when reading throws.
	 */
	private String readFile(File file) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			StringBuilder stringBuilder = new StringBuilder();
			String ls = System.getProperty("line.separator");
			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}
			return stringBuilder.toString();
		} finally {
			if (reader != null) { reader.close(); }
		}

	}

}
