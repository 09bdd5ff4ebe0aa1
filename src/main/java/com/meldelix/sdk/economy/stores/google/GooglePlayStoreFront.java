/*
 * Connects the SDK's store-front abstraction to Google Play in-app billing through an IabHelper.
 * startup creates and binds the helper; once setup succeeds it refreshes catalog prices and
 * re-queries inventory so that paid but unconsumed one-time purchases are fulfilled. purchase
 * records a pending entry in LocalStorage keyed by a random developer payload, queues tracking
 * events and launches the Play flow. The result returns through handleActivityResult into
 * OnIabPurchaseFinishedHelper, which either turns it into a RealMoneyPurchase and calls
 * createPurchase, or maps the response code to a listener error. Almost every operation needs
 * setup to be done first, and onDestroy disposes of the helper.
 */
package com.meldelix.sdk.economy.stores.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Item.Stereotype;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent.PurchaseEventName;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.stores.google.IabHelper.OnIabPurchaseFinishedListener;
import com.meldelix.sdk.economy.stores.google.IabHelper.OnIabSetupFinishedListener;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results reach the SDK through the inherited getListener() callbacks. Purchases are recorded
 * through the inherited createPurchase and createFailedPurchase. getContext() supplies both the
 * helper's context and the main looper used for posting work.
 */
public class GooglePlayStoreFront extends BaseStoreFront {

    /** Log tag associated with all logs for this class. */
    final private static String LOG_TAG = GooglePlayStoreFront.class.getSimpleName();

    /**
     * Created only in startup and set back to null in onDestroy. Most methods here use it without
     * a null check, so startup must have run before they are called; only handleActivityResult and
     * onDestroy tolerate a null helper.
     */
    private IabHelper mHelper;
    public static final int DEFAULT_PURCHASE_ACTIVITY_CODE = 10001; // Identifying code for our purchase request.  Not important what this is as long as consistent.

    // This is the current tracking ID that is generated during purchase.  Since we now try and track it based on a developer
    // payload, this variable isn't used outside of purchase flow. In that case, we cache it here so that we can associate a
    // developer payload to the tracking ID
    //NOTE: This is for tracking purposes only
    String mCurrentTrackingId;
    
    // Listener used when we restore non consumable purchases
    private IabHelper.QueryInventoryFinishedListener mRestoreNonConsumablePurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        // Restore path. On failure it logs, tracks and reports ServerCommunicationError to the
        // listener. On success only purchases of type "subs" are converted and handed to
        // createPurchase. Owned one-time products are skipped here because reattemptPurchases
        // handles them.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                EconomyLog.e(LOG_TAG, "mRestoreNonConsumablePurchasesAdapter failed: " + result.getMessage());
                EconomyTrackHelper.logPurchaseRestoreFailure(EconomyErrorCode.ServerCommunicationError.toString());
                getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.ServerCommunicationError, "Could not connect to server");

            } else {
                //loop through all the purchased items and create real money purchase
                for (Purchase p : inventory.getAllPurchases()) {
                    //only handling subscriptions right now
                    if (p.mItemType.equals("subs")) {
                        // getRealMoneyPurchase gives subscriptions a null notification id, so
                        // closePurchase will later leave these purchases unconsumed.
                        RealMoneyPurchase purchase = getRealMoneyPurchase(p);
                        createPurchase(purchase, purchase.getDeveloperPayload());
                    }
                }
              
            }
        }

    };

    private IabHelper.QueryInventoryFinishedListener mReattemptPurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        // Background fulfillment path, run after setup and after an item-already-owned failure. A
        // failure is only logged and tracked; no listener callback fires because no caller is
        // waiting on it.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                EconomyLog.e(LOG_TAG, "mReattemptPurchasesAdapter failed: " + result.getMessage());
                EconomyTrackHelper.logReattemptPurchasesFailure(EconomyErrorCode.ServerCommunicationError.toString());

            } else {
                // Every purchase still in inventory is logged, but only "inapp" ones are recreated
                // below. These are one-time products that were paid for and never consumed, for
                // example when the app stopped before closePurchase ran. Each one gets its
                // purchase token as the notification id, so closePurchase can consume it.
                EconomyLog.d(LOG_TAG, "Reattempt purchases completed: " + inventory.getAllPurchases().size());
                for (Purchase p : inventory.getAllPurchases()) {
                    EconomyLog.d(LOG_TAG, "Purchase " + p.getOrderId());
                    //only handling reattempting one time products right now
                    if (p.mItemType.equals("inapp")) {
                        RealMoneyPurchase purchase = getRealMoneyPurchase(p);
                        createPurchase(purchase, purchase.getDeveloperPayload());
                    }
                }
              
            }
        }

    };

    @Override
    public void startup() {
        // The key must already be set in EconomyConfiguration. A null key throws at once instead
        // of creating a helper that could not verify signatures.
        String base64EncodedPublicKey = EconomyConfiguration.sharedConfiguration().getGooglePlayBase64EncodedPublicKey();
        if (base64EncodedPublicKey == null) {
            throw new RuntimeException("Must provide Google Play Base 64 Encoded Public Key before calling startup");
        }

        // The helper is built only once and reused on later startup calls. Debug logging therefore
        // follows whatever EconomyLog.isEnabled() returned when the helper was first created.
        if (mHelper == null) {
            mHelper = new IabHelper(getContext(), base64EncodedPublicKey);
            if (EconomyLog.isEnabled()) {
                mHelper.enableDebugLogging(true);
            }
        }

        // Setup is asynchronous and is skipped when already done, so calling startup again does
        // not bind the service a second time.
        if (!mHelper.isSetupDone()) {
            //we need to updatePrices
            mHelper.startSetup(new OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // The price refresh and the purchase reattempt run only after a successful
                    // bind. On failure nothing is retried: purchase, restore and price calls then
                    // see isSetupDone() as false and report or log that billing is not started.
                    if (result.isSuccess()) {
                        // Hooray, IAB is fully set up.
                        EconomyLog.d(LOG_TAG, "Service binding successfull");
                        //Right after binding, call for updateItemPrices
                        updateItemPrices();
                        //Attempt to fulfill purchases that may not have gotten through, ie crash prior, etc
                        reattemptPurchases();

                    } else {
                        EconomyLog.d(LOG_TAG, "Service binding failed");


                    }
                }
            });
        }
    }

    @Override
    public void updateItemPrices() {
        // The log text says fetchItemInfo; this is the price refresh entry point, called after
        // setup and callable again later.
        EconomyLog.i(LOG_TAG, "fetchItemInfo method called");

        // Create a list of items
        final List<String> itemSkus = new ArrayList<String>();

        
        // Only non-null catalog items flagged as real-money purchasable contribute a SKU. If none
        // qualify, an empty list is still sent to the query.
        for (Item item : LocalStorage.getInstance().getCatalog().getItems()) {
            if (item != null && item.isRealPurchaseAvailable()) {
                
            	itemSkus.add(item.getSku());
            	
            }
        }

        //Do a check if currently querying an async request
        if (!mHelper.isSetupDone()) {
            EconomyLog.i(LOG_TAG, "fetchItemInfo failed - billing not yet started");

        } else if (mHelper.isAsyncInProgress()) {
            EconomyLog.i(LOG_TAG, "fetchItemInfo failed - operation already in progress");
           

        } else {
            // The inventory query is posted to the main looper of the context instead of being
            // started on the calling thread.
            Handler mHandler = new Handler(getContext().getMainLooper());

            mHandler.post(new  Runnable() {
                @Override
                public void run() {
                    // Any exception thrown while starting the query, including from the helper's
                    // own in-progress check, is logged as a warning and swallowed, so callers
                    // never see it.
                    try {
                        mHelper.queryInventoryAsync(true, itemSkus, new FetchPricesHelper(itemSkus));

                    } catch (Throwable e) {
                        EconomyLog.w(LOG_TAG, e.getLocalizedMessage());
                        
                    }
                }
            });
        }
    } 

    /**
     * Holds the exact SKU list sent to the query, so the result can be read back SKU by SKU.
     */
    private class FetchPricesHelper implements IabHelper.QueryInventoryFinishedListener {

        private List<String> mItemSkus;

        private FetchPricesHelper(List<String> itemSkus) {
            this.mItemSkus = itemSkus;
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // On failure LocalStorage is left untouched and stored prices stay as they were.
            if (result.isFailure()) {
                EconomyLog.w(LOG_TAG, "Fetch Prices failed.");
               

            } else {
                Map<String, String> priceMap = new HashMap<String, String>();
                // SKUs that come back without details are left out of the map. For example,
                // requesting A and B when only A has details sends {A: its price string} to
                // LocalStorage, and B keeps its old price. The value is the formatted price string
                // from SkuDetails, not a number.
                for (String itemSku : mItemSkus) {
                    SkuDetails sku = inv.getSkuDetails(itemSku);
                    if (sku != null) {
                        EconomyLog.w(LOG_TAG, "Fetch Sku: " + itemSku + " with Price: " + sku.getPrice());

                        priceMap.put(itemSku, sku.getPrice());
                    }
                }

                LocalStorage.getInstance().updatePricesFromPaymentProvider(priceMap);
            }
        }
    }

    /**
     * Three outcomes are possible. A missing activity queues PAYMENT_INITIATE_FAILED and reports
     * DeveloperError. Billing that is not set up additionally records a failed purchase and
     * reports BillingNotSupported. Otherwise the Play flow launches. itemToBuy must be non-null,
     * because its SKU is read on every path.
     */
    @Override
    public void purchase(final Item itemToBuy, Activity activity, Map<String, String> additionalProperties, String trackingId) {

        // Check for required parameters
        if (activity == null) {
            // No failed purchase is recorded here, unlike the billing-not-set-up case below; only
            // the tracking event and the listener error are produced.
            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, PurchaseEventName.PAYMENT_INITIATE_FAILED, null, "Activity must be specified", itemToBuy, 1, null));
            getListener().onPurchaseError(itemToBuy.getSku(), EconomyErrorCode.DeveloperError, "Activity must be specified");

        } else if (!mHelper.isSetupDone()) {

            // Don't allow the purchase if billing is not supported.
            createFailedPurchase(null, itemToBuy.getSku(), itemToBuy, "Billing not supported or not started properly", trackingId);

            // The tracking message text differs slightly from the one passed to the listener just
            // below.
            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, PurchaseEventName.PAYMENT_INITIATE_FAILED, null, "Billing not supported or started incorrectly", itemToBuy, 1, null));

            getListener().onPurchaseError(itemToBuy.getSku(), EconomyErrorCode.BillingNotSupported, "Billing was not started properly");
           

        } else {
            //  Add to the queue Table the purchase.
            String developerPayload = UUID.randomUUID().toString();
            // Additional properties are stored as JSON; when none are given, null is stored.
            JSONObject additionalJSONProperties = null;
            if (additionalProperties != null) {
                additionalJSONProperties = new JSONObject(additionalProperties);
            }
            // The pending entry is keyed by the random developer payload. Play returns that
            // payload with the purchase, and getRealMoneyPurchase and OnIabPurchaseFinishedHelper
            // use it to recover the variant code, tracking id and additional properties.
            LocalStorage.getInstance().addItemPurchaseInfo(itemToBuy.getSku(), itemToBuy.getVariantCode(), developerPayload, additionalJSONProperties, trackingId);

            //Set mCurrentTrackingId here, so that OnIabPurchaseFinishedHelper can have reference to trackingId if a purchase has yet to be returned
            mCurrentTrackingId = trackingId;

            // Create our listeners to handle the responses from our purchase calls
            OnIabPurchaseFinishedListener purchaseListener = new OnIabPurchaseFinishedHelper(itemToBuy.getSku());
            // An item counts as a subscription if its stereotype is SUBSCRIPTION, or if its xdata
            // has a "subscription" key whose value reads as true.
            boolean isSubscription = false;

            // getBoolean accepts true, false, "true" or "false". A value such as "yes" throws
            // JSONException, which is logged, and the item is then bought as a one-time product.
            try {
                if ((itemToBuy.getStereotype() == Stereotype.SUBSCRIPTION) ||
                    (itemToBuy.getXData() != null && itemToBuy.getXData().has("subscription")  && itemToBuy.getXData().getBoolean("subscription"))) {
                    isSubscription = true;
                }
              
            } catch (JSONException ex) {
                EconomyLog.w(LOG_TAG, "item's subscription user data misconfigured");
            }

            EconomyLog.d(LOG_TAG, "subscription user data is " + String.valueOf(isSubscription));

            // PAYMENT_INITIATED is queued only once every check has passed, just before the Play
            // flow starts.
            EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, PurchaseEventName.PAYMENT_INITIATED, null, null, itemToBuy, 1, null));

            // Both flows share the same payload and result listener; only the product type sent to
            // Play differs.
            if (isSubscription == true) {
                //this is a subscription
                mHelper.launchSubscriptionPurchaseFlow(activity, itemToBuy.getSku(), 10001, purchaseListener, developerPayload);
            } else {
                mHelper.launchPurchaseFlow(activity, itemToBuy.getSku(), 10001, purchaseListener, developerPayload);
            }
        }
    }

    @Override
    public int getActivityRequestCode() {
        // -1 means no request code is available yet. mHelper itself must already exist, because it
        // is dereferenced without a check.
        if (mHelper.isSetupDone()) {
            return mHelper.getRequestCode();
        }
        else {
            return -1;
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper decides whether requestCode belongs to its pending flow. When the helper is
        // missing or not set up, false is returned so the caller can treat the result as
        // unhandled.
        if (mHelper != null && mHelper.isSetupDone()) {
            return mHelper.handleActivityResult(requestCode, resultCode, data);

        } else {

            EconomyLog.w(LOG_TAG, "IabHelper was not initialized or was not done with setup");

            return false;
        }
    }

    /**
     * Only purchases with a notification id are consumed; getRealMoneyPurchase sets one only for
     * one-time products. The consume call is synchronous. A failure is only logged, so the item
     * stays owned and will be found again by reattemptPurchases on the next successful setup.
     */
    @Override
    public void closePurchase(RealMoneyPurchase purchase) {
        // Purchases without a notification id are subscriptions and are not consumed
        if (purchase.getNotificationId() != null) {
            //this is a successful purchase...consume it!!!!!
            EconomyLog.d(LOG_TAG, "Consume Purchase");
            // Rebuilds a Play Purchase from the stored receipt JSON and signature. If the JSON
            // cannot be parsed, null comes back and nothing is consumed.
            Purchase google_purchase = createPurchaseFromRealMoney(purchase);
            if (google_purchase != null) {
                try {
                    mHelper.consume(google_purchase);
                  
                } catch (IabException e) {
                    EconomyLog.e(LOG_TAG, "consume purchase failed", e);
                }
            }
            
        }
    }

    private Purchase createPurchaseFromRealMoney(RealMoneyPurchase rmp) {

        try {

            // A purchase without a notification id is treated as a subscription
            boolean subscription = true;
            // Reverses the convention of getRealMoneyPurchase: no notification id maps to "subs",
            // and a present notification id maps to "inapp".
            if (rmp.getNotificationId() == null) {
                subscription = true;
            } else {
                subscription = false;
            }

            String itemType = null;
            if (subscription) {
                itemType = "subs";
            } else {
                itemType = "inapp";
            }
            // The Purchase constructor parses the receipt JSON, and a malformed receipt throws
            // JSONException, which is caught below.
            return new Purchase(itemType, rmp.getReceiptData(), rmp.getReceiptSignature());
        } catch (JSONException dse) {
              EconomyLog.e(LOG_TAG, "Error loading RealMoneyPurchase", dse);
              return null;
        }
    }

    /**
     * One instance is created per purchase call. mItemSku is the SKU that was requested, and it is
     * used for every listener callback, even when Play returns no purchase object.
     */
    private class OnIabPurchaseFinishedHelper implements OnIabPurchaseFinishedListener {

        private String mItemSku;

        private OnIabPurchaseFinishedHelper(String itemSku) {
            this.mItemSku = itemSku;
        }

        /**
         * The tracking id is looked up from the developer payload. If no purchase came back at
         * all, the id cached by purchase() is used instead; failing both, "unknown" is used. For
         * example, when info is non-null but the payload is not found, the result goes straight to
         * "unknown" without consulting the cache. The cache is then cleared so a later purchase
         * cannot inherit this id.
         */
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            //No matter what happens here, we will need to get the tracking id. Do it here so we don't
            //lose info if this returns
            String trackingId = null;
            if (info != null) {
                if (info.mDeveloperPayload != null) {
                    trackingId = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(info.mDeveloperPayload);
                }
            }

            //No purchase was passed in.  Use the current tracking id
            if ((trackingId == null) && (info == null)) {
                trackingId = mCurrentTrackingId;
            }
            //need to do it one last time, just in case..yes this is a tad over kill
            if (trackingId == null) {
                trackingId = "unknown"; //set to unknown to prevent an NPE
            }
            //Reset this back to null, since we have it now
            mCurrentTrackingId = null;

            // Success path: the purchase is converted, PAYMENT_COMPLETED is queued with the order
            // id and the raw Play JSON, and createPurchase is then called with the developer
            // payload.
            if (result.isSuccess()) {
                EconomyLog.d(LOG_TAG, "onIabPurchaseFinished with purchase state: " + info.getPurchaseState() + " and signed data: " + info.getOriginalJson());
                EconomyTrackHelper.logRealMoneyPurchaseSuccess();
                
                String variantCode = null;
                if (info != null) {
                    variantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(info.getOrderId());
                }

                // The catalog item is found by SKU plus variant code. It is null when no purchase
                // object came back, and the tracking event then carries no item.
                Item purchasedItem = info == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(info.getSku(), variantCode);

                RealMoneyPurchase purchase = getRealMoneyPurchase(info);

                // If adding the order id or the raw JSON fails, the completion event is still
                // queued with whatever was added.
                JSONObject eventData = new JSONObject();
                try {
                    eventData.put("storefront_id", info.getOrderId());
                    eventData.put("storefront_response", info.getOriginalJson());
                  
                } catch (JSONException ex) {
                    EconomyLog.w(LOG_TAG, "Store Front ID could not be added to event");
                }

                EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, PurchaseEventName.PAYMENT_COMPLETED, eventData, null, purchasedItem, 1, info.getOrderId()));

                createPurchase(purchase, info.getDeveloperPayload());
                

            } else {
                // Failure path: a failed purchase is always recorded first, and the response code
                // is then mapped to a listener callback and a tracking message. Cancellation
                // produces PAYMENT_CANCELLED; every other branch falls back to PAYMENT_FAILED
                // below.
                int response = result.getResponse();
                //Create Failed Event
                String errorMessage;
                PurchaseEventName realMoneyPurchaseEvent = null;
                String variantCode = null;
                if (info != null) {
                    variantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(info.getOrderId());
                }
                // The failure reason stored with the record is the numeric response, then " - ",
                // then the IabResult message.
                createFailedPurchase(null, (info == null ? null : info.getSku()), (info == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(info.getSku(), variantCode)), result.getResponse() + " - " + result.getMessage(), trackingId);
                // A cancel reported by Play or by the helper itself goes to onPurchaseCancel, not
                // onPurchaseError.
                if (response == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || response == IabHelper.IABHELPER_USER_CANCELLED) {
                    EconomyLog.d(LOG_TAG, "onIabPurchaseFinished User Cancelled encountered");

                    errorMessage = "User Cancelled encountered";
                    //User Cancelled this operation
                    realMoneyPurchaseEvent = PurchaseEventName.PAYMENT_CANCELLED;
                    getListener().onPurchaseCancel(mItemSku, null);

                } else if (response == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE || response == IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE) {
                    errorMessage = "Failed to purchase item:  Billing/subscriptions not supported";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.BillingNotSupported, "Failed to purchase item:  Billing/subscriptions not supported");
                  
                } else if (response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE) {
                    errorMessage = "Failed to purchase item:  Item not available";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.InvalidItemSKU, "Failed to purchase item:  Item not available");

                } else if (response == IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR || response == IabHelper.IABHELPER_MISSING_TOKEN) {
                    errorMessage = "Failed to purchase item:  Developer configuration error";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError, "Failed to purchase item:  Developer configuration error");

                } else if (response == IabHelper.BILLING_RESPONSE_RESULT_ERROR || response == IabHelper.IABHELPER_UNKNOWN_ERROR || response == IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE) {
                    // All three unknown-error codes produce the same generic listener message.
                    // Only the tracking message records which constant matched and its numeric
                    // value.
                    String unknownError = null;
                    if (response == IabHelper.BILLING_RESPONSE_RESULT_ERROR) {

                        unknownError = "Failed to purchase item:  Unknown error. Response Code: " + response + " (BILLING_RESPONSE_RESULT_ERROR)";
 
                    } if (response == IabHelper.IABHELPER_UNKNOWN_ERROR) {
                        unknownError = "Failed to purchase item:  Unknown error. Response Code: " + response + " (IABHELPER_UNKNOWN_ERROR)";
 
                    } if (response == IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE) {
                        unknownError = "Failed to purchase item:  Unknown error. Response Code: " + response + " (IABHELPER_UNKNOWN_PURCHASE_RESPONSE)";
                    }
                    errorMessage = unknownError;
                    
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.UnknownError, "Failed to purchase item:  Unknown error");

                } else if (response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    // Runnable has to be run in a handler
                    errorMessage = "Failed to purchase item:  Item already owned";
                    // After reporting the error, a reattempt is posted to the main looper. Any
                    // owned but unconsumed one-time purchase still in inventory is then passed to
                    // createPurchase.
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError, "Failed to purchase item:  Item already owned");
                    Handler h = new Handler(getContext().getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                            reattemptPurchases();
                        }
                    });

                } else if (response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
                    errorMessage = "Failed to purchase item:  Item not owned";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.DeveloperError, "Failed to purchase item:  Item not owned");

                } else if (response == IabHelper.IABHELPER_BAD_RESPONSE) {
                    errorMessage = "Failed to purchase item:  Bad response";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.ParseError, "Failed to purchase item:  Bad response");

                } else if (response == IabHelper.IABHELPER_SEND_INTENT_FAILED) {
                    errorMessage = "Failed to purchase item:  Send intent failed";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError, "Failed to purchase item:  Send intent failed");

                } else if (response == IabHelper.IABHELPER_REMOTE_EXCEPTION) {
                    errorMessage = "Failed to purchase item:  Server communication error";
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.ServerCommunicationError, "Failed to purchase item:  Server communication error");

                } else {
                    // Any code not matched above is reported as UnknownError, with the raw code
                    // appended to the message.
                    errorMessage = "Failed to purchase item: Error Code is " + response;
                    getListener().onPurchaseError(mItemSku, EconomyErrorCode.UnknownError, ("Failed to purchase item: Error Code is " + response));

                }
                // Only the cancel branch sets an event name; every other response is tracked as
                // PAYMENT_FAILED.
                if (realMoneyPurchaseEvent == null) {
                    realMoneyPurchaseEvent = PurchaseEventName.PAYMENT_FAILED;
                }

                Item purchasedItem = info == null ? null : LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(info.getSku(), variantCode);
                // Failure events carry no event data and no order id, unlike the completion event.
                EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId, realMoneyPurchaseEvent, null, errorMessage, purchasedItem, 1, null));

            }
        }
    }

    /**
     * Converts a Play purchase into the SDK model. One-time products get their purchase token as
     * the notification id, which later marks them consumable in closePurchase; subscriptions get
     * null. The variant code, tracking id and additional properties are read back using the
     * developer payload stored by purchase(). Quantity is always 1, and the purchase time in
     * milliseconds becomes a Date.
     */
    private RealMoneyPurchase getRealMoneyPurchase(Purchase info) {
        //This assumes that the purchase has a successful state

        String notificationId = null;
        if (info.getItemType().equals("inapp")) {
            notificationId = info.getToken();
        }
        String variantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(info.getDeveloperPayload());
        String trackingId = LocalStorage.getInstance().getEventTrackingIdentifierFromQueueTable(info.getDeveloperPayload());
        JSONObject xdata = LocalStorage.getInstance().getItemPurchaseAdditionalProperties(info.getDeveloperPayload());

        return new RealMoneyPurchase(info.getSku(), variantCode, 1, new Date(info.getPurchaseTime()), info.getDeveloperPayload(), info.getOriginalJson(), info.getSignature(), info.getOrderId(), notificationId, xdata, trackingId);
    }

    @Override
    public void restoreNonConsumablePurchases() {

        // The initiated callback fires before the setup check. When billing is not set up, the
        // listener therefore receives "initiated" followed by an error.
        EconomyTrackHelper.logPurchaseRestoreInitiated();
        getListener().onRestoreNonConsumablePurchasesInitiated();

        // The query result is handled by mRestoreNonConsumablePurchasesAdapter, which reports its
        // own failure to the listener.
        if (!mHelper.isSetupDone()) {
            getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.BillingNotSupported, "Billing was not started properly");

        } else {
            // Query all purchases
            mHelper.queryInventoryAsync(mRestoreNonConsumablePurchasesAdapter);
        }
    }

    /**
     * Call reattempt purchases
     * This will look for any purchases that are successfully purchased, but not yet consumed
     */
    private void reattemptPurchases() {
        // Runs after setup and after an item-already-owned failure. It has no listener callbacks;
        // every problem is only logged.
        EconomyLog.d(LOG_TAG, "calling reattemptPurchases");
        // Query all purchases
        if (!mHelper.isSetupDone()) {
            EconomyLog.w(LOG_TAG, "reattemptPurchases failed - billing not yet started");

        } else {
            // As in updateItemPrices, an exception raised while starting the query is logged and
            // swallowed.
            try {
                mHelper.queryInventoryAsync(mReattemptPurchasesAdapter);

            } catch (Throwable e) {
                EconomyLog.w(LOG_TAG, "reattemptPurchases failed - " + e.getLocalizedMessage());
               
            }
        }
    }

    @Override
    public void onDestroy() {
        // The parent is torn down first, then the helper is disposed and cleared. A later startup
        // therefore builds and binds a fresh helper, and must run before any method that uses
        // mHelper without a null check.
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
