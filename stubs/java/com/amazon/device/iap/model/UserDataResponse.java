// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

/** Answer to a user data request. */
public final class UserDataResponse {
  /** Outcome of the request. */
  public enum RequestStatus {
    SUCCESSFUL,
    FAILED,
    NOT_SUPPORTED
  }

  private final RequestId requestId;
  private final RequestStatus requestStatus;
  private final UserData userData;

  public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
    this.requestId = requestId;
    this.requestStatus = requestStatus;
    this.userData = userData;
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
}
