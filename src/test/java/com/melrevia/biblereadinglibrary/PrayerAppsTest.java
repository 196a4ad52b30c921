/*
 * Robolectric tests that start the reading library as the Daily Prayer, Sunday Worship and Time to
 * Pray apps, then drive their screens and check the HTML each screen loads. Singletons are reset
 * before every start and after every test, so each test gets its own database and subscription
 * state. Each test calls startApp before opening any screen, because the screens read the trial
 * range it records. Screens are chained by taking the intent the previous activity started and
 * building that activity from it. Stored preferences set the time boundaries and styles that the
 * reading screen reads when it loads.
 */
package com.melrevia.biblereadinglibrary;

import static com.melrevia.biblereadinglibrary.TestSupport.popupView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** C1-C4: Daily Prayer, Time options, Sunday Worship and Time to Pray through their screens. */
@RunWith(RobolectricTestRunner.class)
public class PrayerAppsTest {

    /**
     * Period numbers run from 1 to 3, and period p is shown at index p - 1; this order matches
     * BUTTONS.
     */
    private static final String[] PERIODS = { "Morning Prayer", "Evening Prayer", "Night Prayer" };
    /**
     * Same order as PERIODS, so BUTTONS[i] is the button that loads PERIODS[i].
     */
    private static final int[] BUTTONS = { R.id.morningButton1, R.id.eveningButton1, R.id.nightButton1 };

    @After
    public void tearDown() {
        // Clears the singletons an earlier test built, so the next initInstance starts with a
        // fresh database and subscription state.
        TestSupport.resetSingletons();
    }

    /** Starts the library as the publication's app does and lets the subscription service (absent) give the trial. */
    private static void startApp(String dbName, int appType) throws InterruptedException {
        // Reset again here as well, because a test may start more than one app type.
        TestSupport.resetSingletons();
        BibleReadingCommon.initInstance(RuntimeEnvironment.getApplication(), dbName, "Reflections.css", 1, appType, "",
                "twitter %@APPNAME%@", "fb %@APPNAME%@", "mail %@APPNAME%@");
        // Polls up to 250 times at 20 ms, about five seconds, and idles the main looper on each
        // pass so posted work can run. It stops once getToDB is nonzero, meaning a trial end has
        // been stored; if that never happens, the loop simply ends.
        for (int i = 0; i < 250 && SecureDatabase.getInstance().getToDB() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, including posted callbacks and
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reading screen; later WebView loads report their end as the WebView does. */
    private static BibleReadingActivity readingScreen() {
        BibleReadingActivity activity = TestSupport.startReadingScreen();
        // Robolectric's WebView never calls its client on its own, so the page-finished callbacks
        // are fired here to let the screen finish its first load.
        shadowOf((WebView) activity.findViewById(R.id.fullscreen_content)).performSuccessfulPageLoadClientCallbacks();
        return activity;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The tests build their keys as the package name followed by a
        // suffix.
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);
    }

    /** The period the rule gives for the clock now: 1 before the first boundary, 2 before the second, else 3. */
    private static int period(int morningEvening, int eveningNight) {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight. For example, 17:45 gives 1065, and with boundaries 960 and 1140
        // that falls in period 2.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return minutes < morningEvening ? 1 : minutes < eveningNight ? 2 : 3;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void clickInPopup(int id) {
        popupView(id).performClick();
        idle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // This consumes the started intent, so each call sees only the next screen. Building the
        // activity from that same intent passes its extras on to the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void tapRow(Activity activity, int listId, int position) {
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        idle();
    }

    private static String rowTitle(Activity activity, int position) {
        // List rows are maps, and their displayed title is held under "choice_title".
        return ((Map<?, ?>) ((ListView) activity.findViewById(R.id.top_table_items)).getItemAtPosition(position)).get("choice_title").toString();
    }

    /** Taps the menu row, then each row of the list it opens: each shows its page from ReflectionsAdditionalMaterial.csv. */
    private static void openPages(Activity menu, int row, Class<? extends Activity> type, String... titles) {
        tapRow(menu, R.id.top_table_items, row);
        Activity list = next(menu, type);
        // The list must have exactly one row per expected title, in the same order.
        assertEquals(titles.length, ((ListView) list.findViewById(R.id.using_items)).getCount());
        for (int i = 0; i < titles.length; i++) {
            tapRow(list, R.id.using_items, i);
            // Each row tap starts a new web screen; its last loaded data must carry that row's
            // title as an h2.
            WebView web = (WebView) next(list, BibleReadingWebActivity.class).findViewById(R.id.webView);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>" + titles[i] + "</h2>"));
        }
    }

    private static void assertHighlighted(Activity activity, int period) {
        for (int i = 0; i < 3; i++) {
            // The cast expects the period buttons' backgrounds to be plain ColorDrawables.
            int color = ((ColorDrawable) activity.findViewById(BUTTONS[i]).getBackground()).getColor();
            // The button for the current period (1-based) is white, and the other two are #DDDDDD.
            assertEquals(i == period - 1 ? Color.WHITE : Color.parseColor("#DDDDDD"), color);
        }
    }

    @Test
    public void dailyPrayerShowsThePeriodsServiceInTheChosenLanguage() throws Exception {
        startApp("Reflections.sqlite", BibleReadingCommon.BRF_DAILYPRAYER);
        BibleReadingActivity activity = readingScreen();
        String today = LocalDate.now().toString();

        // With nothing stored, the boundaries are expected to be 16:00 (960) and 19:00 (1140).
        int period = period(16 * 60, 19 * 60);
        String html = TestSupport.loadedHtml(activity);
        assertTrue(html.contains(PERIODS[period - 1] + " (contemporary)</h1><p class='date'>" + today));
        assertTrue(html.contains("The Word of God"));
        assertHighlighted(activity, period);

        for (int i = 0; i < 3; i++) {
            click(activity, BUTTONS[i]);
            assertTrue(TestSupport.loadedHtml(activity).contains(PERIODS[i] + " (contemporary)</h1><p class='date'>" + today));
            assertHighlighted(activity, i + 1);
        }

        click(activity, R.id.font_button);
        assertEquals("Contemporary", ((Button) popupView(R.id.contemporaryButton1)).getText().toString());
        // The popup button reads "Contemporary" and switching it off stores false. The page then
        // reloads as Night Prayer, the last period clicked, in the traditional form.
        clickInPopup(R.id.contemporaryButton1);
        assertFalse(prefs().getBoolean(activity.getPackageName() + "ContemporaryDP", true));
        assertTrue(TestSupport.loadedHtml(activity).contains("Night Prayer (traditional)"));

        click(activity, R.id.font_button);
        clickInPopup(R.id.DarkButton);
        // The dark style loads the NIGHT stylesheet, and the light style returns to the plain one.
        assertTrue(TestSupport.loadedHtml(activity).contains("href='CW2styleNIGHT.css'"));
        click(activity, R.id.font_button);
        clickInPopup(R.id.LightButton);
        html = TestSupport.loadedHtml(activity);
        assertTrue(html.contains("href='CW2style.css'") && !html.contains("NIGHT"));
    }

    /** C1: the Daily Prayer start's clean-up deletes old databases but not the open one's write-ahead log. */
    @Test
    public void dailyPrayerStartKeepsTheOpenDatabasesLog() throws Exception {
        startApp("Reflections.sqlite", BibleReadingCommon.BRF_DAILYPRAYER);
        SQLiteDatabase db = DatabaseControl.getInstance().getWritableDatabase();
        // With write-ahead logging on, the insert below stays in the -wal file, so losing that
        // file would lose the row.
        assertTrue(db.enableWriteAheadLogging()); // a device's default journal
        db.execSQL("INSERT INTO ZFEEDITEMS (ZID_, ZDATE_, ZCOMPLETED_, ZSQLFILENAME_) VALUES (7, 0, 1, 'f')");
        // An empty file under a prefixed name, which the clean-up is expected to delete.
        File old = RuntimeEnvironment.getApplication().getDatabasePath("0Reflections.sqlite");
        assertTrue(old.createNewFile());

        DatabaseControl.getInstance().deleteOldDatabases();
        assertFalse(old.exists());
        // A fresh read-only connection reads the main file together with its log, so the count is
        // 1 only if the log survived.
        SQLiteDatabase again = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.longForQuery(again, "SELECT COUNT(*) FROM ZFEEDITEMS WHERE ZID_ = 7", null));
        again.close();
    }

    @Test
    public void dailyPrayerOfflineWithoutSubscriptionIsCut() throws Exception {
        startApp("Reflections.sqlite", BibleReadingCommon.BRF_DAILYPRAYER);
        // A null active network makes isConnected report false.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(BibleReadingCommon.getInstance().isConnected());
        long now = System.currentTimeMillis();
        // Stores an online-only one-month subscription that started 60 days ago and ended 30 days
        // ago. With no network, the reading screen must show the upgrade message instead of the
        // service.
        SecureDatabase.getInstance().save(now - 60 * 86400000L, now - 30 * 86400000L, BibleReadingCommon.BRF_ONE_MONTH_ONLINE_SUB, 0);

        String html = TestSupport.loadedHtml(readingScreen());
        assertTrue(html.contains("<h2>Could not download readings: upgrade to full subscription for offline access</h2>"));
        assertFalse(html.contains("The Word of God"));
    }

    @Test
    public void dailyPrayerMenuRowsOpenTheirScreens() throws Exception {
        startApp("Reflections.sqlite", BibleReadingCommon.BRF_DAILYPRAYER);
        BibleReadingActivity activity = readingScreen();
        String today = LocalDate.now().toString();
        // The single entry that menu row 2 later lists is expected to come from this tap.
        click(activity, R.id.fav_button);
        click(activity, R.id.menu_button);
        BibleReadingTopTableActivity menu = next(activity, BibleReadingTopTableActivity.class);
        assertEquals("Browse all", rowTitle(menu, 1));
        assertEquals("Switch to traditional", rowTitle(menu, 6));

        tapRow(menu, R.id.top_table_items, 1);
        BibleReadingDateListActivity months = next(menu, BibleReadingDateListActivity.class);
        ListView monthList = (ListView) months.findViewById(R.id.main_list);
        assertEquals("2026 November", monthList.getItemAtPosition(1));
        assertEquals("2028 February", monthList.getItemAtPosition(monthList.getCount() - 1));
        tapRow(months, R.id.main_list, 1);
        BibleReadingBookReadingsActivity days = next(months, BibleReadingBookReadingsActivity.class);
        assertEquals(30, ((ListView) days.findViewById(R.id.book_list)).getCount());
        tapRow(days, R.id.book_list, 0);
        // Choosing a day finishes both list screens and loads that day on the reading screen,
        // which is still running.
        assertTrue(days.isFinishing() && months.isFinishing());
        assertTrue(TestSupport.loadedHtml(activity).contains("<p class='date'>2026-11-01"));

        // The menu activity stays usable after the list screens finish. Its row 0 reloads today on
        // the reading screen.
        tapRow(menu, R.id.top_table_items, 0);
        assertTrue(TestSupport.loadedHtml(activity).contains("<p class='date'>" + today));

        tapRow(menu, R.id.top_table_items, 2);
        assertEquals(1, ((ListView) next(menu, BibleReadingBookReadingsActivity.class).findViewById(R.id.book_list)).getCount());
        tapRow(menu, R.id.top_table_items, 3);
        assertTrue(shadowOf((WebView) next(menu, BibleReadingWebActivity.class).findViewById(R.id.webView))
                .getLastLoadDataWithBaseURL().data.contains("<h1>About this app</h1>"));
        tapRow(menu, R.id.top_table_items, 4);
        next(menu, BibleReadingSubscriptionActivity.class);
        tapRow(menu, R.id.top_table_items, 7);
        // Only the target class is checked here; the options screen itself is built in the next
        // test.
        assertEquals(BibleReadingTimeOptions.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        tapRow(menu, R.id.top_table_items, 6);
        assertTrue(TestSupport.loadedHtml(activity).contains(" (traditional)</h1><p class='date'>" + today));
    }

    @Test
    public void timeOptionsStoreTheBoundariesTheReadingScreenUses() throws Exception {
        startApp("Reflections.sqlite", BibleReadingCommon.BRF_DAILYPRAYER);
        String key = RuntimeEnvironment.getApplication().getPackageName();
        // Only the first boundary is stored, so the second picker must show the 19:00 default.
        prefs().edit().putInt(key + "morningEveningHour", 17).putInt(key + "morningEveningMinute", 30).commit();
        BibleReadingTopTableActivity menu = Robolectric.buildActivity(BibleReadingTopTableActivity.class).setup().get();
        tapRow(menu, R.id.top_table_items, 7);
        BibleReadingTimeOptions options = next(menu, BibleReadingTimeOptions.class);
        TimePicker first = (TimePicker) options.findViewById(R.id.morningEveningTimePicker);
        TimePicker second = (TimePicker) options.findViewById(R.id.eveningNightTimePicker);
        assertEquals(17, first.getHour());
        assertEquals(30, first.getMinute());
        assertEquals(19, second.getHour());
        assertEquals(0, second.getMinute());

        // Moving the pickers writes the preferences at once, with no save step, as the reads below
        // show.
        first.setHour(0);
        first.setMinute(0);
        second.setHour(0);
        assertEquals(0, prefs().getInt(key + "morningEveningHour", -1));
        assertEquals(0, prefs().getInt(key + "morningEveningMinute", -1));
        assertEquals(0, prefs().getInt(key + "eveningNightHour", -1));

        // Both boundaries are now 00:00, so every time of day is at or past them and the rule
        // gives period 3.
        BibleReadingActivity activity = readingScreen();
        assertHighlighted(activity, 3);
        assertTrue(TestSupport.loadedHtml(activity).contains("Night Prayer (contemporary)"));
    }

    @Test
    public void sundayWorshipShowsTheComingSundayWithinTheSubscriptionRange() throws Exception {
        startApp("SundayWorship.sqlite", BibleReadingCommon.BRF_SUNDAYWORSHIP);
        BibleReadingActivity activity = readingScreen();
        // nextOrSame keeps today if today is a Sunday.
        LocalDate sunday = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        assertTrue(TestSupport.loadedHtml(activity).contains("Sunday Morning Worship (contemporary)</h1><p class='date'>" + sunday));

        // The first back step shows the previous week. The second is refused with a toast, so the
        // range starts one week before the coming Sunday.
        for (int i = 0; i < 2; i++) {
            click(activity, R.id.nav_button);
            clickInPopup(R.id.prev_button);
        }
        assertEquals("This is the first reading", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.loadedHtml(activity).contains("<p class='date'>" + sunday.minusWeeks(1)));

        // The broadcast asks for reading key 70. That is the last reading in range, so it loads
        // with the last-reading toast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(BibleReadingBaseActivity.NEWREADINGACTION).putExtra("READINGPK", 70));
        idle();
        assertEquals("This is the last reading", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.loadedHtml(activity).contains("<p class='date'>2028-02-20"));

        // Registers a second app that handles ACTION_SEND with text/plain, so the share chooser
        // offers a tailored initial intent for it.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        twitter.nonLocalizedLabel = "Twitter";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        click(activity, R.id.share_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the default send intent, whose subject and text differ from those of
        // the tailored intent checked below.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sunday Worship", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sunday Worship from the Church of England\n\nDownload the new, official app free"));
        Intent tweet = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sunday Worship from the Church of England\n\nDownload for free"));
    }

    @Test
    public void timeToPrayHasNoEveningAndOpensItsPages() throws Exception {
        startApp("Reflections.sqlite", BibleReadingCommon.BRF_TIME_TO_PRAY);
        // getToDB must be 28 days of 86400 units after today's table date, so this app type's
        // trial lasts 28 days.
        long today = BibleReadingCommon.tableDate(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        assertEquals(today + 28 * 86400, SecureDatabase.getInstance().getToDB());

        String key = RuntimeEnvironment.getApplication().getPackageName();
        // Sets the boundaries to 00:00 and 23:59, so only the last minute of the day counts as
        // night.
        prefs().edit().putInt(key + "morningEveningHour", 0).putInt(key + "eveningNightHour", 23).putInt(key + "eveningNightMinute", 59).commit();
        BibleReadingActivity activity = readingScreen();
        assertEquals(View.GONE, activity.findViewById(R.id.eveningButton1).getVisibility());
        // The evening button is hidden, so a period-2 time is expected to show as Morning; only
        // 23:59 gives Night.
        int period = period(0, 23 * 60 + 59) == 3 ? 3 : 1;
        assertHighlighted(activity, period);
        assertTrue(TestSupport.loadedHtml(activity).contains(PERIODS[period - 1] + " (contemporary)"));

        BibleReadingTopTableActivity menu = Robolectric.buildActivity(BibleReadingTopTableActivity.class).setup().get();
        // Menu row 4 opens the about pages and row 3 opens the prayer resources, each page loading
        // its own title.
        openPages(menu, 4, BibleReadingTTPAbout.class, "How to use this app", "Credits", "Acknowledgements and Sources",
                "Authorization", "Copyright information");
        openPages(menu, 3, BibleReadingTTPPrayerResources.class, "About Time to Pray", "Using Prayer During the Day",
                "Saying and singing Psalms", "Introducing Night Prayer", "An Order for Night Prayer");
    }
}
