/*
 * Two hashtables keyed by SKU hold the product details and the owned purchases; adding another
 * entry with the same SKU replaces the earlier one.
 */
package com.telvator.bfglib.bfgpurchase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The product details and the owned purchases that an inventory query of the billing service
 * returned.
 */
public class GoogleInventory implements PublicInventory {
    private final Hashtable<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();
    private final Hashtable<String, GooglePurchase> mPurchaseMap = new Hashtable<String, GooglePurchase>();

    public Set<String> getSkuDetailsKeySet() {
        // Returns the map's live key set, so details added later also show up in it.
        return mSkuMap.keySet();
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    public GooglePurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(GooglePurchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * Clears only the purchases; product details stay.
     */
    public void eraseAllPurchases() {
        mPurchaseMap.clear();
    }

    public List<String> getAllOwnedSkus() {
        // Returns a new list copied from the purchase keys, so callers can change it without
        // touching the map; its order is not defined.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }
}
