// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

import java.util.UUID;

/** Identifies one request; every response carries the id its request returned. */
public final class RequestId {
  private final String id = UUID.randomUUID().toString();

  @Override
  public String toString() {
    return id;
  }
}
