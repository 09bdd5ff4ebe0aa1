// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** The products a details query found; the list is never null. */
public final class QueryProductDetailsResult {
  private final List<ProductDetails> productDetailsList;

  QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
    this.productDetailsList = Collections.unmodifiableList(productDetailsList);
  }

  public List<ProductDetails> getProductDetailsList() {
    return productDetailsList;
  }
}
