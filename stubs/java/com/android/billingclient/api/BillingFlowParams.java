// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a billing flow is to sell. */
public final class BillingFlowParams {
  private final List<ProductDetailsParams> productDetailsParamsList;

  private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
    this.productDetailsParamsList = productDetailsParamsList;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public List<ProductDetailsParams> getProductDetailsParamsList() {
    return productDetailsParamsList;
  }

  public static final class Builder {
    private List<ProductDetailsParams> productDetailsParamsList = Collections.emptyList();

    private Builder() {}

    public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
      this.productDetailsParamsList = Collections.unmodifiableList(new ArrayList<>(list));
      return this;
    }

    public BillingFlowParams build() {
      return new BillingFlowParams(productDetailsParamsList);
    }
  }

  /** One product of the flow. */
  public static final class ProductDetailsParams {
    private final ProductDetails productDetails;

    private ProductDetailsParams(ProductDetails productDetails) {
      this.productDetails = productDetails;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public ProductDetails getProductDetails() {
      return productDetails;
    }

    public static final class Builder {
      private ProductDetails productDetails;

      private Builder() {}

      public Builder setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
        return this;
      }

      public ProductDetailsParams build() {
        return new ProductDetailsParams(productDetails);
      }
    }
  }
}
