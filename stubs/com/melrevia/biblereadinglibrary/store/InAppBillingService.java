/*
 * Stand-in for the Google Play billing service (IInAppBillingService) that IabHelper.getService()
 * returns. getPurchases lists what the user owns of the given item type ("subs" or "inapp") in a
 * Bundle under "INAPP_PURCHASE_DATA_LIST" (purchase JSON strings) and
 * "INAPP_DATA_SIGNATURE_LIST" (their signatures). Both lists are empty unless a test has set an
 * owned purchase of that type with IabHelper.setOwnedPurchaseForTest.
 */
package com.melrevia.biblereadinglibrary.store;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

public class InAppBillingService {
    InAppBillingService() {
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        ArrayList<String> purchaseData = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        Purchase owned = IabHelper.ownedPurchase();
        if (owned != null && owned.getItemType().equals(type)) {
            purchaseData.add(owned.getOriginalJson());
            signatures.add(IabHelper.ownedSignature());
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
