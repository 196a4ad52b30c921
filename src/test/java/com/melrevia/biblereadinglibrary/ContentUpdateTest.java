/*
 * Exercises the content update and the passage fetch over HTTP against a FeedServer started on
 * port 80 when a test needs one. A local-broadcast receiver counts FEEDLOADED broadcasts so each
 * test can wait for an update to end. setUp waits for the update started by the application, and
 * restart reruns the application's start and waits for the next one. Databases are checked by
 * opening the installed SQLite files directly, and waitFor keeps the main looper running while
 * background threads work. tearDown stops the server and unregisters the receiver before clearing
 * the singletons.
 */
package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.DatabaseUpdateFeed;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;
import com.melrevia.biblereadinglibrary.standin.FeedServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * D5 content update and B10's passage fetch against the stand-in FeedServer, which the test JVM
 * reaches on 127.0.0.1:80 through the hosts file named in surefire's argLine.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private int feedsLoaded;
    /**
     * Counts every FEEDLOADED broadcast and is never reset, so the start's update makes it 1 and a
     * restart's update makes it 2.
     */
    private final BroadcastReceiver feedLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            feedsLoaded++;
        }
    };
    private FeedServer server;

    /** Lets the content update of the app's start (no stand-in yet: no feed) finish first. */
    @Before
    public void setUp() {
        LocalBroadcastManager.getInstance(app).registerReceiver(feedLoaded, new IntentFilter(DatabaseUpdateFeed.FEEDLOADED));
        // LocalBroadcastManager delivers through the main looper, which waitFor keeps running, so
        // the count rises only while waitFor idles it.
        waitFor(() -> feedsLoaded == 1);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(feedLoaded);
        TestSupport.resetSingletons();
    }

    /** D5: at the start, readings of the bundled database newer than the installed ones are added. */
    @Test
    public void startAddsNewerReadingsOfTheBundledDatabase() {
        SQLiteDatabase db = installed();
        // Rounded down to a multiple of 86400 as in AppStartTest, and passed as a string argument.
        String[] today = { "" + BibleReadingCommon.tableDate(System.currentTimeMillis()) / 86400 * 86400 };
        // Read before the delete: the title of the earliest reading on or after today, which the
        // restarted app must show again.
        String title = DatabaseUtils.stringForQuery(db, "SELECT ZTITLE_ FROM ZONTHISDATA WHERE ZDATE_ >= ? ORDER BY ZDATE_", today);
        // an installed database from before today's readings were published
        db.delete("ZONTHISDATA", "ZDATE_ >= ?", today);
        db.close();
        // The restart runs the start again with the same bundled database, which must put the
        // deleted rows back.
        restart();

        TextView shown = (TextView) TestSupport.startReadingScreen().findViewById(R.id.readingTitle);
        assertEquals(title, shown.getText().toString());
    }

    /** D5: the feed's new update database is downloaded, merged and marked done. */
    @Test
    public void feedUpdateIsDownloadedAndMerged() throws Exception {
        // Started before restart, so the update of the restarted start finds the feed folder on
        // port 80.
        server = new FeedServer(80, feedFolder());
        restart();

        SQLiteDatabase db = installed();
        // Polls the installed database until two ZFEEDITEMS rows have ZCOMPLETED_ = 1, within the
        // same 20-second limit.
        waitFor(() -> DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM ZFEEDITEMS WHERE ZCOMPLETED_ = 1", null) == 2);
        assertFalse(new File(app.getFilesDir(), "ReflectionsUpdate1.sqlite").exists());
        // One scalar query adds the two subquery counts, so the asserted 2 is their sum across
        // ZCONTENTS and ZADDITIONALMATERIAL.
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT (SELECT COUNT(*) FROM ZCONTENTS WHERE ZTITLE_ = 'Gleaning in the fields')"
                + " + (SELECT COUNT(*) FROM ZADDITIONALMATERIAL WHERE ZTITLE_ = 'New readings')", null));

        // a subscriber finds the new contributor and the new readings: Contributors -> contributor's readings
        SecureDatabase.getInstance().save(System.currentTimeMillis(), System.currentTimeMillis() + 365 * 86400000L,
                BibleReadingCommon.BRF_TWELVE_MONTH_ONLINE_SUB, 0);
        Activity contributors = Robolectric.buildActivity(BibleReadingContributorActivity.class).setup().get();
        ListView list = (ListView) contributors.findViewById(R.id.main_list);
        int row = 0;
        // The loop has no bound; it stops only at the row showing that contributor name.
        while (!rowText(list, row, R.id.text1).equals("Miriam Ashdown")) {
            row++;
        }
        // performItemClick records the intent on the activity instead of starting the next screen,
        // so the intent is taken back and replayed to build that screen.
        shadowOf(list).performItemClick(row);
        Intent readings = shadowOf(contributors).getNextStartedActivity();
        list = (ListView) Robolectric.buildActivity(BibleReadingContributorsListActivity.class, readings).setup().get().findViewById(R.id.main_list);
        // Row 0 of this list is the contributor's About row, so the readings start at row 1.
        assertEquals("Ruth 1.1-12", rowText(list, 1, R.id.content_title));
        assertEquals("Ruth 1.13-22", rowText(list, 2, R.id.content_title));
    }

    /** D5: an installed database that the assets no longer hold under its name still gets the feed's update. */
    @Test
    public void feedUpdateWithoutABundledUpdateDatabase() throws Exception {
        server = new FeedServer(80, feedFolder());
        File installed = app.getDatabasePath("Installed.sqlite");
        // The copy carries the installed contents under a name the assets do not hold, and the
        // library is then set up on that name with empty share templates.
        Files.copy(app.getDatabasePath("Reflections.sqlite").toPath(), installed.toPath());
        TestSupport.resetSingletons();
        BibleReadingCommon.initInstance(app, "Installed.sqlite", "Reflections.css", 1, BibleReadingCommon.BRF_REFLECTIONS, "", "", "", "");
        // load keeps the Reflections name while the configured database is Installed.sqlite.
        new DatabaseUpdateFeed().load(app, "Reflections");

        SQLiteDatabase db = SQLiteDatabase.openDatabase(installed.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Waits until both given ZID_ rows exist in the copy.
        waitFor(() -> DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM ZONTHISDATA WHERE ZID_ IN (20481, 20482)", null) == 2);
    }

    /** B10: an oremus link opens the web screen on the fetched passage (its file's text); no answer gives "Network Problem". */
    @Test
    public void oremusLinkFetchesThePassage() throws Exception {
        BibleReadingActivity reading = TestSupport.startReadingScreen();
        WebView web = (WebView) reading.findViewById(R.id.fullscreen_content);
        // True means the reading screen handled the link itself; the intent it started is kept and
        // built twice, once before the server exists and once after.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://bible.oremus.org/?passages=Mark%201.1-3"));
        Intent link = shadowOf(reading).getNextStartedActivity();

        // No server listens yet, so the fetch gets no answer and the page shows the network error.
        assertTrue(passagePage(link).contains("<h1>Network Problem</h1>"));

        File passages = new File(getClass().getResource("/passages").toURI());
        server = new FeedServer(80, passages);
        String page = passagePage(link);
        assertTrue(page.contains("<h2>Mark 1.1-3</h2>"));
        // Each line of the passage's text file must appear as its own paragraph.
        for (String verse : Files.readAllLines(new File(passages, "Mark 1.1-3.txt").toPath())) {
            assertTrue(page.contains("<p>" + verse + "</p>"));
        }
        // The page's font size is the intent's baseFontSize plus 4, so an extra of 19 gives 23px,
        // and a missing extra would give 4px.
        assertTrue(page.contains("<div class=\"bible\" style=\"font-size:" + (link.getIntExtra("baseFontSize", 0) + 4) + "px; padding:15px;\">"));
        assertTrue(page.contains("href=\"bible.css\"") && page.contains("alt=\"oremus Bible Browser\" style=\"max-width:320px\">"));
    }

    private String passagePage(Intent intent) {
        WebView web = (WebView) Robolectric.buildActivity(BibleReadingWebActivity.class, intent).setup().get().findViewById(R.id.webView);
        // The page is loaded only once the fetch ends, so waitFor runs the looper until
        // loadDataWithBaseURL has been called.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The feed server's folder: update databases 1 (at FeedItemLimit in the manifest: only marked done, never fetched) and 2. */
    private File feedFolder() throws Exception {
        File folder = new File(app.getCacheDir(), "feed");
        folder.mkdirs();
        // Update 1 is an empty file; only update 2 is a real database built from the SQL resource.
        new File(folder, "ReflectionsUpdate1.sqlite").createNewFile();
        SQLiteDatabase update = SQLiteDatabase.openOrCreateDatabase(new File(folder, "ReflectionsUpdate2.sqlite"), null);
        // execSQL runs one statement, so the script is split on semicolon-newline; String.split
        // drops trailing empty pieces, so a script ending that way adds no empty statement.
        for (String sql : new String(Files.readAllBytes(Paths.get(getClass().getResource("/ReflectionsUpdate.sql").toURI())), "UTF-8").split(";\n")) {
            update.execSQL(sql);
        }
        update.close();
        return folder;
    }

    /** The app's next start, as Android starts it, and its content update. */
    private void restart() {
        // Calls onCreate directly on the same application object, as a new process would, after
        // clearing the singletons the previous start set up.
        TestSupport.resetSingletons();
        LocalBroadcastManager.getInstance(app).registerReceiver(feedLoaded, new IntentFilter(DatabaseUpdateFeed.FEEDLOADED));
        app.onCreate();
        // 2 because the counter still holds the 1 from setUp.
        waitFor(() -> feedsLoaded == 2);
    }

    private SQLiteDatabase installed() {
        // Opened read-write because the first test deletes rows; callers close it.
        return SQLiteDatabase.openDatabase(app.getDatabasePath("Reflections.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static String rowText(ListView list, int row, int id) {
        // getView with a null convertView inflates a fresh row, so no recycled view's text is
        // read.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the background work has given its result (20 s at most). */
    private static void waitFor(BooleanSupplier done) {
        // 400 rounds of 50 ms make the 20-second limit; idle runs what is queued on the main
        // looper, and the sleep gives background threads time to work.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Fails the test if the limit passed without the condition holding.
        assertTrue(done.getAsBoolean());
    }
}
