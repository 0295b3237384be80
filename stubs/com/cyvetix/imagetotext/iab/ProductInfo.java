// Stand-in for the Play billing helper's product details (SkuDetails), named ProductInfo by the app. The billing
// stand-in knows no products, so none is ever handed out; the type exists for the app's fields and calls.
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
