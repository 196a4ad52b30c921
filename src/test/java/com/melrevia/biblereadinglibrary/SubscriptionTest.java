/*
 * Robolectric tests that drive the subscription screen, the upgrade screen, SubscriptionHandling
 * and the Amazon purchasing listener through real activities. Each test opens screens through
 * open(), which records the controller so tearDown can destroy it. Any network work runs as
 * AsyncTasks whose failures are drained by settle() before assertions. Shared state lives in
 * singletons, the SecureDatabase, the "MyPreferences" SharedPreferences and the billing and
 * purchasing hooks, so tearDown resets every one of them. startAs() re-initialises
 * BibleReadingCommon for another publication and must run before the screens of that publication
 * are opened.
 */
package com.melrevia.biblereadinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.melrevia.biblereadinglibrary.model.AmazonIapManager;
import com.melrevia.biblereadinglibrary.model.AmazonPurchasingListener;
import com.melrevia.biblereadinglibrary.model.AmazonSku;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;
import com.melrevia.biblereadinglibrary.model.SubscriptionHandling;
import com.melrevia.biblereadinglibrary.store.IabHelper;
import com.melrevia.biblereadinglibrary.store.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * D1-D4: subscription screen, upgrade screen, subscription handling and the Amazon listener. The
 * services are not reachable: their requests fail and the no-answer paths run; billing answers
 * unpaid unless a test sets an owned purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Keeps the real error stream so tearDown can undo captureErr() even when a test fails before
     * restoring it.
     */
    private static final PrintStream STDERR = System.err;
    /**
     * Purchase JSON for the twelve-month product, shared by the restore test and the direct add()
     * call; it is always paired with a signature that does not verify.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"com.melrevia.biblereadinglibrary.android.12.months\","
            + "\"purchaseTime\":1765000000000,\"purchaseToken\":\"tok\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built in a test, so tearDown can run each through pause, stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @After
    public void tearDown() throws Exception {
        // Draining queued tasks first stops a late onPostExecute from reaching a destroyed screen
        // or the next test's singletons.
        settle();
        // LocalBroadcastManager outlives the test: close the screens so their receivers go.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        System.setErr(STDERR);
        // Clears the owned purchase, the receipts and the listener so billing answers unpaid again
        // and a later test starts with no stored Amazon receipts.
        IabHelper.setOwnedPurchaseForTest("subs", null, null);
        PurchasingService.setReceiptsForTest();
        PurchasingService.registerListener(null, null);
        TestSupport.resetSingletons();
    }

    /** Waits for the AsyncTasks queued so far (the service requests fail at once) and runs their results. */
    private static void settle() throws Exception {
        // Three rounds let a result handler queue a follow-up task that is then also drained,
        // covering chains up to three tasks deep.
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<Void>(() -> null);
            // SERIAL_EXECUTOR runs tasks in order, so the marker finishes only after every task
            // queued before it; the 30-second wait throws a TimeoutException rather than hanging
            // if one stalls.
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(30, TimeUnit.SECONDS);
            // Idling the main looper runs the onPostExecute callbacks that the finished background
            // work posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startAs(int publication, String dbName) throws Exception {
        // Settling before the reset keeps tasks from the previous init from writing into the new
        // singletons.
        settle();
        TestSupport.resetSingletons();
        BibleReadingCommon.initInstance(app, dbName, "Reflections.css", 1, publication, "", "t", "f", "e");
        // Init can queue its own requests; waiting lets them fail and fall back before any screen
        // reads the state.
        settle();
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        // setup() runs create, start, resume and visible in one call, so the screen is fully shown
        // before settle() drains its requests.
        T activity = controller.setup().get();
        settle();
        return activity;
    }

    private BibleReadingSubscriptionActivity openSubscriptions(Intent intent) throws Exception {
        return open(BibleReadingSubscriptionActivity.class, intent);
    }

    private static ByteArrayOutputStream captureErr() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush makes stack traces printed by background tasks visible in the buffer as soon
        // as they are written.
        System.setErr(new PrintStream(err, true));
        return err;
    }

    private static long midnight() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting to a date-only string and parsing it back drops the time of day in the
        // default zone, giving the start of today.
        return day.parse(day.format(System.currentTimeMillis())).getTime();
    }

    private static String text(BibleReadingSubscriptionActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void subscriptionsRowOpensScreenWithTrialAndPurchaseButtonsAfterBillingSetup() throws Exception {
        settle();
        BibleReadingTopTableActivity menu = open(BibleReadingTopTableActivity.class, null);
        ListView rows = (ListView) menu.findViewById(R.id.top_table_items);
        int row = 0;
        while (!rows.getAdapter().getItem(row).toString().contains("choice_title=Subscriptions")) row++;
        rows.performItemClick(null, row, row);

        // Only create() is run here, so the purchase buttons can be checked before billing setup
        // has finished.
        ActivityController<BibleReadingSubscriptionActivity> controller =
                Robolectric.buildActivity(BibleReadingSubscriptionActivity.class, shadowOf(menu).getNextStartedActivity()).create();
        opened.add(controller);
        BibleReadingSubscriptionActivity screen = controller.get();
        // Before start and resume the billing setup has not completed, so the first purchase
        // button must still be disabled.
        assertFalse(screen.mSub1.isEnabled());
        controller.start().resume().visible();
        settle();
        assertTrue(screen.mSub1.isEnabled() && screen.mSub12.isEnabled());
        assertEquals(View.VISIBLE, screen.mSub12.getVisibility());
        assertEquals(View.GONE, screen.mSubOffline1.getVisibility());
        assertEquals(View.GONE, screen.mSubOffline12.getVisibility());
        assertEquals(View.GONE, screen.mRestore.getVisibility());
        assertEquals("Existing Sub: Trial Subscription", screen.mExistingSub.getText().toString());
        // The trial ends seven days after today's midnight: 7 × 86400000 ms is added before
        // formatting as a day, month and year.
        assertEquals("Expiry Date: " + new SimpleDateFormat("d MMM yyyy").format(midnight() + 7 * 86400000L),
                screen.mExpiryDate.getText().toString());

        // Kept so the test can show that a purchase attempt which billing leaves unpaid does not
        // move the trial end.
        long trialEnd = SecureDatabase.getInstance().getToDB();
        screen.mSub1.performClick();
        settle();
        // The purchase attempt's result is logged under "RESULT BACK"; the stored type stays 0 and
        // the trial end is unchanged, so nothing was recorded as bought.
        assertTrue(ShadowLog.getLogsForTag("RESULT BACK").get(0).msg.endsWith(" 3 true"));
        assertEquals(0, SecureDatabase.getInstance().getSubType());
        assertEquals(trialEnd, SecureDatabase.getInstance().getToDB());

        // The FAQ and privacy-policy texts open view intents; getNextStartedActivity takes each in
        // turn, so the two checks must stay in this order.
        screen.mHymnsFAQsText.performClick();
        Intent faq = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://publisher-site.example/hymns-support-and-faq/", faq.getDataString());
        screen.mPrivacyPolicyText.performClick();
        assertEquals("https://publisher-site.example/privacy-policy/", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void plainLayoutAndDailyPrayerFreeForm() throws Exception {
        // Each startAs call rebuilds the singletons, so the second screen shows the layout of the
        // second publication only.
        startAs(BibleReadingCommon.BRF_DAY_BY_DAY, "Reflections.sqlite");
        BibleReadingSubscriptionActivity plain = openSubscriptions(new Intent());
        assertEquals(View.GONE, plain.mSignInLabel.getVisibility());
        assertEquals(View.VISIBLE, plain.mSub1.getVisibility());
        assertEquals(View.VISIBLE, plain.mSub12.getVisibility());

        startAs(BibleReadingCommon.BRF_DAILYPRAYER, "Reflections.sqlite");
        BibleReadingSubscriptionActivity dp = openSubscriptions(new Intent());
        assertEquals("You currently have the free version of Daily Prayer with online only Bible readings. Subscribe below for offline version.",
                text(dp, R.id.subscription_status));
        assertEquals("Existing Sub: free Basic on-line", dp.mExistingSub.getText().toString());
        assertEquals("Expiry Date: -", dp.mExpiryDate.getText().toString());
        assertEquals(View.GONE, dp.mSub1.getVisibility());
        assertEquals(View.VISIBLE, dp.mSub12.getVisibility());
        // For this publication only the twelve-month button is offered, and its offline variant
        // stays hidden.
        assertEquals(View.GONE, dp.mSubOffline12.getVisibility());
    }

    @Test
    public void restoreShowsForOwnedPurchaseAndRefusesUnverifiedSignature() throws Exception {
        // Billing now reports an owned purchase, which makes the restore controls appear; its
        // signature fails verification.
        IabHelper.setOwnedPurchaseForTest("subs", PURCHASE, "c2lnbmF0dXJl");
        BibleReadingSubscriptionActivity screen = openSubscriptions(new Intent());
        assertEquals(View.VISIBLE, screen.mRestore.getVisibility());
        assertEquals(View.VISIBLE, screen.mRestoreDescription.getVisibility());

        // Restore goes through signature verification, which fails, so the screen stays open and
        // the stored type stays 0.
        screen.mRestore.performClick();
        settle();
        assertEquals("Purchase signature verification failed.", ShadowLog.getLogsForTag("PURCHASE").get(0).msg);
        assertFalse(screen.isFinishing());
        assertEquals(0, SecureDatabase.getInstance().getSubType());
    }

    @Test
    public void hymnsSignInRowTogglesFieldsAndSendsAccountRequest() throws Exception {
        BibleReadingSubscriptionActivity screen = openSubscriptions(new Intent());
        assertEquals(View.GONE, screen.mHymnsLogonLayout.getVisibility());
        // The sign-in label toggles the login fields; the third click leaves them shown so the
        // email and password can be entered.
        screen.mSignInLabel.performClick();
        assertEquals(View.VISIBLE, screen.mHymnsLogonLayout.getVisibility());
        screen.mSignInLabel.performClick();
        assertEquals(View.GONE, screen.mHymnsLogonLayout.getVisibility());
        screen.mSignInLabel.performClick();

        screen.mhymnsEmail.setText("reader@mail.example");
        screen.mhymnsPassword.setText("secret");
        // The login task's failure is printed as a stack trace on the error stream, which the
        // assertions below read.
        ByteArrayOutputStream err = captureErr();
        screen.mHymnsLoginButton.performClick();
        settle();
        assertTrue(err.toString().contains("UnknownHostException: rest.partner-api.example"));
        assertTrue(err.toString().contains("SubscriptionHandling$HymnsTokenTask.doInBackground"));
        // No token is stored after the failed request, so getHymnsToken still returns null and the
        // button keeps its sign-in text.
        assertNull(SecureDatabase.getInstance().getHymnsToken());
        assertEquals("Sign in", screen.mHymnsLoginButton.getText().toString());
    }

    @Test
    public void hymnsLogOutClearsStoredTokenAndSub() throws Exception {
        long now = System.currentTimeMillis();
        SecureDatabase db = SecureDatabase.getInstance();
        db.saveHymnsEmail("reader@mail.example");
        db.saveHymnsToken("token-1");
        // The stored sub began 10 days ago and ends in 200 days, so it counts as valid and the
        // screen shows it as the existing sub.
        db.saveHymnsSub(7, now - 10 * 86400000L, now + 200 * 86400000L, 20, 1, 1, "Reflections",
                "{\"bid\":\"com.melrevia.biblereadinglibrary.android.12.offline\"}");
        BibleReadingSubscriptionActivity screen = openSubscriptions(new Intent());
        assertEquals("Signed in as reader@mail.example", screen.mSignInLabel.getText().toString());
        assertEquals("Existing Sub:  12 months Full off-line  (Google Play)", screen.mExistingSub.getText().toString());

        // Opening the fields while signed in relabels the button to log out.
        screen.mSignInLabel.performClick();
        assertEquals("Log out", screen.mHymnsLoginButton.getText().toString());
        screen.mHymnsLoginButton.performClick();
        settle();
        // Logging out stores an empty token rather than null, unlike the never-signed-in case, and
        // the stored sub no longer counts as valid.
        assertEquals("", db.getHymnsToken());
        assertFalse(new SubscriptionHandling().hymnsSubscriptionValid());
        assertEquals("Sign in to songbook-store.example", screen.mSignInLabel.getText().toString());
        // With the stored sub gone, the screen falls back to the trial.
        assertEquals("Existing Sub: Trial Subscription", screen.mExistingSub.getText().toString());
    }

    @Test
    public void lentFormOffersPurchaseAndReturnCloses() throws Exception {
        startAs(BibleReadingCommon.BRF_LENTREFLECTIONS, "LentReflections.sqlite");
        BibleReadingSubscriptionActivity screen = openSubscriptions(new Intent());
        // This publication uses a separate layout: a welcome text, a single buy button and no
        // status view, hence the null lookup.
        assertEquals(View.VISIBLE, screen.mLentWelcome.getVisibility());
        assertEquals("Buy Lent Reflections", screen.mSub1.getText().toString());
        assertTrue(screen.mSub1.isEnabled());
        assertEquals(View.GONE, screen.mSub12.getVisibility());
        assertEquals("No purchase found", screen.mExistingSub.getText().toString());
        assertNull(screen.findViewById(R.id.subscription_status));

        // Billing answers unpaid, so the buy attempt leaves the subscription invalid and the text
        // unchanged.
        screen.mSub1.performClick();
        settle();
        assertFalse(new SubscriptionHandling().subscriptionValid());
        assertEquals("No purchase found", screen.mExistingSub.getText().toString());
        screen.mReturnToLent.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upgradeScreenNearExpiryRenewStartsTwelveMonthPurchaseAndCancelCloses() throws Exception {
        startAs(BibleReadingCommon.BRF_DAILYPRAYER, "Reflections.sqlite");
        long now = System.currentTimeMillis();
        // The paid period ends 10 days from now, close enough to expiry that opening the reading
        // screen starts the upgrade screen.
        SecureDatabase.getInstance().save(now - 355 * 86400000L, now + 10 * 86400000L, 2, 7);
        // The stored product is the twelve-month one; commit() writes it synchronously so the
        // reading screen sees it when it opens.
        app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putString("SubscriptionProductID", app.getPackageName() + ".android.12.months").commit();
        BibleReadingActivity reading = open(BibleReadingActivity.class, null);
        Intent upgrade = shadowOf(reading).getNextStartedActivity();
        assertEquals(BibleReadingUpgradeSubscriptionActivity.class.getName(), upgrade.getComponent().getClassName());

        BibleReadingUpgradeSubscriptionActivity screen = open(BibleReadingUpgradeSubscriptionActivity.class, upgrade);
        // The renew button starts the subscription screen with the UpgradeSubscription extra set
        // to true.
        screen.findViewById(R.id.update_button).performClick();
        Intent renew = shadowOf(screen).getNextStartedActivity();
        assertTrue(renew.getBooleanExtra("UpgradeSubscription", false));
        // Clearing the log makes sure the single "RESULT BACK" entry comes from the renewal screen
        // and not from earlier screens.
        ShadowLog.clear();
        BibleReadingSubscriptionActivity subscription = openSubscriptions(renew);
        assertEquals(View.VISIBLE, subscription.mSub12.getVisibility());
        assertEquals(1, ShadowLog.getLogsForTag("RESULT BACK").size());
        // The unpaid renewal attempt leaves the stored type at its earlier value of 2.
        assertEquals(2, SecureDatabase.getInstance().getSubType());

        // The upgrade screen is still alive after the renewal screen opened, so cancel can be
        // clicked and must finish it.
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noServiceAnswerGivesStoredTrialAddedPurchaseIsSentAndDataSurviveRestart() throws Exception {
        settle();
        // The table date of today's midnight plus 7 × 86400 is seven days in the seconds-based
        // units in which the trial end is stored.
        long trialEnd = BibleReadingCommon.tableDate(midnight()) + 7 * 86400;
        assertEquals(0, SecureDatabase.getInstance().getSubType());
        assertEquals(trialEnd, SecureDatabase.getInstance().getToDB());
        assertTrue(new SubscriptionHandling().subscriptionValid());

        ByteArrayOutputStream err = captureErr();
        // add() sends the purchase to the server on an AsyncTask; the request fails with an
        // unknown host and is only printed, so nothing is stored.
        new SubscriptionHandling().add(app, new Purchase("subs", PURCHASE, "c2lnbmF0dXJl"));
        settle();
        assertTrue(err.toString().contains("UnknownHostException: www.vendor-services.example"));
        assertTrue(err.toString().contains("SubscriptionHandling$AddSubscriptionTask.doInBackground"));

        // Rebuilding SecureDatabase from storage shows the trial type and end were persisted, not
        // just held in memory.
        TestSupport.resetSingletons();
        SecureDatabase.initInstance(app);
        assertEquals(0, SecureDatabase.getInstance().getSubType());
        assertEquals(trialEnd, SecureDatabase.getInstance().getToDB());
    }

    @Test
    public void timeToPrayTrialIs28DaysAndValidityFollowsPaidAndHymnsDates() throws Exception {
        settle();
        TestSupport.resetSingletons();
        // The stored database is deleted so the next init creates a new trial for this publication
        // instead of reading the one left by the default start.
        app.deleteDatabase("BRF.info");
        startAs(BibleReadingCommon.BRF_TIME_TO_PRAY, "Reflections.sqlite");
        SecureDatabase db = SecureDatabase.getInstance();
        // This publication's trial is 28 days: today's table date plus 28 × 86400.
        assertEquals(BibleReadingCommon.tableDate(midnight()) + 28 * 86400, db.getToDB());

        SubscriptionHandling subs = new SubscriptionHandling();
        long now = System.currentTimeMillis();
        // The paid period ended a day ago, so neither check passes until a songbook sub is stored.
        db.save(now - 400 * 86400000L, now - 86400000L, 2, 9);
        assertFalse(subs.subscriptionValid());
        assertFalse(subs.hymnsSubscriptionValid());
        db.saveHymnsSub(3, now - 10 * 86400000L, now + 30 * 86400000L, 23, 1, 1, "Time to Pray", "{}");
        assertTrue(subs.hymnsSubscriptionValid());
        // A songbook sub ending in 30 days also makes subscriptionValid true, so either kind of
        // sub makes the app valid.
        assertTrue(subs.subscriptionValid());
    }

    @Test
    public void amazonSubscriptionReceiptReachesManagerAndSetsStoredState() throws Exception {
        BibleReadingActivity reading = open(BibleReadingActivity.class, null);
        AmazonIapManager manager = new AmazonIapManager(reading);
        PurchasingService.registerListener(app, new AmazonPurchasingListener(manager));
        Date bought = new Date(System.currentTimeMillis() - 5 * 86400000L);
        // the renewed receipt before last year's cancelled one: the store promises no order
        PurchasingService.setReceiptsForTest(new Receipt("receipt-1", AmazonSku.Amazon_SUBS.getSku(), ProductType.SUBSCRIPTION, bought, null),
                new Receipt("receipt-0", AmazonSku.Amazon_SUBS.getSku(), ProductType.SUBSCRIPTION, new Date(bought.getTime() - 365 * 86400000L), bought));
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);
        // The listener's answers are posted to the main looper, so idling it delivers the user
        // data and the purchase updates to the manager.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("local-user", manager.getUserIapData().getAmazonUserId());
        SharedPreferences prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("AmazonSubscriptionValid", false));
        assertTrue(prefs.getBoolean("HasHadAmazonSubscription", false));
        assertEquals(bought.getTime(), prefs.getLong("AmazonSubscriptionPurchaseDate", 0));
        // A cancel date of 0 means no cancellation was stored for the active receipt; the count of
        // 2 covers both receipts given.
        assertEquals(0, prefs.getLong("AmazonSubscriptionCancelDate", -1));
        assertEquals("receipt-1", prefs.getString("AmazonSubscriptionReceiptID", ""));
        assertEquals(AmazonSku.Amazon_SUBS.getSku(), prefs.getString("AmazonSubscriptionSKU", ""));
        assertEquals(2, prefs.getInt("AmazonSubscriptionReceiptCount", 0));
    }

    @Test
    public void amazonOtherSkuIsNotStoredCancelEndsItAndPurchaseTellsScreens() throws Exception {
        BibleReadingActivity reading = open(BibleReadingActivity.class, null);
        AmazonPurchasingListener listener = new AmazonPurchasingListener(new AmazonIapManager(reading));
        PurchasingService.registerListener(app, listener);
        SharedPreferences prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        Date bought = new Date(System.currentTimeMillis() - 40 * 86400000L);

        // A receipt for an unknown SKU leaves the preferences untouched, not even a false validity
        // flag.
        PurchasingService.setReceiptsForTest(new Receipt("r-other", "com.example.amazon.other.subs", ProductType.SUBSCRIPTION, bought, null));
        PurchasingService.getPurchaseUpdates(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("AmazonSubscriptionValid"));

        Date cancelled = new Date(System.currentTimeMillis() - 86400000L);
        // A receipt with a cancel date in the past stores the subscription as not valid but still
        // records that one existed.
        PurchasingService.setReceiptsForTest(new Receipt("r-1", AmazonSku.Amazon_SUBS.getSku(), ProductType.SUBSCRIPTION, bought, cancelled));
        PurchasingService.getPurchaseUpdates(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("AmazonSubscriptionValid", true));
        assertEquals(cancelled.getTime(), prefs.getLong("AmazonSubscriptionCancelDate", 0));
        assertTrue(prefs.getBoolean("HasHadAmazonSubscription", false));

        final List<String> updates = new ArrayList<String>();
        // The receiver counts SUBSCRIPTIONUPDATE broadcasts so the test can check that a purchase
        // notifies open screens exactly once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getAction());
            }
        }, new IntentFilter(SubscriptionHandling.SUBSCRIPTIONUPDATE));
        Receipt renewed = new Receipt("r-2", AmazonSku.Amazon_SUBS.getSku(), ProductType.SUBSCRIPTION, new Date(), null);
        PurchasingService.setReceiptsForTest(renewed);
        // The purchase response is passed straight to the listener; the renewed receipt stored
        // above is what a follow-up update returns.
        listener.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL,
                new UserData("local-user", "US"), renewed));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("AmazonSubscriptionValid", false));
        assertEquals("r-2", prefs.getString("AmazonSubscriptionReceiptID", ""));
        // A single broadcast shows the successful purchase notified the screens once after storing
        // the new receipt.
        assertEquals(1, updates.size());
    }
}
