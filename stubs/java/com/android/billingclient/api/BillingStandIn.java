// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test controls of the stand-in store, not part of the real library; app code must not call
 * them. By default billing is available, no product exists, no purchase is owned and every
 * billing flow ends in USER_CANCELED. Call reset() between tests.
 */
public final class BillingStandIn {
  private static boolean available = true;
  private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
  private static Purchase flowPurchase;
  private static final List<Purchase> owned = new ArrayList<>();
  private static final Set<String> acknowledged = new HashSet<>();
  private static final Set<String> consumed = new HashSet<>();

  private BillingStandIn() {}

  /** Back to the defaults. */
  public static synchronized void reset() {
    available = true;
    products.clear();
    flowPurchase = null;
    owned.clear();
    acknowledged.clear();
    consumed.clear();
  }

  /** When false, startConnection answers BILLING_UNAVAILABLE. */
  public static synchronized void setAvailable(boolean isAvailable) {
    available = isAvailable;
  }

  /** Makes a product (type BillingClient.ProductType.INAPP or SUBS) known to details queries. */
  public static synchronized void addProduct(String productId, String productType) {
    products.put(productId, new ProductDetails(productId, productType));
  }

  /**
   * The purchase the next billing flow delivers to the purchases listener; from then on it is
   * owned. Null makes flows end in USER_CANCELED again.
   */
  public static synchronized void setPurchase(Purchase purchase) {
    flowPurchase = purchase;
  }

  public static synchronized boolean wasAcknowledged(String purchaseToken) {
    return acknowledged.contains(purchaseToken);
  }

  public static synchronized boolean wasConsumed(String purchaseToken) {
    return consumed.contains(purchaseToken);
  }

  static synchronized boolean isAvailable() {
    return available;
  }

  static synchronized List<ProductDetails> findProducts(
      List<QueryProductDetailsParams.Product> query) {
    List<ProductDetails> found = new ArrayList<>();
    for (QueryProductDetailsParams.Product product : query) {
      ProductDetails details = products.get(product.getProductId());
      if (details != null && details.getProductType().equals(product.getProductType())) {
        found.add(details);
      }
    }
    return found;
  }

  static synchronized Purchase takeFlowPurchase() {
    Purchase purchase = flowPurchase;
    flowPurchase = null;
    if (purchase != null) {
      owned.add(purchase);
    }
    return purchase;
  }

  static synchronized List<Purchase> ownedPurchases(String productType) {
    List<Purchase> result = new ArrayList<>();
    for (Purchase purchase : owned) {
      if (typeOf(purchase).equals(productType)) {
        result.add(purchase);
      }
    }
    return result;
  }

  static synchronized boolean acknowledge(String purchaseToken) {
    if (findOwned(purchaseToken) == null) {
      return false;
    }
    acknowledged.add(purchaseToken);
    return true;
  }

  static synchronized boolean consume(String purchaseToken) {
    Purchase purchase = findOwned(purchaseToken);
    if (purchase == null) {
      return false;
    }
    owned.remove(purchase);
    consumed.add(purchaseToken);
    return true;
  }

  private static Purchase findOwned(String purchaseToken) {
    for (Purchase purchase : owned) {
      if (purchase.getPurchaseToken().equals(purchaseToken)) {
        return purchase;
      }
    }
    return null;
  }

  private static String typeOf(Purchase purchase) {
    List<String> ids = purchase.getProducts();
    ProductDetails details = ids.isEmpty() ? null : products.get(ids.get(0));
    if (details != null && BillingClient.ProductType.SUBS.equals(details.getProductType())) {
      return BillingClient.ProductType.SUBS;
    }
    return BillingClient.ProductType.INAPP;
  }
}
