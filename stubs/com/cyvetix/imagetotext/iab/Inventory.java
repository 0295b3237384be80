// Stand-in for the Play billing helper's Inventory: the owned product ids and the details of the queried products,
// which carry no price; only a product granted by a test has a purchase time.
package com.cyvetix.imagetotext.iab;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {

    private final Map<String, Long> purchases;
    private final Set<String> products = new HashSet<>();

    Inventory(Map<String, Long> purchaseTimes, Collection<String> queriedSkus) {
        this.purchases = new HashMap<>(purchaseTimes);
        if (queriedSkus != null) {
            products.addAll(queriedSkus);
        }
        products.addAll(purchases.keySet());
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    // The stand-in knows no prices: the price is always null.
    public ProductInfo getProduct(String sku) {
        if (!products.contains(sku)) {
            return null;
        }
        Long time = purchases.get(sku);
        return new ProductInfo(sku, null, time != null ? String.valueOf(time) : null);
    }
}
