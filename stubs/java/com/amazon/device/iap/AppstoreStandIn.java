// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test controls of the stand-in Appstore, not part of the real SDK; app code must not call them.
 * By default no product exists, purchases FAIL and there are no purchase updates. The licence
 * check (com.amazon.device.drm) always refuses and has no control. Call reset() between tests.
 */
public final class AppstoreStandIn {
  /** The user data every answer carries. */
  public static final UserData USER_DATA = new UserData("stand-in-user", "US");

  private static final Map<String, Product> products = new LinkedHashMap<>();
  private static Receipt purchaseReceipt;
  private static final List<Receipt> receipts = new ArrayList<>();
  private static final Map<String, FulfillmentResult> fulfilled = new HashMap<>();

  private AppstoreStandIn() {}

  /** Back to the defaults; a registered listener is kept. */
  public static synchronized void reset() {
    products.clear();
    purchaseReceipt = null;
    receipts.clear();
    fulfilled.clear();
  }

  /** Makes a product known to getProductData. */
  public static synchronized void addProduct(Product product) {
    products.put(product.getSku(), product);
  }

  /**
   * The receipt the next purchase answers SUCCESSFUL with; it is then also reported by
   * getPurchaseUpdates until fulfilled.
   */
  public static synchronized void setPurchaseReceipt(Receipt receipt) {
    purchaseReceipt = receipt;
  }

  /** A receipt that getPurchaseUpdates reports until it is fulfilled. */
  public static synchronized void addReceipt(Receipt receipt) {
    receipts.add(receipt);
  }

  /** What notifyFulfillment reported for the receipt, or null. */
  public static synchronized FulfillmentResult getFulfillment(String receiptId) {
    return fulfilled.get(receiptId);
  }

  static synchronized Map<String, Product> findProducts(Set<String> skus) {
    Map<String, Product> found = new HashMap<>();
    for (String sku : skus) {
      Product product = products.get(sku);
      if (product != null) {
        found.put(sku, product);
      }
    }
    return found;
  }

  static synchronized Receipt takePurchaseReceipt() {
    Receipt receipt = purchaseReceipt;
    purchaseReceipt = null;
    if (receipt != null) {
      receipts.add(receipt);
    }
    return receipt;
  }

  static synchronized List<Receipt> pendingReceipts() {
    List<Receipt> pending = new ArrayList<>();
    for (Receipt receipt : receipts) {
      if (fulfilled.get(receipt.getReceiptId()) != FulfillmentResult.FULFILLED) {
        pending.add(receipt);
      }
    }
    return pending;
  }

  static synchronized void fulfill(String receiptId, FulfillmentResult result) {
    fulfilled.put(receiptId, result);
  }

  static UserData userData() {
    return USER_DATA;
  }
}
