/*
 * Stores and reads a device's subscription state in an encrypted SQLCipher database, held in a
 * process-wide singleton. initInstance must run first: it loads the native libraries and builds
 * the instance, and until then getInstance returns null. Two tables each keep a single row keyed
 * by i_d = 1. One holds the app's own subscription period, type and id; the other holds a hymns
 * login with its period, title, email, token and JSON app data. Save methods upsert that row and
 * column readers fall back to 0 or null when it is absent, while getFrom and getTo replace stored
 * dates according to the app mode reported by BibleReadingCommon.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class SecureDatabase extends SQLiteOpenHelper
{
    // Set once by initInstance and shared by every caller; getInstance and the instance methods
    // that call it depend on initInstance having run.
    private static SecureDatabase instance = null;
    // Key column for both tables; every read and write uses the value 1, so each table behaves as
    // one record.
    public static final String _ID = "i_d";
    public static final String FROM = "subStart";
    public static final String TO = "subEnd";
    public static final String SUBTYPE = "subType";
    public static final String AIMERID = "aimerid";
    public static final String BASEORDERNUMBER = "baseOrderNumber";
    public static final String DETAILS_TABLE = "Programmes";

    public static final String HYMNS_ID = "hymnsID";
    public static final String HYMNS_FROM = "hymnsSubStart";
    public static final String HYMNS_TO = "hymnsSubEnd";
    public static final String HYMNS_PUB_ID = "hymnsPubID";
    public static final String HYMNS_STATUS = "hymnsStatus";
    public static final String HYMNS_SUB_CREATED_BY = "hymnsSubCreatedByID";
    public static final String HYMNS_TITLE = "hymnsTitle";
    public static final String HYMNS_EMAIL = "hymnsEmail";
    public static final String HYMNS_TOKEN = "hymnsToken";
    // Not part of the create statement below; onCreate adds it with an alter, so both older and
    // new databases end up with it.
    public static final String HYMNS_AdditionalAppData = "HymnsAdditionalAppData";
    public static final String HYMNSLOGINS_TABLE = "HymnsLogin";

    private static final String DATABASE_NAME = "BRF.info";
    private static final int DATABASE_VERSION = 1;
    // Passphrase for getWritableDatabase; any exception while opening with it sends the
    // constructor down its delete-and-recreate path.
    private static final String PWD = "<DATABASE_PASSWORD>";

    // Open handle set in the constructor and used by every instance query and write.
    private SQLiteDatabase infoDB;
    private Context mainContext;

    public static void initInstance(Context context)
    {

        // Later calls are no-ops, so the context from the first call is the one kept.
        if (instance == null) {
            File fileDIR = context.getFilesDir();
            // The native SQLCipher libraries must be loaded before any database object is built;
            // the files directory's parent is the app's data directory.
            SQLiteDatabase.loadLibs(context, fileDIR.getParentFile());
            instance = new SecureDatabase(context);
        }
    }


    public static SecureDatabase getInstance()
    {
        return instance;

    }

    public static String singleValueFromQuery(SQLiteDatabase database, String query)
    {
        String result = "";
        Cursor rs = database.rawQuery(query, new String[0]);
        if (rs != null)
        {
            rs.moveToFirst();
            result = rs.getString(0);
            rs.close();
        }

        return result;
    }


    private SecureDatabase(Context context)
    {
        super(context, SecureDatabase.DATABASE_NAME, null, DATABASE_VERSION, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                // Migrate databases created by older SQLCipher versions
                singleValueFromQuery(database, "PRAGMA cipher_migrate");
            }
        });

        mainContext = context;

        try {
            // Opening goes through the helper, which calls onCreate or onOpen, so both tables
            // exist before any other method runs.
            infoDB = getWritableDatabase(PWD);
        } catch (Exception e) {

            // On any open failure the database file is deleted so a fresh, empty one can be
            // created with the same passphrase.
            String dbPath = context.getDatabasePath(DATABASE_NAME)
                    .getPath();
            File dbPathFile = new File(dbPath);
           // A second open is attempted only when the delete succeeds; the original error is
           // logged in either case.
           if (dbPathFile.delete())
            {
                infoDB = getWritableDatabase(PWD);
            }
            Log.d("DB", e.toString());
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Make sure tables and columns exist every time the database is opened
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {

        // "if not exists" lets this run again from onOpen without harm; there is no primary key,
        // so the one-row rule is kept by the save methods checking for row 1 before they insert.
        String sql = "create table if not exists " + DETAILS_TABLE
                + " (  "
                + _ID + " integer, "
                + FROM + " integer, "
                + TO + " integer,"
                + SUBTYPE + " integer,"
                + AIMERID + " integer"
                + ");";


        String sql_hymns = "create table if not exists " + HYMNSLOGINS_TABLE
                + " (  "
                + _ID + " integer, "
                + HYMNS_ID + " integer, "
                + HYMNS_PUB_ID + " integer, "
                + HYMNS_FROM + " integer,"
                + HYMNS_TO + " integer,"
                + HYMNS_STATUS + " integer,"
                + HYMNS_SUB_CREATED_BY + " integer,"
                + HYMNS_TITLE + " text,"
                + HYMNS_EMAIL + " text,"
                + HYMNS_TOKEN + " text"
                +");";

        db.execSQL(sql);
        db.execSQL(sql_hymns);

        // On the first open of any database the column is missing and gets added; on later opens
        // the check finds it and skips the alter.
        if (!isFieldExist(HYMNSLOGINS_TABLE, HYMNS_AdditionalAppData, db))
        {
            sql_hymns = "alter table " + HYMNSLOGINS_TABLE
                    + " ADD " + HYMNS_AdditionalAppData +
                    " text ;";

            db.execSQL(sql_hymns);
        }
    }

    public boolean isFieldExist(String table_name, String field_name, SQLiteDatabase db)
    {
        boolean isExist = false;
        Cursor res = db.rawQuery("PRAGMA table_info(" + table_name + ")", null);
        if (res.moveToFirst()) {

            do {
                int value = res.getColumnIndex("name");
                if (value != -1 && res.getString(value).equals(field_name))
                {
                    isExist = true;
                }

            } while (res.moveToNext());
        }
        res.close();
        return isExist;
    }


    // No version steps exist; schema additions are made in onCreate, which runs on every open.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    // Reads the aimer id as a long from row 1, giving 0 when the row does not exist.
    public long getSubscriptionId()
    {
        long result = 0;
        Cursor cursor = infoDB.query(DETAILS_TABLE, new String[] {_ID, AIMERID},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            result = cursor.getLong(1);
        }
        cursor.close();

        return result;
    }

    // Chooses the subscription start by app mode. Reflections and Psalms modes return a fixed date
    // and the prayer modes a date relative to today. All other modes read the stored start from
    // row 1, or 0 if there is none.
    public long getFrom()
    {
        long result = 0;
        if (BibleReadingCommon.getInstance().IsReflections())
        {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            long date = 0;

            // Parsed in the device's default time zone; if parsing fails, date stays 0 and
            // tableDate receives 0.
            String startdate = "2010-11-29";
            try
            {
                date = sd.parse(startdate).getTime();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            result = BibleReadingCommon.tableDate(date);
        }
        else if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
        {
                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
                long Today = 0;
                try
                {
                    // Formatting and re-parsing cuts the current time down to local midnight, so
                    // 15:30 today becomes 00:00 today.
                    Today = sd.parse(sd.format(System.currentTimeMillis())).getTime();

                }
                catch (ParseException e)
                {
                e.printStackTrace();
                }
                // 770 * 86400 = 66,528,000, which is 770 days of 86400 seconds taken from today's
                // tableDate value, so the window opens well before today.
                long time = BibleReadingCommon.tableDate(Today) - 770*86400;
                result = time;
        }
        else if (BibleReadingCommon.getInstance().IsPsalms())
        {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            long date = 0;

            String startdate = "2014-09-01";
            try {
                date = sd.parse(startdate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            result = BibleReadingCommon.tableDate(date);
        }
        else
        {
            // Only this branch depends on stored data; a missing row leaves result at 0.
            Cursor cursor = infoDB.query(DETAILS_TABLE, new String[] {_ID, FROM},
                    _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
            cursor.moveToFirst();

            if (cursor.getCount() > 0)
            {
                result = cursor.getLong(1);
            }
            cursor.close();
        }

        return result;
    }

    // Returns the later of the stored hymns end and the stored subscription end; for example, 500
    // and 300 give 500, and with neither row present the result is 0.
    public long getSubTo() {

        long result;
        long hymns_valid_To = getInstance().getHymnsSubTo();
        long paying_valid_To = getInstance().getToDB();

        if (hymns_valid_To > paying_valid_To)
        {
            result = hymns_valid_To;
        } else
        {
            result = paying_valid_To;
        }

        return result;
    }

    // Chooses the subscription end by app mode. Prayer modes return today plus 770 days, and
    // Psalms mode a fixed date. Other modes return today plus 770 days while either subscription
    // is valid; otherwise they use a store-specific saved date or the stored end.
    public long getTo()
    {
        long result ;
        if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
        {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            long Today = 0;
            try
            {
                Today = sd.parse(sd.format(System.currentTimeMillis())).getTime();

            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            getInstance().getSubType();

            long time = BibleReadingCommon.tableDate(Today) + 770*86400;
            result = time;
        }
        else if (BibleReadingCommon.getInstance().IsPsalms())
        {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            long date = 0;

            String startdate = "2015-09-01";
            try {
                date = sd.parse(startdate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            result = BibleReadingCommon.tableDate(date);
        }
        else
        {
            // Subscription state is loaded from the context on every call, so this branch reflects
            // the latest saved state.
            SubscriptionHandling subsHandling = new SubscriptionHandling();
            subsHandling.load(mainContext);

            boolean subsIsValid = subsHandling.subscriptionValid();
            boolean hymnsSubsIsValid = subsHandling.hymnsSubscriptionValid();

            if (subsIsValid || hymnsSubsIsValid)
            {
                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
                long Today = 0;
                try
                {
                    Today = sd.parse(sd.format(System.currentTimeMillis())).getTime();

                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                // A valid app or hymns subscription gives a rolling end of 66,528,000 past today's
                // tableDate value, which moves forward each day.
                result = BibleReadingCommon.tableDate(Today) + 770*86400;
            } else {
                // For this store build the end comes from a cancel date kept in shared
                // preferences; if it was never saved, 0 is passed to tableDate.
                if (BibleReadingCommon.getInstance().IsAmazonApp(mainContext)) {
                    SharedPreferences preferences = mainContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    long date_to = preferences.getLong("AmazonSubscriptionCancelDate", 0);
                    result = BibleReadingCommon.tableDate(date_to);
                } else {
                    Cursor cursor = infoDB.query(DETAILS_TABLE, new String[]{_ID, TO},
                            _ID + " = ?", new String[]{String.valueOf("1")}, null, null, null);
                    cursor.moveToFirst();

                    if (cursor.getCount() > 0) {
                        result = cursor.getLong(1);
                    } else {
                        result = 0;
                    }
                    cursor.close();
                }
            }
        }

        return result;
    }




    // Returns the stored end from row 1 without any mode overrides, or 0 if there is no row;
    // getSubTo relies on this raw value.
    public long getToDB() {
        long result = 0;
        Cursor cursor = infoDB.query(DETAILS_TABLE, new String[] {_ID, TO},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            result = cursor.getLong(1);
        }
        cursor.close();

        return result;
    }

    // Stored subscription type from row 1, or 0 when there is no row, which matches the type
    // createTrial writes.
    public int getSubType()
    {
        int result = 0;
        Cursor cursor = infoDB.query(DETAILS_TABLE, new String[] {_ID, SUBTYPE},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            result = cursor.getInt(1);
        }
        cursor.close();

        return result;
    }

    // Same column as getSubscriptionId but read as an int.
    public int getAimerId()
    {
        int result = 0;
        Cursor cursor = infoDB.query(DETAILS_TABLE, new String[] {_ID, AIMERID},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            result = cursor.getInt(1);
        }
        cursor.close();

        return result;
    }


    // Both dates go through tableDate before storing, so the table holds tableDate values that
    // getFrom, getTo and getToDB return unchanged.
    public void save(long from, long to, int subtype, int aimerid)

    {
        long dbFrom = BibleReadingCommon.tableDate(from);
        long dbTo = BibleReadingCommon.tableDate(to);
        ContentValues cv = new ContentValues();
        cv.put(FROM, dbFrom);
        cv.put(TO, dbTo);
        cv.put(SUBTYPE, subtype);
        cv.put(AIMERID, aimerid);

        long count;
        // Checks for row 1 first: an existing row is updated, otherwise one is inserted, which
        // keeps the table at a single row.
        Cursor cursor = infoDB.query(DETAILS_TABLE, new String[] {_ID, SUBTYPE},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        count = cursor.getCount();
        cursor.close();
        if (count != 0 )
        {
            infoDB.update(DETAILS_TABLE, cv, _ID + " = ?",
                    new String[] { String.valueOf(1) });
        }
        else {
            // The key is added only for inserts, since the update already selects row 1 by key.
            cv.put(_ID, 1);
            infoDB.insert(DETAILS_TABLE, null, cv);
        }
    }

    // Writes a trial period only when row 1 does not exist yet, so it never overwrites a saved
    // subscription.
    public void createTrial()
    {
        ContentValues cv = new ContentValues();


        Cursor cursor = infoDB.query(DETAILS_TABLE, new String[] {_ID, SUBTYPE},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            cursor.close();
            return;
        }
        else
        {
            cursor.close();
        }

        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        long Today = 0;
        try
        {
            Today = sd.parse(sd.format(System.currentTimeMillis())).getTime();

            // 86400 * 7 = 604,800 (a week); fourteen_days * 2 below is 2,419,200, which is 28
            // days.
            long seven_days = 86400 * 7;
            long fourteen_days = 86400 * 14;

            // The trial starts a week before today's midnight and ends a week after, so it is
            // active right away.
            long dbFrom = BibleReadingCommon.tableDate(Today) - seven_days;
            long dbTo = BibleReadingCommon.tableDate(Today) + seven_days;
            if ( BibleReadingCommon.getInstance().IsTimeToPray())
            {
                // In the time-to-pray mode the end is extended to 28 days after today.
                dbTo = BibleReadingCommon.tableDate(Today) + fourteen_days*2;
            }
            cv.put(FROM, dbFrom);
            cv.put(TO, dbTo);
            cv.put(SUBTYPE, 0);
            cv.put(AIMERID, 0);
            cv.put(_ID, 1);
            infoDB.insert(DETAILS_TABLE, null, cv);
        }
        catch (ParseException e) {
            // When parsing fails nothing is inserted, so a later call finds no row and tries
            // again.
            e.printStackTrace();
        }
    }



    // Stored login email, or null when no hymns row exists or the column was never set.
    public String getHymnsEmail()
    {
        String token = null;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID, HYMNS_EMAIL},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            token = cursor.getString(1);
        }
        cursor.close();

        return token;

    }

    // Returns the raw JSON text saved by saveHymnsSub, or null without a row.
    public String getHymnsAdditionAppInfo()
    {
        String token = null;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID, HYMNS_AdditionalAppData},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            token = cursor.getString(1);
        }
        cursor.close();

        return token;

    }

    // Builds a display label from the "bid" field of the app data JSON. For example,
    // "x.12.offline" gives " 12 months Full off-line" and "x.1.online" gives " 1 month Basic
    // on-line"; with no bid the result is "".
    public String getHymnsDuration()
    {
        String jsonString = getHymnsAdditionAppInfo();
        String result = "";
        try
        {
            JSONObject jsonAppInfo = new JSONObject( jsonString );
            if (jsonAppInfo.has("bid"))
            {
                String bundleID = jsonAppInfo.getString("bid");

                // ".12" must be tested before ".1", because any bid containing ".12" also contains
                // ".1" and would otherwise be labelled one month.
                if (bundleID.contains(".12"))
                {
                    result = " 12 months";
                }
                else if (bundleID.contains(".3"))
                {
                    result = " 3 months";
                }
                else if (bundleID.contains(".1"))
                {
                    result = " 1 month";
                }

                // The access label is appended to any duration found; a bid with neither marker
                // keeps only the duration, or "" if that was also missing.
                if (bundleID.contains(".offline"))
                {
                    result += " Full off-line";
                }
                else if (bundleID.contains(".online"))
                {
                    result += " Basic on-line";
                }

            }

        }
        catch (JSONException e)
        {
            // Malformed JSON is logged and the method returns "".
            e.printStackTrace();
        }

        return result;

    }

    // A bid containing "android" gives one store label and any other bid the other label; with no
    // bid, or on bad JSON, the result is "".
    public String getHymnsSubProvider()
    {
        String jsonString = getHymnsAdditionAppInfo();
        String result = "";
        try
        {
            JSONObject jsonAppInfo = new JSONObject( jsonString );
            if (jsonAppInfo.has("bid"))
            {
                String bundleID = jsonAppInfo.getString("bid");

                if (bundleID.contains("android"))
                {
                    result = " (Google Play)";
                }
                else result = " (Apple iTunes)";
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    // Stored login token, or null when no hymns row exists.
    public String getHymnsToken()
    {
        String token = null;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID, HYMNS_TOKEN},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            token = cursor.getString(1);
        }
        cursor.close();

        return token;

    }


    // Stored hymns end as saved through tableDate, or 0 without a row; getSubTo compares it with
    // the main subscription end.
    public long getHymnsSubTo()
    {
        long dateTo = 0;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID, HYMNS_TO},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            dateTo = cursor.getLong(1);
        }
        cursor.close();

        return dateTo;

    }

    // Stored hymns title, or null when no hymns row exists.
    public String getHymnsTitle()
    {
        String token = null;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID, HYMNS_TITLE},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            token = cursor.getString(1);
        }
        cursor.close();

        return token;

    }

    // The id column is integer-typed but read as text, so a stored 42 comes back as "42"; the
    // result is null without a row.
    public String getHymnsID()
    {
        String hymnsID = null;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID, HYMNS_ID},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0)
        {
            hymnsID = cursor.getString(1);
        }
        cursor.close();

        return hymnsID;

    }


    // Upserts only the email column, so the other hymns fields keep their values; on a first
    // insert they start as NULL.
    public void saveHymnsEmail(String hymnsEmail)
    {
        ContentValues cv = new ContentValues();

        cv.put(HYMNS_EMAIL, hymnsEmail);

        long count;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        count = cursor.getCount();
        cursor.close();
        if (count != 0 )
        {
            infoDB.update(HYMNSLOGINS_TABLE, cv, _ID + " = ?",
                    new String[] { String.valueOf(1) });
        }
        else
        {
            cv.put(_ID, 1);
            infoDB.insert(HYMNSLOGINS_TABLE, null, cv);
        }
    }

    // Like saveHymnsEmail but for the token; the other columns are left as they are.
    public void saveHymnsToken(String hymnsToken)
    {
        ContentValues cv = new ContentValues();

        cv.put(HYMNS_TOKEN, hymnsToken);

        long count;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        count = cursor.getCount();
        cursor.close();
        if (count != 0 )
        {
            infoDB.update(HYMNSLOGINS_TABLE, cv, _ID + " = ?",
                    new String[] { String.valueOf(1) });
        }
        else
        {
            cv.put(_ID, 1);
            infoDB.insert(HYMNSLOGINS_TABLE, null, cv);
        }
    }

    // Upserts the subscription fields of the hymns row but not the email or token, so a login
    // saved earlier survives. The dates go through tableDate, like in save.
    public void saveHymnsSub(int hymnsID, long from, long to,int hymnsPubID, int status, int subCreatedBy, String title, String additionalAppData)
    {
        long dbFrom = BibleReadingCommon.tableDate(from);
        long dbTo = BibleReadingCommon.tableDate(to);
        ContentValues cv = new ContentValues();

        cv.put(HYMNS_ID, hymnsID);
        cv.put(HYMNS_FROM, dbFrom);
        cv.put(HYMNS_TO, dbTo);
        cv.put(HYMNS_PUB_ID, hymnsPubID);
        cv.put(HYMNS_STATUS, status);
        cv.put(HYMNS_SUB_CREATED_BY, subCreatedBy);
        cv.put(HYMNS_TITLE, title);
        cv.put(HYMNS_AdditionalAppData, additionalAppData);

        long count;
        Cursor cursor = infoDB.query(HYMNSLOGINS_TABLE, new String[] {_ID},
                _ID + " = ?", new String[] { String.valueOf("1") }, null, null, null);
        cursor.moveToFirst();

        count = cursor.getCount();
        cursor.close();
        if (count != 0 )
        {
            infoDB.update(HYMNSLOGINS_TABLE, cv, _ID + " = ?",
                    new String[] { String.valueOf(1) });
        }
        else
        {
            cv.put(_ID, 1);
            infoDB.insert(HYMNSLOGINS_TABLE, null, cv);
        }
    }
}
