// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of in-app purchasing. Each request returns its id at once; the answer goes later to
 * the registered listener, posted on the main looper. The stand-in store is unpaid: it answers
 * from what tests set through AppstoreStandIn.
 */
public final class PurchasingService {
  private static final String TAG = "PurchasingService";
  private static volatile PurchasingListener listener;

  private PurchasingService() {}

  public static void registerListener(Context context, PurchasingListener purchasingListener) {
    listener = purchasingListener;
  }

  /** SUCCESSFUL: the registered products among skus; the other skus are unavailable. */
  public static RequestId getProductData(Set<String> skus) {
    final RequestId requestId = new RequestId();
    final Map<String, Product> found = AppstoreStandIn.findProducts(skus);
    final Set<String> unavailable = new HashSet<>(skus);
    unavailable.removeAll(found.keySet());
    deliver(l -> l.onProductDataResponse(new ProductDataResponse(
        requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable)));
    return requestId;
  }

  /** SUCCESSFUL with the receipt a test set, else FAILED with no receipt. */
  public static RequestId purchase(String sku) {
    final RequestId requestId = new RequestId();
    final Receipt receipt = AppstoreStandIn.takePurchaseReceipt();
    final PurchaseResponse.RequestStatus status = receipt != null
        ? PurchaseResponse.RequestStatus.SUCCESSFUL
        : PurchaseResponse.RequestStatus.FAILED;
    deliver(l -> l.onPurchaseResponse(
        new PurchaseResponse(requestId, status, AppstoreStandIn.userData(), receipt)));
    return requestId;
  }

  /** SUCCESSFUL with the receipts not yet fulfilled (none unless a test set some). */
  public static RequestId getPurchaseUpdates(boolean reset) {
    final RequestId requestId = new RequestId();
    // The reset flag is ignored: every unfulfilled receipt comes back on each call, whereas the
    // Amazon SDK, given false, sends only what is new since the last call.
    final List<Receipt> receipts = AppstoreStandIn.pendingReceipts();
    deliver(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
        requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
        AppstoreStandIn.userData(), receipts)));
    return requestId;
  }

  /** Records the result for the receipt; no answer follows. */
  public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    AppstoreStandIn.fulfill(receiptId, fulfillmentResult);
  }

  private interface Delivery {
    void to(PurchasingListener l);
  }

  private static void deliver(final Delivery delivery) {
    new Handler(Looper.getMainLooper()).post(() -> {
      PurchasingListener l = listener;
      if (l == null) {
        Log.w(TAG, "No listener registered; answer dropped");
        return;
      }
      delivery.to(l);
    });
  }
}
