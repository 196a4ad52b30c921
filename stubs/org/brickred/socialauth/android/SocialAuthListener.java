/*
 * Stand-in for SocialAuth for Android's org.brickred.socialauth.android.SocialAuthListener: the
 * callback for a social network request. onExecute receives the provider name and the result;
 * onError receives the failure.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T t);

    void onError(SocialAuthError e);
}
