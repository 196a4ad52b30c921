/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics). Nothing is sent anywhere:
 * logException writes the throwable and its stack trace to the Android log (android.util.Log).
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
