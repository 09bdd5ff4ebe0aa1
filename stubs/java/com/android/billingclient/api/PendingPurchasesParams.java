// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

/** Which kinds of pending purchase the app accepts; the stand-in only keeps the flags. */
public final class PendingPurchasesParams {
  private final boolean oneTimeProducts;
  private final boolean prepaidPlans;

  private PendingPurchasesParams(boolean oneTimeProducts, boolean prepaidPlans) {
    this.oneTimeProducts = oneTimeProducts;
    this.prepaidPlans = prepaidPlans;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private boolean oneTimeProducts;
    private boolean prepaidPlans;

    private Builder() {}

    public Builder enableOneTimeProducts() {
      oneTimeProducts = true;
      return this;
    }

    public Builder enablePrepaidPlans() {
      prepaidPlans = true;
      return this;
    }

    public PendingPurchasesParams build() {
      return new PendingPurchasesParams(oneTimeProducts, prepaidPlans);
    }
  }
}
