// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

import java.util.Date;

/** Proof of one purchase. */
public final class Receipt {
  private final String receiptId;
  private final String sku;
  private final ProductType productType;
  private final Date purchaseDate;

  public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
    this.receiptId = receiptId;
    this.sku = sku;
    this.productType = productType;
    this.purchaseDate = purchaseDate;
  }

  public String getReceiptId() {
    return receiptId;
  }

  public String getSku() {
    return sku;
  }

  public ProductType getProductType() {
    return productType;
  }

  public Date getPurchaseDate() {
    return purchaseDate;
  }

  @Override
  public String toString() {
    return "Receipt{receiptId=" + receiptId + ", sku=" + sku + ", productType=" + productType + "}";
  }
}
