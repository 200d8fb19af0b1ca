package com.jaltetix.utils.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the purchases the user owns (each one with a verified signature)
 * and, when asked for, Play's details of the products.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();
    private final Map<String, InAppProductData> mProductData = new HashMap<>();

    Inventory() {
    }

    /** Every owned purchase, of both item types. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases.values());
    }

    /** Play's details of a product, or null when they were not queried or Play has none. */
    public InAppProductData getProductData(String sku) {
        return mProductData.get(sku);
    }

    List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : mPurchases.values()) {
            if (purchase.getItemType().equals(itemType)) {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addProductData(InAppProductData data) {
        mProductData.put(data.getProductID(), data);
    }
}
