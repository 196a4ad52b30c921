/*
 * Drives the reading screen's menu and every list and page it leads to, for Reflections and for
 * other publication constants set up through initInstance. Each test starts the reading screen and
 * waits for the trial subscription, then opens the menu and taps rows. The recorded intents are
 * replayed to build each next screen, and the test checks row texts, page HTML and that list
 * screens finish once a reading is chosen. Expected values are either fixed texts of the sample
 * database or computed by querying the installed Reflections.sqlite, with table dates in which a
 * day is 86400.
 */
package com.melrevia.biblereadinglibrary;

import static com.melrevia.biblereadinglibrary.TestSupport.menu;
import static com.melrevia.biblereadinglibrary.TestSupport.tap;
import static com.melrevia.biblereadinglibrary.TestSupport.text;
import static com.melrevia.biblereadinglibrary.TestSupport.webHtml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * B1-B10: the menu opened by the reading screen's menu_button, its lists and its pages. The trial
 * made at start opens the subscription window; what hangs on today is worked out from the clock and
 * the installed sample database.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuListsPagesTest {

    private static final int MENU = R.id.top_table_items;
    /**
     * One day in table-date units, matching the 86400 rounding used in the other tests.
     */
    private static final long DAY = 86400;

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    @Test
    public void reflectionsMenuRowsOpenTheirScreens() throws Exception {
        Activity menu = menu(reading());
        assertNotNull(((ImageView) menu.findViewById(R.id.topbanner)).getDrawable());
        assertNotNull(((ImageView) menu.findViewById(R.id.TopLogoBig)).getDrawable());
        // The arguments alternate title and expected screen class; null means the row starts no
        // screen.
        assertMenu(menu, "Contents", BibleReadingContentsActivity.class, "Browse", BibleReadingBrowseActivity.class,
                "Subscriptions", BibleReadingSubscriptionActivity.class, "Using Reflections", BibleReadingUsingReflections.class,
                "Acknowledgements", BibleReadingWebActivity.class, "Help and credits", BibleReadingWebActivity.class,
                "Today's reading", null, "This week's reflection", BibleReadingSingleWeekActivity.class);
    }

    @Test
    public void menuRowsOfTheOtherBranchesOpenTheirScreens() throws Exception {
        // Each publication constant sets up a different menu, and the logo view differs too:
        // TopLogo here, topbanner and TopLogoBig for Reflections.
        Activity menu = menu(reading(BibleReadingCommon.BRF_DAY_BY_DAY));
        assertNotNull(((ImageView) menu.findViewById(R.id.TopLogo)).getDrawable());
        assertMenu(menu, "Contents", BibleReadingContentsActivity.class, "Browse", BibleReadingBrowseActivity.class,
                "Subscriptions", BibleReadingSubscriptionActivity.class, "Help and credits", BibleReadingWebActivity.class,
                "Using this app", BibleReadingWebActivity.class, "Other BRF apps", BibleReadingWebActivity.class,
                editorRow()[0], BibleReadingWebActivity.class, "Today's reading", null);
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
        // 36 rows in the contents list; row 0 opens a single week directly, while row 1 opens the
        // weeks of a series.
        assertEquals(36, list(contents, R.id.main_list).getCount());
        View row = row(contents, R.id.main_list, 1);
        assertEquals("Parables of the kingdom", text(row, R.id.content_title));
        assertEquals("Owen Treharne", text(row, R.id.content_contributor));
        assertEquals("Nov 8, 2026 to Nov 28, 2026", text(row, R.id.content_date_range));

        open(contents, R.id.main_list, 0, BibleReadingSingleWeekActivity.class);
        Activity weeks = open(contents, R.id.main_list, 1, BibleReadingWeeksActivity.class);
        assertEquals("Parables of the kingdom", text(weeks, R.id.header_title));
        // A 21-day series splits into three 7-day weeks counted from its first day.
        assertEquals(Arrays.asList("Nov 8, 2026 to Nov 14, 2026", "Nov 15, 2026 to Nov 21, 2026", "Nov 22, 2026 to Nov 28, 2026"),
                rows(weeks, R.id.main_list, R.id.week_item_date_range));
        Activity week = open(weeks, R.id.main_list, 1, BibleReadingSingleWeekActivity.class);
        assertEquals("Nov 15, 2026 to Nov 21, 2026", text(week, R.id.week_date_range));
        // Seven rows, one for each day of the chosen week.
        assertEquals(7, list(week, R.id.main_list).getCount());
        assertEquals("The open door", rows(week, R.id.main_list, R.id.single_week_item_title).get(0));

        // Tapping a reading hands it to the reading screen and closes the list screens, which
        // assertShows checks.
        tap(week, R.id.main_list, 0);
        assertShows(reading, "The open door", "Nov 15, 2026", contents, weeks, week);
    }

    @Test
    public void thisWeeksReflectionOpensTheWeekOfTodaysReading() throws Exception {
        Activity menu = menu(reading());
        // Row 7 of the Reflections menu is This week's reflection.
        Activity week = open(menu, MENU, 7, BibleReadingSingleWeekActivity.class);
        // The series holding today's reading; one longer than a week is split in 7-day weeks from its start.
        long today = today();
        String[] series = query("SELECT ZTITLE_, ZSTARTDATE_, ZENDDATE_ FROM ZCONTENTS WHERE ZSTARTDATE_ <= ? AND ZENDDATE_ >= ?",
                today, today).get(0);
        long start = Long.parseLong(series[1]);
        long end = Long.parseLong(series[2]);
        // The length is inclusive: end minus start plus one day. For a 21-day series with today 10
        // days after its start, 10 / 7 = 1 whole week, so the shown week runs from start + 7 days
        // to start + 13 days.
        if (end - start + DAY > 7 * DAY) {
            start += (today - start) / (7 * DAY) * 7 * DAY;
            end = start + 6 * DAY;
        }
        assertEquals(series[0], text(week, R.id.week_title));
        assertEquals(format(start) + " to " + format(end), text(week, R.id.week_date_range));
        // The list holds one row per reading dated in that week.
        assertEquals(dates(start, end).size(), list(week, R.id.main_list).getCount());
    }

    @Test
    public void browseRowsOpenTheirLists() throws Exception {
        // Row 1 of the Day by Day menu is Browse.
        Activity browse = open(menu(reading(BibleReadingCommon.BRF_DAY_BY_DAY)), MENU, 1, BibleReadingBrowseActivity.class);
        // From a week before today to 770 days after; the expected counts below are taken from the
        // readings in this window.
        long from = today() - 7 * DAY;
        long to = today() + 770 * DAY;
        assertEquals(Arrays.asList("Bookmarks", "Contributors", "By date", "Bible readings"), rows(browse, R.id.main_list, R.id.text1));
        assertEquals("Bookmarks", text(open(browse, R.id.main_list, 0, BibleReadingBookReadingsActivity.class), R.id.book_title));
        // One row per distinct contributor with a reading in the window.
        assertEquals(query("SELECT DISTINCT ZCONTRIBUTOR_ FROM ZONTHISDATA WHERE ZDATE_ BETWEEN ? AND ?", from, to).size(),
                list(open(browse, R.id.main_list, 1, BibleReadingContributorActivity.class), R.id.main_list).getCount());
        // Text id 0 relies on the row itself being a TextView, which rows then reads directly; the
        // first row is the year header of the earliest date.
        assertEquals(format(dates(from, to).get(0), "yyyy"),
                rows(open(browse, R.id.main_list, 2, BibleReadingDateListActivity.class), R.id.main_list, 0).get(0));
        // The first book in sorted order must be the first row.
        assertEquals(books(from, to).get(0), rows(open(browse, R.id.main_list, 3, BibleReadingMainReadingsActivity.class), R.id.main_list, R.id.text1).get(0));
    }

    @Test
    public void contributorsOpenAboutThenTheirReadings() throws Exception {
        BibleReadingActivity reading = reading();
        Activity browse = open(menu(reading), MENU, 1, BibleReadingBrowseActivity.class);
        Activity contributors = open(browse, R.id.main_list, 1, BibleReadingContributorActivity.class);
        // Contributors are listed by name in alphabetical order.
        assertEquals(Arrays.asList("Grace Adeyemi-Hall", "Hannah Merriweather", "Owen Treharne", "Tobias Fenwright"),
                rows(contributors, R.id.main_list, R.id.text1));
        Activity readings = open(contributors, R.id.main_list, 0, BibleReadingContributorsListActivity.class);
        View about = row(readings, R.id.main_list, 0);
        assertEquals("About this Contributor", text(about, R.id.content_title));
        assertEquals("Grace Adeyemi-Hall", text(about, R.id.content_contributor));
        View first = row(readings, R.id.main_list, 1);
        assertEquals("Isaiah 1.1-12", text(first, R.id.content_title));
        assertEquals("Nov 29, 2026", text(first, R.id.content_date_range));

        // Row 0, the About row, opens a web page with the contributor's name and biography.
        Activity page = open(readings, R.id.main_list, 0, BibleReadingWebActivity.class);
        assertTrue(webHtml(page).contains("<p class='contributor'>Grace Adeyemi-Hall</p>"));
        assertTrue(webHtml(page).contains("teaches biblical studies to adult learners"));
        tap(readings, R.id.main_list, 1);
        assertShows(reading, "Living water", "Nov 29, 2026", browse, contributors, readings);
    }

    @Test
    public void byDateGroupsMonthsUnderYearsAndOpensAMonth() throws Exception {
        BibleReadingActivity reading = reading(BibleReadingCommon.BRF_SU_DAILY_BREAD);
        Activity dates = open(menu(reading), MENU, 0, BibleReadingDateListActivity.class);
        // The trial's window once valid: a week before today to 770 days after. Each year, then its months.
        Map<String, List<Long>> months = dates(today() - 7 * DAY, today() + 770 * DAY).stream()
                .collect(Collectors.groupingBy(day -> format(day, "yyyy MMMM"), LinkedHashMap::new, Collectors.toList()));
        List<String> expected = new ArrayList<String>();
        // A year is added once, before its first month; November and December of one year followed
        // by January of the next give year, November, December, next year, January.
        for (String m : months.keySet()) {
            if (!expected.contains(m.substring(0, 4))) {
                expected.add(m.substring(0, 4));
            }
            expected.add(m.substring(5));
        }
        assertEquals(expected, rows(dates, R.id.main_list, 0));

        // The map's values are copied into a list to reach the last month's days.
        List<Long> inLastMonth = new ArrayList<List<Long>>(months.values()).get(months.size() - 1);
        // The last row of the list is the last month.
        Activity month = open(dates, R.id.main_list, expected.size() - 1, BibleReadingBookReadingsActivity.class);
        assertEquals(format(inLastMonth.get(0), "yyyy MMMM"), text(month, R.id.book_title));
        // One row per reading in that month.
        assertEquals(inLastMonth.size(), list(month, R.id.book_list).getCount());
        View first = row(month, R.id.book_list, 0);
        assertEquals(format(inLastMonth.get(0)), text(first, R.id.reading_date));
        tap(month, R.id.book_list, 0);
        assertShows(reading, text(first, R.id.reading_title), format(inLastMonth.get(0)), dates, month);
    }

    @Test
    public void bibleReadingsListSortedBooksAndOpenABook() throws Exception {
        BibleReadingActivity reading = reading(BibleReadingCommon.BRF_SU_DAILY_BREAD);
        Activity books = open(menu(reading), MENU, 1, BibleReadingMainReadingsActivity.class);
        List<String> expected = books(today() - 7 * DAY, today() + 770 * DAY);
        assertEquals(expected, rows(books, R.id.main_list, R.id.text1));
        // The fifth book, or the last one when there are fewer than five.
        int i = Math.min(4, expected.size() - 1);
        Activity book = open(books, R.id.main_list, i, BibleReadingBookReadingsActivity.class);
        assertEquals(expected.get(i), text(book, R.id.book_title));
        View first = row(book, R.id.book_list, 0);
        // The book title is the reference without its last word, so each reading's reference
        // begins with the title and a space.
        assertTrue(text(first, R.id.reading_reference).startsWith(expected.get(i) + " "));
        tap(book, R.id.book_list, 0);
        assertShows(reading, text(first, R.id.reading_title), text(first, R.id.reading_date), books, book);
    }

    @Test
    public void pagesOfTheMenusShowTheirText() throws Exception {
        Activity menu = menu(reading());
        // Rows 3, 4 and 5 of the Reflections menu are Using Reflections, Acknowledgements and Help
        // and credits.
        Activity using = open(menu, MENU, 3, BibleReadingUsingReflections.class);
        assertPages(using, "About Reflections", "The importance of daily prayer", "Lectio Divina");
        assertTrue(webHtml(open(menu, MENU, 4, BibleReadingWebActivity.class)).contains("<h2>Acknowledgements</h2>"));
        assertTrue(webHtml(open(menu, MENU, 5, BibleReadingWebActivity.class)).contains("<h2>Help and credits</h2>"));

        menu = menu(reading(BibleReadingCommon.BRF_LENTREFLECTIONS));
        // Lent Reflections has its own menu, checked here by its titles only.
        assertEquals(Arrays.asList("By date", "Unlock Lent 2018", "Using Lent Reflections", "Daily prayer resources",
                "Acknowledgements", "Other apps", "Help and credits", "Today's reading"), rows(menu, MENU, R.id.choice_title));
        assertPages(open(menu, MENU, 3, BibleReadingDPRLentReflections.class),
                "An Order for Night Prayer (Compline)", "The importance of daily prayer", "Lectio Divina");
        Activity apps = open(menu, MENU, 5, BibleReadingWebActivity.class);
        // Other apps loads a web address directly instead of HTML.
        assertEquals("https://www.publisher.example/apps", shadowOf((WebView) apps.findViewById(R.id.webView)).getLastLoadedUrl());

        assertTrue(webHtml(open(menu(reading(BibleReadingCommon.BRF_SU_DAILY_BREAD)), MENU, 4, BibleReadingWebActivity.class))
                .contains("<h2>About Daily Bread</h2>"));
        assertTrue(webHtml(open(menu(reading(BibleReadingCommon.BRF_SU_EWG)), MENU, 4, BibleReadingWebActivity.class))
                .contains("<h2>About EWG</h2>"));
    }

    @Test
    public void additionalMaterialRowsOpenTheirHtml() throws Exception {
        Activity menu = menu(reading(BibleReadingCommon.BRF_DAY_BY_DAY));
        String[] editor = editorRow();
        // Rows 4 to 6 of the Day by Day menu are the additional material rows.
        assertEquals(Arrays.asList("Using this app", "Other BRF apps", editor[0]), rows(menu, MENU, R.id.choice_title).subList(4, 7));
        String page = webHtml(open(menu, MENU, 6, BibleReadingWebActivity.class));
        // The material's HTML is wrapped in a page that starts with a style block.
        assertTrue(page.startsWith("<html><head><style"));
        assertTrue(page.contains(editor[1]));
        assertTrue(webHtml(open(menu, MENU, 4, BibleReadingWebActivity.class)).contains("<h1>Using this app</h1>"));
        Activity apps = open(menu, MENU, 5, BibleReadingWebActivity.class);
        // In this branch Other BRF apps loads a different web address from the one Lent's Other
        // apps loads.
        assertEquals("http://studio.example/client/app/", shadowOf((WebView) apps.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void webScreenShowsHtmlAssetPagesAndStartsSupportMail() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // Preferences are stored under the package name, with keys also prefixed by it; 23 px and
        // dark mode are set before the reading screen starts, so the pages below pick them up.
        app.getSharedPreferences(pkg, 0).edit().putInt(pkg + "fontSize", 23).putBoolean(pkg + "DarkMode", true).commit();
        BibleReadingActivity reading = reading();
        Activity credits = open(menu(reading), MENU, 5, BibleReadingWebActivity.class);
        assertTrue(webHtml(credits).contains("body {font-size:23px}"));

        WebView web = (WebView) credits.findViewById(R.id.webView);
        // mailto:SupportEmail is answered with a send intent to the support address, whose body
        // carries app, device and subscription details.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:SupportEmail"));
        Intent mail = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("BibleReadingsupport@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains("App version:1.0"));
        assertTrue(body.contains("Android OS hardware: "));
        assertTrue(body.contains("Subscription start: 2010-11-29"));
        // The trial expires a week after today, written as yyyy-MM-dd.
        assertTrue(body.contains("Subscription expires: " + format(today() + 7 * DAY, "yyyy-MM-dd")));
        // Any other mailto link gives its own address and the decoded subject.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:friend@example.org?subject=Quiet%20day"));
        mail = shadowOf(credits).getNextStartedActivity();
        assertEquals("friend@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Quiet day", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        WebView readingWeb = (WebView) reading.findViewById(R.id.fullscreen_content);
        // A local asset link from the reading screen starts the web screen; with dark mode on,
        // this page gets the dark style after the font style and a black background.
        shadowOf(readingWeb).getWebViewClient().shouldOverrideUrlLoading(readingWeb, "file:///android_asset/ntcanticles.html#song-of-praise");
        Activity page = Robolectric.buildActivity(BibleReadingWebActivity.class, shadowOf(reading).getNextStartedActivity()).setup().get();
        assertTrue(webHtml(page).contains("<style> body {font-size:23px}</style><style>body { background: #000000;"));
        WebView pageWeb = (WebView) page.findViewById(R.id.webView);
        assertEquals(Color.BLACK, shadowOf(pageWeb).getBackgroundColor());
        // the anchor is scrolled to on the main thread, 250 ms on
        String scroll = "javascript:document.getElementById(\"song-of-praise\").scrollIntoView()";
        // The scroll to the anchor is posted 250 ms later; advancing the main looper by that much
        // loads the scroll script with the 10-pixel upward correction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(scroll + ";window.scrollBy(0, -10);", shadowOf(pageWeb).getLastLoadedUrl());
        // so is a local link with an anchor in the web screen, which loads the page itself
        assertTrue(shadowOf(pageWeb).getWebViewClient().shouldOverrideUrlLoading(pageWeb, "file:///android_asset/ntcanticles.html#song-of-praise"));
        // After 400 ms of real time the bare scroll script has been loaded, and the correction
        // follows only once the main looper is advanced 250 ms.
        Thread.sleep(400);
        assertEquals(scroll, shadowOf(pageWeb).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(scroll + ";window.scrollBy(0, -10);", shadowOf(pageWeb).getLastLoadedUrl());

        // Without a NIGHT variant the page itself shows, on white.
        shadowOf(readingWeb).getWebViewClient().shouldOverrideUrlLoading(readingWeb, "file:///android_asset/credits.html");
        page = Robolectric.buildActivity(BibleReadingWebActivity.class, shadowOf(reading).getNextStartedActivity()).setup().get();
        assertTrue(webHtml(page).contains("<h2>Help and credits</h2>"));
        assertEquals(Color.WHITE, shadowOf((WebView) page.findViewById(R.id.webView)).getBackgroundColor());
    }

    /** Starts the app's reading screen, or first the library for another publication as its app would. */
    private static BibleReadingActivity reading(int... publication) throws InterruptedException {
        // With a publication constant, the singletons are cleared and the library is set up again
        // for it, with plain words as share templates.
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

    /** Taps a row and starts the screen it asked for. */
    private static Activity open(Activity from, int listId, int position, Class<? extends Activity> expected) {
        tap(from, listId, position);
        // Robolectric records the intent instead of starting the screen; the intent is checked and
        // replayed to build the screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(expected, intent).setup().get();
        // Runs the work the new screen posted during setup before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** Checks the menu's titles and what each row starts; the today row closes the menu. */
    private static void assertMenu(Activity menu, Object... titlesAndScreens) {
        List<String> titles = rows(menu, MENU, R.id.choice_title);
        // Half the arguments are titles, so the menu must have exactly that many rows.
        assertEquals(titlesAndScreens.length / 2, titles.size());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titlesAndScreens[2 * i], titles.get(i));
            tap(menu, MENU, i);
            Intent started = shadowOf(menu).getNextStartedActivity();
            Class<?> screen = (Class<?>) titlesAndScreens[2 * i + 1];
            // Compares class names, with null on both sides for a row that starts no screen.
            assertEquals(screen == null ? null : screen.getName(), started == null ? null : started.getComponent().getClassName());
            if (titles.get(i).equals("Today's reading")) {
                // The menu finishes itself when the today row is tapped.
                assertTrue(menu.isFinishing());
            }
        }
    }

    private static void assertPages(Activity list, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Each row of the using list opens a web page with a style block and the expected h2
            // heading.
            String page = webHtml(open(list, R.id.using_items, i, BibleReadingWebActivity.class));
            assertTrue(page.startsWith("<html><head><style"));
            assertTrue(page.contains("<h2>" + keys[i] + "</h2>"));
        }
    }

    /** The list screens close and the reading screen shows the chosen reading. */
    private static void assertShows(BibleReadingActivity reading, String title, String date, Activity... lists) {
        for (Activity list : lists) {
            assertTrue(list.isFinishing());
        }
        // The reading screen's page load is finished first, then its title and date are read.
        TestSupport.finishPageLoad(reading);
        assertEquals(title, text(reading, R.id.readingTitle));
        assertEquals(date, text(reading, R.id.readingDate));
    }

    /** Today's local midnight as a table date, as the trial and the subscription check take it. */
    private static long today() throws ParseException {
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting to yyyy-MM-dd and parsing back drops the time of day, so an afternoon time
        // becomes local midnight of that day before tableDate converts it.
        return BibleReadingCommon.tableDate(sd.parse(sd.format(System.currentTimeMillis())).getTime());
    }

    /** Formats a table date as the screens do: DateFormat.getDateInstance(), or the SimpleDateFormat pattern given. */
    private static String format(long tableDate, String... pattern) {
        // With no pattern the default locale's date style is used; a pattern such as yyyy gives
        // just the year.
        DateFormat f = pattern.length == 0 ? DateFormat.getDateInstance() : new SimpleDateFormat(pattern[0]);
        return f.format(BibleReadingCommon.baseDate(tableDate));
    }

    /** Rows of a query on the database the app installed. */
    private static List<String[]> query(String sql, long... args) {
        // rawQuery takes string arguments, so the longs are converted to strings.
        String[] params = Arrays.stream(args).mapToObj(Long::toString).toArray(String[]::new);
        // Each call opens the database read-only and closes it before returning the rows as
        // strings.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Reflections.sqlite").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, params);
        List<String[]> rows = new ArrayList<String[]>();
        while (c.moveToNext()) {
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            rows.add(row);
        }
        c.close();
        db.close();
        return rows;
    }

    private static List<Long> dates(long from, long to) {
        // Ordered by ZDATE_, so the first element is the earliest date.
        return query("SELECT ZDATE_ FROM ZONTHISDATA WHERE ZDATE_ BETWEEN ? AND ? ORDER BY ZDATE_", from, to).stream()
                .map(row -> Long.parseLong(row[0])).collect(Collectors.toList());
    }

    /** The books of the readings in the window, sorted: the reference without its last word. */
    private static List<String> books(long from, long to) {
        // The reference Isaiah 1.1-12 gives Isaiah, and a book name of two words keeps both words;
        // the TreeSet removes duplicates and sorts by string order.
        return new ArrayList<String>(query("SELECT ZREF_ FROM ZONTHISDATA WHERE ZDATE_ BETWEEN ? AND ?", from, to).stream()
                .map(row -> row[0].substring(0, row[0].lastIndexOf(' '))).collect(Collectors.toCollection(TreeSet::new)));
    }

    /** The dated material the menu shows, title up to "[" and HTML: the last in table order whose date has come. */
    private static String[] editorRow() throws ParseException {
        String[] shown = null;
        // In SQLite LIKE the bracket is an ordinary character, so the pattern matches titles that
        // contain a [ and end in ].
        for (String[] row : query("SELECT ZTITLE_, ZHTMLSTRING_ FROM ZADDITIONALMATERIAL WHERE ZTITLE_ LIKE '%[%]'")) {
            // The text between the brackets is parsed as dd-MM-yyyy, and a later row in table
            // order whose date has passed replaces an earlier one.
            String date = row[0].substring(row[0].indexOf('[') + 1, row[0].indexOf(']'));
            if (new SimpleDateFormat("dd-MM-yyyy").parse(date).getTime() <= System.currentTimeMillis()) {
                // The title is cut just before the bracket, so any space in front of the bracket
                // stays in it.
                shown = new String[] { row[0].substring(0, row[0].indexOf('[')), row[1] };
            }
        }
        return shown;
    }

    private static ListView list(Activity a, int listId) {
        return (ListView) a.findViewById(listId);
    }

    private static View row(Activity a, int listId, int position) {
        // getView with a null convertView builds a fresh row for the position.
        return list(a, listId).getAdapter().getView(position, null, list(a, listId));
    }

    private static List<String> rows(Activity a, int listId, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list(a, listId).getAdapter().getCount(); i++) {
            View row = row(a, listId, i);
            // A row that is itself a TextView is read directly, which is how text id 0 works for
            // the by-date list.
            texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(textId))).getText().toString());
        }
        return texts;
    }
}
