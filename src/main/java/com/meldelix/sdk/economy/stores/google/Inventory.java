/*
 * Collects what an inventory query found into two maps keyed by SKU, one for product details and
 * one for owned purchases. Package code fills them through the adders, and callers read them
 * through the public getters.
 */
package com.meldelix.sdk.economy.stores.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the products' details and the purchases the player owns.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a fresh list, so callers can change it without touching the map; its order is
        // the map's iteration order.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // A later purchase with the same SKU replaces the earlier one, so at most one purchase per
        // SKU is kept.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
