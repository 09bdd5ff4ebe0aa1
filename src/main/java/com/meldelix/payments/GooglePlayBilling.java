/*
 * Wraps the Play Billing client for a native caller: each public request is queued onto the main
 * thread, sent to the BillingClient, and its answer is handed back through a static native method
 * along with mCallbackPtr. Purchases arriving through the update listener are checked against an
 * RSA public key, acknowledged when valid and purchased, and reported in separate valid and
 * invalid lists. Connection upkeep runs through startConnection, which tests readiness on a job
 * thread before queuing establishBillingConnection, and through a runnable that repeats this every
 * two seconds while the static stop flag is clear. Failed results pass through
 * handleFailedBillingResponse, whose recoverable flag can later make startConnection stop
 * retrying. Work queued through queueMainThread is skipped whenever mCallbackPtr is zero.
 */
package com.meldelix.payments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.meldelix.core.thread.WozThreadManager;
import com.meldelix.manager.ConnectionManager;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Java wrapper for GooglePlay Billing */
public class GooglePlayBilling implements Closeable {

  /**
   * Pairs a billing result with a purchase list so both reach nativeOnQueryPurchasesResult as one
   * object; the list is stored as given and may hold both in-app and subscription purchases from
   * queryPurchasesBothTypes.
   */
  public static class PurchasesResult {
    private final BillingResult billingResult;
    private final List<Purchase> purchaseList;

    public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
      this.purchaseList = purchasesList;
      this.billingResult = billingResult;
    }

    public BillingResult getBillingResult() {
      return billingResult;
    }

    public List<Purchase> getPurchasesList() {
      return purchaseList;
    }

    /**
     * Shortcut for the response code of the stored result; a wrapper built with a null
     * BillingResult throws here.
     */
    public int getResponseCode() {
      return getBillingResult().getResponseCode();
    }
  }

  private static final String LOG_TAG = "GooglePlayBilling";
  private static final boolean DEBUG_LOG = false;
  /**
   * Static, so one start or stop call governs the check loop for every instance; the runnable
   * reads it before each round.
   */
  private static AtomicBoolean mShouldStopBillingConnectionCheck = new AtomicBoolean(false);
  /**
   * Handler on the main looper: billing client calls and native callbacks are funneled through it,
   * and close clears everything posted here.
   */
  private final Handler mMainThread = new Handler(Looper.getMainLooper());
  /**
   * Holds the most recently constructed instance so the static start and stop methods can reach
   * its handler and runnable without keeping it alive.
   */
  private static WeakReference<GooglePlayBilling> weakInstance = null;
  private final Context mContext;
  /**
   * Handle passed first to every native callback. While it is zero, ifNotClosed skips its
   * runnable, so queueMainThread drops work both when posting and when running.
   */
  private long mCallbackPtr = 0;
  private BillingClient mBillingClient = null;
  private PublicKey mGooglePlayPublicKey = null;
  /**
   * Written by handleFailedBillingResponse; once false, startConnection returns early and no
   * reconnect is tried until a later failure result sets it true again.
   */
  private AtomicBoolean mIsConnectionRecoverable = new AtomicBoolean(true);
  /**
   * Keeps establishBillingConnection from starting a second connection before the first reports
   * setup finished or disconnected.
   */
  private AtomicBoolean mIsBillingConnectionInProcess = new AtomicBoolean(false);
  /**
   * Calls startConnection and reposts itself every 2000 ms, a loop that ends only when the static
   * stop flag is set or its posts are removed from mMainThread.
   */
  private final Runnable mCheckConnectionRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (GooglePlayBilling.mShouldStopBillingConnectionCheck.get()) {
            return;
          }
          startConnection();
          mMainThread.postDelayed(this, 2000);
        }
      };

  /**
   * Resolves the RSA key, queues creation of the billing client on the main thread and records
   * itself as the weak instance. The key comes from the argument or, when that is null or empty,
   * from the application meta-data entry GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY; a missing
   * meta-data bundle surfaces as a NullPointerException and is only logged.
   */
  public GooglePlayBilling(
      long callbackPtr, final Context context, String googlePlayPublicKeyBase64Encoded) {
    Log.i(LOG_TAG, "GooglePlayBilling instance created");
    mContext = context;
    mCallbackPtr = callbackPtr;

    if (googlePlayPublicKeyBase64Encoded == null || googlePlayPublicKeyBase64Encoded.length() == 0) {
      Log.w(
          LOG_TAG,
          "Google Play Public Key has not been provided. Using GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY"
              + " in androidmanifest.xml as fallback.");
      // if the Google Play Public key WAS NOT passed in
      // Grab it from GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY
      try {
        Bundle metaData =
            context
                .getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData;
        googlePlayPublicKeyBase64Encoded = metaData.getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(LOG_TAG, "Failed to load Google Play Public Key, NameNotFound", e);
      } catch (NullPointerException e) {
        Log.e(LOG_TAG, "Failed to load Google Play Public Key, NullPointer", e);
      }
    }

    // The key must be base64 of an X.509 encoded RSA public key. If decoding or key building
    // throws, mGooglePlayPublicKey stays null and close is called; later signature checks then end
    // in their catch, so purchases land in the invalid list.
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      byte[] decodedKey = Base64.decode(googlePlayPublicKeyBase64Encoded, Base64.DEFAULT);
      mGooglePlayPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    } catch (Throwable t) {
      Log.e(LOG_TAG, "Failed to generate Google Play Public Key: " + t.getMessage(), t);
      try {
        close();
      } catch (Throwable ignore) {
        // ignore
      }
    }

    // Creation is deferred to the main thread, so mBillingClient is null until that post runs;
    // startConnection tests for this before doing anything.
    queueMainThread(this::createBillingClient);
    weakInstance = new WeakReference<GooglePlayBilling>(this);
  }

  private void checkConnectionPeriodically() {
    mMainThread.post(mCheckConnectionRunnable);
  }

  /**
   * Ends the client's connection; any Throwable, including one from a client that was never
   * created, is only logged.
   */
  private void closeBillingConnection() {
    try {
      mBillingClient.endConnection();
    } catch (Throwable e) {
      Log.i(
          LOG_TAG,
          "closeBillingConnection: failed to disconnect billing service due to " + e.getMessage());
    }
  }

  /**
   * Builds a fresh client that allows pending one-time and prepaid purchases and routes purchase
   * updates to the validation listener below; replacing mBillingClient here is how
   * establishBillingConnection recovers from a CLOSED client.
   */
  private void createBillingClient() {
    mBillingClient =
        BillingClient.newBuilder(mContext)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .enablePrepaidPlans()
                    .build())
            .setListener(
                new PurchasesUpdatedListener() {
                  @Override
                  public void onPurchasesUpdated(
                      final BillingResult billingResult, final List<Purchase> purchases) {
                    Log.i(LOG_TAG, "onPurchasesUpdated");
                    // The whole update is ignored when mCallbackPtr is zero.
                    ifNotClosed(
                        new Runnable() {
                          @Override
                          public void run() {
                            final List<Purchase> validPurchases = new ArrayList<>();
                            final List<Purchase> invalidPurchases = new ArrayList<>();
                            if (purchases != null) {
                              for (Purchase purchase : purchases) {
                                boolean validated = false;

                                // Each purchase is verified with SHA1withRSA over its original
                                // JSON in UTF-8 against its base64 signature; any exception counts
                                // as a failed check instead of stopping the loop.
                                try {
                                  Signature sig = Signature.getInstance("SHA1withRSA");
                                  sig.initVerify(mGooglePlayPublicKey);
                                  sig.update(purchase.getOriginalJson().getBytes("UTF-8"));
                                  validated = sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
                                } catch (Throwable t) {
                                  Log.e(
                                     LOG_TAG,
                                     "Failed to validate purchase: " + t.getMessage(), t);
                                }

                                if (validated) {
                                  Log.i(LOG_TAG, "Valid purchase found: " + purchase.toString());
                                  validPurchases.add(purchase);
                                } else {
                                  Log.i(LOG_TAG, "Invalid purchase found: " + purchase.toString());
                                  invalidPurchases.add(purchase);
                                }
                              }
                            }
                            // Acknowledgement is sent only for an OK update, and only for valid
                            // purchases in PURCHASED state that are not yet acknowledged, so
                            // pending purchases wait for a later update. A non-OK result goes to
                            // handleFailedBillingResponse, which may mark the connection
                            // unrecoverable.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                              for (Purchase purchase : validPurchases) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                        && !purchase.isAcknowledged()) {
                                    mBillingClient.acknowledgePurchase(
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build(),
                                            new AcknowledgePurchaseResponseListener() {
                                              @Override
                                              public void onAcknowledgePurchaseResponse(
                                                      final BillingResult billingResult) {
                                                Log.i(
                                                        LOG_TAG, "onAcknowledgePurchaseResponse");
                                                // The acknowledge answer is forwarded on the main
                                                // thread with the same callback handle.
                                                queueMainThread(
                                                        () ->
                                                                nativeOnAcknowledgePurchaseResponse(
                                                                        mCallbackPtr, billingResult));
                                              }
                                            });
                                }
                              }
                            } else {
                              handleFailedBillingResponse(billingResult);
                            }
                            // The passed list is sent when it has entries or when nothing failed,
                            // so an update whose purchases are null still reaches native code with
                            // an empty list and its result code. Example: two valid and one
                            // invalid purchase produce both callbacks; zero valid and one invalid
                            // produce only the failed one.
                            if (!validPurchases.isEmpty() || invalidPurchases.isEmpty()) {
                              queueMainThread(
                                  () ->
                                      nativeOnPurchasesUpdatedPassedValidation(
                                          mCallbackPtr, billingResult, validPurchases));
                            }
                            if (!invalidPurchases.isEmpty()) {
                              queueMainThread(
                                  () ->
                                      nativeOnPurchasesUpdatedFailedValidation(
                                          mCallbackPtr, billingResult, invalidPurchases));
                            }
                          }
                        });
                  }
                })
            .build();
  }

  /**
   * Runs on the main thread, queued by startConnection. Returns at once while an earlier start is
   * pending; otherwise replaces a CLOSED client, sets the in-process flag and starts connecting.
   * Both listener callbacks clear the flag, which lets the next periodic check try again.
   */
  private void establishBillingConnection() {
    if (mIsBillingConnectionInProcess.get()) {
      Log.i(LOG_TAG, "startConnection: google billing connection is in process");
      return;
    }
    if (mBillingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
      Log.i(LOG_TAG, "startConnection: connection is closed, re-created billing client");
      createBillingClient();
    }

    Log.i(LOG_TAG, "startConnection: re-establish google billing connection");
    mIsBillingConnectionInProcess.set(true);
    mBillingClient.startConnection(
        new BillingClientStateListener() {
          @Override
          public void onBillingServiceDisconnected() {
            Log.i(LOG_TAG, "onBillingServiceDisconnected");
            queueMainThread(() -> nativeOnBillingServiceDisconnected(mCallbackPtr));
            mIsBillingConnectionInProcess.set(false);
          }

          @Override
          public void onBillingSetupFinished(final BillingResult billingResult) {
            Log.i(
                LOG_TAG,
                "onBillingSetupFinished Status == " + (billingResult.getDebugMessage()));
            // On success the setup result is queued for native code; if queueMainThread refuses
            // because mCallbackPtr is zero, the new connection is ended rather than left open.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              if (!queueMainThread(
                  () -> nativeOnBillingSetupFinished(mCallbackPtr, billingResult))) {
                closeBillingConnection();
              }
            } else {
              handleFailedBillingResponse(billingResult);
            }
            mIsBillingConnectionInProcess.set(false);
          }
        });
  }

  /**
   * Maps a response code to its constant name for logs; codes not listed give UNKNOWN.
   */
  private String getBillingResultDescription(BillingResult billingResult) {
    switch (billingResult.getResponseCode()) {
      case BillingClient.BillingResponseCode.OK:
        return "OK";
      case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
        return "SERVICE_TIMEOUT";
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
        return "FEATURE_NOT_SUPPORTED";
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
        return "SERVICE_DISCONNECTED";
      case BillingClient.BillingResponseCode.USER_CANCELED:
        return "USER_CANCELED";
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
        return "SERVICE_UNAVAILABLE";
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        return "BILLING_UNAVAILABLE";
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        return "ITEM_UNAVAILABLE";
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
        return "DEVELOPER_ERROR";
      case BillingClient.BillingResponseCode.ERROR:
        return "ERROR";
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        return "ITEM_ALREADY_OWNED";
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
        return "ITEM_NOT_OWNED";
      case BillingClient.BillingResponseCode.NETWORK_ERROR:
        return "NETWORK_ERROR";
    }
    return "UNKNOWN";
  }

  /**
   * Same mapping for connection states; values outside the four listed states give UNKNOWN.
   */
  private String getConnectionStateDescription(int connectionState) {
    switch (connectionState) {
      case BillingClient.ConnectionState.DISCONNECTED:
        return "DISCONNECTED";
      case BillingClient.ConnectionState.CONNECTING:
        return "CONNECTING";
      case BillingClient.ConnectionState.CONNECTED:
        return "CONNECTED";
      case BillingClient.ConnectionState.CLOSED:
        return "CLOSED";
    }
    return "UNKNOWN";
  }

  /**
   * Logs the failure, forwards it to native code and decides whether reconnecting is worthwhile.
   * DEVELOPER_ERROR, NETWORK_ERROR, SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE and SERVICE_TIMEOUT
   * set the recoverable flag true; BILLING_UNAVAILABLE, ERROR and FEATURE_NOT_SUPPORTED set it
   * false; the item and user-cancel codes leave it as it was. Synchronized on the instance like
   * ifNotClosed, which may already hold that lock when this runs.
   */
  private synchronized void handleFailedBillingResponse(final BillingResult billingResult) {
    Log.i(
        LOG_TAG,
        "handleFailedBillingResponse status: "
            + getBillingResultDescription(billingResult)
            + "->"
            + billingResult.getDebugMessage());

    queueMainThread(() -> nativeOnLogBillingFailureResult(mCallbackPtr, billingResult));

    switch (billingResult.getResponseCode()) {
      case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
        mIsConnectionRecoverable.set(true);
        break;
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        break;
      case BillingClient.BillingResponseCode.USER_CANCELED:
        break;
      // Example: a BILLING_UNAVAILABLE setup result turns the flag false, and the next periodic
      // startConnection returns before testing the network.
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        mIsConnectionRecoverable.set(false);
        break;
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        break;
      case BillingClient.BillingResponseCode.NETWORK_ERROR:
        mIsConnectionRecoverable.set(true);
        break;
      case BillingClient.BillingResponseCode.ERROR:
        mIsConnectionRecoverable.set(false);
        break;
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
        mIsConnectionRecoverable.set(true);
        break;
      case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
        mIsConnectionRecoverable.set(true);
        break;
      case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
        mIsConnectionRecoverable.set(false);
        break;
      case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
        break;
    }
  }

  /**
   * Runs r synchronously under the instance lock, but only while mCallbackPtr is nonzero, and
   * reports whether it ran so callers can tell the wrapper is closed.
   */
  private synchronized boolean ifNotClosed(Runnable r) {
    if (mCallbackPtr == 0) {
      return false;
    }
    r.run();
    return true;
  }

  /**
   * Verbose connection-check messages go through here and are dropped unless DEBUG_LOG is true.
   */
  private void logDebug(String message) {
    if (DEBUG_LOG) {
      Log.i(LOG_TAG, message);
    }
  }

  /**
   * Callbacks implemented in native code; each takes the callback handle as its first argument.
   */
  private static native void nativeOnAcknowledgePurchaseResponse(
      long callbackPtr, BillingResult billingResult);

  private static native void nativeOnBillingServiceDisconnected(long callbackPtr);

  private static native void nativeOnBillingSetupFinished(
      long callbackPtr, BillingResult billingResult);

  private static native void nativeOnConsumeResponse(
      long callbackPtr, BillingResult billingResult, String purchaseToken);

  private static native void nativeOnInvalidSku(long callbackPtr, String sku);

  private static native void nativeOnLaunchBillingFlowResult(
      long callbackPtr, BillingResult billingResult);

  private static native void nativeOnLogBillingFailureResult(
      long callbackPtr, BillingResult billingResult);

  private static native void nativeOnPurchasesUpdatedFailedValidation(
      long callbackPtr, BillingResult billingResult, List<Purchase> invalidPurchases);

  private static native void nativeOnPurchasesUpdatedPassedValidation(
      long callbackPtr, BillingResult billingResult, List<Purchase> validPurchases);

  private static native void nativeOnQueryPurchasesResult(
      long callbackPtr, PurchasesResult purchasesResult);

  private static native void nativeOnSkuDetailsResponse(
      long callbackPtr, BillingResult billingResult, List<ProductDetails> productDetailsList);

  private static native void nativeOnSubscriptionsSupportedResult(
      long callbackPtr, BillingResult billingResult);

  /**
   * Answers with one combined list once both the INAPP and SUBS queries have returned, in either
   * order.
   */
  private void queryPurchasesBothTypes(final PurchasesResponseListener listener) {
    Log.i(LOG_TAG, "queryPurchasesBothTypes");

    // Queries in-app and subscription purchases; the listener is called once both have answered
    queueMainThread(
        () -> {
          // Local holder shared by the two query callbacks; callListener does nothing until both
          // results are stored, so the listener is called once, by whichever answer arrives
          // second.
          class QueryState {
            public List<Purchase> mSubsPurchases = null;
            public List<Purchase> mInAppPurchases = null;
            public BillingResult mSubsBillingResult = null;
            public BillingResult mInAppBillingResult = null;

            public void callListener() {
              if (mInAppBillingResult == null || mSubsBillingResult == null) {
                return;
              }
              List<Purchase> allPurchases = new ArrayList<>();
              if (mInAppPurchases != null) {
                allPurchases.addAll(mInAppPurchases);
              }
              if (mSubsPurchases != null) {
                allPurchases.addAll(mSubsPurchases);
              }
              // A non-OK subscription answer, FEATURE_NOT_SUPPORTED included, is classified first.
              // The reported result then follows the subscription query unless it was OK or
              // unsupported, in which case the in-app result is used. Example: INAPP OK with three
              // purchases and SUBS FEATURE_NOT_SUPPORTED gives OK and three purchases; SUBS
              // SERVICE_DISCONNECTED gives that code, still with the in-app purchases.
              if (mSubsBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                handleFailedBillingResponse(mSubsBillingResult);
              }
              if (mSubsBillingResult.getResponseCode()
                      == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
                  || mSubsBillingResult.getResponseCode()
                      == BillingClient.BillingResponseCode.OK) {
                listener.onQueryPurchasesResponse(mInAppBillingResult, allPurchases);
              } else {
                listener.onQueryPurchasesResponse(mSubsBillingResult, allPurchases);
              }
            }
          }

          QueryState queryState = new QueryState();
          // Both queries are issued from the same main-thread post; the combined list puts in-app
          // purchases before subscriptions.
          mBillingClient.queryPurchasesAsync(
              QueryPurchasesParams.newBuilder()
                  .setProductType(BillingClient.ProductType.INAPP)
                  .build(),
              new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(
                    BillingResult billingResult, List<Purchase> purchaseList) {
                  Log.i(
                      LOG_TAG,
                      "onQueryPurchasesResponse (INAPP): " + purchaseList.size());
                  queryState.mInAppBillingResult = billingResult;
                  queryState.mInAppPurchases = purchaseList;
                  queryState.callListener();
                }
              });
          mBillingClient.queryPurchasesAsync(
              QueryPurchasesParams.newBuilder()
                  .setProductType(BillingClient.ProductType.SUBS)
                  .build(),
              new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(
                    BillingResult billingResult, List<Purchase> purchaseList) {
                  Log.i(
                      LOG_TAG, "onQueryPurchasesResponse (SUBS): " + purchaseList.size());
                  queryState.mSubsBillingResult = billingResult;
                  queryState.mSubsPurchases = purchaseList;
                  queryState.callListener();
                }
              });
        });
  }

  /**
   * Checks the handle twice: before posting, returning false if already zero, and again on the
   * main thread just before r runs, so work posted while open is still skipped if mCallbackPtr is
   * zero by then.
   */
  private boolean queueMainThread(final Runnable r) {
    return ifNotClosed(
        () -> {
          mMainThread.post(() -> ifNotClosed(r));
        });
  }

  /**
   * Clears the stop flag and restarts the loop on the last-created instance after 2000 ms;
   * removing the runnable first keeps a single round queued instead of two. With no live instance
   * only the flag changes.
   */
  public static void startBillingConnectionCheck() {
    mShouldStopBillingConnectionCheck.set(false);

    if (weakInstance == null || weakInstance.get() == null) {
      Log.i(LOG_TAG, "startBillingConnectionCheck: instance not initialized yet");
      return;
    }
    final GooglePlayBilling billing = weakInstance.get();
    billing.mMainThread.removeCallbacks(billing.mCheckConnectionRunnable);
    billing.mMainThread.postDelayed(billing.mCheckConnectionRunnable, 2000);
  }

  /**
   * Sets the stop flag, which the runnable reads before each round, and removes any round already
   * queued on the live instance.
   */
  public static void stopBillingConnectionCheck() {
    mShouldStopBillingConnectionCheck.set(true);
    if (weakInstance == null || weakInstance.get() == null) {
      Log.i(LOG_TAG, "stopBillingConnectionCheck: instance not initialized yet");
      return;
    }

    final GooglePlayBilling billing = weakInstance.get();
    billing.mMainThread.removeCallbacks(billing.mCheckConnectionRunnable);
  }

  /**
   * Only the exact SUBS constant maps to SUBS; null or any other string becomes INAPP.
   */
  private static String toProductType(final String sType) {
    if (BillingClient.ProductType.SUBS.equals(sType)) return BillingClient.ProductType.SUBS;
    else return BillingClient.ProductType.INAPP;
  }

  /**
   * Drops every callback and message pending on mMainThread, including the check loop and queued
   * native callbacks, then posts the disconnect so it runs after anything already executing on the
   * main thread.
   */
  @Override
  public void close() throws IOException {
    Log.i(LOG_TAG, "close");
    mMainThread.removeCallbacksAndMessages(null);
    mMainThread.post(this::closeBillingConnection);
  }

  /**
   * Consumes the token through the client on the main thread and forwards the result with the
   * token the library reports back.
   */
  public void consumeAsync(final String purchaseToken) {
    Log.i(LOG_TAG, "consumeAsync: " + purchaseToken);
    queueMainThread(
        () ->
            mBillingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new ConsumeResponseListener() {
                  @Override
                  public void onConsumeResponse(
                      final BillingResult billingResult, final String purchaseToken) {
                    Log.i(LOG_TAG, "onConsumeResponse: " + purchaseToken);
                    queueMainThread(
                        () -> nativeOnConsumeResponse(mCallbackPtr, billingResult, purchaseToken));
                  }
                }));
  }

  /**
   * Looks up the single product first because launching needs its ProductDetails. A non-OK lookup
   * is reported as the launch result and classified, no detail matching sku gives
   * nativeOnInvalidSku, and a match launches the flow.
   */
  public void launchBillingFlow(final String sku, final String sType, final Activity activity) {
    Log.i(LOG_TAG, "launchBillingFlow: " + sku);

    // sType selects SUBS or INAPP through toProductType, so an unknown type string is queried as
    // in-app.
    final QueryProductDetailsParams.Product product =
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(toProductType(sType))
            .build();

    queueMainThread(
        () ->
            mBillingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                    .setProductList(Arrays.asList(product))
                    .build(),
                new ProductDetailsResponseListener() {
                  @Override
                  public void onProductDetailsResponse(
                      BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                    ifNotClosed(
                        new Runnable() {
                          @Override
                          public void run() {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                              queueMainThread(
                                  () -> nativeOnLaunchBillingFlowResult(mCallbackPtr, billingResult));
                              handleFailedBillingResponse(billingResult);
                              return;
                            }
                            final List<ProductDetails> productDetailsList =
                                productDetailsResult.getProductDetailsList();
                            // The first detail whose id equals sku is used; the return stops the
                            // loop, so at most one flow starts per call.
                            for (ProductDetails productDetails : productDetailsList) {
                              if (productDetails.getProductId().equals(sku)) {
                                Log.i(
                                    LOG_TAG, "Launching billing flow for: " + productDetails.toString());

                                final BillingFlowParams.ProductDetailsParams productDetailsParams =
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build();

                                final BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(Arrays.asList(productDetailsParams))
                                        .build();

                                // launchBillingFlow runs inside the main-thread post and its
                                // immediate result is what native code receives; the purchase
                                // itself arrives later through onPurchasesUpdated.
                                queueMainThread(
                                    () ->
                                        nativeOnLaunchBillingFlowResult(
                                            mCallbackPtr, mBillingClient.launchBillingFlow(activity, billingFlowParams)));
                                return;
                              }
                            }
                            queueMainThread(() -> nativeOnInvalidSku(mCallbackPtr, sku));
                          }
                        });
                  }
                }));
  }

  /**
   * Wraps the combined in-app and subscription answer in a PurchasesResult and forwards it on the
   * main thread.
   */
  public void queryPurchasesAsync() {
    Log.i(LOG_TAG, "queryPurchasesAsync");
    queryPurchasesBothTypes(
        (billingResult, purchases) -> {
          Log.i(
              LOG_TAG, "onQueryPurchasesResponse: " + purchases.size());
          queueMainThread(
              () ->
                  nativeOnQueryPurchasesResult(
                      mCallbackPtr, new PurchasesResult(billingResult, purchases)));
        });
  }

  /**
   * Keys are product ids and values type strings; each entry becomes one product in a single
   * details query. The list reaches native code whether or not the result is OK, after a failed
   * result has been classified.
   */
  public void querySkuDetailsAsync(final Map<String, String> productIdsTypeList) {
    Log.i(LOG_TAG, "querySkuDetailsAsync: " + productIdsTypeList.size());

    final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    for (Map.Entry<String, String> entry : productIdsTypeList.entrySet()) {
      productList.add(
          QueryProductDetailsParams.Product.newBuilder()
              .setProductId(entry.getKey())
              .setProductType(toProductType(entry.getValue()))
              .build());
    }

    queueMainThread(
        () ->
            mBillingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                (billingResult, productDetailsResult) -> {
                  Log.i(
                      LOG_TAG,
                      "onSkuDetailsResponse: " + productDetailsResult.getProductDetailsList().size());
                  if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handleFailedBillingResponse(billingResult);
                  }
                  queueMainThread(
                      () ->
                          nativeOnSkuDetailsResponse(
                              mCallbackPtr, billingResult, productDetailsResult.getProductDetailsList()));
                }));
  }

  /**
   * Feature support is checked on the main thread and the answer is passed on as a BillingResult.
   */
  public void querySubscriptionsSupported() {
    queueMainThread(
        () ->
            nativeOnSubscriptionsSupportedResult(
                mCallbackPtr, mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)));
  }

  /**
   * Runs its checks as a GOOGLE_BILLING_CONNECTION job and queues establishBillingConnection only
   * when the client exists, the last failure was recoverable, ConnectionManager reports a
   * connection and the client is neither ready nor connecting. Each early exit logs through
   * logDebug, so it is silent unless DEBUG_LOG is set.
   */
  public void startConnection() {
    WozThreadManager.sharedInstance()
        .postJob(
            WozThreadManager.ThreadType.GOOGLE_BILLING_CONNECTION,
            () -> {
              if (mBillingClient == null) {
                logDebug("startConnection: early return because billing client was not initialized");
                return;
              }
              if (!mIsConnectionRecoverable.get()) {
                logDebug(
                    "startConnection: early return because previous billing client connection failure is not recoverable");
                return;
              }
              if (!ConnectionManager.isConnected()) {
                logDebug("startConnection: early return because Network is not available");
                return;
              }
              // This state test plus the in-process flag on the main thread keep the two-second
              // calls from stacking connection attempts while one is under way.
              if (!mBillingClient.isReady()
                  && mBillingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING) {
                queueMainThread(this::establishBillingConnection);
              } else {
                logDebug("startConnection: early return because billing connection is in progress");
              }
            });
  }
}
