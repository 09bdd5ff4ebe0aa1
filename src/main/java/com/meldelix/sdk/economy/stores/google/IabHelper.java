/*
 * Wraps the Play store's in-app billing service for one app context. startSetup binds the service,
 * and it must succeed before any other operation, which checkSetupDone enforces by throwing.
 * launchPurchaseFlow and queryInventoryAsync both claim one shared async flag and release it when
 * they finish. The purchase flow releases it in handleActivityResult or on an early failure. The
 * inventory query releases it on its worker thread before posting its result to the main looper.
 * The purchase flow's request code, item type and listener wait in fields between launch and
 * activity result, while consume blocks the calling thread and reports failure by throwing
 * IabException.
 */
package com.meldelix.sdk.economy.stores.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (API 3) over the Play store's billing service: setup, inventory
 * queries, the purchase flow and consumption. Asynchronous results go to the listeners on the
 * main thread; one asynchronous operation runs at a time. Purchases are not checked against the
 * public key here: the economy server verifies them with their receipts.
 */
public class IabHelper {
    private static final String LOG_TAG = "IabHelper";

    /**
     * Response codes the billing service itself returns; the helper's own failures use the
     * negative IABHELPER_ codes below, so the two ranges cannot overlap.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Failures found by this class rather than reported by the service; each becomes the response
     * of an IabResult given to a listener or thrown inside an IabException.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    /**
     * setPackage(VENDING_PACKAGE) is applied to an intent with this action, so the bind resolves
     * only within the Play store's package.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * @param info  the purchase, or null when it failed
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Carries inventory results back to the main thread, because queryInventoryAsync computes them
     * on a thread of its own.
     */
    private final Handler mMainHandler;
    private boolean mDebugLog = false;
    /**
     * volatile because setup completes in the service callback while isSetupDone and
     * checkSetupDone may be read from other threads.
     */
    private volatile boolean mSetupDone = false;
    private boolean mSubscriptionsSupported = false;
    /**
     * Set by flagStartAsync and cleared by flagEndAsync, which may run on the inventory worker
     * thread; mAsyncOperation names the current holder for the error message.
     */
    private volatile boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Kept from the last launchPurchaseFlow so handleActivityResult can tell that flow's result
     * from other activity results; it is 0 before any flow.
     */
    private int mRequestCode;
    /**
     * This and mPurchaseListener matter only between a granted buy intent and its activity result,
     * when the Purchase is built and reported.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey  the app's Google Play licence key
     */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context outlives any activity, so binding and package lookups hold no
        // activity.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mMainHandler = new Handler(mContext.getMainLooper());
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            EconomyLog.d(LOG_TAG, message);
        }
    }

    /**
     * Binds to the Play store's billing service and checks that billing is supported; the
     * listener learns the outcome.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup succeeds once; calling it again after success throws instead of binding a second
        // connection.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // The bind completes asynchronously, so the listener is called from this callback
                // and not from startSetup itself.
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    // Without in-app support for API 3, setup fails with the service's code and
                    // mSetupDone stays false.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer just records false, which
                    // later fails subscription purchases and skips subscription queries.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                    // Set before the listener runs, so the listener may start purchases or queries
                    // at once.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        boolean bound = false;
        try {
            // bindService returns false when no service matches the intent; a SecurityException is
            // logged and then handled exactly like that false result.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            EconomyLog.w(LOG_TAG, "Not allowed to bind the billing service: " + e.getMessage());
        }
        if (!bound) {
            // Clearing the connection makes dispose skip unbinding a service that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds from the billing service; the helper cannot be used afterwards.
     */
    public void dispose() {
        // Cleared first so checkSetupDone rejects every later operation.
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                EconomyLog.w(LOG_TAG, "Billing service was not bound: " + e.getMessage());
            }
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * @return the request code of the last purchase flow, which handleActivityResult expects
     */
    public int getRequestCode() {
        return mRequestCode;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * synchronized so check and set are one step: of two threads starting operations, only one
     * gets the flag and the other throws IllegalStateException.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    /**
     * Every exit from an async operation must reach this; otherwise each later launch or query
     * throws.
     */
    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's purchase screen; its result arrives through handleActivityResult. When
     * the screen cannot start, the listener learns why at once.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Setup is checked before the flag is taken, so a helper that is not set up throws without
        // leaving the flag held.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // Stored before any early failure, so handleActivityResult matches this code even when the
        // flow never started a screen.
        mRequestCode = requestCode;
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            // Each failure before the screen starts releases the flag and reports through the
            // listener with a null purchase; only a successful launch keeps the flag held.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Listener and item type are saved only once the buy intent was granted, just before
            // the screen starts, for handleActivityResult to use.
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the result of the store's purchase screen to the purchase flow's listener.
     *
     * @return false when the result belongs to another request code
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Foreign request codes are declined before any state changes, so the caller can route
        // them elsewhere.
        if (requestCode != mRequestCode) {
            return false;
        }
        checkSetupDone("handleActivityResult");
        // Any matching result ends the async operation, even one with no listener or no data.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Clearing the listener before calling it means a repeated result for the same code
        // returns true without notifying anyone.
        mPurchaseListener = null;
        if (listener == null) {
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result."), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Success needs both RESULT_OK and a billing code of OK; for example RESULT_OK with code 7
        // (item already owned) falls to the next branch and reports 7.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // Built from the item type saved at launch plus the returned data and signature; a
                // JSONException from it is reported as IABHELPER_BAD_RESPONSE.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled screen maps to the helper's own cancellation code, whatever
            // RESPONSE_CODE the extras carry.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Queries the owned purchases and, with querySkuDetails, the details of the owned products
     * and of moreSkus, on a background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Both checks run on the caller's thread, so a helper that is not set up or is busy throws
        // there instead of reaching the listener.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    // The blocking service calls run off the caller's thread; a failure replaces
                    // the success result and leaves the inventory null.
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // The flag is cleared on the worker before posting, so the listener may start
                // another operation from its callback.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // The listener runs on the main looper, whatever thread called
                // queryInventoryAsync.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            // Order is owned in-app items, their details, then, only with subscription support,
            // owned subscriptions and their details; the first non-OK code stops the query and is
            // thrown.
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            if (mSubscriptionsSupported) {
                response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    response = querySkuDetails(ITEM_TYPE_SUBS, inventory, moreSkus);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(response, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON failures from any step become helper codes, so the worker sees only
            // IabException.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        // Pages through owned items: each answer may carry a continuation token, and the loop
        // repeats until it is null or empty, adding every page to the same inventory.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index, so a missing list or a length mismatch
            // rejects the page as IABHELPER_BAD_RESPONSE.
            if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseData.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
            }
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        ArrayList<String> skus = new ArrayList<String>();
        // Collects each SKU of this type once, owned purchases first and then moreSkus; for
        // example owned [a, b] with moreSkus [b, c] asks for [a, b, c].
        for (Purchase purchase : inventory.getAllPurchases()) {
            if (itemType.equals(purchase.getItemType()) && !skus.contains(purchase.getSku())) {
                skus.add(purchase.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about the service is not called, and the step counts as success.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
        // With no details list, a non-OK response code is returned as is; an OK or missing code
        // still means a malformed answer.
        if (details == null) {
            int response = getResponseCode(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : details) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes an owned in-app item, so that it can be bought again.
     */
    public void consume(Purchase purchase) throws IabException {
        checkSetupDone("consume");
        // Only in-app items are consumable; any other type is rejected as a developer error before
        // the service is contacted.
        if (!ITEM_TYPE_INAPP.equals(purchase.mItemType)) {
            throw new IabException(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
                    "Items of type '" + purchase.mItemType + "' can't be consumed.");
        }
        String token = purchase.getToken();
        // Consumption is keyed by the purchase token, so a null or empty token fails with
        // IABHELPER_MISSING_TOKEN.
        if (token == null || token.length() == 0) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            // Blocks the current thread and takes no async flag, so it can run while a purchase
            // flow or inventory query is pending.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
            logDebug("Successfully consumed sku: " + purchase.getSku());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * @return the "RESPONSE_CODE" of a billing answer; a missing code means OK
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle and an absent key both give OK; an Integer is returned as is, a Long is
        // narrowed to int, and any other type yields IABHELPER_BAD_RESPONSE.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }
}
