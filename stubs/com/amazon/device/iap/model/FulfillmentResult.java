/*
 * Stand-in for Amazon In-App Purchasing's com.amazon.device.iap.model.FulfillmentResult: the
 * outcome that PurchasingService.notifyFulfillment reports. The stand-in service ignores it.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
