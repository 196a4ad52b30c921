/*
 * Stand-in for Amazon In-App Purchasing (com.amazon.device.iap.PurchasingService). No store is
 * reached, and by default the user has paid for nothing. Every answer is posted on the main
 * looper to the listener given to registerListener; with no listener registered, it is dropped.
 *   getUserData        -> SUCCESSFUL, with a local user id and marketplace.
 *   getPurchaseUpdates -> SUCCESSFUL, hasMore false, with the receipts set by setReceiptsForTest
 *                         (none by default). reset=true gives all of them; reset=false gives only
 *                         those set since the last answer.
 *   purchase           -> FAILED, with no receipt.
 *   notifyFulfillment  -> does nothing.
 * Only a test can add receipts, through setReceiptsForTest; nothing in the app calls it.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    private static final UserData LOCAL_USER = new UserData("local-user", "US");

    private static PurchasingListener listener;
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static int receiptsDelivered = 0;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId requestId = new RequestId();
        final UserDataResponse response =
                new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, LOCAL_USER);
        deliver(new Runnable() {
            @Override
            public void run() {
                currentListener().onUserDataResponse(response);
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        List<Receipt> answer;
        synchronized (PurchasingService.class) {
            int from = reset ? 0 : receiptsDelivered;
            answer = new ArrayList<Receipt>(receipts.subList(from, receipts.size()));
            receiptsDelivered = receipts.size();
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, LOCAL_USER, answer, false);
        deliver(new Runnable() {
            @Override
            public void run() {
                currentListener().onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        final PurchaseResponse response = new PurchaseResponse(requestId,
                PurchaseResponse.RequestStatus.FAILED, LOCAL_USER, null);
        deliver(new Runnable() {
            @Override
            public void run() {
                currentListener().onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    /**
     * For tests only: replaces the receipts that later getPurchaseUpdates answers carry. Call it
     * with no receipts to go back to owning nothing.
     */
    public static synchronized void setReceiptsForTest(Receipt... testReceipts) {
        receipts.clear();
        receipts.addAll(Arrays.asList(testReceipts));
        receiptsDelivered = 0;
    }

    private static synchronized PurchasingListener currentListener() {
        return listener;
    }

    private static void deliver(final Runnable call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (currentListener() == null) {
                    Log.w(TAG, "No PurchasingListener registered; answer dropped");
                    return;
                }
                call.run();
            }
        });
    }
}
