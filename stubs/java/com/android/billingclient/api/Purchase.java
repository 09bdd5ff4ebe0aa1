// Stand-in for the Google Play Billing library (Billing 8 API), written for this project's build
// and Robolectric tests; not the vendor's code. Billing is not rebuilt: see BillingStandIn.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's JSON and its signature. Fields read from the JSON:
 * "productId" (or an array "productIds"), "purchaseToken" (or "token"), "orderId",
 * "acknowledged" (false when absent) and "purchaseState": 0 or absent is PURCHASED, 4 is
 * PENDING, anything else UNSPECIFIED_STATE.
 */
public final class Purchase {
  /** Values of getPurchaseState. */
  public static final class PurchaseState {
    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;

    private PurchaseState() {}
  }

  private final String originalJson;
  private final String signature;
  private final JSONObject json;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    this.originalJson = jsonPurchaseInfo;
    this.signature = signature;
    this.json = new JSONObject(jsonPurchaseInfo);
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  public String getOrderId() {
    String orderId = json.optString("orderId");
    return orderId.isEmpty() ? null : orderId;
  }

  public List<String> getProducts() {
    List<String> products = new ArrayList<>();
    JSONArray ids = json.optJSONArray("productIds");
    if (ids != null) {
      for (int i = 0; i < ids.length(); i++) {
        products.add(ids.optString(i));
      }
    } else if (json.has("productId")) {
      products.add(json.optString("productId"));
    }
    return Collections.unmodifiableList(products);
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken", json.optString("token"));
  }

  public int getPurchaseState() {
    switch (json.optInt("purchaseState", 0)) {
      case 0:
        return PurchaseState.PURCHASED;
      case 4:
        return PurchaseState.PENDING;
      default:
        return PurchaseState.UNSPECIFIED_STATE;
    }
  }

  public boolean isAcknowledged() {
    return json.optBoolean("acknowledged", false);
  }

  @Override
  public String toString() {
    return "Purchase. Json: " + originalJson;
  }
}
