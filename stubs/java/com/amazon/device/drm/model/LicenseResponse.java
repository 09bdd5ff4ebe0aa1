// Stand-in for the Amazon Appstore SDK (licensing), written for this project's build and
// Robolectric tests; not the vendor's code. The licence check always refuses.
package com.amazon.device.drm.model;

/** Answer to a licence check; the stand-in only ever answers NOT_LICENSED. */
public final class LicenseResponse {
  /** Outcome of the check. */
  public enum RequestStatus {
    /**
     * Unlike the SDK, there is no LICENSED.
     */
    NOT_LICENSED
  }

  private final RequestStatus requestStatus;

  public LicenseResponse(RequestStatus requestStatus) {
    this.requestStatus = requestStatus;
  }

  public RequestStatus getRequestStatus() {
    return requestStatus;
  }

  @Override
  public String toString() {
    return "LicenseResponse{requestStatus=" + requestStatus + "}";
  }
}
