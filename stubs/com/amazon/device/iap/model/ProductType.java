/*
 * Stand-in for Amazon In-App Purchasing's com.amazon.device.iap.model.ProductType: the kinds of
 * item a Receipt can be for.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
