// Stand-in for the Play billing helper's Purchase: only the purchased product id.
package com.cyvetix.imagetotext.iab;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
