package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Starts the screen an intent names, as Android would. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shows a reading as a list row does: NEWREADINGACTION with READINGPK. */
    public static void pick(BibleReadingActivity activity, int pk) {
        Intent intent = new Intent(BibleReadingBaseActivity.NEWREADINGACTION, null);
        intent.putExtra("READINGPK", pk);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        finishPageLoad(activity);
    }

    /** Opens the menu with the reading screen's menu_button. */
    public static Activity menu(BibleReadingActivity reading) {
        reading.findViewById(R.id.menu_button).performClick();
        Intent intent = shadowOf(reading).getNextStartedActivity();
        assertEquals(BibleReadingTopTableActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BibleReadingTopTableActivity.class, intent).setup().get();
    }

    /** Taps row position of a list; returns the row as shown. */
    public static View tap(Activity a, int listId, int position) {
        ListView list = (ListView) a.findViewById(listId);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    public static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    public static View popupView(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The HTML the web screen was given. */
    public static String webHtml(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }
}
