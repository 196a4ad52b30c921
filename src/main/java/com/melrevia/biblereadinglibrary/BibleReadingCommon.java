/*
 * Holds app-wide settings in one static instance and offers shared helpers. initInstance builds
 * that instance once, which also sets up the DatabaseControl and SecureDatabase singletons. It
 * then either saves a fixed subscription range, for database names containing "LentReflection" or
 * "AdventReflection", or asks SubscriptionHandling to load the subscription. getInstance returns
 * null until then. The Is... checks compare the stored type code against the BRF constants, and
 * getPubID, offerHymnsLogin and IsLentAndFreeInLent build on those checks. Static helpers convert
 * between millisecond times and the seconds-based table dates, and store or load a JSON array of
 * favourites in a private file.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.pm.PackageManager;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;
import com.melrevia.biblereadinglibrary.model.SubscriptionHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class BibleReadingCommon {

    // subscription definitions
    public static final int BRF_TRIAL_SUB                   =   0;
    public static final int BRF_ONE_MONTH_ONLINE_SUB        =   1;
    public static final int BRF_TWELVE_MONTH_ONLINE_SUB     =   2;
    public static final int BRF_ONE_MONTH_OFFLINE_SUB       =   3;
    public static final int BRF_TWELVE_MONTH_OFFLINE_SUB    =   4;

    // BRF constants
    public static final int BRF_REFLECTIONS                 =   1;
    public static final int BRF_DAY_BY_DAY                  =   2;
    public static final int BRF_GUIDELINES                  =   3;
    public static final int BRF_NEW_DAY_LIGHT               =   4;

    public static final int BRF_SU_DAILY_BREAD              =   5;
    public static final int BRF_WAKE_UP                     =   6;
    public static final int BRF_WAKE_UP_SPANISH             =   7;
    public static final int BRF_NIGHT_WHISPERS              =   8;
    public static final int BRF_NIGHT_WHISPERS_SPANISH      =   9;
    public static final int BRF_LENTREFLECTIONS             =   10;
    public static final int BRF_DAILYPRAYER                 =   11;
    public static final int BRF_SU_EWG                      =   12;
    public static final int BRF_SUNDAYWORSHIP               =   13;
    public static final int BRF_PSALMS                      =   14;
    public static final int BRF_ADVENTREFLECTIONS           =   15;
    public static final int BRF_TIME_TO_PRAY                =   16;
    public static final int BRF_HYMNSLOGIN                  =   30;



    /**
     * Set only by initInstance, so getInstance returns null before the first call to it.
     */
    private static BibleReadingCommon instance = null;
    private ConnectionDetector cd;
    private String mCssName;
    /**
     * Defaults to 0, which matches none of the BRF type codes, so every Is... check is false on an
     * instance made with the no-argument constructor.
     */
    private int mAppType =0;
    private String mPurchaseKey;

    private String mTwitterShare;
    private String mFBShare;
    private String mEmailShare;


    public BibleReadingCommon(){
    }

    /**
     * Besides storing its arguments, this writes the static contextOfApplication and initialises
     * the database singletons, so a direct construction changes shared state just as initInstance
     * does.
     */
    public BibleReadingCommon(Context context, String dbName, String css_name, int db_version, int appType, String googleKey, String twitterShare, String fbShare, String emailShare) {
        contextOfApplication = context;
        DatabaseControl.initInstance(context, dbName, db_version);
        SecureDatabase.initInstance(context);
        cd = new ConnectionDetector(context);
        mAppType = appType;
        mCssName = css_name;
        mPurchaseKey = googleKey;

        mTwitterShare = twitterShare;
        mFBShare = fbShare;
        mEmailShare = emailShare;
    }

    /**
     * Only the first call has any effect; later calls, even with other arguments, leave the
     * existing instance and the subscription data untouched.
     */
    public static void initInstance(Context context, String dbName, String css_name, int db_version, int appType, String GooglePublicKey, String twitterShare, String fbShare, String emailShare) {
        if (instance == null) {
            // Create the instance
            instance = new BibleReadingCommon(context, dbName, css_name, db_version, appType, GooglePublicKey, twitterShare, fbShare, emailShare);

            if (dbName.contains("LentReflection") || dbName.contains("AdventReflection")) { // free apps: store a fixed subscription range
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date start = simpleDate.parse("2019-01-01 00:00:00");
                    Date end = simpleDate.parse("2010-01-01 00:00:00");
                    SecureDatabase.getInstance().save(end.getTime(), start.getTime(), 1,1);
                } catch(ParseException ex){
                    ex.printStackTrace();
                }
            } else {
                // The handler is a local and is dropped after load; only what load itself stores
                // outlives this call.
                SubscriptionHandling subsHandling = new SubscriptionHandling();
                subsHandling.load(context);
            }
        }
    }

    public static BibleReadingCommon getInstance() {
        return instance;
    }
    public String getKey(){
        return  mPurchaseKey;
    }
    public String getTwitterShare(){ return mTwitterShare; }
    public String getFBShare(){ return mFBShare; }
    public String getEmailShare(){ return mEmailShare; }

    /**
     * Delegates to the ConnectionDetector built in the full constructor.
     */
    public boolean isConnected(){
        return cd.isConnectingToInternet();
    }
    public String CSSName(){
        return this.mCssName;
    }

    public boolean IsLentReflections() { return mAppType == BRF_LENTREFLECTIONS; }
    public boolean IsAdventReflections() { return mAppType == BRF_ADVENTREFLECTIONS; }
    public boolean IsDailyPrayer() { return mAppType == BRF_DAILYPRAYER; }
    public boolean IsSundayWorship() { return mAppType == BRF_SUNDAYWORSHIP; }
    public boolean IsPsalms() { return mAppType == BRF_PSALMS; }
    public boolean IsReflections() { return mAppType == BRF_REFLECTIONS; }
    public boolean IsDayByDay() { return mAppType == BRF_DAY_BY_DAY; }
    public boolean IsGuidelines() { return mAppType == BRF_GUIDELINES; }
    public boolean IsNewDaylight() { return mAppType == BRF_NEW_DAY_LIGHT; }
    public boolean IsSUDailyBread() { return mAppType == BRF_SU_DAILY_BREAD; }
    public boolean IsSUEWG() { return mAppType == BRF_SU_EWG; }
    public boolean IsWakeUp() { return mAppType == BRF_WAKE_UP; }
    public boolean IsWakeUpSpanish() { return mAppType == BRF_WAKE_UP_SPANISH; }
    public boolean IsNightWhispers() { return mAppType == BRF_NIGHT_WHISPERS; }
    public boolean IsNightWhispersSpanish() { return mAppType == BRF_NIGHT_WHISPERS_SPANISH; }
    public boolean IsTimeToPray() { return mAppType == BRF_TIME_TO_PRAY; }

    /**
     * Decides from the app's own package name, not from the installer: the result is true only
     * when that name contains the lowercase text "amazon", and a null context gives false.
     */
    public boolean IsAmazonApp(Context context) {
        boolean bRes = false;
        if (context != null) {
            final String packageName = context.getPackageName(); // getPackageName() from Context or Activity object
            final PackageManager packageManager = context.getPackageManager();
            packageManager.getInstallerPackageName(context.getPackageName());

            if (packageName != null) {
                if (packageName.contains("amazon"))
                    bRes = true;
            }
        }
        return bRes;

    }

    /**
     * The checks run in sequence and a later match would overwrite an earlier one, but mAppType
     * holds a single value, so at most one matches. Any type outside these five gives an empty
     * string.
     */
    public String getPubID(){
        String ret = "";
        if (getInstance().IsLentReflections()) {
            ret = "25";
        }
        if (getInstance().IsDailyPrayer()) {
            ret = "24";
        }
        if (getInstance().IsTimeToPray()) {
            ret = "23";
        }
        if (getInstance().IsReflections()) {
            ret = "20";
        }
        if (getInstance().IsSundayWorship()) {
            ret = "22";
        }
        return ret;
    }




    public static Context contextOfApplication;
    public JSONArray Favourites;

    public static final long SINCE_1ST_JAN = 978307200000L;    // UTC millisecond value of 1 Jan 2001
    /**
     * Seconds, matching table dates. Multiply by 1000 before mixing it with java.util.Date millis.
     */
    public static final long DAY_IN_SECONDS = 86400;       // there are this number of seconds in a day. 24*60*60. Does not take leap seconds into account.

    /**
     * Integer division truncates toward zero. For example, a time of SINCE_1ST_JAN + 86,401,500 ms
     * gives 86401, and times before the constant give negative values.
     */
    public static long tableDate(long time) {
        // converts a 'normal' UTC time in milliseconds to an integer representing the number of seconds past 1st January 2001
        return (time - SINCE_1ST_JAN) / 1000;
    }

    /**
     * Inverse of tableDate up to the dropped milliseconds: tableDate(baseDate(s)) returns s, but
     * baseDate(tableDate(t)) loses t's sub-second part.
     */
    public static long baseDate(long timeInSeconds) {
        // adds the UTC value for 1st January 2001 to a value in seconds. Returns the result as milliseconds
        return timeInSeconds * 1000 + SINCE_1ST_JAN;
    }

    /**
     * Overwrites BRF.json in the app's private files directory with the array's JSON text. Any
     * failure is printed and swallowed, so the caller gets no sign that the save did not happen.
     */
    public static void saveFavourite(JSONArray theFavourites, Context context) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("BRF.json", Context.MODE_PRIVATE);
            fos.write(theFavourites.toString().getBytes());

        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never returns null: a missing, empty, unreadable or malformed file each yields a new empty
     * array.
     */
    public static JSONArray loadFavouriteData(Context context) {
        File f = new File(context.getFilesDir().getPath() + "/BRF.json");
        JSONArray jArray = new JSONArray();
        if (f.exists()) {
            try {
                // readFile returns null if the file cannot be opened after the exists check
                // passed, which the null test below covers.
                String sJSON = BibleReadingCommon.readFile(context.getFilesDir().getPath() + "/BRF.json", "UTF-8");
                if (sJSON != null) {
                    if (sJSON.length() > 0) {
                        jArray = new JSONArray(sJSON);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }


        return  jArray;
    }

    /**
     * Charset.forName throws an unchecked exception for an unknown or illegal name before any file
     * is opened.
     */
    public static String readFile(String path, String csname) throws IOException {
        Charset charset = Charset.forName(csname);
        return readFile(path,charset);

    }

    /**
     * A file that cannot be opened gives null instead of an exception. Later read errors propagate
     * as IOException, and the stream is closed either way.
     */
    public static String readFile(String path, Charset encoding)
            throws IOException {
        FileInputStream fis;
        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(fis, encoding));

            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            // Reader.read blocks until at least one character is available, so with a non-empty
            // buffer the loop ends only at end of stream.
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, read);

            }

            return builder.toString();
        } finally {
            fis.close();
        }
    }


    /**
     * Line terminators are dropped, so lines are joined with no separator. Decoding uses the
     * platform default charset, and the caller keeps ownership of the stream and must close it. An
     * IOException stops reading and returns what was gathered so far.
     */
    public static StringBuilder inputStreamToString(InputStream is) {
        String rLine = "";
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        try {
            while ((rLine = rd.readLine()) != null) {
                total.append(rLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * True for exactly five app types; every other type, including the default 0, gives false.
     */
    public boolean offerHymnsLogin(){
        if (IsReflections()) return true;
        if (IsDailyPrayer()) return true;
        if (IsSundayWorship()) return true;
        if (IsTimeToPray()) return true;
        if (IsLentReflections()) return true;
        return false;

        }
    /**
     * Only SU Daily Bread and SU EWG apps can get true, and only when subscriptionValid is false
     * and the current time lies inside the fixed window parsed below. A valid subscription, any
     * other app type or a parse failure gives false.
     */
    public boolean IsLentAndFreeInLent(){
        boolean result = false;

        // check if current is within lent
        if ((BibleReadingCommon.getInstance().IsSUDailyBread()) ||
                (BibleReadingCommon.getInstance().IsSUEWG())) {

            // they are free app within lent, but check if users * all access sub *
            SubscriptionHandling subsHandling = new SubscriptionHandling();
            boolean subscriptionIsValid = subsHandling.subscriptionValid();
            if (!subscriptionIsValid) {

                // SimpleDateFormat parses in the device's default time zone, so both bounds are
                // local midnights.
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date dtLastDateInLent = simpleDate.parse("2018-03-31 00:00:00");
                    Date dtFirstDateInLent = simpleDate.parse("2018-02-14 00:00:00");

                    final Date currentTime = new java.util.Date();
                    // Both bounds are inclusive and compared in epoch milliseconds, so the upper
                    // bound is the first instant of the last parsed day.
                    if (currentTime.getTime() >= dtFirstDateInLent.getTime() && currentTime.getTime() <= dtLastDateInLent.getTime()) {
                        return true;
                    }
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            } else {
                return false;
            }
        }
        return result;
    }
}
