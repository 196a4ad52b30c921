/*
 * Stand-in for SocialAuth for Android's org.brickred.socialauth.android.SocialAuthAdapter. No
 * social network is reached: updateStatus posts nothing. On the main looper it calls the
 * listener's onError with a SocialAuthError saying sharing is not available.
 */
package org.brickred.socialauth.android;

import android.os.Handler;
import android.os.Looper;

public class SocialAuthAdapter {
    public void updateStatus(String message, final SocialAuthListener<Integer> listener, boolean shareOption) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new SocialAuthError("Social network sharing is not available"));
            }
        });
    }
}
