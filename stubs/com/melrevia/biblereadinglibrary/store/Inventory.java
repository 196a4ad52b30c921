/*
 * Stand-in for the Google Play in-app billing helper's Inventory: the purchases the user owns,
 * keyed by sku. The stand-in IabHelper fills it. By default it is empty; it holds a purchase
 * only if a test has set one with IabHelper.setOwnedPurchaseForTest.
 */
package com.melrevia.biblereadinglibrary.store;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** Returns the owned purchase of the given sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
