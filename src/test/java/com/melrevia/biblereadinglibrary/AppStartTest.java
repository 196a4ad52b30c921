/*
 * Starts the reading screen under Robolectric with native graphics. It checks the screen against
 * today's row, read straight from the installed Reflections.sqlite: the title, the formatted date
 * and an excerpt of the text in the page's HTML. It then draws the window into a 480 by 800 bitmap
 * and writes it out as a PNG.
 */
package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A1: the app started as the manifest says opens the reading screen on today's reading. Run alone,
 * it also writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    @Test
    public void startShowsTodaysReading() throws Exception {
        BibleReadingActivity activity = TestSupport.startReadingScreen();

        // Integer division followed by multiplication rounds the table date down to a multiple of
        // 86400, so 1000000 becomes 950400, and the query takes the half-open range up to the next
        // multiple.
        long dayStart = BibleReadingCommon.tableDate(System.currentTimeMillis()) / 86400 * 86400;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("Reflections.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor row = db.rawQuery("SELECT ZTITLE_, ZDATE_, ZTHEDATA_ FROM ZONTHISDATA WHERE ZDATE_ >= ? AND ZDATE_ < ?",
                new String[] { "" + dayStart, "" + (dayStart + 86400) });
        assertTrue(row.moveToFirst());

        assertEquals(row.getString(0), ((TextView) activity.findViewById(R.id.readingTitle)).getText().toString());
        // The expected date goes through the same DateFormat.getDateInstance() formatting of
        // baseDate, so the comparison follows the default locale.
        assertEquals(DateFormat.getDateInstance().format(BibleReadingCommon.baseDate(row.getLong(1))),
                ((TextView) activity.findViewById(R.id.readingDate)).getText().toString());
        String loaded = TestSupport.loadedHtml(activity);
        String text = row.getString(2);
        // 17 is the length of the opening paragraph tag with class text0, so the 60 characters
        // compared start right after the first such tag.
        int start = text.indexOf("<p class=\"text0\">") + 17;
        assertTrue(loaded.contains(text.substring(start, start + 60)));
        row.close();
        db.close();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The decor view is measured and laid out at exactly the bitmap's size before drawing, so
        // the whole screen lands in the 480 by 800 image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
