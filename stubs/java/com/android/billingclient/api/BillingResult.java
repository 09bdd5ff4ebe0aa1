// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

/** A response code (BillingClient.BillingResponseCode) with a debug message. */
public final class BillingResult {
  private final int responseCode;
  private final String debugMessage;

  private BillingResult(int responseCode, String debugMessage) {
    this.responseCode = responseCode;
    this.debugMessage = debugMessage;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getDebugMessage() {
    return debugMessage;
  }

  @Override
  public String toString() {
    return "BillingResult{responseCode=" + responseCode + ", debugMessage=" + debugMessage + "}";
  }

  public static final class Builder {
    private int responseCode;
    private String debugMessage = "";

    private Builder() {}

    public Builder setResponseCode(int responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    public Builder setDebugMessage(String debugMessage) {
      this.debugMessage = debugMessage;
      return this;
    }

    public BillingResult build() {
      return new BillingResult(responseCode, debugMessage);
    }
  }
}
