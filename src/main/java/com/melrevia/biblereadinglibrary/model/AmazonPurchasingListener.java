/*
 * Receives the Amazon in-app purchasing callbacks and turns each into calls on one
 * AmazonIapManager. User data sets the current Amazon user and marketplace, and product data
 * enables or disables the purchasable skus. Purchase updates and single purchases pass every
 * receipt to the manager, and storeSubscription also records the state of receipts for the app's
 * own subscription sku. Any unsuccessful status resets the matching state. Purchase-update results
 * that report more pages trigger another request, whose answer comes back to the registered
 * listener.
 */
package com.melrevia.biblereadinglibrary.model;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Hands the store's responses to the AmazonIapManager.
 */
public class AmazonPurchasingListener implements PurchasingListener {
    private static final String TAG = "AmazonIAPManager";

    private final AmazonIapManager iapManager;

    public AmazonPurchasingListener(AmazonIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onUserDataResponse: " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                break;
            default:
                // Any status other than SUCCESSFUL sets the user with null for both the id and the
                // marketplace.
                iapManager.setAmazonUserId(null, null);
                break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Log.d(TAG, "onProductDataResponse: " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // Available skus are enabled before unavailable ones are disabled, and
                // availability is refreshed only after both lists are applied.
                iapManager.enablePurchaseForSkus(response.getProductData());
                iapManager.disablePurchaseForSkus(response.getUnavailableSkus());
                iapManager.refreshMagazineSubsAvailability();
                break;
            default:
                // A failed product request disables every purchase rather than keeping the earlier
                // sku states.
                iapManager.disableAllPurchases();
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // The user is set first because storeSubscription reads the marketplace from the
                // manager's user data to match the receipt's sku.
                iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                // Every receipt goes to handleReceipt, but storeSubscription runs only until one
                // call returns true; the flag is local, so each page of results starts over.
                boolean validStored = false;
                for (Receipt receipt : response.getReceipts()) {
                    iapManager.handleReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                    if (!validStored) {
                        // The count passed is the number of receipts in this page only.
                        validStored = storeSubscription(receipt, response.getReceipts().size());
                    }
                }
                if (response.hasMore()) {
                    // Passing false continues from where the store left off instead of asking
                    // again from the beginning; the next page arrives here as a new response.
                    PurchasingService.getPurchaseUpdates(false);
                }
                iapManager.refreshMagazineSubsAvailability();
                break;
            default:
                iapManager.disableAllPurchases();
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.d(TAG, "onPurchaseResponse: " + response.getRequestStatus());
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                Receipt receipt = response.getReceipt();
                // Set before the receipt is handled, for the same marketplace reason as in
                // onPurchaseUpdatesResponse.
                iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                iapManager.handleReceipt(response.getRequestId().toString(), receipt, response.getUserData());
                // A single purchase reports a count of 1, and the returned flag is not needed
                // because no later receipts follow.
                storeSubscription(receipt, 1);
                iapManager.refreshMagazineSubsAvailability();
                iapManager.reloadSubscriptionStatus();
                break;
            default:
                // The failure reaches the manager with a null argument, since there is no receipt
                // to pass.
                iapManager.purchaseFailed(null);
                break;
        }
    }

    // A receipt for the app's subscription sku sets the stored Amazon state: valid while it is not cancelled.
    // Returns true when it stored a valid subscription, which later receipts of the list then keep.
    private boolean storeSubscription(Receipt receipt, int receiptCount) {
        if (receipt.getProductType() == ProductType.SUBSCRIPTION
                && AmazonSku.fromSku(receipt.getSku(), iapManager.getUserIapData().getAmazonMarketplace()) == AmazonSku.Amazon_SUBS) {
            iapManager.setAmazonSubscriptionValid(!receipt.isCanceled(), receipt.getCancelDate(), receipt.getPurchaseDate(), receipt.getReceiptId(), receipt.getSku(), receiptCount);
            return !receipt.isCanceled();
        }
        return false;
    }
}
