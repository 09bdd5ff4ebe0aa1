// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

/**
 * A product the store sells. The stand-in only knows the products a test registered with
 * BillingStandIn.addProduct.
 */
public final class ProductDetails {
  private final String productId;
  private final String productType;

  ProductDetails(String productId, String productType) {
    this.productId = productId;
    this.productType = productType;
  }

  public String getProductId() {
    return productId;
  }

  public String getProductType() {
    return productType;
  }

  @Override
  public String toString() {
    return "ProductDetails{productId=" + productId + ", productType=" + productType + "}";
  }
}
