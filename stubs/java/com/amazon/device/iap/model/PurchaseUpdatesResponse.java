// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

import java.util.List;

/** Answer to PurchasingService.getPurchaseUpdates. */
public final class PurchaseUpdatesResponse {
  /** Outcome of the request. */
  public enum RequestStatus {
    SUCCESSFUL,
    FAILED,
    NOT_SUPPORTED
  }

  private final RequestId requestId;
  private final RequestStatus requestStatus;
  private final UserData userData;
  private final List<Receipt> receipts;

  public PurchaseUpdatesResponse(
      RequestId requestId, RequestStatus requestStatus, UserData userData, List<Receipt> receipts) {
    this.requestId = requestId;
    this.requestStatus = requestStatus;
    this.userData = userData;
    this.receipts = receipts;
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

  public List<Receipt> getReceipts() {
    return receipts;
  }

  /** Whether more receipts follow in another response; the stand-in answers all in one. */
  public boolean hasMore() {
    return false;
  }
}
