package com.jaltetix.utils.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the purchases the user owns (each one with a verified signature).
 */
public class Inventory {

    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();

    Inventory() {
    }

    /** Every owned purchase, of both item types. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases.values());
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
}
