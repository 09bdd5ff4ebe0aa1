// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/** Receives every PurchasingService answer, on the main thread. */
public interface PurchasingListener {
  void onUserDataResponse(UserDataResponse userDataResponse);

  void onProductDataResponse(ProductDataResponse productDataResponse);

  void onPurchaseResponse(PurchaseResponse purchaseResponse);

  void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
