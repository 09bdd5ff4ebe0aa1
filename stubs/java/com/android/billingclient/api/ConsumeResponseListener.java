// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

/** Answer to BillingClient.consumeAsync, with the token that was consumed. */
public interface ConsumeResponseListener {
  void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
