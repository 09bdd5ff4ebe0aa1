// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

/** The store user and marketplace a response belongs to. */
public final class UserData {
  private final String userId;
  private final String marketplace;

  public UserData(String userId, String marketplace) {
    this.userId = userId;
    this.marketplace = marketplace;
  }

  public String getUserId() {
    return userId;
  }

  public String getMarketplace() {
    return marketplace;
  }

  @Override
  public String toString() {
    return "UserData{userId=" + userId + ", marketplace=" + marketplace + "}";
  }
}
