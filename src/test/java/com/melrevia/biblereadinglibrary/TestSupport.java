package com.melrevia.biblereadinglibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
        for (Class<?> c : new Class<?>[] { BibleReadingCommon.class, DatabaseControl.class, SecureDatabase.class }) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the launcher screen and plays the WebView's part so the reading is built. */
    public static BibleReadingActivity startReadingScreen() {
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
