/*
 * Holds the Amazon user id and marketplace as fixed values, and offers a way to ask the store for
 * purchase updates again.
 */
package com.melrevia.biblereadinglibrary.model;

import com.amazon.device.iap.PurchasingService;

/**
 * The Amazon user and marketplace that the store reported.
 */
public class UserIapData {
    private final String amazonUserId;
    private final String amazonMarketplace;

    public UserIapData(String amazonUserId, String amazonMarketplace) {
        this.amazonUserId = amazonUserId;
        this.amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return amazonUserId;
    }

    public String getAmazonMarketplace() {
        return amazonMarketplace;
    }

    /**
     * Asks the store for all of this user's receipts again; the answer reaches the registered
     * listener.
     */
    public void reloadSubscriptionStatus() {
        // With true the store returns receipts from the start, not only those since the last call;
        // AmazonPurchasingListener then requests further pages with false.
        PurchasingService.getPurchaseUpdates(true);
    }
}
