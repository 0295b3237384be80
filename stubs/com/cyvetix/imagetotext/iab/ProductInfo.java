// Stand-in for the Play billing helper's product details (SkuDetails), named ProductInfo by the app: the product id,
// a price (the billing stand-in knows none) and, for a product owned, its purchase time.
package com.cyvetix.imagetotext.iab;

public class ProductInfo {

    private final String sku;
    private final String price;
    private final String purchaseTime;

    public ProductInfo(String sku, String price, String purchaseTime) {
        this.sku = sku;
        this.price = price;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }
}
