/*
 * Stand-in for the Google Play in-app billing helper's Purchase. It reads its fields from the
 * purchase JSON it is given: orderId, productId (the sku), and token, or purchaseToken when
 * there is no token. An invalid JSON string makes the constructor throw JSONException. The
 * signature is not kept because nothing reads it back.
 */
package com.melrevia.biblereadinglibrary.store;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String orderId;
    private final String sku;
    private final String token;

    /**
     * Unlike the billing helper's Purchase, this one does not read packageName, purchaseTime,
     * purchaseState or developerPayload from the JSON and has no getters for them.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
