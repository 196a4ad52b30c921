/*
 * Stand-in for the Google Play in-app billing helper (IabHelper). Google Play is not reached,
 * and by default the user has paid for nothing.
 *   startSetup             -> on the main looper, getService() is made available and the listener
 *                             gets a successful IabResult.
 *   getService()           -> the billing service; null before setup finishes and after dispose.
 *   queryInventoryAsync    -> on the main looper, a successful IabResult and an Inventory holding
 *                             only the purchase set by setOwnedPurchaseForTest (none by default).
 *   launchPurchaseFlow / launchSubscriptionPurchaseFlow
 *                          -> before setup finishes, IllegalStateException; after it, the listener
 *                             is called at once with a failed IabResult (response 3, billing
 *                             unavailable) and a null Purchase.
 *   handleActivityResult   -> returns false: no purchase screen was ever started.
 *   dispose                -> drops the service; callbacks still pending are not delivered.
 * The public key is accepted and not used. Only a test can give the user a purchase, through
 * setOwnedPurchaseForTest; nothing in the app calls it.
 */
package com.melrevia.biblereadinglibrary.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.List;

public class IabHelper {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static Purchase ownedPurchase;
    private static String ownedSignature;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InAppBillingService service;
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Declared because callers catch it; this stand-in never throws it. */
    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                service = new InAppBillingService();
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public InAppBillingService getService() {
        return service;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                Inventory inventory = new Inventory();
                Purchase owned = ownedPurchase();
                if (owned != null) inventory.addPurchase(owned);
                listener.onQueryInventoryFinished(
                        new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        failPurchase(listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, List<String> oldSkus) {
        failPurchase(listener);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
        service = null;
    }

    /**
     * For tests only: makes the user own this purchase, replacing any set before. The inventory
     * and getService().getPurchases(..., itemType, ...) then report it. itemType is "subs" or
     * "inapp". A null purchaseJson goes back to owning nothing. Invalid JSON throws
     * JSONException.
     */
    public static synchronized void setOwnedPurchaseForTest(String itemType, String purchaseJson, String signature)
            throws JSONException {
        ownedPurchase = purchaseJson == null ? null : new Purchase(itemType, purchaseJson, signature);
        ownedSignature = purchaseJson == null ? null : signature;
    }

    static synchronized Purchase ownedPurchase() {
        return ownedPurchase;
    }

    static synchronized String ownedSignature() {
        return ownedSignature;
    }

    private void failPurchase(OnIabPurchaseFinishedListener listener) {
        if (service == null) throw new IllegalStateException("Billing setup has not finished.");
        listener.onIabPurchaseFinished(
                new IabResult(RESULT_BILLING_UNAVAILABLE, "Google Play billing is not available"), null);
    }
}
