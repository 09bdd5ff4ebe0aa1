// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/** Answer to PurchasingService.getProductData. */
public final class ProductDataResponse {
  /** Outcome of the request. */
  public enum RequestStatus {
    SUCCESSFUL,
    FAILED,
    NOT_SUPPORTED
  }

  private final RequestId requestId;
  private final RequestStatus requestStatus;
  private final Map<String, Product> productData;
  private final Set<String> unavailableSkus;

  public ProductDataResponse(
      RequestId requestId,
      RequestStatus requestStatus,
      Map<String, Product> productData,
      Set<String> unavailableSkus) {
    this.requestId = requestId;
    this.requestStatus = requestStatus;
    this.productData = productData;
    this.unavailableSkus = unavailableSkus;
  }

  public RequestId getRequestId() {
    return requestId;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  /** The known products, keyed by SKU. */
  public Map<String, Product> getProductData() {
    return productData;
  }

  public Set<String> getUnavailableSkus() {
    return unavailableSkus;
  }
}
