// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

/** Answer to PurchasingService.purchase; the receipt is null unless SUCCESSFUL. */
public final class PurchaseResponse {
  /** Outcome of the request. */
  public enum RequestStatus {
    SUCCESSFUL,
    FAILED,
    NOT_SUPPORTED,
    INVALID_SKU
  }

  private final RequestId requestId;
  private final RequestStatus requestStatus;
  private final UserData userData;
  private final Receipt receipt;

  public PurchaseResponse(
      RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
    this.requestId = requestId;
    this.requestStatus = requestStatus;
    this.userData = userData;
    this.receipt = receipt;
  }

  public RequestId getRequestId() {
    return requestId;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  public UserData getUserData() {
    return userData;
  }

  public Receipt getReceipt() {
    return receipt;
  }
}
