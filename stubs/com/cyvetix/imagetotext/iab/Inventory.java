// Stand-in for the Play billing helper's Inventory: the owned product ids; no product details or prices.
package com.cyvetix.imagetotext.iab;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private final Set<String> purchases;

    Inventory(Collection<String> purchasedSkus) {
        this.purchases = new HashSet<>(purchasedSkus);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }

    // The stand-in knows no prices: always null.
    public ProductInfo getProduct(String sku) {
        return null;
    }
}
