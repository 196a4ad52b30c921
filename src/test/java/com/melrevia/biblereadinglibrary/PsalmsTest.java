/*
 * Robolectric tests that drive the Psalms publication through its real screens. setUp resets the
 * singletons, initialises BibleReadingCommon with the psalms database and the BRF_PSALMS type,
 * then starts the reading screen, which every test shares through the reading field. Each test
 * clicks buttons, list rows or WebView links and opens the intents they start with
 * TestSupport.open. It then checks titles, day labels and loaded HTML. The helpers at the end find
 * list rows by the first line of their visible text, and assertShows checks a psalm against LABELS
 * after playing the pending page load.
 */
package com.melrevia.biblereadinglibrary;

import static com.melrevia.biblereadinglibrary.TestSupport.open;
import static com.melrevia.biblereadinglibrary.TestSupport.pick;
import static com.melrevia.biblereadinglibrary.TestSupport.webHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C5: the Psalms publication (Psalms.sqlite, PsalmTable.csv, "VL HTML/Psalm N.html"). */
@RunWith(RobolectricTestRunner.class)
public class PsalmsTest {

    /** The label getDayTimeForReading gives each sample psalm from PsalmTable.csv. */
    private static final Map<String, String> LABELS = new HashMap<String, String>();
    static {
        // The expected day label for each sample psalm. A label may cover several psalms, as Psalm
        // 1 and Psalm 3 both give Day 1 Morning Prayer. A title outside this map gives null, so
        // assertShows only holds for these five.
        LABELS.put("Psalm 1", "Day 1 Morning Prayer");
        LABELS.put("Psalm 3", "Day 1 Morning Prayer");
        LABELS.put("Psalm 7", "Day 1 Evening Prayer");
        LABELS.put("Psalm 20", "Day 4 Morning Prayer");
        LABELS.put("Psalm 23", "Day 4 Evening Prayer");
    }

    /**
     * The reading screen started in setUp. Rows tapped on list screens opened from it change what
     * this screen shows, so assertShows always checks this activity rather than a newly started
     * one.
     */
    private BibleReadingActivity reading;

    @Before
    public void setUp() {
        // Resetting first means no database or publication state left by an earlier test is used
        // when initInstance sets up the Psalms publication for the screen started just after.
        TestSupport.resetSingletons();
        BibleReadingCommon.initInstance(RuntimeEnvironment.getApplication(), "Psalms.sqlite", "Reflections.css", 1,
                BibleReadingCommon.BRF_PSALMS, "", "%@READINGTITLE%@", "%@READINGTITLE%@", "%@READINGTITLE%@");
        reading = TestSupport.startReadingScreen();
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    @Test
    public void readingShowsPsalmTextDayLabelAndDarkMode() {
        // The psalm shown depends on today's date, so the title is read from the screen and its
        // label is looked up instead of being fixed.
        String title = text(reading.findViewById(R.id.readingTitle));
        assertEquals(LABELS.get(title), text(reading.findViewById(R.id.readingDate)));
        String html = TestSupport.loadedHtml(reading);
        // A psalm page links the vlHTML stylesheet, wraps the text in a psalmHTML div and prefixes
        // each line with a stanza number span, such as "1" before "Psalm 23.1: sample line".
        assertTrue(html.contains("href='vlHTML.css'"));
        assertTrue(html.contains("<div class='psalmHTML'>"));
        assertTrue(html.contains("<span class='vlstanzanumber'>1</span> " + title + ".1: sample line"));

        reading.findViewById(R.id.font_button).performClick();
        // The font button opens a popup window, and Robolectric's latest popup gives its content
        // view to search for the popup's buttons.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.LightDark).getVisibility());
        popup.findViewById(R.id.DarkButton).performClick();
        WebView web = (WebView) reading.findViewById(R.id.fullscreen_content);
        // Dark rebuilds the page with the NIGHT stylesheet and also paints the WebView itself
        // black.
        assertTrue(TestSupport.loadedHtml(reading).contains("href='vlHTMLNIGHT.css'"));
        assertEquals(Color.BLACK, shadowOf(web).getBackgroundColor());
    }

    @Test
    public void browseByPsalmListsFirstVersesAndOpensOne() {
        // menuRow opens the menu from the reading screen and taps the row, returning the list
        // screen that row starts.
        Activity list = menuRow("Browse by psalm");
        assertEquals("Psalms", text(list.findViewById(R.id.book_title)));
        assertEquals("Psalm 1|Psalm 3|Psalm 7|Psalm 20|Psalm 23", titles(list, R.id.book_list));
        // Row 4 is Psalm 23. Its row text holds the opening line below the title line, so contains
        // is used rather than equals.
        assertTrue(rowText(list, R.id.book_list, 4).contains("Sample opening line of Psalm 23, a song of being cared for."));

        tap(list, R.id.book_list, "Psalm 23");
        // Choosing a psalm closes the list and hands the psalm back to the reading screen.
        assertTrue(list.isFinishing());
        assertShows("Psalm 23");
    }

    @Test
    public void browseByDateListsTheDaysPsalms() {
        Activity days = menuRow("Browse by date");
        // One row for each day of the monthly psalm table, 31 in all.
        assertEquals(31, ((ListView) days.findViewById(R.id.using_items)).getAdapter().getCount());
        Activity times = tap(days, R.id.using_items, "Day 1");
        assertEquals("Day 1 Morning Prayer|Day 1 Evening Prayer", titles(times, R.id.using_items));
        Activity psalms = tap(times, R.id.using_items, "Day 1 Morning Prayer");
        assertEquals("Day 1 Morning Prayer", text(psalms.findViewById(R.id.book_title)));
        // The Day 1 morning list holds the same two psalms that LABELS gives that label to.
        assertEquals("Psalm 1|Psalm 3", titles(psalms, R.id.book_list));

        tap(psalms, R.id.book_list, "Psalm 3");
        assertShows("Psalm 3");

        // Day 24 evening reads Psalm 119.1-32: each section of the psalm within it is listed once
        String[] sections = { "1-8", "9-16", "17-24", "25-32", "33-40" };
        for (int i = 0; i < sections.length; i++) {
            // Five Psalm 119 rows are added, one per eight-verse section, with distinct ids and
            // dates and refs such as "Psalm%20119.1-8". With Day 24 evening covering verses 1-32,
            // the sections 1-8 to 25-32 fall inside and 33-40 does not, which gives the four rows
            // expected below.
            DatabaseControl.getInstance().getWritableDatabase().execSQL("INSERT INTO ZONTHISDATA (ZID_, ZDATE_, ZREF_, ZTHEDATA_, ZTITLE_)"
                    + " VALUES (?, ?, ?, ?, 'Psalm 119')", new Object[] { 30119 + i, 442000000 + i, "Psalm%20119." + sections[i],
                    "<p class=\"ftxt\"><b>Psalm 119." + sections[i] + "</b></p>" });
        }
        // The date lists are opened again through a new menu after the insert, so they are built
        // from the updated table.
        Activity evening = tap(tap(menuRow("Browse by date"), R.id.using_items, "Day 24"), R.id.using_items, "Day 24 Evening Prayer");
        assertEquals("Psalm 119|Psalm 119|Psalm 119|Psalm 119", titles(evening, R.id.book_list));
    }

    @Test
    public void psalmLinkOpensReadingAndVerseLinkShowsJustThoseVerses() {
        if (!text(reading.findViewById(R.id.readingTitle)).equals("Psalm 1")) {
            // The links checked below are in the sample Psalm 1 page, so the screen is moved to
            // key 1 when today shows another psalm.
            pick(reading, 1);
        }
        String html = TestSupport.loadedHtml(reading);
        WebView web = (WebView) reading.findViewById(R.id.fullscreen_content);

        assertTrue(html.contains("href='Psalm-Link?Psalm%2023'"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/Psalm-Link?Psalm%2023"));
        TestSupport.finishPageLoad(reading);
        assertShows("Psalm 23");

        assertTrue(html.contains("href='Psalm-Verse?Psalm23.1-Psalm23.4'"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/Psalm-Verse?Psalm23.1-Psalm23.4"));
        // A Psalm-Verse link starts a separate web screen rather than changing the reading screen,
        // so the page is read from that started activity.
        String page = webHtml(open(shadowOf(reading).getNextStartedActivity()));
        assertTrue(page.contains("<p class='vlbiblereference'>Psalm 23</p>"));
        for (int verse = 1; verse <= 6; verse++) {
            // For the range 23.1-23.4, verses 1 to 4 must appear and verses 5 and 6 must not.
            assertEquals(verse <= 4, page.contains("Psalm 23." + verse + ":"));
        }
    }

    @Test
    public void introductionHasFivePages() {
        Activity intro = menuRow("Introduction");
        String[] pages = { "About Reflections on the Psalms", "The Psalms and the Bible", "The Psalms in the life of the Church",
                "Psalm table for reading the Psalms over the course of a month", "Psalm table for reading Psalm 119 and the Psalms of Ascent" };
        ListView list = (ListView) intro.findViewById(R.id.using_items);
        assertEquals(pages.length, list.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            // Each page row starts its own web screen. It is opened and checked at once because
            // getNextStartedActivity hands back each started intent only once.
            list.performItemClick(null, i, i);
            String page = webHtml(open(shadowOf(intro).getNextStartedActivity()));
            assertTrue(page.contains("<h2>" + pages[i] + "</h2>"));
            // Every introduction page carries the same 17px body font rule.
            assertTrue(page.contains("body {font-size:17px}"));
        }
    }

    @Test
    public void contributorsListThePsalmWriters() {
        Activity contributors = menuRow("Contributors");
        // The two contributors, listed in this order.
        assertEquals("Daniel Okonkwo-Reyes|Miriam Ashcombe", titles(contributors, R.id.main_list));
        Activity readings = tap(contributors, R.id.main_list, "Miriam Ashcombe");
        // A contributor's list begins with an About row. The reading rows follow, each headed by
        // the psalm title and "vv".
        assertEquals("About this Contributor|Psalm 1 vv|Psalm 7 vv|Psalm 23 vv", titles(readings, R.id.main_list));

        tap(readings, R.id.main_list, "Psalm 7 vv");
        assertShows("Psalm 7");
    }

    @Test
    public void bookmarkedPsalmIsListedAndOpens() {
        String title = text(reading.findViewById(R.id.readingTitle));
        reading.findViewById(R.id.fav_button).performClick();
        // Picking key 1 or 2, whichever is not the bookmarked psalm, moves the screen away, so the
        // bookmark is proved to open from the list.
        pick(reading, title.equals("Psalm 3") ? 1 : 2);
        Activity bookmarks = menuRow("Bookmarks");
        assertEquals("Bookmarks", text(bookmarks.findViewById(R.id.book_title)));
        // Exactly one row, the psalm bookmarked above.
        assertEquals(title, titles(bookmarks, R.id.book_list));

        tap(bookmarks, R.id.book_list, title);
        assertShows(title);
    }

    @Test
    public void helpAndCreditsPage() {
        String page = webHtml(menuRow("Help and credits"));
        assertTrue(page.contains("<h2>Help and credits</h2>"));
    }

    @Test
    public void todayRowGoesBackToTodaysPsalm() {
        String today = text(reading.findViewById(R.id.readingTitle));
        // A psalm other than today's is opened, so that returning to today's reading can be seen.
        tap(menuRow("Browse by psalm"), R.id.book_list, today.equals("Psalm 20") ? "Psalm 23" : "Psalm 20");
        TestSupport.finishPageLoad(reading);
        assertFalse(today.equals(text(reading.findViewById(R.id.readingTitle))));

        Activity menu = menu();
        tap(menu, R.id.top_table_items, "Today's reading");
        // The Today's reading row closes the menu instead of opening another screen.
        assertTrue(menu.isFinishing());
        assertShows(today);
    }

    // --- helpers ---

    private void assertShows(String title) {
        // The pending page load is played first because the title, date and HTML checks below read
        // what that load left.
        TestSupport.finishPageLoad(reading);
        assertEquals(title, text(reading.findViewById(R.id.readingTitle)));
        assertEquals(LABELS.get(title), text(reading.findViewById(R.id.readingDate)));
        // Every sample psalm's first line has the form "<title>.1: sample line".
        assertTrue(TestSupport.loadedHtml(reading).contains(title + ".1: sample line"));
    }

    private Activity menu() {
        reading.findViewById(R.id.menu_button).performClick();
        // The menu is a separate activity started by the menu button. open builds it from the
        // started intent so its lists can be tapped.
        return open(shadowOf(reading).getNextStartedActivity());
    }

    private Activity menuRow(String row) {
        return tap(menu(), R.id.top_table_items, row);
    }

    /** Taps the list row whose first line is row and starts the screen it asks for (null if none). */
    private Activity tap(Activity screen, int listId, String row) {
        ListView list = (ListView) screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the first line of a row's text is compared, so subtitles and opening lines
            // below the title don't stop a match.
            if (rowText(screen, listId, i).split("\n")[0].equals(row)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                // Idling the main looper runs work the click posted, so any activity it starts is
                // recorded before it is read.
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(screen).getNextStartedActivity();
                // A row that only changes the reading screen starts nothing, and then null is
                // returned.
                return next == null ? null : open(next);
            }
        }
        // No row matched: the test fails naming the missing row.
        throw new AssertionError("no row " + row);
    }

    private static String rowText(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        // getView with no view to reuse builds a fresh row for any position, so rows never laid
        // out on screen can still be read.
        return text(list.getAdapter().getView(position, null, list));
    }

    /** The first lines of every row, joined with "|". */
    private static String titles(Activity screen, int listId) {
        ListAdapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The separator goes before every row except the first, so rows "Psalm 1" and "Psalm
            // 3" give "Psalm 1|Psalm 3".
            all.append(i == 0 ? "" : "|").append(rowText(screen, listId, i).split("\n")[0]);
        }
        return all.toString();
    }

    /** The visible text of a view and its children, one line each. */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // Hidden or gone views contribute nothing, so a hidden label never counts as a row's
            // first line.
            return "";
        }
        if (view instanceof TextView) {
            // A TextView, including a Button, gives its own text and is not searched further.
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                // A newline is added only between two non-empty parts, so children "Psalm 23", ""
                // and "line" give "Psalm 23\nline" with no blank line.
                all.append(all.length() > 0 && child.length() > 0 ? "\n" : "").append(child);
            }
        }
        return all.toString();
    }
}
