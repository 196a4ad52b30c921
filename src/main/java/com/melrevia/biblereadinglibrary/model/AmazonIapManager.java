/*
 * Tracks the current Amazon user and whether the subscription SKU can be bought, and processes
 * receipts from the Amazon IAP PurchasingService. Receipts flow from handleReceipt to
 * handleSubscriptionPurchase, then through verification to grantSubscriptionPurchase, which
 * reports FULFILLED or UNAVAILABLE back to PurchasingService. The grant step reads the marketplace
 * from userIapData, so setAmazonUserId must have set a user before any receipt is granted.
 * Subscription status goes to BibleReadingActivity and to local broadcast listeners.
 */
package com.melrevia.biblereadinglibrary.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingActivity;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class AmazonIapManager {
    private static final String TAG = "AmazonIAPManager";

    /**
     * Stays false until enablePurchaseForSkus receives a map containing the subscription SKU.
     */
    private boolean magazineSubsAvailable;
    /**
     * Null while no user is known, and replaced only when the user id changes.
     */
    private UserIapData userIapData;
    private final BibleReadingActivity readingActivity;

    public AmazonIapManager(BibleReadingActivity readingActivity) {
        this.readingActivity = readingActivity;
    }

    public void setAmazonUserId(String newAmazonUserId, String newAmazonMarketplace) {

        // A null id clears the user only when one was set, so repeated null calls do nothing and
        // do not trigger a refresh.
        if (newAmazonUserId == null) {
            if (userIapData != null) {
                userIapData = null;
                refreshMagazineSubsAvailability();
            }
        } else {
            // The same user id keeps the existing UserIapData, so a change of marketplace alone is
            // not picked up: setting "A"/m1 and then "A"/m2 keeps m1.
            if (userIapData == null || !newAmazonUserId.equals(userIapData.getAmazonUserId())) {
                userIapData = new UserIapData(newAmazonUserId, newAmazonMarketplace);
                refreshMagazineSubsAvailability();
            }
        }
    }


    /**
     * Marks the subscription as purchasable when its SKU is among the available products.
     *
     * @param productData map of skus to update
     */
    public void enablePurchaseForSkus(Map<String, Product> productData) {
        // Only the single subscription SKU is checked; an absent key leaves the flag as it was
        // rather than clearing it.
        if (productData.containsKey(AmazonSku.Amazon_SUBS.getSku())) {
            magazineSubsAvailable = true;
        }
    }

    /**
     * Marks the subscription as not purchasable when its SKU is among the unavailable ones.
     *
     * @param unavailableSkus
     */
    public void disablePurchaseForSkus(Set<String> unavailableSkus) {
        // Other SKUs in the set are ignored, and an absent subscription SKU leaves the flag as it
        // was.
        if (unavailableSkus.contains(AmazonSku.Amazon_SUBS.getSku())) {
            magazineSubsAvailable = false;
        }
    }


    /**
     * Revokes the subscription for a canceled receipt, otherwise grants it once the receipt is verified.
     */
    public void handleSubscriptionPurchase(Receipt receipt, UserData userData) {

        // Any Throwable from the revoke, verify or grant steps ends handling here without being
        // rethrown or logged.
        try {
            if (receipt.isCanceled()) {
                revokeSubscription(receipt, userData.getUserId());
            } else if (verifyReceiptFromYourService(receipt.getReceiptId(), userData)) {
                grantSubscriptionPurchase(receipt, userData);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Every receipt is currently accepted as valid.
     *
     * @param receiptId
     * @param userData
     */
    private boolean verifyReceiptFromYourService(String receiptId, UserData userData) {
        return true;
    }

    private void revokeSubscription(Receipt receipt, String userId) {
        receipt.getReceiptId();
    }

    private void saveSubscriptionRecord(Receipt receipt, String userId) {
    }

    /**
     * Grants the subscription for a receipt with a known SKU and notifies Amazon of the fulfillment result.
     */
    private void grantSubscriptionPurchase(Receipt receipt, UserData userData) {

        // Matching is by SKU text alone, so the marketplace argument does not change the result;
        // userIapData must be non-null here.
        final AmazonSku amazonSku = AmazonSku.fromSku(receipt.getSku(), userIapData.getAmazonMarketplace());
        if (amazonSku == AmazonSku.Amazon_SUBS) {

            try {
                saveSubscriptionRecord(receipt, userData.getUserId());

                // FULFILLED is sent only after the record step returns; if either step throws, the
                // error is logged and no notice is sent.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

            } catch (Throwable e) {
                Log.e(TAG, "Failed to grant entitlement purchase, with error " + e.getMessage());
            }

        } else {
            Log.w(TAG, "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            // Any SKU that fromSku does not recognise, where it returns null, is reported as
            // UNAVAILABLE.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
        }
    }


    public void handleReceipt(String requestId, Receipt receipt, UserData userData) {
        // Only SUBSCRIPTION receipts are acted on; every other product type reaches default and is
        // ignored.
        switch (receipt.getProductType()) {
            case SUBSCRIPTION:
                handleSubscriptionPurchase(receipt, userData);
                break;

            default:
                break;
        }
    }

    /**
     * Nothing needs to be done for failed purchases.
     *
     * @param sku
     */
    public void purchaseFailed(String sku) {
    }

    public UserIapData getUserIapData() {
        return this.userIapData;
    }

    public boolean isMagazineSubsAvailable() {
        return this.magazineSubsAvailable;
    }

    public void setMagazineSubsAvailable(boolean magazineSubsAvailable) {
        this.magazineSubsAvailable = magazineSubsAvailable;
    }

    /**
     * Clears availability whatever the last product data said.
     */
    public void disableAllPurchases() {
        setMagazineSubsAvailable(false);
        refreshMagazineSubsAvailability();
    }


    public void refreshMagazineSubsAvailability() {
        if (this.magazineSubsAvailable && this.userIapData != null) {
        }
    }

    public void deactivate() {

    }

    public void activate() {

    }

    public void reloadSubscriptionStatus() {
        // An action-only Intent with no extras, delivered only to receivers in this app registered
        // with LocalBroadcastManager for "BRFSubscriptionUpdate".
        Intent feedDataLoadedIntent = new Intent("BRFSubscriptionUpdate", null);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(readingActivity.getApplicationContext());
        lbm.sendBroadcast(feedDataLoadedIntent);

        // The broadcast goes out before UserIapData reloads, so listeners are notified before the
        // reload starts.
        this.userIapData.reloadSubscriptionStatus();
    }

    public void setAmazonSubscriptionValid(boolean validSubs, Date cancellationDate, Date purchasedDate, String receiptId, String sku, int quantity) {
        // Forwards every argument unchanged to the activity given to the constructor.
        readingActivity.setAmazonSubscriptonValid(validSubs, cancellationDate, purchasedDate, receiptId, sku, quantity);
    }
}
