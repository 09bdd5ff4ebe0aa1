// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

/** Kinds of product. */
public enum ProductType {
  CONSUMABLE,
  ENTITLED,
  SUBSCRIPTION
}
