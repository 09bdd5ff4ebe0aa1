// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.List;

/**
 * Client of the stand-in store. Answers come asynchronously on the main looper, as the real
 * client's do; what they hold is set by tests through BillingStandIn. Calls made while the client
 * is not connected answer SERVICE_DISCONNECTED.
 */
public final class BillingClient {

  /** Response codes of BillingResult. */
  public static final class BillingResponseCode {
    public static final int SERVICE_TIMEOUT = -3;
    public static final int FEATURE_NOT_SUPPORTED = -2;
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;
    public static final int NETWORK_ERROR = 12;

    private BillingResponseCode() {}
  }

  /** Values of getConnectionState. */
  public static final class ConnectionState {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int CLOSED = 3;

    private ConnectionState() {}
  }

  /** Product types. */
  public static final class ProductType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    private ProductType() {}
  }

  /** Features for isFeatureSupported. */
  public static final class FeatureType {
    public static final String SUBSCRIPTIONS = "subscriptions";

    private FeatureType() {}
  }

  private final Handler mainThread = new Handler(Looper.getMainLooper());
  private final PurchasesUpdatedListener purchasesUpdatedListener;
  private volatile int connectionState = ConnectionState.DISCONNECTED;

  private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
    this.purchasesUpdatedListener = purchasesUpdatedListener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder(context);
  }

  /**
   * Connects: OK unless a test made billing unavailable (BillingStandIn.setAvailable(false)), in
   * which case the answer is BILLING_UNAVAILABLE and the client stays disconnected. A closed
   * client answers DEVELOPER_ERROR.
   */
  public void startConnection(final BillingClientStateListener listener) {
    if (connectionState == ConnectionState.CLOSED) {
      post(() -> listener.onBillingSetupFinished(
          result(BillingResponseCode.DEVELOPER_ERROR, "Client is already closed")));
      return;
    }
    connectionState = ConnectionState.CONNECTING;
    post(() -> {
      if (connectionState != ConnectionState.CONNECTING) {
        return;
      }
      // This stub never calls onBillingServiceDisconnected; Play Billing calls it when its service
      // connection is lost.
      if (BillingStandIn.isAvailable()) {
        connectionState = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
      } else {
        connectionState = ConnectionState.DISCONNECTED;
        listener.onBillingSetupFinished(
            result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available"));
      }
    });
  }

  public void endConnection() {
    connectionState = ConnectionState.CLOSED;
  }

  public boolean isReady() {
    return connectionState == ConnectionState.CONNECTED;
  }

  public int getConnectionState() {
    return connectionState;
  }

  /** Subscriptions are supported; any other feature is not. */
  public BillingResult isFeatureSupported(String feature) {
    if (!isReady()) {
      return disconnected();
    }
    if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
      return result(BillingResponseCode.OK, "");
    }
    return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
  }

  /** Answers with the registered products that match the query's ids and types. */
  public void queryProductDetailsAsync(
      QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
    if (!isReady()) {
      post(() -> listener.onProductDetailsResponse(
          disconnected(), new QueryProductDetailsResult(Collections.emptyList())));
      return;
    }
    final List<ProductDetails> found = BillingStandIn.findProducts(params.getProductList());
    post(() -> listener.onProductDetailsResponse(
        result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
  }

  /** Answers with the owned purchases of the asked type. */
  public void queryPurchasesAsync(
      QueryPurchasesParams params, final PurchasesResponseListener listener) {
    if (!isReady()) {
      post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
      return;
    }
    final List<Purchase> owned = BillingStandIn.ownedPurchases(params.getProductType());
    post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
  }

  /**
   * Starts a flow and returns OK. The purchases listener then gets the purchase a test set with
   * BillingStandIn.setPurchase, or else USER_CANCELED with no purchases.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    // The activity is ignored and no purchase screen is shown, unlike Play Billing, which shows
    // its own.
    if (!isReady()) {
      return disconnected();
    }
    if (params.getProductDetailsParamsList().isEmpty()) {
      return result(BillingResponseCode.DEVELOPER_ERROR, "No product to buy");
    }
    final Purchase purchase = BillingStandIn.takeFlowPurchase();
    if (purchase != null) {
      post(() -> purchasesUpdatedListener.onPurchasesUpdated(
          result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
    } else {
      post(() -> purchasesUpdatedListener.onPurchasesUpdated(
          result(BillingResponseCode.USER_CANCELED, "No purchase was made"), null));
    }
    return result(BillingResponseCode.OK, "");
  }

  /** OK for an owned purchase, which is then marked acknowledged; ITEM_NOT_OWNED otherwise. */
  public void acknowledgePurchase(
      AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
    final BillingResult answer;
    if (!isReady()) {
      answer = disconnected();
    } else if (BillingStandIn.acknowledge(params.getPurchaseToken())) {
      answer = result(BillingResponseCode.OK, "");
    } else {
      answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not owned");
    }
    post(() -> listener.onAcknowledgePurchaseResponse(answer));
  }

  /** OK for an owned purchase, which is then marked consumed and no longer owned. */
  public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
    final String token = params.getPurchaseToken();
    final BillingResult answer;
    if (!isReady()) {
      answer = disconnected();
    } else if (BillingStandIn.consume(token)) {
      answer = result(BillingResponseCode.OK, "");
    } else {
      answer = result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not owned");
    }
    post(() -> listener.onConsumeResponse(answer, token));
  }

  private void post(Runnable r) {
    mainThread.post(r);
  }

  private static BillingResult disconnected() {
    return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected");
  }

  private static BillingResult result(int code, String message) {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
  }

  /** Builds a client; a purchases listener and pending-purchase params are required. */
  public static final class Builder {
    private PurchasesUpdatedListener listener;
    private PendingPurchasesParams pendingPurchasesParams;

    private Builder(Context context) {}

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases(PendingPurchasesParams params) {
      this.pendingPurchasesParams = params;
      return this;
    }

    public BillingClient build() {
      if (listener == null) {
        throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
      }
      if (pendingPurchasesParams == null) {
        throw new IllegalArgumentException("Pending purchases must be enabled.");
      }
      return new BillingClient(listener);
    }
  }
}
