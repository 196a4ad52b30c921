/*
 * Fetches, stores and reports a user's subscription status from two remote services: a form-posted
 * JSON service keyed by a stored account id and the device id, and a token-based partner API
 * reached after an email and password login. Each public entry point records the context and
 * starts an AsyncTask whose doInBackground makes the HTTP call and whose onPostExecute parses the
 * reply on the UI thread, writes values through the SecureDatabase singleton and shared
 * preferences, and sends local broadcasts. load starts both fetches. login obtains a token and
 * then chains into the partner fetch, which in turn chains a task that may push the main
 * subscription to the partner API. The validity checks compare stored expiry values with today's
 * date in the units produced by BibleReadingCommon.tableDate.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;
import com.melrevia.biblereadinglibrary.store.Purchase;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Store the subscription details on whether or not this person has a subscription.
 *	If they do, when does it expire?
 */

@SuppressLint("SimpleDateFormat")
public class SubscriptionHandling
{

    /**
     * Local broadcast actions. SUBSCRIPTIONADDED is sent by refreshSubsData. SUBSCRIPTIONLOADED is
     * sent whenever either store method finishes. SUBSCRIPTIONUPDATE is sent when partner login
     * state or partner data changes.
     */
    public static final String	SUBSCRIPTIONADDED					= "BRFSubscriptionAdded";
    public static final String	SUBSCRIPTIONLOADED					= "BRFSubscriptionLoaded";
    public static final String	SUBSCRIPTIONUPDATE					= "BRFSubscriptionUpdate";
    /**
     * References to the tasks last started. An AsyncTask instance can execute only once, so every
     * entry point creates a fresh one rather than reusing these.
     */
    private SubscriptionTask		mSubscriptionTask;
    private HymnsSubscriptionTask mHymnsSubscriptionTask;
    private HymnsTokenTask      mHymnsTokenTask;
    /**
     * Shared by all methods and tasks for preferences, toasts, dialogs and broadcasts. It is
     * replaced on every entry point call, so a task that is still running uses whichever context
     * was set last.
     */
    private Context mContext;
    private AddSubscriptionTask		mAddSubscriptionTask;


    /**
     * Lets callers supply a context for the validity checks and refreshSubsData without starting
     * any network task.
     */
    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * Always returns true; results arrive later through the broadcasts sent from the tasks'
     * onPostExecute. The partner fetch starts only when both a saved email and a saved token are
     * non-empty, so a user who never logged in triggers only the main fetch.
     */
    public boolean load(Context context)
    {

        mContext = context;
        mSubscriptionTask = new SubscriptionTask();
        mSubscriptionTask.execute();

        String email  = SecureDatabase.getInstance().getHymnsEmail();
        if (email != null && !email.equals(""))
        {
            String token = SecureDatabase.getInstance().getHymnsToken();
            if (token != null && !token.equals(""))
            {
                mHymnsSubscriptionTask = new HymnsSubscriptionTask();
                mHymnsSubscriptionTask.execute(token);
            }

        }



        return true;
    }

    /**
     * Overwrites the partner record with zero ids and dates and empty title and app data, and
     * blanks the token so load skips the partner fetch. It then tells listeners to refresh.
     */
    public void logoutHymns(Context context)
    {

        mContext = context;
        SecureDatabase.getInstance().saveHymnsToken("");
        SecureDatabase.getInstance().saveHymnsSub(0,0, 0, 0, 0, 0, "", "");
        Intent feedDataLoadedIntent = new Intent(SUBSCRIPTIONUPDATE, null);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.sendBroadcast(feedDataLoadedIntent);

    }

    /**
     * The email is saved only if the request returns without throwing. A successful token then
     * chains straight into a partner subscription fetch.
     */
    public void login(String email, String password, Context context)
    {
        mContext = context;

        mHymnsTokenTask = new HymnsTokenTask();
        mHymnsTokenTask.execute(email, password);
    }

    /**
     * Parses the main service reply and saves start, expiry, type and account id. A null reply,
     * from a network failure or a skipped request, instead creates a trial record.
     * SUBSCRIPTIONLOADED is broadcast in every case, including after a JSON or date parse failure,
     * so listeners must re-read stored state rather than assume it changed.
     */
    private void storeSubsDetails(String subData)
    {

        if( subData != null )
        {

            try {

                // new JSON stuff //
                JSONObject json = new JSONObject(subData);

                // A reply without the data key leaves stored values untouched but still ends in
                // the broadcast below.
                if( json.has("#data") ) {
                    JSONArray subsInfo = json.getJSONArray("#data");
                    // Reads the element at index 1, so the array must hold at least two entries or
                    // a JSONException ends parsing before anything is saved.
                    JSONObject subsData = subsInfo.getJSONObject(1);
                    int aimerId = subsData.getInt("id");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    // Only the first ten characters, the yyyy-MM-dd part, are kept so any time
                    // portion is dropped. A shorter string throws StringIndexOutOfBoundsException.
                    String expire = subsData.getString("expiredate").substring(0, 10);
                    String start = subsData.getString("startdate").substring(0, 10);
                    String productId = subsData.getString("productId");
                    String baseOrderID = subsData.getString("baseOrderNumber");



                    // The product id is written to preferences before the dates are parsed, so it
                    // persists even when a later date parse fails.
                    SharedPreferences sp = mContext.getSharedPreferences(
                            "MyPreferences", android.content.Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("SubscriptionProductID", productId);
                    editor.apply();

                    int subType = 0;

                    // Most specific checks run first because later patterns are substrings of
                    // earlier ones; reordering would misclassify. For example, an id ending
                    // android.offline.12.months yields 4, android.offline.1.months yields 3,
                    // android.12.months skips both offline checks and yields 2, android.1.months
                    // yields 1, and an id matching none leaves 0. These mirror the ids
                    // HymnsUpdateSub rebuilds from the type.
                    if (productId != null)
                    {

                        if (productId.contains("offline.12"))
                        {
                            subType = 4;

                        }
                        else if (productId.contains("offline.1"))
                        {
                            subType = 3;

                        }
                        else if (productId.contains("12"))
                        {
                            subType = 2;

                        }
                        else if (productId.contains("1"))
                        {
                            subType = 1;

                        }

                    }

                    // Parsed in the default time zone, so both values are local midnight in epoch
                    // milliseconds.
                    long expireDate = format.parse(expire).getTime();
                    long startDate = format.parse(start).getTime();

                    // changed only decides whether to show the toast; the save below runs
                    // regardless.
                    boolean changed = false;


                    if (aimerId != SecureDatabase.getInstance().getAimerId()) changed = true;

                    if (subType != SecureDatabase.getInstance().getSubType()) changed = true;

                    // Expiry is converted with tableDate before comparison, the same conversion
                    // subscriptionValid applies to today before comparing with getSubTo.
                    long to = BibleReadingCommon.tableDate(expireDate);

                    if (to != SecureDatabase.getInstance().getSubTo()) changed = true;

                    if (BibleReadingCommon.getInstance().IsAmazonApp(mContext))
                    {
                        boolean subscriptionValid = subscriptionValid();
                        boolean hymnsSubscriptionValid = hymnsSubscriptionValid();

                        if (subscriptionValid || hymnsSubscriptionValid) {
                            // no need to change
                        }
                        else
                        {
                            if (to != SecureDatabase.getInstance().getSubTo()) changed = true;
                        }


                    }
                    else
                        {
                        if (to != SecureDatabase.getInstance().getSubTo()) changed = true;
                    }



                    // The toast is suppressed when IsPsalms is true; saving is unaffected.
                    if (changed && !BibleReadingCommon.getInstance().IsPsalms())
                    {
                        Toast.makeText(mContext, "Subscription updated", Toast.LENGTH_LONG).show();
                    }

                    SecureDatabase.getInstance().save(startDate, expireDate, subType, aimerId);


                } // end of if Data exists //

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } // end of not nil data //
        else SecureDatabase.getInstance().createTrial();

        // Create an intent and notify any receivers that we're done here //
        Intent feedDataLoadedIntent = new Intent(SUBSCRIPTIONLOADED, null);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.sendBroadcast(feedDataLoadedIntent);
    }

    private void shareHymnsSub()
    {



    }

    /**
     * Parses a partner API reply. Only a ResponseMessage of Success is processed; any other value
     * shows a generic login error dialog. A null reply skips parsing, but as on every path both
     * SUBSCRIPTIONLOADED and SUBSCRIPTIONUPDATE are still broadcast. Because it shows dialogs and
     * toasts it must run on the UI thread, which is why it is called only from onPostExecute.
     */
    private void storeHymnsSubDetails(String subData)
    {



        if( subData != null )
        {

            try {

                // new JSON stuff //
                JSONObject json = new JSONObject(subData);
                // getString throws if the key is absent. That JSONException is caught below and
                // execution falls through to the broadcasts.
                String responseMessage = json.getString("ResponseMessage");

                if (responseMessage.equals("Success"))
                {

                    if( json.has("Subscriptions") ) {
                        JSONArray subsInfo = json.getJSONArray("Subscriptions");


                        // When IsLentReflections is true, only a preferences flag is set, and
                        // subscriptionValid reads that flag instead of any stored dates. The loop
                        // stops at the first active entry with one of the listed publication ids
                        // whose expiry is after now. Nothing in this class ever sets the flag back
                        // to false.
                        if (BibleReadingCommon.getInstance().IsLentReflections())
                        {
                            for(int i = 0; i < subsInfo.length(); i++) {
                                JSONObject subsData = subsInfo.getJSONObject(i);
                                int pubID = subsData.getInt("PublicationId");
                                int status = subsData.getInt("Status");


                                if ((pubID == 20 || pubID == 21 || pubID == 25) && status == 1) {

                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    String expire = subsData.getString("ExpiryDate");

                                    String start = subsData.getString("StartDate");
                                    long expireDate = format.parse(expire).getTime();
                                    long startDate = format.parse(start).getTime();
                                    // Formatting now and parsing it back through the same pattern
                                    // drops the milliseconds, giving the current second in local
                                    // time. The expiry must be strictly later.
                                    long Today = format.parse(format.format(System.currentTimeMillis())).getTime();

                                    if (expireDate > Today)
                                    {
                                        SharedPreferences sp = mContext.getSharedPreferences(
                                                "MyPreferences", android.content.Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putBoolean("LentReflections2018Valid", true);
                                        editor.apply();
                                        break;
                                    }


                                }

                            } // for each subsription entry //

                        }
                        else {
                            // Keeps only the latest expiry among active entries whose
                            // PublicationId matches this app's. Each larger expiry overwrites the
                            // stored record, so entries expiring at 100, 300 and 200 save 100,
                            // then 300, and skip 200.
                            long latestExpiry = 0;

                            for (int i = 0; i < subsInfo.length(); i++) {

                                JSONObject subsData = subsInfo.getJSONObject(i);

                                String title = subsData.getString("Title");
                                String additionalAppData = subsData.getString("AdditionalAppData");
                                int pubID = subsData.getInt("PublicationId");
                                int subCreatedByID = subsData.getInt("SubscriptionCreatedById");
                                int hymnsID = subsData.getInt("SubscriptionId");
                                // Partner dates carry no zone and are parsed in the device's
                                // default time zone.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                String expire = subsData.getString("ExpiryDate");

                                String start = subsData.getString("StartDate");
                                int status = subsData.getInt("Status");
                                long expireDate = format.parse(expire).getTime();
                                long startDate = format.parse(start).getTime();




                                // getPubID must return a numeric string. Otherwise a
                                // NumberFormatException is thrown, and neither catch block below
                                // handles it.
                                int pubIDAppint = Integer.parseInt(BibleReadingCommon.getInstance().getPubID());


                                if (status == 1 && pubID == pubIDAppint) {
                                    if (expireDate > latestExpiry) {

                                        latestExpiry = expireDate;

                                        boolean changed = false;

                                        if (changed && !BibleReadingCommon.getInstance().IsPsalms()) {
                                            Toast.makeText(mContext, "Subscription updated", Toast.LENGTH_LONG).show();
                                        }

                                        SecureDatabase.getInstance().saveHymnsSub(hymnsID, startDate, expireDate, pubID, status, subCreatedByID, title, additionalAppData);


                                    }
                                }

                            } // for each subsription entry //
                        }


                    }
                    else SecureDatabase.getInstance().saveHymnsToken(null);
                }
                else
                {
                    String errorMessage = json.getString("ErrorMessage");

                    // AlertDialog needs an Activity context to show, so mContext must be one when
                    // a login fails. The empty listener just lets the button dismiss the dialog.
                    new AlertDialog.Builder(mContext)
                            .setTitle("Error")
                            .setMessage("There was an error whilst trying to log in. Please try again.")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }



            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } // end of not nil data //

        // Create an intent and notify any receivers that we're done here //
        Intent feedDataLoadedIntent = new Intent(SUBSCRIPTIONLOADED, null);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.sendBroadcast(feedDataLoadedIntent);

        Intent feedDataLoadedIntent2 = new Intent(SUBSCRIPTIONUPDATE, null);
        lbm.sendBroadcast(feedDataLoadedIntent2);
    }

    /** Record a purchase with the subscription server and store the returned subscription details.
     * @param context	The app's context
     * @param info		The purchase to record.
     * @return			Always true.
     */

    public boolean add(Context context, Purchase info)
    {
        mContext = context;
        mAddSubscriptionTask = new AddSubscriptionTask();
        // AddSubscriptionTask reads these by index as product id, order id and purchase token, so
        // the order must match.
        mAddSubscriptionTask.execute(info.getSku(), info.getOrderId(), info.getToken());
        return true;
    }


    /**
     * Uses the last stored context, so setContext or an entry point must have run first.
     * SUBSCRIPTIONADDED is sent immediately after the fetches start, before their results arrive;
     * SUBSCRIPTIONLOADED follows later.
     */
    public void refreshSubsData() {

        // Take the next step in fetching the updated data //
        load(mContext);
        // Create an intent and notify any receivers that we're done here //
        Intent subAddedIntent = new Intent(SUBSCRIPTIONADDED, null);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
        lbm.sendBroadcast(subAddedIntent);
    }

    /**
     * Reads a flag kept in preferences rather than querying any store. Builds where IsAmazonApp is
     * false, or a null context, report false.
     */
    public boolean amazonSubscriptionValid() {
        if(!BibleReadingCommon.getInstance().IsAmazonApp(mContext) || mContext == null)
            return false;
        SharedPreferences sp = mContext.getSharedPreferences(
                "MyPreferences", android.content.Context.MODE_PRIVATE);
        return sp.getBoolean("AmazonSubscriptionValid", false);
    }


    /**
     * A stored value of 0, or no stored value, means there is no cancel date and yields null.
     */
    public Date amazonSubscriptionCancelDate() {
        if(!BibleReadingCommon.getInstance().IsAmazonApp(mContext) || mContext == null)
            return null;
        SharedPreferences sp = mContext.getSharedPreferences(
                "MyPreferences", android.content.Context.MODE_PRIVATE);
        Long timeInMillis = sp.getLong("AmazonSubscriptionCancelDate", 0);
        if(timeInMillis != 0)
            return new Date(timeInMillis);
        else
            return null;

    }

    /**
     * Only the key's presence matters, not its value.
     */
    public boolean hasHadAmazonSubscription() {
        if(!BibleReadingCommon.getInstance().IsAmazonApp(mContext) || mContext == null)
            return false;
        SharedPreferences sp = mContext.getSharedPreferences(
                "MyPreferences", android.content.Context.MODE_PRIVATE);
        return sp.contains("HasHadAmazonSubscription");
    }

    /**
     * Picks one of three sources by build. These are the Lent flag read through the application
     * context (so no mContext is needed), the IsAmazonApp preference flag, or the stored main
     * expiry. For the expiry, today is cut to local midnight by formatting and re-parsing with the
     * date-only pattern, then converted with tableDate. The expiry must be strictly greater, so a
     * stored end equal to today's value counts as expired.
     */
    public boolean subscriptionValid()
    {

        boolean subscribe = false;

        if ( BibleReadingCommon.getInstance().IsLentReflections())
        {
            SharedPreferences sp = BibleReadingCommon.contextOfApplication.getSharedPreferences(
                    "MyPreferences", android.content.Context.MODE_PRIVATE);
            subscribe = sp.getBoolean("LentReflections2018Valid",false);
        }
        else {
            if (BibleReadingCommon.getInstance().IsAmazonApp(mContext))
            {
                if (mContext != null && mContext.getSharedPreferences(
                        "MyPreferences", android.content.Context.MODE_PRIVATE).getBoolean("AmazonSubscriptionValid", false))
                    subscribe = true;
            }
            else {
                long timestampTo = SecureDatabase.getInstance().getSubTo();

                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

                long todayTime = 0;
                try {
                    todayTime = fmt.parse(fmt.format(System.currentTimeMillis())).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                todayTime = BibleReadingCommon.tableDate(todayTime);


                if (timestampTo > todayTime) subscribe = true;
            }
        }
        return subscribe;
    }

    /**
     * Applies the same today-versus-expiry test as the last branch of subscriptionValid to the
     * partner expiry, in every build.
     */
    public boolean hymnsSubscriptionValid()
    {

        boolean subscribe = false;

            long timestampTo = SecureDatabase.getInstance().getHymnsSubTo();

            shouldUseHymns();

            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

            long todayTime = 0;
            try {
                todayTime = fmt.parse(fmt.format(System.currentTimeMillis())).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            todayTime = BibleReadingCommon.tableDate(todayTime);


            if (timestampTo > todayTime) subscribe = true;

        return subscribe;
    }

    /*
    Checks if the Hymns subscription has a later expiry
    than the main subscription's expiry.
     */
    public boolean shouldUseHymns() {
        // The two stored values are compared directly, so both getters must return the same units.
        long timestampHymnsTo = SecureDatabase.getInstance().getHymnsSubTo();
        long timestampTo = SecureDatabase.getInstance().getToDB();

        boolean result = false;

        if (timestampHymnsTo > timestampTo){
            result = true;
        }

        return result;
    }

    /**
     * Pushes the main subscription to the partner API. This happens only when the main expiry is
     * later than the partner one and the type is 1 to 4, so type 0 from an unmatched product id is
     * skipped. It takes all input from SecureDatabase and ignores its params. It rebuilds the
     * product id from the type, converts stored start and end to local date-time strings, and
     * sends the account id and product id as JSON. A reply is parsed as a partner subscription
     * reply.
     */
    private class HymnsUpdateSub extends
            AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = null;

            long timestampHymnsTo = SecureDatabase.getInstance().getHymnsSubTo();
            long timestampTo = SecureDatabase.getInstance().getToDB();

            if (timestampTo > timestampHymnsTo){


            int subType = SecureDatabase.getInstance().getSubType();

                if (subType == 4 || subType == 2 || subType == 1 || subType == 3){



                    try
            {
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);



                String bid = "";

                // The one-month online id ends in month when IsDayByDay is true and in months
                // otherwise. The other three ids are the same in every build.
                String ONEMONTHONLINESUB = mContext.getPackageName() + ".android.1.month";
                if ( !BibleReadingCommon.getInstance().IsDayByDay())
                {
                    ONEMONTHONLINESUB = mContext.getPackageName() + ".android.1.months";
                }
                String TWELVEMONTHONLINESUB = mContext.getPackageName() + ".android.12.months";
                String ONEMONTHOFFLINESUB = mContext.getPackageName() + ".android.offline.1.months";;
                String TWELVEMONTHOFFLINESUB = mContext.getPackageName() + ".android.offline.12.months";;

                if (subType == 1) bid = ONEMONTHONLINESUB;
                if (subType == 3) bid = ONEMONTHOFFLINESUB;
                if (subType == 2) bid = TWELVEMONTHONLINESUB;
                if (subType == 4) bid = TWELVEMONTHOFFLINESUB;

                String pubID = BibleReadingCommon.getInstance().getPubID();

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                // Stored dates are seconds since 2001-01-01; convert to epoch milliseconds
                long fromTimestamp = (SecureDatabase.getInstance().getFrom() * 1000L) + 978307200000L;
                long toTimestamp = (SecureDatabase.getInstance().getSubTo() * 1000L) + 978307200000L;



                // Formatted in the default time zone, matching how storeHymnsSubDetails parses
                // partner dates.
                String startdate = format.format(fromTimestamp);
                String expirydate = format.format(toTimestamp);
                JSONObject jo = new JSONObject();
                jo.put("ID", SecureDatabase.getInstance().getAimerId());

                jo.put("bid", bid);

                // Encoded because the JSON text is appended to the query string.
                String additionalAppData = URLEncoder.encode(jo.toString(), "UTF-8");


                HttpPost post = new HttpPost("https://rest.partner-api.example/api/subscription?token=" + SecureDatabase.getInstance().getHymnsToken() + "&startdate="+startdate+"&expirydate=" + expirydate + "&publicationid=" + pubID + "&createdbyid=1&additionalAppData=" + additionalAppData);

                HttpResponse response = client.execute(post);
                // Any exception is logged and leaves result null.
                if (response != null) {
                    InputStream in = response.getEntity().getContent();
                    result = BibleReadingCommon
                            .inputStreamToString(in).toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        }

            return result;
        }

        @Override
        protected void onPostExecute(String subData) {

            // A null result, from a skipped push or a failure, stores nothing and sends no
            // broadcast.
            if( subData != null )
            {
                storeHymnsSubDetails(subData);

                Log.d("HymnsUpdateSub", subData);
            }



        }

    } // end of subscription task //


    /**
     * Fetches partner subscriptions for the token in params[0]. The publication id starts at a
     * default, and the build checks run in order so a later true check wins. When
     * IsLentReflections is true the filter is dropped so all publications come back, and
     * storeHymnsSubDetails filters them itself.
     */
    private class HymnsSubscriptionTask extends
            AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            try
            {
                String token   = params[0];
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

                int pubID = 20;

                if (BibleReadingCommon.getInstance().IsDailyPrayer()) pubID = 24;
                if (BibleReadingCommon.getInstance().IsTimeToPray()) pubID = 23;
                if (BibleReadingCommon.getInstance().IsReflections()) pubID = 20;
                if (BibleReadingCommon.getInstance().IsSundayWorship()) pubID = 22;

                HttpGet get = new HttpGet("https://rest.partner-api.example/api/subscription?token=" + token + "&publicationid=" + pubID);

                if (BibleReadingCommon.getInstance().IsLentReflections()) get = new HttpGet("https://rest.partner-api.example/api/subscription?token=" + token);
                HttpResponse response = client.execute(get);
                if (response != null) {
                    InputStream in = response.getEntity().getContent();
                    result = BibleReadingCommon
                            .inputStreamToString(in).toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String subData) {
            mSubscriptionTask = null;

            // The push task starts only after the stored details have been updated here, and it
            // starts even when this fetch returned null.
            storeHymnsSubDetails(subData);

            HymnsUpdateSub HymnsHymnsUpdateSubTask = new HymnsUpdateSub();
            HymnsHymnsUpdateSubTask.execute(subData);

        }

    } // end of subscription task //


    /**
     * Exchanges email and password, in params[0] and params[1], for a partner token using a GET
     * with both values URL-encoded. The email is saved in the background as soon as the request
     * returns, whatever the reply says.
     */
    private class HymnsTokenTask extends
            AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            try
            {
                String email   = params[0];
                String password  = params[1];

                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

                URLEncoder.encode(password,"UTF-8");

                HttpGet get = new HttpGet("https://rest.partner-api.example/api/user?username=" + URLEncoder.encode(email,"UTF-8")  + "&password=" + URLEncoder.encode(password,"UTF-8"));

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                HttpResponse response = client.execute(get);

                if (response != null) {
                    InputStream in = response.getEntity().getContent();
                    result = BibleReadingCommon
                            .inputStreamToString(in).toString();
                }

                SecureDatabase.getInstance().saveHymnsEmail(email);

            } catch (Exception e) {
                e.printStackTrace();
            }


            return result;
        }

        /**
         * A Success reply yields the Token; any other message shows the server's ErrorMessage in a
         * dialog.
         */
        @Override
        protected void onPostExecute(String subData) {
            mSubscriptionTask = null;

            JSONObject json;
            String hymnsToken = null;

            if (subData != null) {
            try {
                json = new JSONObject(subData);

                String responseMessage = json.getString("ResponseMessage");

                if (responseMessage.equals("Success"))
                {
                    hymnsToken = json.getString("Token");

                }
                else
                {
                    String errorMessage = json.getString("ErrorMessage");

                    new AlertDialog.Builder(mContext)
                            .setTitle("Error")
                            .setMessage(errorMessage)
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            }

            // With a token, it is saved, a partner fetch starts and SUBSCRIPTIONUPDATE is sent at
            // once, before that fetch finishes. Without one (failure, bad JSON or no reply) the
            // saved token is set to null.
            if (hymnsToken != null) {
                SecureDatabase.getInstance().saveHymnsToken(hymnsToken);
                mHymnsSubscriptionTask = new HymnsSubscriptionTask();
                mHymnsSubscriptionTask.execute(hymnsToken);

                Intent feedDataLoadedIntent2 = new Intent(SUBSCRIPTIONUPDATE, null);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
                lbm.sendBroadcast(feedDataLoadedIntent2);
            }
            else {
                SecureDatabase.getInstance().saveHymnsToken(null);
            }

        }

    } // end of subscription task //


    /**
     * Posts a purchase to the main service as a form. The form carries a method name, the stored
     * account id, the device's ANDROID_ID and package name, plus product id, order number and
     * purchase token taken from params in that order. The reply goes through storeSubsDetails like
     * the getSub reply, so a failed request ends in a trial record.
     */
    private class AddSubscriptionTask extends
            AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            try {
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

                HttpPost post = new HttpPost("https://www.vendor-services.example/services/json");
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("method", "MelreVia_Android.recordTransactionAndUpdateSub"));
                nameValuePairs.add(new BasicNameValuePair("ID", "" + SecureDatabase.getInstance().getAimerId()));
                nameValuePairs.add(new BasicNameValuePair("UUID", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
                nameValuePairs.add(new BasicNameValuePair("packageName", mContext.getPackageName()));
                nameValuePairs.add(new BasicNameValuePair("productId", params[0]));
                nameValuePairs.add(new BasicNameValuePair("baseOrderNumber", params[1]));
                nameValuePairs.add(new BasicNameValuePair("purchaseToken", params[2]));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = client.execute(post);
                if (response != null) {
                    InputStream in = response.getEntity().getContent();
                    result = BibleReadingCommon.inputStreamToString(in).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }










            return result;
        }

        @Override
        protected void onPostExecute(String feedData) {
            mAddSubscriptionTask = null;

            storeSubsDetails(feedData);
        }

    } // end of subscription task //


    /**
     * Asks the main service for the subscription of the stored account id on this device. When
     * IsLentReflections is true no request is made, so result stays null and storeSubsDetails
     * creates a trial record and broadcasts SUBSCRIPTIONLOADED.
     */
    private class SubscriptionTask extends
            AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            try
            {
                if ( !BibleReadingCommon.getInstance().IsLentReflections()) {
                    HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                    HttpPost post = new HttpPost("https://www.vendor-services.example/services/json");

                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("method", "MelreVia_Android.getSub"));
                    int aimerID = SecureDatabase.getInstance().getAimerId();
                    String aimerIDSTR = Integer.toString(aimerID);
                    nameValuePairs.add(new BasicNameValuePair("ID", aimerIDSTR));
                    nameValuePairs.add(new BasicNameValuePair("UUID", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
                    nameValuePairs.add(new BasicNameValuePair("packageName", mContext.getPackageName()));
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request

                    HttpResponse response = client.execute(post);
                    if (response != null) {
                        InputStream in = response.getEntity().getContent();
                        result = BibleReadingCommon
                                .inputStreamToString(in).toString();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String subData) {
            mSubscriptionTask = null;

            storeSubsDetails(subData);

        }

    } // end of subscription task //

}
