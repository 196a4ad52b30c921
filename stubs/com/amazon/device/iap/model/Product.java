/*
 * Stand-in for Amazon In-App Purchasing's com.amazon.device.iap.model.Product. The app only uses
 * it as the value type of ProductDataResponse.getProductData(). The stand-in service never
 * reports a product, so the class has no members.
 */
package com.amazon.device.iap.model;

public final class Product {
    private Product() {
    }
}
