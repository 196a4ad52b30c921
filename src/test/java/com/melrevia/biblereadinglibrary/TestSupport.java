package com.melrevia.biblereadinglibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/** Starts screens as the app does and clears the library's singletons between tests. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetSingletons() {
        for (Class<?> c : new Class<?>[] { BibleReadingCommon.class, DatabaseControl.class, SecureDatabase.class, LocalBroadcastManager.class }) {
            try {
                Field f = c.getDeclaredField(c == LocalBroadcastManager.class ? "mInstance" : "instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the launcher screen and plays the WebView's part so the reading is built. */
    public static BibleReadingActivity startReadingScreen() {
        // The screen reads the subscription that the start's subscription task stores.
        for (int i = 0; i < 500 && SecureDatabase.getInstance().getToDB() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        BibleReadingActivity activity = Robolectric.buildActivity(BibleReadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        finishPageLoad(activity);
        return activity;
    }

    /** Tells the reading screen that its WebView finished the page it was given. */
    public static void finishPageLoad(BibleReadingActivity activity) {
        WebView web = (WebView) activity.findViewById(R.id.fullscreen_content);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String loadedHtml(BibleReadingActivity activity) {
        WebView web = (WebView) activity.findViewById(R.id.fullscreen_content);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
