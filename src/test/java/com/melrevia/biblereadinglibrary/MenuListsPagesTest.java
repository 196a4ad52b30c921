package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * B1-B10: the menu opened by the reading screen's menu_button, its lists and its pages. Today is
 * 2026-12-15 (Z_PK 45); the trial made at start opens the subscription window.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuListsPagesTest {

    private static final int MENU = R.id.top_table_items;

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    @Test
    public void reflectionsMenuRowsOpenTheirScreens() throws Exception {
        Activity menu = menu(reading());
        assertNotNull(((ImageView) menu.findViewById(R.id.topbanner)).getDrawable());
        assertNotNull(((ImageView) menu.findViewById(R.id.TopLogoBig)).getDrawable());
        assertMenu(menu, "Contents", BibleReadingContentsActivity.class, "Browse", BibleReadingBrowseActivity.class,
                "Subscriptions", BibleReadingSubscriptionActivity.class, "Using Reflections", BibleReadingUsingReflections.class,
                "Acknowledgements", BibleReadingWebActivity.class, "Help and credits", BibleReadingWebActivity.class,
                "Today's reading", null, "This week's reflection", BibleReadingSingleWeekActivity.class);
    }

    @Test
    public void menuRowsOfTheOtherBranchesOpenTheirScreens() throws Exception {
        Activity menu = menu(reading(BibleReadingCommon.BRF_DAY_BY_DAY));
        assertNotNull(((ImageView) menu.findViewById(R.id.TopLogo)).getDrawable());
        assertMenu(menu, "Contents", BibleReadingContentsActivity.class, "Browse", BibleReadingBrowseActivity.class,
                "Subscriptions", BibleReadingSubscriptionActivity.class, "Help and credits", BibleReadingWebActivity.class,
                "Using this app", BibleReadingWebActivity.class, "Other BRF apps", BibleReadingWebActivity.class,
                "Preparing for Advent ", BibleReadingWebActivity.class, "Today's reading", null);
        assertMenu(menu(reading(BibleReadingCommon.BRF_SU_DAILY_BREAD)), "By date", BibleReadingDateListActivity.class,
                "Bible readings", BibleReadingMainReadingsActivity.class, "Bookmarks", BibleReadingBookReadingsActivity.class,
                "Subscriptions", BibleReadingSubscriptionActivity.class, "About Daily Bread", BibleReadingWebActivity.class,
                "Today's reading", null);
        assertMenu(menu(reading(BibleReadingCommon.BRF_WAKE_UP)), "By date", BibleReadingDateListActivity.class,
                "Bible readings", BibleReadingMainReadingsActivity.class, "Bookmarks", BibleReadingBookReadingsActivity.class,
                "Subscriptions", BibleReadingSubscriptionActivity.class, "The author writes", null, "Today's reading", null);
    }

    @Test
    public void contentsOpenWeeksThenAWeeksReadingsThenTheReading() throws Exception {
        BibleReadingActivity reading = reading();
        Activity contents = open(menu(reading), MENU, 0, BibleReadingContentsActivity.class);
        assertEquals(36, list(contents, R.id.main_list).getCount());
        View row = row(contents, R.id.main_list, 1);
        assertEquals("Parables of the kingdom", text(row, R.id.content_title));
        assertEquals("Owen Treharne", text(row, R.id.content_contributor));
        assertEquals("Nov 8, 2026 to Nov 28, 2026", text(row, R.id.content_date_range));

        open(contents, R.id.main_list, 0, BibleReadingSingleWeekActivity.class);
        Activity weeks = open(contents, R.id.main_list, 1, BibleReadingWeeksActivity.class);
        assertEquals("Parables of the kingdom", text(weeks, R.id.header_title));
        assertEquals(Arrays.asList("Nov 8, 2026 to Nov 14, 2026", "Nov 15, 2026 to Nov 21, 2026", "Nov 22, 2026 to Nov 28, 2026"),
                rows(weeks, R.id.main_list, R.id.week_item_date_range));
        Activity week = open(weeks, R.id.main_list, 1, BibleReadingSingleWeekActivity.class);
        assertEquals("Nov 15, 2026 to Nov 21, 2026", text(week, R.id.week_date_range));
        assertEquals(7, list(week, R.id.main_list).getCount());
        assertEquals("The open door", rows(week, R.id.main_list, R.id.single_week_item_title).get(0));

        tap(week, R.id.main_list, 0);
        assertShows(reading, "The open door", "Nov 15, 2026", contents, weeks, week);
    }

    @Test
    public void thisWeeksReflectionOpensTheWeekOfTodaysReading() throws Exception {
        Activity menu = menu(reading());
        Activity week = open(menu, MENU, 7, BibleReadingSingleWeekActivity.class);
        assertEquals("Voices of the prophets", text(week, R.id.week_title));
        assertEquals("Dec 13, 2026 to Dec 19, 2026", text(week, R.id.week_date_range));
        assertEquals(7, list(week, R.id.main_list).getCount());
    }

    @Test
    public void browseRowsOpenTheirLists() throws Exception {
        Activity browse = open(menu(reading(BibleReadingCommon.BRF_DAY_BY_DAY)), MENU, 1, BibleReadingBrowseActivity.class);
        assertEquals(Arrays.asList("Bookmarks", "Contributors", "By date", "Bible readings"), rows(browse, R.id.main_list, R.id.text1));
        assertEquals("Bookmarks", text(open(browse, R.id.main_list, 0, BibleReadingBookReadingsActivity.class), R.id.book_title));
        assertEquals(4, list(open(browse, R.id.main_list, 1, BibleReadingContributorActivity.class), R.id.main_list).getCount());
        assertEquals("2026", rows(open(browse, R.id.main_list, 2, BibleReadingDateListActivity.class), R.id.main_list, 0).get(0));
        assertEquals("2 Corinthians", rows(open(browse, R.id.main_list, 3, BibleReadingMainReadingsActivity.class), R.id.main_list, R.id.text1).get(0));
    }

    @Test
    public void contributorsOpenAboutThenTheirReadings() throws Exception {
        BibleReadingActivity reading = reading();
        Activity browse = open(menu(reading), MENU, 1, BibleReadingBrowseActivity.class);
        Activity contributors = open(browse, R.id.main_list, 1, BibleReadingContributorActivity.class);
        assertEquals(Arrays.asList("Grace Adeyemi-Hall", "Hannah Merriweather", "Owen Treharne", "Tobias Fenwright"),
                rows(contributors, R.id.main_list, R.id.text1));
        Activity readings = open(contributors, R.id.main_list, 0, BibleReadingContributorsListActivity.class);
        View about = row(readings, R.id.main_list, 0);
        assertEquals("About this Contributor", text(about, R.id.content_title));
        assertEquals("Grace Adeyemi-Hall", text(about, R.id.content_contributor));
        View first = row(readings, R.id.main_list, 1);
        assertEquals("Isaiah 1.1-12", text(first, R.id.content_title));
        assertEquals("Nov 29, 2026", text(first, R.id.content_date_range));

        Activity page = open(readings, R.id.main_list, 0, BibleReadingWebActivity.class);
        assertTrue(loaded(page).contains("<p class='contributor'>Grace Adeyemi-Hall</p>"));
        assertTrue(loaded(page).contains("teaches biblical studies to adult learners"));
        tap(readings, R.id.main_list, 1);
        assertShows(reading, "Living water", "Nov 29, 2026", browse, contributors, readings);
    }

    @Test
    public void byDateGroupsMonthsUnderYearsAndOpensAMonth() throws Exception {
        BibleReadingActivity reading = reading(BibleReadingCommon.BRF_SU_DAILY_BREAD);
        Activity dates = open(menu(reading), MENU, 0, BibleReadingDateListActivity.class);
        List<String> rows = rows(dates, R.id.main_list, 0);
        assertEquals(Arrays.asList("2026", "December", "2027", "January"), rows.subList(0, 4));
        assertEquals(Arrays.asList("2028", "January", "February"), rows.subList(rows.size() - 3, rows.size()));
        assertEquals(18, rows.size());

        Activity month = open(dates, R.id.main_list, 4, BibleReadingBookReadingsActivity.class);
        assertEquals("2027 February", text(month, R.id.book_title));
        assertEquals(28, list(month, R.id.book_list).getCount());
        View first = row(month, R.id.book_list, 0);
        assertEquals("Feb 1, 2027", text(first, R.id.reading_date));
        tap(month, R.id.book_list, 0);
        assertShows(reading, text(first, R.id.reading_title), "Feb 1, 2027", dates, month);
    }

    @Test
    public void bibleReadingsListSortedBooksAndOpenABook() throws Exception {
        BibleReadingActivity reading = reading(BibleReadingCommon.BRF_SU_DAILY_BREAD);
        Activity books = open(menu(reading), MENU, 1, BibleReadingMainReadingsActivity.class);
        assertEquals(Arrays.asList("2 Corinthians", "Acts", "Isaiah", "Jeremiah", "John", "Luke", "Mark", "Matthew", "Proverbs"),
                rows(books, R.id.main_list, R.id.text1));
        Activity book = open(books, R.id.main_list, 4, BibleReadingBookReadingsActivity.class);
        assertEquals("John", text(book, R.id.book_title));
        View first = row(book, R.id.book_list, 0);
        assertTrue(text(first, R.id.reading_reference).startsWith("John "));
        tap(book, R.id.book_list, 0);
        assertShows(reading, text(first, R.id.reading_title), text(first, R.id.reading_date), books, book);
    }

    @Test
    public void pagesOfTheMenusShowTheirText() throws Exception {
        Activity menu = menu(reading());
        Activity using = open(menu, MENU, 3, BibleReadingUsingReflections.class);
        assertPages(using, "About Reflections", "The importance of daily prayer", "Lectio Divina");
        assertTrue(loaded(open(menu, MENU, 4, BibleReadingWebActivity.class)).contains("<h2>Acknowledgements</h2>"));
        assertTrue(loaded(open(menu, MENU, 5, BibleReadingWebActivity.class)).contains("<h2>Help and credits</h2>"));

        menu = menu(reading(BibleReadingCommon.BRF_LENTREFLECTIONS));
        assertEquals(Arrays.asList("By date", "Unlock Lent 2018", "Using Lent Reflections", "Daily prayer resources",
                "Acknowledgements", "Other apps", "Help and credits", "Today's reading"), rows(menu, MENU, R.id.choice_title));
        assertPages(open(menu, MENU, 3, BibleReadingDPRLentReflections.class),
                "An Order for Night Prayer (Compline)", "The importance of daily prayer", "Lectio Divina");
        Activity apps = open(menu, MENU, 5, BibleReadingWebActivity.class);
        assertEquals("https://www.publisher.example/apps", shadowOf((WebView) apps.findViewById(R.id.webView)).getLastLoadedUrl());

        assertTrue(loaded(open(menu(reading(BibleReadingCommon.BRF_SU_DAILY_BREAD)), MENU, 4, BibleReadingWebActivity.class))
                .contains("<h2>About Daily Bread</h2>"));
        assertTrue(loaded(open(menu(reading(BibleReadingCommon.BRF_SU_EWG)), MENU, 4, BibleReadingWebActivity.class))
                .contains("<h2>About EWG</h2>"));
    }

    @Test
    public void additionalMaterialRowsOpenTheirHtml() throws Exception {
        Activity menu = menu(reading(BibleReadingCommon.BRF_DAY_BY_DAY));
        assertEquals(Arrays.asList("Using this app", "Other BRF apps", "Preparing for Advent "), rows(menu, MENU, R.id.choice_title).subList(4, 7));
        String page = loaded(open(menu, MENU, 6, BibleReadingWebActivity.class));
        assertTrue(page.startsWith("<html><head><style"));
        assertTrue(page.contains("<h1>Preparing for Advent</h1>"));
        assertTrue(loaded(open(menu, MENU, 4, BibleReadingWebActivity.class)).contains("<h1>Using this app</h1>"));
        Activity apps = open(menu, MENU, 5, BibleReadingWebActivity.class);
        assertEquals("http://studio.example/client/app/", shadowOf((WebView) apps.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void webScreenShowsHtmlAssetPagesAndStartsSupportMail() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        app.getSharedPreferences(pkg, 0).edit().putInt(pkg + "fontSize", 23).putBoolean(pkg + "DarkMode", true).commit();
        BibleReadingActivity reading = reading();
        Activity credits = open(menu(reading), MENU, 5, BibleReadingWebActivity.class);
        assertTrue(loaded(credits).contains("body {font-size:23px}"));

        WebView web = (WebView) credits.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:SupportEmail"));
        Intent mail = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("BibleReadingsupport@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains("App version:1.0"));
        assertTrue(body.contains("Android OS hardware: "));
        assertTrue(body.contains("Subscription start: 2010-11-29"));
        assertTrue(body.contains("Subscription expires: 2026-12-22"));

        WebView readingWeb = (WebView) reading.findViewById(R.id.fullscreen_content);
        shadowOf(readingWeb).getWebViewClient().shouldOverrideUrlLoading(readingWeb, "file:///android_asset/ntcanticles.html#song-of-praise");
        Activity page = Robolectric.buildActivity(BibleReadingWebActivity.class, shadowOf(reading).getNextStartedActivity()).setup().get();
        assertTrue(loaded(page).contains("<style> body {font-size:23px}</style><style>body { background: #000000;"));
        WebView pageWeb = (WebView) page.findViewById(R.id.webView);
        assertEquals(Color.BLACK, shadowOf(pageWeb).getBackgroundColor());
        for (int i = 0; i < 40 && shadowOf(pageWeb).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("javascript:document.getElementById(\"song-of-praise\").scrollIntoView();window.scrollBy(0, -10);",
                shadowOf(pageWeb).getLastLoadedUrl());

        // Without a NIGHT variant the page itself shows, on white.
        shadowOf(readingWeb).getWebViewClient().shouldOverrideUrlLoading(readingWeb, "file:///android_asset/credits.html");
        page = Robolectric.buildActivity(BibleReadingWebActivity.class, shadowOf(reading).getNextStartedActivity()).setup().get();
        assertTrue(loaded(page).contains("<h2>Help and credits</h2>"));
        assertEquals(Color.WHITE, shadowOf((WebView) page.findViewById(R.id.webView)).getBackgroundColor());
    }

    /** Starts the app's reading screen, or first the library for another publication as its app would. */
    private static BibleReadingActivity reading(int... publication) throws InterruptedException {
        if (publication.length > 0) {
            TestSupport.resetSingletons();
            BibleReadingCommon.initInstance(RuntimeEnvironment.getApplication(), "Reflections.sqlite", "Reflections.css", 1,
                    publication[0], "", "twitter", "facebook", "email");
        }
        BibleReadingActivity reading = TestSupport.startReadingScreen();
        // The subscription service gives no answer here, so the app makes its trial.
        for (int i = 0; i < 100 && SecureDatabase.getInstance().getToDB() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reading;
    }

    private static Activity menu(BibleReadingActivity reading) {
        reading.findViewById(R.id.menu_button).performClick();
        Intent intent = shadowOf(reading).getNextStartedActivity();
        assertEquals(BibleReadingTopTableActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BibleReadingTopTableActivity.class, intent).setup().get();
    }

    /** Taps a row and starts the screen it asked for. */
    private static Activity open(Activity from, int listId, int position, Class<? extends Activity> expected) {
        tap(from, listId, position);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** Checks the menu's titles and what each row starts; the today row closes the menu. */
    private static void assertMenu(Activity menu, Object... titlesAndScreens) {
        List<String> titles = rows(menu, MENU, R.id.choice_title);
        assertEquals(titlesAndScreens.length / 2, titles.size());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titlesAndScreens[2 * i], titles.get(i));
            tap(menu, MENU, i);
            Intent started = shadowOf(menu).getNextStartedActivity();
            Class<?> screen = (Class<?>) titlesAndScreens[2 * i + 1];
            assertEquals(screen == null ? null : screen.getName(), started == null ? null : started.getComponent().getClassName());
            if (titles.get(i).equals("Today's reading")) {
                assertTrue(menu.isFinishing());
            }
        }
    }

    private static void assertPages(Activity list, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            String page = loaded(open(list, R.id.using_items, i, BibleReadingWebActivity.class));
            assertTrue(page.startsWith("<html><head><style"));
            assertTrue(page.contains("<h2>" + keys[i] + "</h2>"));
        }
    }

    /** The list screens close and the reading screen shows the chosen reading. */
    private static void assertShows(BibleReadingActivity reading, String title, String date, Activity... lists) {
        for (Activity list : lists) {
            assertTrue(list.isFinishing());
        }
        TestSupport.finishPageLoad(reading);
        assertEquals(title, text(reading, R.id.readingTitle));
        assertEquals(date, text(reading, R.id.readingDate));
    }

    private static String loaded(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static ListView list(Activity a, int listId) {
        return (ListView) a.findViewById(listId);
    }

    private static View row(Activity a, int listId, int position) {
        return list(a, listId).getAdapter().getView(position, null, list(a, listId));
    }

    private static List<String> rows(Activity a, int listId, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list(a, listId).getAdapter().getCount(); i++) {
            View row = row(a, listId, i);
            texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(textId))).getText().toString());
        }
        return texts;
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void tap(Activity a, int listId, int position) {
        ListView list = list(a, listId);
        list.performItemClick(row(a, listId, position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
