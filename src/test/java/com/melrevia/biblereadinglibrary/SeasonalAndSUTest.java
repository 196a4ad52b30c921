/*
 * Robolectric tests for the Lent, Advent and SU publications, each run on its own sample database
 * and publication type through start(). start resets the singletons and initialises
 * BibleReadingCommon before starting the reading screen, so one test can switch publications
 * mid-way. The tests follow started intents with next, open them through TestSupport, click
 * buttons found by label, and advance the main looper's clock with idleFor for delayed screens and
 * audio playback. They check results against rows read directly from SUReadings.sqlite. tearDown
 * clears the test purchase, the media data-source mappings and the singletons so the next test
 * starts unowned.
 */
package com.melrevia.biblereadinglibrary;

import static com.melrevia.biblereadinglibrary.TestSupport.menu;
import static com.melrevia.biblereadinglibrary.TestSupport.open;
import static com.melrevia.biblereadinglibrary.TestSupport.pick;
import static com.melrevia.biblereadinglibrary.TestSupport.popupView;
import static com.melrevia.biblereadinglibrary.TestSupport.tap;
import static com.melrevia.biblereadinglibrary.TestSupport.text;
import static com.melrevia.biblereadinglibrary.TestSupport.webHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.store.IabHelper;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** C6 Lent, C7 Advent, C8 SU Daily Bread / SU EWG, and A7's Way in / Series links. */
@RunWith(RobolectricTestRunner.class)
public class SeasonalAndSUTest {

    @After
    public void tearDown() throws Exception {
        // Clears the owned purchase set during a test, so later tests see no purchase.
        IabHelper.setOwnedPurchaseForTest(null, null, null);
        // Drops the descriptor transform and the data sources registered for the audio test.
        DataSource.reset();
        TestSupport.resetSingletons();
    }

    private static BibleReadingActivity start(String db, int type) {
        // Resetting here, as well as in tearDown, lets one test start one publication after
        // another.
        TestSupport.resetSingletons();
        BibleReadingCommon.initInstance(RuntimeEnvironment.getApplication(), db, "Reflections.css", 1, type, "",
                "%@READINGTITLE%@", "%@READINGTITLE%@", "%@READINGTITLE%@");
        return TestSupport.startReadingScreen();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs the posts that fall due, such as delayed
        // screen openings or playback progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Intent next(Activity a) {
        // Robolectric hands back each started intent once. A second call returns the next one, or
        // null when nothing more was started.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.readingTitle)).getText().toString();
    }

    private static int icon(View button) {
        // The resource id the button's drawable was made from, for comparing icons.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private static Button button(View v, String text) {
        // Depth-first search from v for the first Button whose text matches exactly. null means no
        // such button.
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** Taps the row titled title in the screen's list and returns the screen it opens. */
    private static Intent tapRow(Activity a, int listId, String title) {
        ListView list = (ListView) a.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on the item map's "choice_title", and a freshly built row view is
            // passed with the click.
            if (title.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("choice_title"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return next(a);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Return leaves the screen; the other button opens the web screen on url and leaves it too. */
    private static void checkButtons(Intent intent, String url) throws Exception {
        Activity a = open(intent);
        // The screen is opened twice because Return finishes the first instance.
        button(a.getWindow().getDecorView(), "Return").performClick();
        assertTrue(a.isFinishing());
        a = open(intent);
        // The website button finishes this screen too and starts the web screen, which is checked
        // to load url.
        button(a.getWindow().getDecorView(), "Visit our website").performClick();
        assertTrue(a.isFinishing());
        Activity web = open(next(a));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void lentShowsOnlyItsFirstReadingUntilBoughtThenLentAfter() throws Exception {
        BibleReadingActivity reading = start("LentReflections.sqlite", BibleReadingCommon.BRF_LENTREFLECTIONS);
        // Before any purchase the Lent screen shows day 1.
        assertEquals("Dust and breath (day 1)", title(reading));
        idleFor(1000);
        Intent subs = next(reading);
        // A second after starting, the Lent check opens the subscription screen.
        assertEquals(BibleReadingSubscriptionActivity.class.getName(), subs.getComponent().getClassName());

        reading.findViewById(R.id.nav_button).performClick();
        popupView(R.id.next_button).performClick();
        TestSupport.finishPageLoad(reading);
        assertEquals(BibleReadingSubscriptionActivity.class.getName(), next(reading).getComponent().getClassName());
        // Next is refused: it opens the subscription screen again and day 1 stays on screen.
        assertEquals("Dust and breath (day 1)", title(reading));

        // The purchase is made known to the billing stand-in; the subscription screen the Lent check
        // opened finds it in the inventory and stores it.
        IabHelper.setOwnedPurchaseForTest("inapp",
                "{\"orderId\":\"A1\",\"productId\":\"com.melrevia.lentreflections2018.all\",\"purchaseToken\":\"T1\"}", "S1");
        open(subs);
        // Idling lets the subscription screen's inventory query complete and store the purchase
        // before the reading screen is used again.
        shadowOf(Looper.getMainLooper()).idle();
        // The refused Next left the key on the reading shown: Next now shows day 2.
        reading.findViewById(R.id.nav_button).performClick();
        popupView(R.id.next_button).performClick();
        TestSupport.finishPageLoad(reading);
        assertEquals("The narrow way (day 2)", title(reading));
        BibleReadingActivity bought = TestSupport.startReadingScreen();
        // A reading screen started after the purchase is stored opens on day 46, not day 1.
        assertEquals("The narrow way (day 46)", title(bought));
        idleFor(1000);
        Intent after = next(bought);
        // Once bought, the delayed screen is LentAfter instead of the subscription screen.
        assertEquals(LentAfter.class.getName(), after.getComponent().getClassName());
        checkButtons(after, "http://studio.example/client/partner-two/");
        bought.findViewById(R.id.nav_button).performClick();
        popupView(R.id.prev_button).performClick();
        TestSupport.finishPageLoad(bought);
        // The bought screen can move back a day, to day 45.
        assertEquals("Dust and breath (day 45)", title(bought));
    }

    @Test
    public void lentMenuRowsOpenUnlockUsingLentPrayerResourcesAndAcknowledgements() throws Exception {
        BibleReadingActivity reading = start("LentReflections.sqlite", BibleReadingCommon.BRF_LENTREFLECTIONS);
        Activity menu = menu(reading);

        assertEquals(BibleReadingSubscriptionActivity.class.getName(),
                tapRow(menu, R.id.top_table_items, "Unlock Lent 2018").getComponent().getClassName());
        assertTrue(webHtml(open(tapRow(menu, R.id.top_table_items, "Acknowledgements"))).contains("<h2>Acknowledgements</h2>"));
        // The first entry of each array is the menu row to open. The rest come in pairs of list
        // row and expected page heading, so "About Lent Reflections" must show "About Reflections
        // For Lent".
        String[][] pages = {
            { "Using Lent Reflections", "About Lent Reflections", "About Reflections For Lent",
              "What is Lent for?", "What is Lent for?", "Making a habit of prayer", "Making a habit of Lent" },
            { "Daily prayer resources", "An Order for Night Prayer", "An Order for Night Prayer (Compline)",
              "The importance of daily prayer", "The importance of daily prayer", "Lectio Divina", "Lectio Divina" } };
        for (String[] p : pages) {
            Activity list = open(tapRow(menu, R.id.top_table_items, p[0]));
            // i steps by two to walk the pairs: p[i] is the row and p[i + 1] its heading.
            for (int i = 1; i < p.length; i += 2) {
                assertTrue(p[i], webHtml(open(tapRow(list, R.id.using_items, p[i]))).contains("<h2>" + p[i + 1] + "</h2>"));
            }
        }
    }

    @Test
    public void lentBeforeAndAdventBeforeButtons() throws Exception {
        start("LentReflections.sqlite", BibleReadingCommon.BRF_LENTREFLECTIONS);
        // Each Before screen is checked while its own publication is the one set up, and the two
        // screens expect different website URLs.
        checkButtons(new Intent(RuntimeEnvironment.getApplication(), LentBefore.class), "http://studio.example/client/partner-two/");
        start("AdventReflections.sqlite", BibleReadingCommon.BRF_ADVENTREFLECTIONS);
        checkButtons(new Intent(RuntimeEnvironment.getApplication(), AdventBefore.class), "http://publisher.example/client/partner/");
    }

    @Test
    public void adventOpensAdventAfterAndPlaysTheChaptersOfTheDaysAudio() throws Exception {
        final MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the player the screen creates so its state and position can be read.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        // The player knows only the day's asset, found by its offset in the apk (left open: closing
        // a descriptor needs java.io opened to Robolectric).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor mp3 = RuntimeEnvironment.getApplication().getAssets().openFd("audio/Friday 25 December 2015.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + mp3.getStartOffset()), new ShadowMediaPlayer.MediaInfo(12000, 0));

        BibleReadingActivity reading = start("AdventReflections.sqlite", BibleReadingCommon.BRF_ADVENTREFLECTIONS);
        assertEquals("Prepare the way (day 26)", title(reading));
        // A second after start, AdventAfter is opened instead of the subscription screen.
        idleFor(1000);
        Intent after = next(reading);
        assertEquals(AdventAfter.class.getName(), after.getComponent().getClassName());
        checkButtons(after, "http://publisher.example/client/partner/");

        View nav = reading.findViewById(R.id.nav_button);
        // For this publication the nav button carries the play icon and opens the audio popup.
        assertEquals(R.drawable.tool_play, icon(nav));
        nav.performClick();
        View playPause = popupView(R.id.playPauseButton);
        playPause.performClick();
        assertTrue(player[0].isPlaying());
        assertEquals(R.drawable.pause, icon(playPause));
        idleFor(2000);
        playPause.performClick();
        assertFalse(player[0].isPlaying());
        assertEquals(R.drawable.play, icon(playPause));
        int paused = player[0].getCurrentPosition();
        // After 2000 ms of clock time, the pause has kept a position past 1000 ms.
        assertTrue(paused > 1000);
        playPause.performClick();
        assertTrue(player[0].isPlaying());
        // Play after pause resumes from the kept position rather than restarting.
        assertEquals(paused, player[0].getCurrentPosition());
        // A reading picked from a list (here the same day's) stops the audio; play starts it afresh.
        playPause.performClick();
        pick(reading, 26);
        playPause.performClick();
        assertTrue(player[0].isPlaying() && player[0].getCurrentPosition() < 500);
        popupView(R.id.playFromStart).performClick();
        // playFromStart also begins again near zero.
        assertTrue(player[0].isPlaying() && player[0].getCurrentPosition() < 500);

        int[] chapters = { R.id.introduction, R.id.reading, R.id.reflection, R.id.collect };
        for (int i = 0; i < chapters.length; i++) {
            nav.performClick();
            popupView(chapters[i]).performClick();
            idleFor(0);
            // Chapter i starts 3000 ms after the one before, so the collect (i = 3) starts at 9000
            // ms. The position less 3000 * i must lie within 0 to 500.
            int at = player[0].getCurrentPosition() - 3000 * i;
            assertTrue(player[0].isPlaying() && at >= 0 && at < 500);
            idleFor(2500);
            assertTrue(player[0].isPlaying());
            idleFor(500);
            // Each chapter plays for about 3000 ms and then stops on its own, still going at 2500
            // ms and stopped by 3000 ms. The last one ends at the 12000 ms length.
            assertFalse(player[0].isPlaying());
            assertEquals(R.drawable.play, icon(popupView(R.id.playPauseButton)));
        }
    }

    /** B2 and B5 for Guidelines and Advent on the sample databases of their own. */
    @Test
    public void adventAndGuidelinesOpenContentsAndContributorsOnTheirOwnDatabases() throws Exception {
        // Guidelines first: its trial is made only where no subscription is stored, Advent stores its own.
        Object[][] apps = { { "SUReadings.sqlite", BibleReadingCommon.BRF_GUIDELINES, "Ruth Calloway" },
            { "AdventReflections.sqlite", BibleReadingCommon.BRF_ADVENTREFLECTIONS, "Owen Treharne" } };
        for (Object[] app : apps) {
            // Each app row gives the database, the publication type and the expected first
            // contributor.
            BibleReadingActivity reading = start((String) app[0], (Integer) app[1]);
            // The first series listed is longer than a week: its weeks, the first week, its first reading.
            Activity contents = open(tapRow(menu(reading), R.id.top_table_items, "Contents"));
            tap(contents, R.id.main_list, 0);
            // The first contents row opens the weeks screen rather than a single week.
            Activity weeks = open(next(contents));
            assertTrue(weeks instanceof BibleReadingWeeksActivity);
            tap(weeks, R.id.main_list, 0);
            Activity week = open(next(weeks));
            String shown = text(tap(week, R.id.main_list, 0), R.id.single_week_item_title);
            TestSupport.finishPageLoad(reading);
            assertTrue(contents.isFinishing() && week.isFinishing());
            // Tapping a reading in a week closes the contents and week screens and shows that
            // reading's title.
            assertEquals(shown, title(reading));
            String date = text(reading, R.id.readingDate);
            // A week's date range starts with its first reading's date, followed by " to ".
            assertTrue(text(week, R.id.week_date_range).startsWith(date + " to "));

            Activity contributors = open(tapRow(open(tapRow(menu(reading), R.id.top_table_items, "Browse")), R.id.main_list, "Contributors"));
            // The contributors list is reached through the Browse row. Its first row is this
            // publication's expected contributor.
            assertEquals(app[2], text(tap(contributors, R.id.main_list, 0), R.id.text1));
            Activity readings = open(next(contributors));
            assertEquals("About this Contributor", text(tap(readings, R.id.main_list, 0), R.id.content_title));
            assertTrue(webHtml(open(next(readings))).contains("<p class='contributor'>" + app[2] + "</p>"));
            // The second row is the contributor's first reading. Tapping it shows that reading,
            // whose date must equal the row's date range text.
            date = text(tap(readings, R.id.main_list, 1), R.id.content_date_range);
            TestSupport.finishPageLoad(reading);
            assertEquals(date, text(reading, R.id.readingDate));
        }
    }

    private static String dateLine(BibleReadingActivity reading) {
        // The dated header of an SU page: the small logo image followed straight away by the date
        // text shown on screen.
        return "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>"
                + ((TextView) reading.findViewById(R.id.readingDate)).getText();
    }

    /** The first column of the first row of a query on the installed SUReadings.sqlite. */
    private static String su(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("SUReadings.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Every argument is bound by its string form, so numbers such as today() can be passed
            // as they are.
            params[i] = "" + args[i];
        }
        Cursor c = db.rawQuery(sql, params);
        // Only the first row is read, so an ORDER BY in the query picks which row that is.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        db.close();
        return value;
    }

    /** Today's table date: readings are dated 00:00 UTC of their day. */
    private static long today() {
        // Midnight UTC of today's local date. tableDate converts that moment to the form stored in
        // ZDATE_.
        return BibleReadingCommon.tableDate(LocalDate.now().toEpochDay() * 86400000L);
    }

    /**
     * Shows, as a list row does (NEWREADINGACTION with READINGPK), the first reading from today on
     * that is neither a "Way in" reading nor a series introduction, and returns its key.
     */
    private static String pickPlainReading(BibleReadingActivity reading) {
        // Rows dated today or later, earliest first, leaving out those whose ZOTHERDATEINFO_
        // starts with "Way in" or "Series-". su takes the first of them.
        String pk = su("SELECT Z_PK FROM ZONTHISDATA WHERE ZDATE_ >= ? AND ZOTHERDATEINFO_ NOT LIKE 'Way in%'"
                + " AND ZOTHERDATEINFO_ NOT LIKE 'Series-%' ORDER BY ZDATE_", today());
        pick(reading, Integer.parseInt(pk));
        return pk;
    }

    /** Title of the latest reading before reading pk whose ZOTHERDATEINFO_ starts with info. */
    private static String latest(String info, String pk) {
        // Ordered newest first, so su returns the latest matching reading before pk. The pattern
        // is info followed by %.
        return su("SELECT ZTITLE_ FROM ZONTHISDATA WHERE ZDATE_ < (SELECT ZDATE_ FROM ZONTHISDATA WHERE Z_PK = ?)"
                + " AND ZOTHERDATEINFO_ LIKE ? ORDER BY ZDATE_ DESC", pk, info + "%");
    }

    private static void tapLink(BibleReadingActivity reading, String href) {
        WebView web = (WebView) reading.findViewById(R.id.fullscreen_content);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/" + href));
        TestSupport.finishPageLoad(reading);
    }

    /** Buy opens the subscription screen and leaves; return and other as in checkButtons. */
    private static void checkLentFreeButtons(Class<? extends Activity> screen) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // The Lent-free screens share Return and website buttons, and the website URL differs from
        // the Lent publication's own.
        checkButtons(intent, "http://studio.example/client/partner-one/");
        Activity a = open(intent);
        button(a.getWindow().getDecorView(), "Buy now").performClick();
        assertTrue(a.isFinishing());
        // Buy now finishes the screen and opens the subscription screen.
        assertTrue(open(next(a)) instanceof BibleReadingSubscriptionActivity);
    }

    @Test
    public void dailyBreadDateLineWayInAboutAndSULent() throws Exception {
        BibleReadingActivity reading = start("SUReadings.sqlite", BibleReadingCommon.BRF_SU_DAILY_BREAD);
        // The start screen shows the reading dated exactly today.
        assertEquals(su("SELECT ZTITLE_ FROM ZONTHISDATA WHERE ZDATE_ = ?", today()), title(reading));
        String pk = pickPlainReading(reading);
        // A plain Daily Bread reading puts a Way in link straight after its date line.
        assertTrue(TestSupport.loadedHtml(reading).contains(dateLine(reading) + "<a href='WayIn'>"));
        // Opening the logo asset throws if it is missing, so this proves the date line's image
        // exists.
        reading.getAssets().open("suLogo_small.png").close();
        tapLink(reading, "WayIn");
        assertEquals(latest("Way in", pk), title(reading));
        // The Way in reading reached is the latest before the plain one, and its date line closes
        // with no link.
        assertTrue(TestSupport.loadedHtml(reading).contains(dateLine(reading) + "</div>"));
        // Today the trial is valid and Lent 2018 is past: IsLentAndFreeInLent is false, no SULent.
        idleFor(1000);
        // No delayed screen is started.
        assertNull(next(reading));

        checkLentFreeButtons(SULent.class);
    }

    @Test
    public void seriesButtonOfGuidelinesAndEwgOpensTheSeriesIntroduction() throws Exception {
        int[] types = { BibleReadingCommon.BRF_GUIDELINES, BibleReadingCommon.BRF_SU_EWG };
        // The series button reads "Introduction" for Guidelines, while EWG adds the series name.
        String[] buttons = { "<div class='SeriesDiv'><a class='SeriesButton' href='Series'>Introduction</a>",
            "<div class='SeriesDiv'><a class='SeriesButton' href='Series'>Introduction to John 1</a>" };
        BibleReadingActivity reading = null;
        for (int i = 0; i < types.length; i++) {
            reading = start("SUReadings.sqlite", types[i]);
            String pk = pickPlainReading(reading);
            assertTrue(TestSupport.loadedHtml(reading).contains(buttons[i]));
            tapLink(reading, "Series");
            // Series shows the latest series introduction before the plain reading. That page
            // carries no series button of its own.
            assertEquals(latest("Series-", pk), title(reading));
            assertFalse(TestSupport.loadedHtml(reading).contains("SeriesButton"));
        }
        // Checked on the EWG run, the last in the loop: its introduction's date line is followed
        // by a heading1 div.
        assertTrue(TestSupport.loadedHtml(reading).contains(dateLine(reading) + "</div><div class='heading1'>"));
        idleFor(1000);
        assertNull(next(reading));

        // EWGLent has the same buttons as SULent, including Buy now.
        checkLentFreeButtons(EWGLent.class);
    }
}
