/*
 * Stand-in for SocialAuth for Android's org.brickred.socialauth.android.DialogListener: the
 * callback for the provider sign-in dialog. onComplete gets a Bundle with the "provider" name.
 * This stand-in never shows a dialog, so nothing here calls it.
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
