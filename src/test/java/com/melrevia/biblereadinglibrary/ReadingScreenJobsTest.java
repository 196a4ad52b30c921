/*
 * Robolectric tests of the reading screen's own controls on the default Reflections publication.
 * Each test starts the screen through TestSupport and drives its real buttons, popups, swipes and
 * WebView client callbacks. The results are checked against rows read directly from the installed
 * Reflections.sqlite or through DatabaseControl. Because the reading shown depends on the clock,
 * todayPk works out the expected key the same way, and keys 1 and 480 serve as the first and last
 * sample readings. tearDown resets the singletons after every test.
 */
package com.melrevia.biblereadinglibrary;

import static com.melrevia.biblereadinglibrary.TestSupport.open;
import static com.melrevia.biblereadinglibrary.TestSupport.pick;
import static com.melrevia.biblereadinglibrary.TestSupport.popupView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.text.DateFormat;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A2-A8: the reading screen's own jobs, through its real views, on whatever day the sample data covers. */
@RunWith(RobolectricTestRunner.class)
public class ReadingScreenJobsTest {

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /** Reads a number from the installed database. */
    private static long query(String sql, String... args) {
        // Each call opens its own read-only connection and closes it in finally, even when the
        // query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Reflections.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // longForQuery returns the first column of the first row. It throws
            // SQLiteDoneException when the query matches no row.
            return DatabaseUtils.longForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }

    /** The key of the reading dated today, by the clock the start reads (local time without daylight saving). */
    private static int todayPk() {
        // The raw offset leaves out daylight saving, so during summer time the local clock is an
        // hour ahead of the moment this reckons from.
        long now = BibleReadingCommon.tableDate(System.currentTimeMillis() + TimeZone.getDefault().getRawOffset());
        // The reading dated on or before now, latest first. A day with no reading of its own gives
        // the most recent earlier one.
        return (int) query("SELECT Z_PK FROM ZONTHISDATA WHERE ZDATE_ <= ? ORDER BY ZDATE_ DESC LIMIT 1", "" + now);
    }

    /** Asserts the screen shows reading pk: its title, date and text. */
    private static void assertShows(int pk, BibleReadingActivity a) {
        BRFReading r = DatabaseControl.getInstance().getDocument(pk);
        assertEquals(r.title, ((TextView) a.findViewById(R.id.readingTitle)).getText().toString());
        assertEquals(r.getFormattedDate(), ((TextView) a.findViewById(R.id.readingDate)).getText().toString());
        // The reading's ref is matched inside its ref div in the loaded HTML, so the body shown is
        // proved to belong to this reading too.
        assertTrue(TestSupport.loadedHtml(a).contains("<div class='ref'>" + r.ref + "</div>"));
    }

    /** Taps a view, idles the main looper and plays the WebView's finished load. */
    private static void tap(BibleReadingActivity a, View v) {
        v.performClick();
        TestSupport.finishPageLoad(a);
    }

    private static void daysPopup(BibleReadingActivity a, int button) {
        // The nav button opens the days popup, whose next and previous buttons are then found
        // through popupView.
        a.findViewById(R.id.nav_button).performClick();
        tap(a, popupView(button));
    }

    private static void swipe(BibleReadingActivity a, float fromX, float toX) {
        View touch = a.findViewById(R.id.fullscreen_touchCapture_content);
        long t = SystemClock.uptimeMillis();
        // A horizontal drag at a fixed height of 300, sent as down, move to the midpoint and up,
        // 50 ms apart. From 400 to 100 moves left.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
        TestSupport.finishPageLoad(a);
    }

    @Test
    public void nextAndPreviousFromPopupAndSwipe() {
        BibleReadingActivity a = TestSupport.startReadingScreen();
        // next is capped at 480, the last key. When today is 480, next stays 480 and previous then
        // shows 479, which is next - 1.
        int today = todayPk(), next = Math.min(today + 1, 480);
        assertShows(today, a);
        daysPopup(a, R.id.next_button);
        assertShows(next, a);
        daysPopup(a, R.id.prev_button);
        assertShows(next - 1, a);
        // A right-to-left swipe moves forward one reading and a left-to-right swipe moves back
        // one.
        swipe(a, 400, 100);
        assertShows(next, a);
        swipe(a, 100, 400);
        assertShows(next - 1, a);

        pick(a, 1);
        daysPopup(a, R.id.prev_button);
        // At key 1 Previous leaves the first reading on screen and only shows a toast.
        assertShows(1, a);
        assertEquals("This is the first reading", ShadowToast.getTextOfLatestToast());
        pick(a, 480);
        swipe(a, 400, 100);
        // At key 480 a forward swipe leaves the last reading on screen and shows the matching
        // toast.
        assertShows(480, a);
        assertEquals("This is the last reading", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displayOptionsChangeFontSizeAndPaging() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(pkg, 0);
        // The preference file and key are both named after the package. The size is stored before
        // the screen starts so it is read when the page is first built.
        prefs.edit().putInt(pkg + "fontSize", 40).commit();
        BibleReadingActivity a = TestSupport.startReadingScreen();
        TextView pageCount = (TextView) a.findViewById(R.id.readingPageCount);

        a.findViewById(R.id.font_button).performClick();
        popupView(R.id.large_font_button).performClick();
        // Large at 40 leaves the size at 40, so the size goes no higher than that. Small then
        // lowers it by one to 39, which the rebuilt page uses as its font size.
        assertEquals(40, prefs.getInt(pkg + "fontSize", 0));
        popupView(R.id.small_font_button).performClick();
        assertEquals(39, prefs.getInt(pkg + "fontSize", 0));
        assertTrue(TestSupport.loadedHtml(a).contains("font-size:39px;\">"));

        popupView(R.id.paging_button).performClick();
        String page = TestSupport.loadedHtml(a);
        // Paging rebuilds the page as a full HTML document that sets up a script reader around the
        // reading's divs.
        assertTrue(page.startsWith("<!DOCTYPE html>") && page.contains("window.Monocle = {"));
        assertTrue(page.contains("<div id=\"reader\"><div class=general><div class='heading'>"));
        assertTrue(page.contains("window.reader = Monocle.Reader('reader',null,readerOptions);"));
        WebChromeClient chrome = shadowOf((WebView) a.findViewById(R.id.fullscreen_content)).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("LAST:3", "", 1, ConsoleMessage.MessageLevel.LOG));
        // The paged page reports its page total and current page as console messages "LAST:n" and
        // "CURRENT:n". The chrome client turns LAST:3 and CURRENT:2 into "2 of 3".
        chrome.onConsoleMessage(new ConsoleMessage("CURRENT:2", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals("2 of 3", pageCount.getText().toString());

        a.findViewById(R.id.font_button).performClick();
        popupView(R.id.scrolling_button).performClick();
        // Scrolling returns to the plain style-first page, hides the page count and stores paging
        // as false.
        assertTrue(TestSupport.loadedHtml(a).startsWith("<!DOCTYPE html><style>"));
        assertEquals(View.GONE, pageCount.getVisibility());
        assertFalse(prefs.getBoolean(pkg + "paging", true));
    }

    @Test
    public void morningPrayerToggleRebuildsReadingInPrayerOrder() throws Exception {
        BibleReadingActivity a = TestSupport.startReadingScreen();
        a.findViewById(R.id.font_button).performClick();
        // The toggle is tapped through tap so that the rebuilt page's load is played before it is
        // read.
        tap(a, popupView(R.id.morning_prayer_toggle));

        // The seasonal prayer is the SeasonalPrayers.csv row named by the reading's heading.
        String data = DatabaseControl.getInstance().getDocument(todayPk()).theData;
        // The heading is the text between the first '>' and the first "</div>" of the stored data,
        // so this expects the data to open with its heading div.
        String heading = data.substring(data.indexOf('>') + 1, data.indexOf("</div>"));
        // (?s) lets .*? cross line breaks, and the first psalm-ref div gives "Psalm N". With no
        // match, replaceFirst leaves the data unchanged.
        String psalm = data.replaceFirst("(?s).*?<div class=\"psalm-ref\">(Psalm \\d+)</div>.*", "$1");
        String prayer = null;
        for (String line : new String(a.getAssets().open("SeasonalPrayers.csv").readAllBytes(), "UTF-8").split("\n"))
            if (line.startsWith("\"" + heading + "\","))
                prayer = line.substring(heading.length() + 4, line.length() - 1);
        String page = TestSupport.loadedHtml(a);
        // The expected parts of the prayer-order page. The second date div is date2 where the
        // stored data has one.
        String[] order = { "<div class='heading'>" + heading + "</div><div class='date'>",
                data.contains("class='date2'") ? "<div class='date2'>" : "<div class='date'>", "<div class='Preperations'><p>We come",
                "<div class='SeasonalPrayer'>" + prayer + "</div>", "Word of God</p><div class='psalm-ref'>" + psalm + "</div>",
                "<div class='WordofGod'>", "<div class='ContributorLink'>Reflection on <div class='refMPF'>",
                "<div class='ReflectionTextItalic'>", "<div class='TheBenedictus'>", "<p>We pray for the world",
                "<div class='CollectTextMP'>", "as Jesus taught us", "<div class='Grace'>" };
        int at = 0;
        for (String part : order) {
            // Each part is searched from where the previous one starts and must begin strictly
            // after it, so the parts must appear in this order.
            assertTrue(part, page.indexOf(part, at) > at);
            at = page.indexOf(part, at);
        }

        // a reading with neither a ReflectionText div nor a quote paragraph is built too
        int other = todayPk() == 1 ? 2 : 1;
        // Turning the row's ReflectionText div into a plain div leaves a reading with neither form
        // of reflection the builder looks for.
        DatabaseControl.getInstance().getWritableDatabase().execSQL("UPDATE ZONTHISDATA SET ZTHEDATA_ = replace(ZTHEDATA_,"
                + " '<div class=''ReflectionText''>', '<div>') WHERE Z_PK = ?", new Object[] { other });
        pick(a, other);
        page = TestSupport.loadedHtml(a);
        assertTrue(page.contains("Word of God</p>") && page.contains("<div class='CollectTextMP'>") && page.contains("<div class='Grace'>"));
    }

    @Test
    public void bookmarkTogglesAndOpensFromBookmarksList() throws Exception {
        BibleReadingActivity a = TestSupport.startReadingScreen();
        int today = todayPk();
        ImageButton fav = (ImageButton) a.findViewById(R.id.fav_button);
        fav.performClick();
        assertEquals(R.drawable.tool_fav_on, shadowOf(fav.getDrawable()).getCreatedFromResId());
        // Favourites are stored as a JSON array of objects holding the reading's ZID_, not its
        // Z_PK.
        assertEquals("[{\"id\":" + query("SELECT ZID_ FROM ZONTHISDATA WHERE Z_PK = ?", "" + today) + "}]", BibleReadingCommon.loadFavouriteData(a).toString());
        fav.performClick();
        assertEquals(R.drawable.tool_fav_off, shadowOf(fav.getDrawable()).getCreatedFromResId());
        // A second tap removes the bookmark, leaving an empty array.
        assertEquals(0, BibleReadingCommon.loadFavouriteData(a).length());
        fav.performClick();
        daysPopup(a, today < 480 ? R.id.next_button : R.id.prev_button);
        // The bookmark is held per reading: after a move to the next reading (or the previous one
        // when today is the last), the icon shows off.
        assertEquals(R.drawable.tool_fav_off, shadowOf(fav.getDrawable()).getCreatedFromResId());

        a.findViewById(R.id.menu_button).performClick();
        Activity menu = open(shadowOf(a).getNextStartedActivity());
        // The bookmarks list is reached through the menu's Browse row and then the Bookmarks row
        // of the browse list.
        Activity list = open(clickRow(open(clickRow(menu, R.id.top_table_items, "Browse")), R.id.main_list, "Bookmarks"));
        ListView rows = (ListView) list.findViewById(R.id.book_list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(DatabaseControl.getInstance().getDocument(today).title, ((TextView) row.findViewById(R.id.reading_title)).getText().toString());
        rows.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.finishPageLoad(a);
        assertShows(today, a);
        // Opening the bookmark hands it to the reading screen and closes both the list and the
        // menu.
        assertTrue(list.isFinishing() && menu.isFinishing());
        // picked again while it is on screen, the reading is built again
        pick(a, today);
        assertShows(today, a);
    }

    private static Intent clickRow(Activity screen, int listId, String label) {
        ListView list = (ListView) screen.findViewById(listId);
        int i = 0;
        // Rows are matched on the "choice_title" value of the adapter's item map rather than on
        // the row view's text.
        while (!label.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("choice_title")))
            i++;
        // The position is passed as the id too, as the list's click handler receives it.
        list.performItemClick(null, i, i);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void shareStartsChooserWithEmailText() {
        BibleReadingActivity a = TestSupport.startReadingScreen();
        a.findViewById(R.id.share_button).performClick();

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share button starts a chooser wrapping the send intent, so the mail is read from its
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Reflections for Daily Prayer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        BRFReading r = DatabaseControl.getInstance().getDocument(todayPk());
        // The body names the contributor and then gives the title between blank lines.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("what " + r.contributor + " has to say about this reading.\n\n" + r.title + "\n\n"));
    }

    @Test
    public void linksInReadingOpenTheirScreens() {
        BibleReadingActivity a = TestSupport.startReadingScreen();
        pick(a, 45); // the sample reading with a biblereading: link carrying :version=KJV
        WebView web = (WebView) a.findViewById(R.id.fullscreen_content);
        WebViewClient client = shadowOf(web).getWebViewClient();
        BRFReading r = DatabaseControl.getInstance().getDocument(45);
        String page = TestSupport.loadedHtml(a);
        // A Bible link carries the ref and an optional ":version=" part. The contributor link
        // encodes the name's spaces as %20.
        String bible = "biblereading:" + r.ref + ":version=KJV";
        String contributor = "file:///AIMER-Internal-Contributor?" + r.contributor.replace(" ", "%20");
        assertTrue(page.contains("href='" + bible + "'") && page.contains("href='" + contributor + "'"));

        assertTrue(client.shouldOverrideUrlLoading(web, bible));
        // The link opens the web screen on a passage search URL built from the ref and the link's
        // version.
        assertEquals("https://www.biblegateway.com/passage/?search=" + r.ref + "&version=KJV", webScreen(a).getStringExtra("URL"));
        assertTrue(client.shouldOverrideUrlLoading(web, "biblereading:John 3:16"));
        // A link with no version falls back to NIV.
        assertEquals("https://www.biblegateway.com/passage/?search=John 3:16&version=NIV", webScreen(a).getStringExtra("URL"));

        assertTrue(client.shouldOverrideUrlLoading(web, contributor));
        String about = webScreen(a).getStringExtra("HTML");
        assertTrue(about.contains("<p class='contributor'>" + r.contributor + "</p>"));
        // The About page holds the contributor's name and column 4 of the contributor row from
        // DatabaseControl.
        assertTrue(about.contains("<div class='text0c'>" + DatabaseControl.getInstance().getContributor(r.contributor).getString(4) + "</div>"));

        assertTrue(client.shouldOverrideUrlLoading(web, "web:www.example.org/notes"));
        assertEquals("http://www.example.org/notes", webScreen(a).getStringExtra("URL"));
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/credits.html"));
        // Asset file URLs are passed to the web screen unchanged.
        assertEquals("file:///android_asset/credits.html", webScreen(a).getStringExtra("URL"));

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:editor@example.org?subject=A%20question&body=Thank%20you"));
        Intent mail = shadowOf(a).getNextStartedActivity();
        // A mailto link becomes a send intent with its address, subject and percent-decoded body,
        // such as "A%20question" giving "A question".
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editor@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("A question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Thank you", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Intent webScreen(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Fails unless the next started activity is the web screen. That intent is returned for
        // its extras.
        assertEquals(BibleReadingWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void endedSubscriptionShowsEndDateReadingAndSubscriptionScreen() {
        // Whole UTC days since the epoch, less 14, times the day length: midnight UTC two weeks
        // ago.
        long end = (System.currentTimeMillis() / 86400000L - 14) * 86400000L;
        // A stored subscription that ran for 30 days and ended two weeks ago.
        SecureDatabase.getInstance().save(end - 30 * 86400000L, end, 2, 1);
        BibleReadingActivity a = TestSupport.startReadingScreen();

        // An end before the first reading falls back to the first reading.
        long first = BibleReadingCommon.baseDate(query("SELECT MIN(ZDATE_) FROM ZONTHISDATA"));
        // The date shown is the later of the end date and the first reading's date, so an end
        // earlier than all readings shows the first reading.
        assertEquals(DateFormat.getDateInstance().format(Math.max(end, first)), ((TextView) a.findViewById(R.id.readingDate)).getText().toString());
        assertEquals("Subscription/Trial has expired", ShadowToast.getTextOfLatestToast());
        // An expired subscription also shows a toast and starts the subscription screen.
        assertEquals(BibleReadingSubscriptionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.onBackPressed();
        assertEquals("Tap back button in order to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // The first back press only shows a toast and keeps the screen; the second finishes it.
        assertTrue(a.isFinishing());
    }
}
