package com.velverel.plugin.util;

import java.util.HashMap;
import java.util.Map;

/** What a query found in the store: the products on sale and the purchases the user owns. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Null when the store does not sell sku. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Null when the user does not own sku. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** Forgets the purchase of sku, e.g. once it is handled. */
    public void erasePurchase(String sku) {
        // Only the purchase is forgotten; the sku's details stay.
        mPurchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        // One entry per sku: later details or a later purchase for the same sku replaces the
        // earlier one.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
