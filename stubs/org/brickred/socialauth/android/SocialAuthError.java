/*
 * Stand-in for SocialAuth for Android's org.brickred.socialauth.android.SocialAuthError: an
 * exception describing why a social network request failed. Callers read getLocalizedMessage().
 */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    public SocialAuthError(String message) {
        super(message);
    }
}
