// Stand-in for the Amazon Appstore SDK (in-app purchasing), written for this project's build and
// Robolectric tests; not the vendor's code. Purchasing is not rebuilt: see AppstoreStandIn.
package com.amazon.device.iap.model;

/** A product the store sells; price is the store's display string. */
public final class Product {
  private final String sku;
  private final ProductType productType;
  private final String title;
  private final String description;
  private final String price;
  private final String smallIconUrl;

  public Product(
      String sku,
      ProductType productType,
      String title,
      String description,
      String price,
      String smallIconUrl) {
    this.sku = sku;
    this.productType = productType;
    this.title = title;
    this.description = description;
    this.price = price;
    this.smallIconUrl = smallIconUrl;
  }

  public String getSku() {
    return sku;
  }

  public ProductType getProductType() {
    return productType;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getPrice() {
    return price;
  }

  public String getSmallIconUrl() {
    return smallIconUrl;
  }

  @Override
  public String toString() {
    return "Product{sku=" + sku + ", productType=" + productType + ", price=" + price + "}";
  }
}
