/*
 * Gives the app one shared access point to a bundled SQLite database of readings, daily prayer
 * sets, contributors, contents, additional material and feed records. On first construction it
 * copies the database from the app assets unless a large enough file is already on the device,
 * opens one writable connection and makes sure the feed table exists; every later query and write
 * goes through that connection. Read methods build SQL from the column-name constants and either
 * return cursors already moved to their first row or build model objects from them, and several
 * pick their table from the mode reported by BibleReadingCommon. Save methods check for a ZID_ and
 * then update or insert, and the psalm helpers join a CSV asset of psalms per day with the reading
 * table. initInstance must run before getInstance returns a usable object.
 */
package com.melrevia.biblereadinglibrary.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import au.com.bytecode.opencsv.CSVReader;

// This class serves the role of Data Access Object
public class DatabaseControl extends SQLiteOpenHelper {

	// Table names
	public static final String ZFEEDITEMS_TABLE = "ZFEEDITEMS";
	public static final String ZONTHISDATA_TABLE = "ZONTHISDATA";
	public static final String ZCONTENTS_TABLE = "ZCONTENTS";
	public static final String ZADDITIONALMATERIAL_TABLE = "ZADDITIONALMATERIAL";
	public static final String ZCONTRIBUTORS_TABLE = "ZCONTRIBUTORS";

	// Table column names
	public static final String Z_PK = "Z_PK";
	public static final String Z_ENT = "Z_ENT";
	public static final String Z_OPT = "Z_OPT";
	public static final String ZID_ = "ZID_";
	public static final String ZDATE_ = "ZDATE_";
	public static final String ZENDDATE_ = "ZENDDATE_";
	public static final String ZSTARTDATE_ = "ZSTARTDATE_";
	public static final String ZCOMPLETED_ = "ZCOMPLETED_";
	public static final String ZDURATION_ = "ZDURATION_";
	public static final String ZCONTRIBUTOR_ = "ZCONTRIBUTOR_";
	public static final String ZTITLE_ = "ZTITLE_";
	public static final String ZTHEDATA_ = "ZTHEDATA_";
	/**
	 * Points at the column ZSQLFILENAME_, so the constant name and the stored column name differ;
	 * the feed table built in the constructor uses this same column.
	 */
	public static final String ZFILENAME_ = "ZSQLFILENAME_";
	/**
	 * Holds the same column name as ZID_, so both constants address one column.
	 */
	public static final String ZGUID_ = "ZID_";
	public static final String ZCSSFAMILY_ = "ZCSSFAMILY_";
	public static final String ZOTHERDATEINFO_ = "ZOTHERDATEINFO_";
	public static final String ZREF_ = "ZREF_";
	public static final String ZBIOG_ = "ZBIOG_";
	public static final String ZINITIAL_ = "ZINITIAL_";
	public static final String ZSORTORDER_ = "ZSORTORDER_";
	public static final String ZREAD_ = "ZREAD_";
	public static final String ZHTMLSTRING_ = "ZHTMLSTRING_";

	/**
	 * Application context used to open assets, find the database path and data folder, load
	 * favourites and check the subscription.
	 */
	private Context mainContext;
	/**
	 * Serves both as the asset file name copied by deployDatabase and as the database name on the
	 * device, so the two must match.
	 */
	private String mDatabaseName;
	/**
	 * One writable connection opened by the constructor after the asset copy; every query, insert
	 * and update in this class runs on it, and this class never calls close on it.
	 */
	private SQLiteDatabase readingDB;
	
	/**
	 * Single shared instance, null until initInstance runs.
	 */
	private static DatabaseControl instance = null;
	
	/**
	 * Only the first call builds the instance; later calls return at once and ignore their
	 * arguments, so a different name or version passed later has no effect.
	 */
	public static void initInstance(Context context, String sqlDatabaseName, int schemaVersion) {
		if (instance == null)
		{
			instance = new DatabaseControl(context, sqlDatabaseName, schemaVersion);
		}
	}
	
	/**
	 * Returns null before initInstance has been called.
	 */
	public static DatabaseControl getInstance() {
	    return instance;
	}
	
	/**
	 * Copies the bundled database if needed, then opens the shared connection and creates
	 * ZFEEDITEMS if it is absent, so the feed methods work whatever the asset holds. The copy must
	 * come first so that the connection opens the copied file.
	 */
	private DatabaseControl(Context context, String sqlDatabaseName, int schemaVersion) {
		super(context, sqlDatabaseName, null, schemaVersion);
		this.mainContext = context;
		mDatabaseName = sqlDatabaseName;
		
		try {
			createDatabase();
		} catch (IOException e) {
			// Only an IOException is caught here; createDatabase turns deployment failures into an
			// Error, which passes through this constructor.
			e.printStackTrace();
		}
		
		readingDB = this.getWritableDatabase();
		// ZID_ is an autoincrement key, but saveFeed inserts it explicitly from the feed GUID;
		// ZDATE_ holds milliseconds from Date.getTime, and ZCOMPLETED_ is written as 0 by saveFeed
		// and 1 by feedCompleted.
		String sqlDataStore = "create table if not exists ZFEEDITEMS ("
				+ "ZID_ integer primary key autoincrement,"
				+ "ZDATE_ integer not null,"
				+ "ZCOMPLETED_ integer not null," + "ZSQLFILENAME_ text not null" + ")";
		readingDB.execSQL(sqlDataStore);
	}

	/**
	 * Left empty because the schema comes from the copied asset; SQLiteOpenHelper still calls this
	 * when it creates a brand-new file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Does nothing, so raising schemaVersion changes no table here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Copies the asset only when checkDatabaseExists reports no usable file, so an existing
	 * database, with its feed records, is kept across launches.
	 */
	public void createDatabase() throws IOException {
		boolean dbExists = this.checkDatabaseExists(mainContext);

		if (!dbExists) {
			try {
				this.deployDatabase();
			} catch (Exception exc) {
				// Any failure that escapes deployDatabase, such as an error while closing its
				// streams, is rethrown as an Error rather than an IOException.
				throw new Error("Error: Could not deploy database."
						+ exc.toString());
			}
		}
	}

	// Check if the database exists to avoid re-copying the file each time you
	// open the application.
	// @return true if it exists, false if it doesn't
	public boolean checkDatabaseExists(Context conContext) {
		boolean dbExist = false;

		try {
			// Check size is not a tiny default count (8192)
			File dbFile = new File(conContext.getDatabasePath(mDatabaseName)
					.getPath());
			dbExist = dbFile.exists();
			if (dbExist) {
				// A file of 8192 bytes or less counts as missing; for example a 4096-byte file is
				// treated as absent and overwritten by the asset copy.
				if (dbFile.length() > 8192) {
					dbExist = true;
				} else {
					dbExist = false;
				}
			}

		} catch (SQLiteException exc) {
			exc.printStackTrace();

		}
		return dbExist;
	}
	
	/**
     * Checks the database and deletes any old versions of the SQLite files
     */
    public void deleteOldDatabases()
    {
    	// Deletes every file in the databases folder whose name contains ".sqlite", except the
    	// current database and its "-journal", "-wal" and "-shm" files. With the name "a.sqlite", a
    	// file "b.sqlite" is deleted.
    	final String dataPath = mainContext.getApplicationInfo().dataDir + "/databases";
        final File dataDir = new File(dataPath);
        File[] databaseFiles = dataDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(".sqlite");
            }
        });
        for (int i = 0; i < databaseFiles.length; i++) {
            File sqliteFile = databaseFiles[i];
            String sqliteFileName = sqliteFile.getName();
            // Names are compared exactly, so with the name "a.sqlite" the file "a.sqlite-journal"
            // is kept while "a.sqlite.bak" is deleted.
            if (!sqliteFileName.equals(mDatabaseName) && !sqliteFileName.equals(mDatabaseName + "-journal")
                    && !sqliteFileName.equals(mDatabaseName + "-wal") && !sqliteFileName.equals(mDatabaseName + "-shm")) {
                sqliteFile.delete();
            }
        }


    }
	
	/**
	 * Copies the asset named mDatabaseName byte for byte over the helper's database file.
	 * Exceptions inside are logged and the partial file is deleted, so only errors from closing
	 * the streams reach the caller.
	 */
	private void deployDatabase() throws IOException {

		InputStream dbIn = null;
		OutputStream dbOut = null;
		try {
			dbIn = mainContext.getAssets().open(mDatabaseName);// Open the database as an inputstream.

			// Opening the database first makes the helper create the file and reveals its path;
			// closing it before the copy keeps this connection from holding the file while it is
			// overwritten.
			SQLiteDatabase dbConn = this.getWritableDatabase();
			String dbOutFileName = dbConn.getPath();
			dbConn.close();

			dbOut = new FileOutputStream(dbOutFileName);

			byte[] fileBuf = new byte[1024 * 16]; //16K
			int length;
			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// bytes actually read, so the last, shorter chunk is not padded.
			while ((length = dbIn.read(fileBuf, 0, fileBuf.length)) > 0) {
				dbOut.write(fileBuf, 0, length);
			}

			dbOut.flush();
		} catch (Exception excio) {
			excio.printStackTrace();
			// A part-copied file would pass checkDatabaseExists at the next start: remove it so
			// that start copies the asset again.
			mainContext.deleteDatabase(mDatabaseName);
		} finally {
			// Close the streams
			if (dbOut != null)
				dbOut.close();
			// dbIn is null when the asset cannot be opened, and dbOut is null when that or the
			// path lookup fails, so each close is guarded.
			if (dbIn != null)
				dbIn.close();
		}
	}

	/**
	 * Looks up one feed record by ZID_ and returns null when no row matches or the query fails.
	 */
	public BRFFeedItem getFeedForGUID(int GUID) {
		BRFFeedItem result = null;

		try {
			// ZID_ is selected twice, so the row handed to BRFFeedItem has five columns: id, id,
			// date, completed flag and file name, in that order.
			String getResultsQuery = "SELECT " + ZID_ + ", " + ZID_ + ", "
					+ ZDATE_ + ", " + ZCOMPLETED_ + ", " + ZFILENAME_;
			getResultsQuery += " FROM " + ZFEEDITEMS_TABLE;
			getResultsQuery += " WHERE " + ZID_ + " = ?";
			Cursor cursor = readingDB.rawQuery(getResultsQuery,
					new String[] { "" + GUID });

			// moveToFirst puts the cursor on the matching row before BRFFeedItem reads it; with no
			// row the count check skips construction.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				result = new BRFFeedItem(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns feeds not yet marked completed, oldest ZDATE_ first, already on the first row, or
	 * null if the query fails. The caller owns the cursor and must close it.
	 */
	public Cursor getUnprocessedFeeds() {
		Cursor cursor = null;
		try {

			String getResultsQuery = "SELECT " + ZID_ + ", " + ZID_ + ", "
					+ ZDATE_ + ", " + ZCOMPLETED_ + ", " + ZFILENAME_;
			getResultsQuery += " FROM " + ZFEEDITEMS_TABLE;
			getResultsQuery += " WHERE " + ZCOMPLETED_ + " = 0";
			getResultsQuery += " ORDER BY " + ZDATE_;

			cursor = readingDB.rawQuery(getResultsQuery, new String[] {});
			cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}

		return cursor;
	}

	/**
	 * Inserts a new feed or updates the one with the same GUID, writing the completed flag as 0 in
	 * both cases.
	 */
	public void saveFeed(BRFFeedItem feedItem) {
		ContentValues values = new ContentValues();
		values.put(ZID_, feedItem.GUID);
		values.put(ZDATE_, feedItem.FromDate.getTime());
		values.put(ZCOMPLETED_, 0);
		values.put(ZFILENAME_, feedItem.FileName);

		BRFFeedItem existingFeed = this.getFeedForGUID(feedItem.GUID);

		try {
			// An existing row is rewritten only when its stored date differs. For example, saving
			// GUID 7 again with an unchanged date keeps a completed flag of 1, while a new date
			// resets it to 0 through the update.
			if (existingFeed != null) {
				// If the dates are different, update.
				if (existingFeed.FromDate.getTime() != feedItem.FromDate
						.getTime()) {
					readingDB.update(ZFEEDITEMS_TABLE, values, ZID_ + " = ?",
							new String[] { "" + feedItem.GUID });
				}
			} else {
				// ZID_ comes from the feed's GUID, so the row key matches what getFeedForGUID and
				// feedCompleted look up.
				readingDB.insert(ZFEEDITEMS_TABLE, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a feed completed by setting ZCOMPLETED_ to 1; an unknown GUID changes nothing, and
	 * errors are only logged.
	 */
	public void feedCompleted(int feedGUID) {
		ContentValues values = new ContentValues();
		values.put(ZCOMPLETED_, 1);

		BRFFeedItem existingFeed = this.getFeedForGUID(feedGUID);

		try {
			if (existingFeed != null) {
				readingDB.update(ZFEEDITEMS_TABLE, values, ZID_ + " = ?",
						new String[] { "" + feedGUID });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one reading by primary key, or returns null when no row matches. The key is Z_PK,
	 * unlike documentExists and saveDocument, which match on ZID_.
	 */
	public BRFReading getDocument(int GUID) {
		BRFReading result = null;

		Cursor cursor;
		// In the IsDailyPrayer, IsSundayWorship and IsTimeToPray modes the daily set table is read
		// instead, and its full row goes to BRFReading.
		if (BibleReadingCommon.getInstance().IsDailyPrayer() 
				|| BibleReadingCommon.getInstance().IsSundayWorship()
				|| BibleReadingCommon.getInstance().IsTimeToPray()) {
			String getResultsQuery = "SELECT * FROM ZDAILYDATASET";
			getResultsQuery += " WHERE " + Z_PK + " = ?";

			cursor = readingDB.rawQuery(getResultsQuery,
					new String[] { "" + GUID });

			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				Log.d("DAILYPRAYER", "BRFReading(Cursor c): "
						+ cursor.getColumnCount());
			} else {
				result = new BRFReading(cursor);
			}
			cursor.close();
		} else {
			// Twelve-column layout that many reading queries here share: 0 Z_PK, 1 Z_ENT, 2 Z_OPT,
			// 3 ZID_, 4 ZDURATION_, 5 ZDATE_, 6 ZCSSFAMILY_, 7 ZCONTRIBUTOR_, 8 ZOTHERDATEINFO_, 9
			// ZREF_, 10 ZTHEDATA_, 11 ZTITLE_. saveDocument reads a cursor by these positions.
			String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
					+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
					+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
					+ ", " + ZTITLE_;
			getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
			getResultsQuery += " WHERE " + Z_PK + " = ?";

			cursor = readingDB.rawQuery(getResultsQuery,
					new String[] { "" + GUID });

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				if (BibleReadingCommon.getInstance().IsLentAndFreeInLent()) {
					result = new BRFReading(cursor);
					cursor.close();
				}
				else if (BibleReadingCommon.getInstance().IsPsalms()) {
					result = new BRFReading(cursor);
					cursor.close();
				}
				else {
					result = new BRFReading(cursor);
					cursor.close();
				}
			}
			else
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Reports whether ZONTHISDATA already has a row with this ZID_; saveDocument uses it to choose
	 * between update and insert.
	 */
	public boolean documentExists(int GUID) {
		
		Cursor exist = readingDB.rawQuery("SELECT " + ZID_ + " FROM "
				+ ZONTHISDATA_TABLE + " WHERE " + ZID_ + " = ?",
				new String[] { "" + GUID });
		exist.moveToFirst();
		boolean does = false;
		if (exist.getCount() > 0) {
			does = true;
		}
		exist.close();
		
		return does;
	}
	
	/**
	 * Stores one reading from a cursor in the twelve-column layout, keyed on ZID_ at position 3.
	 * Z_PK, Z_ENT and Z_OPT at positions 0 to 2 are not copied, and the cursor must already sit on
	 * the row to save.
	 */
	public void saveDocument(Cursor newData) {
		ContentValues values = new ContentValues();
		values.put(ZDURATION_, newData.getInt(4));
		values.put(ZDATE_, newData.getLong(5));
		values.put(ZCSSFAMILY_, newData.getString(6));
		values.put(ZCONTRIBUTOR_, newData.getString(7));
		values.put(ZOTHERDATEINFO_, newData.getString(8));
		values.put(ZREF_, newData.getString(9));
		values.put(ZTHEDATA_, newData.getString(10));
		values.put(ZTITLE_, newData.getString(11));
		
		// An existing row keeps its ZID_ and has every copied column overwritten; a new row also
		// receives ZID_ so later lookups by id find it.
		if (documentExists(newData.getInt(3))) {
			readingDB.update(ZONTHISDATA_TABLE, values, ZID_ + " = ?",
					new String[] { "" + newData.getInt(3) });
		} else {
			// Not stored yet, so insert it.
			values.put(ZID_, newData.getInt(3));
			readingDB.insert(ZONTHISDATA_TABLE, null, values);
		}
	}

	/**
	 * Finds the nearest earlier reading by Z_PK whose ZOTHERDATEINFO_ begins with "Way in" and
	 * returns its Z_PK, or 0 when there is none.
	 */
	public int findPreviousWayIn(BRFReading currentReading) {
		int resultID = 0;

		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
				+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
				+ ", " + ZTITLE_;
		getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
		// LIKE with a trailing % is a prefix match, and SQLite's LIKE ignores ASCII case, so "way
		// in" in lower case also matches.
		getResultsQuery += " WHERE " + Z_PK + " < ?  AND " + ZOTHERDATEINFO_ + " LIKE ?";
		// Descending order puts the closest earlier match first, so only the first row is read;
		// with the current pk at 50 and matches at 12 and 40, the result is 40.
		getResultsQuery += " ORDER BY " + Z_PK + " DESC";

		Cursor cursor = readingDB.rawQuery(getResultsQuery, new String[] {
				"" + currentReading.pk, "Way in%" });

		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			resultID = cursor.getInt(0);
		}
		cursor.close();

		return resultID;
	}

	/**
	 * Returns the Z_PK of the nearest earlier reading whose ZOTHERDATEINFO_ starts with "Series-";
	 * failing that, it returns the first column of the nearest row at or before the current ZID_
	 * whose BRFReading reports isSeries, and 0 when both searches fail.
	 */
	public int findPreviousSeries(BRFReading currentReading) {
		int resultID = 0;

		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
				+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
				+ ", " + ZTITLE_;
		getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
		getResultsQuery += " WHERE " + Z_PK + " < ?  AND " + ZOTHERDATEINFO_ + " LIKE ?";
		getResultsQuery += " ORDER BY " + Z_PK + " DESC";

		Cursor cursor = readingDB.rawQuery(getResultsQuery, new String[] {
				"" + currentReading.pk, "Series-%" });

		cursor.moveToFirst();
		
		if (cursor.getCount() > 0) {
			resultID = cursor.getInt(0);
			cursor.close();
		}
		else {
			cursor.close();
			try {
				// Check to see if we find a series marker.
				getResultsQuery = "SELECT * FROM "
						+ ZONTHISDATA_TABLE + " WHERE " + ZID_ + " <= ? ";
				// This fallback steps by ZID_ rather than Z_PK and includes the current reading
				// itself through <=, testing rows in descending order until one is a series.
				getResultsQuery += " ORDER BY " + ZID_ + " DESC";
				
				cursor = readingDB.rawQuery(getResultsQuery, new String[] {
						"" + currentReading.id });
				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					while (cursor.isAfterLast() == false) {
						BRFReading reading = new BRFReading(cursor);

						if (reading.isSeries()) {
							// With SELECT * this is column 0 in the table's own column order, not
							// a fixed layout position.
							resultID = cursor.getInt(0);
							break;
						}

						cursor.moveToNext();
					}
				}
				cursor.close();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		return resultID;
	}

	/**
	 * Returns the HTML stored for one daily prayer id in ZHTMLDATA, or an empty string when no row
	 * has that ZIDNO.
	 */
	public String getHTMLForDPIDNO(int idno) {
		String html = "";

		Cursor cursor;
		String getResultsQuery = "SELECT * FROM ZHTMLDATA";
		getResultsQuery += " WHERE ZIDNO = ?";

		cursor = readingDB.rawQuery(getResultsQuery, new String[] { "" + idno });

		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			Log.d("DAILYPRAYER", "BRFReading(Cursor c): "
					+ cursor.getColumnCount());
		} else {
			// Position 4 of SELECT * is taken as the HTML, so the result depends on the table's
			// column order.
			html = cursor.getString(4);

		}
		cursor.close();
		
		// Each newline becomes a space, so "a\nb" gives "a b"; carriage returns are left as they
		// are.
		html = html.replaceAll("[\n]", " ");
		
		return html;
	}

	/**
	 * Fills the six HTML fields of the given object from its six ids, one ZHTMLDATA query each; an
	 * id with no row leaves an empty string.
	 */
	public void getDPData(DailyPrayerData dailyPrayerData) {
		dailyPrayerData.morningContemporaryHtml = getHTMLForDPIDNO(dailyPrayerData.morningContemporary);
		dailyPrayerData.morningTraditionalHtml = getHTMLForDPIDNO(dailyPrayerData.morningTraditional);
		dailyPrayerData.eveningContemporaryHtml = getHTMLForDPIDNO(dailyPrayerData.eveningContemporary);
		dailyPrayerData.eveningTraditionalHtml = getHTMLForDPIDNO(dailyPrayerData.eveningTraditional);
		dailyPrayerData.nightContemporaryHtml = getHTMLForDPIDNO(dailyPrayerData.nightContemporary);
		dailyPrayerData.nightTraditionalHtml = getHTMLForDPIDNO(dailyPrayerData.nightTraditional);
	}
	
	/**
	 * Returns readings for a date range, already on the first row, or null on any exception. The
	 * mode picks the branch, and in the default mode an empty range falls back through wider
	 * queries that end with the earliest reading.
	 */
	public Cursor getOnThisData(long from, long to) {
		Cursor cursor = null;
		try {
			// Psalms mode returns every reading in the range in no stated order, with ZID_
			// repeated as _id at position 12.
			if (BibleReadingCommon.getInstance().IsPsalms()) {
				String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
						+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
						+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
						+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
				getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
				getResultsQuery += " WHERE " + ZDATE_ + " >= ? AND "
						+ ZDATE_ + " <= ?";

				cursor = readingDB
						.rawQuery(
								getResultsQuery,
								new String[] { "" + from, "" + to });
				
				cursor.moveToFirst();
			}
			else if (BibleReadingCommon.getInstance().IsDailyPrayer() 
				|| BibleReadingCommon.getInstance().IsSundayWorship()
				|| BibleReadingCommon.getInstance().IsTimeToPray()) {
				// These modes read the daily set table by ZDATE, without a trailing underscore,
				// using SELECT *; an empty result is only logged and returned as it is.
				String getResultsQuery = "SELECT * FROM ZDAILYDATASET";
				getResultsQuery += " WHERE ZDATE >= ? AND ZDATE <= ?";

				cursor = readingDB.rawQuery(getResultsQuery, new String[] {
						"" + from, "" + to });

				cursor.moveToFirst();
				if (cursor.getCount() == 0) {
					Log.d("DAILYPRAYER", "BRFReading(Cursor c): "
							+ cursor.getColumnCount());
				}
			} else {
				// Default mode uses the twelve-column layout with no _id alias.
				String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
						+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
						+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
						+ ", " + ZTITLE_;
				getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
				// Column list and table, reused by the fallback queries below
				String selectFromTable = getResultsQuery;
				getResultsQuery += " WHERE " + ZDATE_ + " >= ? AND "
						+ ZDATE_ + " <= ?";

				// subscriptionIsValid matters only together with IsLentReflections just below.
				SubscriptionHandling subsHandling = new SubscriptionHandling();
				subsHandling.setContext(mainContext);
				boolean subscriptionIsValid = subsHandling.subscriptionValid();
				
				if (BibleReadingCommon.getInstance().IsLentReflections() 
					&& !subscriptionIsValid) {
					// Without a valid subscription, only a fixed Lent date is shown
					from = 510019200L;
					// from and to are this call's own parameters, so narrowing them changes only
					// this call's queries, including the first fallback, which uses to.
					to = 510019200L;
				}

				cursor = readingDB
						.rawQuery(
								getResultsQuery,
								new String[] { "" + from, "" + to });

				cursor.moveToFirst();
				// First fallback: the latest reading dated at or before to. For example, with
				// readings on days 10 and 20 and a range of 12 to 15, this returns the day-10
				// reading.
				if (cursor.getCount() == 0) {
					cursor.close();
					getResultsQuery = selectFromTable + " WHERE ZDATE_ <= ? ORDER BY ZDATE_ DESC LIMIT 1";
					cursor = readingDB
							.rawQuery(getResultsQuery,
									new String[] { "" + to});
					
					cursor.moveToFirst();
					// Second fallback, used when nothing is dated at or before to: the bound now
					// comes from SecureDatabase.getTo() rather than the range.
					if (cursor.getCount() == 0) {
						if (BibleReadingCommon.getInstance().IsLentReflections()) {
							String dateDirection = "ASC";
							// SimpleDateFormat parses in the device's default time zone, so the
							// threshold moves with that zone.
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							try {
								Date firstLentDate = df.parse("2014-04-20 00:00:00");
								if (from > firstLentDate.getTime()) {
									// Lent is in the past
									dateDirection = "DESC";
								}

								// With <= getTo() and LIMIT 1, ASC yields the earliest reading not
								// after that bound and DESC the latest one.
								String go = selectFromTable + " WHERE ZDATE_ <= ? ORDER BY ZDATE_ " + dateDirection + " LIMIT 1";
								cursor.close();
								cursor = readingDB
										.rawQuery(go,
												new String[] { "" + SecureDatabase.getInstance().getTo()});
								cursor.moveToFirst();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						else if (BibleReadingCommon.getInstance().IsAdventReflections()) {
							String dateDirection = "ASC";
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							try {
								// Same rule as the Lent branch above, with its own threshold, compared
								// in table seconds.
								Date firstAdventDate = df.parse("2015-12-24 00:00:00");
								if (from > BibleReadingCommon.tableDate(firstAdventDate.getTime())) {
									// Advent is in the past
									dateDirection = "DESC";
								}

								String go = selectFromTable + " WHERE ZDATE_ <= ? ORDER BY ZDATE_ " + dateDirection + " LIMIT 1";
								cursor.close();
								cursor = readingDB
										.rawQuery(go,
												new String[] { "" + SecureDatabase.getInstance().getTo()});
								cursor.moveToFirst();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						else {
							// Find the last entry up to the secure database's end date
							cursor.close();
							getResultsQuery = selectFromTable + " WHERE ZDATE_ <= ? ORDER BY ZDATE_ DESC LIMIT 1";
							cursor = readingDB
									.rawQuery(getResultsQuery,
											new String[] { "" + SecureDatabase.getInstance().getTo()});
							
							cursor.moveToFirst();
							
							// Fall back to the first reading
							if (cursor.getCount() == 0) {
								cursor.close();
								getResultsQuery = selectFromTable + " ORDER BY ZDATE_ ASC LIMIT 1";
								cursor = readingDB
										.rawQuery(getResultsQuery,
												new String[] { });
								
								cursor.moveToFirst();
							}
						}
					}
					
					// Runs after every second-fallback branch, so a Lent or Advent query that
					// found nothing, or one skipped by a ParseException, still ends on the
					// earliest reading.
					if (cursor.getCount() == 0) {
						// Just get the first reading
						cursor.close();
						getResultsQuery = selectFromTable + " ORDER BY ZDATE_ ASC LIMIT 1";
						cursor = readingDB
								.rawQuery(getResultsQuery,
										new String[] { });
						
						cursor.moveToFirst();
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including one raised in SecureDatabase or SubscriptionHandling, makes
			// the result null.
			e.printStackTrace();
			cursor = null;
		}

		return cursor;
	}
	
	/**
	 * Returns readings in the date range whose ZREF_ contains filter anywhere, with ZID_ as _id; %
	 * and _ inside filter act as LIKE wildcards.
	 */
	public Cursor getOnThisDataFiltered(long from, long to, String filter) {
		// Filters on the reading reference
		Cursor cursor = null;
		
		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
				+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
				+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
		getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
		getResultsQuery += " WHERE " + ZDATE_ + " >= ? AND "
				+ ZDATE_ + " <= ? AND " + ZREF_ + " LIKE ?" ;

		cursor = readingDB
				.rawQuery(
						getResultsQuery,
						new String[] { "" + from, "" + to, "%" + filter + "%" });
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Returns the ZAUDIOCHAPTER rows for one ZID_, with Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_,
	 * ZSTARTTIME_ and ZNAME_ at positions 0 to 6, on the first row. == is SQLite's equality
	 * operator, the same as =.
	 */
	public Cursor getAudioDataWithID(int id) {
		Cursor cursor = null;
		
		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", "
				+ "ZSTARTTIME_" + ", " + "ZNAME_";
		getResultsQuery += " FROM " + "ZAUDIOCHAPTER";
		getResultsQuery += " WHERE " + ZID_ + " == ?";

		cursor = readingDB.rawQuery(getResultsQuery, new String[] { "" + id });

		cursor.moveToFirst();

		return cursor;
	}
	
	/**
	 * Same twelve columns plus _id for the reading with this ZID_; the cursor may be empty, and
	 * the caller must close it.
	 */
	public Cursor getOnThisDataWithID(int id) {
		Cursor cursor = null;
		
		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
				+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
				+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
		getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
		getResultsQuery += " WHERE " + ZID_ + " == ?";

		cursor = readingDB.rawQuery(getResultsQuery, new String[] { "" + id });

		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Exact title match; every reading with that title is returned.
	 */
	public Cursor getOnThisDataWithTitle(String title) {
		Cursor cursor = null;

		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
				+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
				+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
		getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
		getResultsQuery += " WHERE " + ZTITLE_ + " == ?";

		cursor = readingDB.rawQuery(getResultsQuery, new String[] { title });

		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Returns the readings whose ZID_ equals any of the given ids, with one placeholder per id.
	 */
	public Cursor getOnThisDataWithIDNumbers(ArrayList<String> ids) {
		Cursor cursor = null;

		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
				+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
				+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
		getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
		
		String whereClause = "";
		for (String id : ids) {
			// For ids "5" and "9" this builds "ZID_ == ? OR ZID_ == ? OR ", trimmed below to "ZID_
			// == ? OR ZID_ == ?" with arguments 5 and 9; a repeated id still returns its row once.
			whereClause += ZID_ + " == ? OR ";
		}
		
		// Drop the trailing " OR "
		if (whereClause.length() > 4)
			whereClause = whereClause.substring(0, whereClause.length() - 4);

		// An empty id list selects every row
		if (whereClause.length() > 0)
			getResultsQuery += " WHERE " + whereClause;

		// Arguments follow the list order and match the placeholders one for one; the row order is
		// not fixed, because there is no ORDER BY.
		String[] args = ids.toArray(new String[ids.size()]);
		cursor = readingDB.rawQuery(getResultsQuery, args);

		cursor.moveToFirst();

		return cursor;
	}

	/**
	 * Returns the highest ZID_ in ZONTHISDATA, read from position 3 of the first row of a
	 * descending scan.
	 */
	public int getOnThisDataLatestID() {
		int id = 0;
		Cursor cursor = null;
		
		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + " " + ZID_ + " as _id";
		getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
		getResultsQuery += " ORDER BY " + ZID_ + " DESC";

		cursor = readingDB.rawQuery(getResultsQuery, new String[] { });

		cursor.moveToFirst();
		
		id = cursor.getInt(3);
		cursor.close();

		return id;
	}
	
	/**
	 * Returns range rows on the first row. Daily modes read the daily set table with _id taken
	 * from ZSETID and no ORDER BY; other modes return the twelve-column reading layout plus _id,
	 * ascending by ZDATE_.
	 */
	public Cursor getOnThisDataDateOrdered(long from, long to) {
		Cursor cursor = null;
		if (BibleReadingCommon.getInstance().IsDailyPrayer() 
				|| BibleReadingCommon.getInstance().IsSundayWorship() 
				|| BibleReadingCommon.getInstance().IsTimeToPray()) {
			// Daily layout: 0 Z_PK, 1 Z_ENT, 2 Z_OPT, 3 to 8 the six evening, morning and night
			// columns, contemporary before traditional, 9 ZSETID, 10 ZDATE, 11 ZDATESTR, 12 _id.
			String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + "ZEVENINGCONTEMPORARY" + ", " + "ZEVENINGTRADITIONAL" + ", " 
				+ "ZMORNINGCONTEMPORARY" + ", " + "ZMORNINGTRADITIONAL" + ", " 
				+ "ZNIGHTCONTEMPORARY" + ", " + "ZNIGHTTRADITIONAL" + ", "
				+ "ZSETID" + ", " + "ZDATE" + ", " + "ZDATESTR" + ", " + " " + "ZSETID" + " as _id";
			getResultsQuery += " FROM " + "ZDAILYDATASET";
			getResultsQuery += " WHERE ZDATE >= ? AND ZDATE <= ?";

			cursor = readingDB.rawQuery(getResultsQuery, new String[] { "" + from, "" + to });

			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				Log.d("DAILYPRAYER", "BRFReading(Cursor c): " + cursor.getColumnCount());
			}
		}
		else {
			String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
				+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
				+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
			getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
			getResultsQuery += " WHERE " + ZDATE_ + " >= ? AND "
				+ ZDATE_ + " <= ?";
			getResultsQuery += " ORDER BY " + ZDATE_;

			cursor = readingDB
				.rawQuery(
						getResultsQuery,
						new String[] { "" + from, "" + to });

			cursor.moveToFirst();
		}

		return cursor;
	}
	
	/**
	 * Same as getOnThisDataDateOrdered in the daily branch, which stays unordered, while the
	 * reading branch sorts by ZDATE_ descending, newest first.
	 */
	public Cursor getOnThisDataDateReverseOrdered(long from, long to) {
		Cursor cursor = null;
		
		if (BibleReadingCommon.getInstance().IsDailyPrayer() 
				|| BibleReadingCommon.getInstance().IsSundayWorship() 
				|| BibleReadingCommon.getInstance().IsTimeToPray()) {
			String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + "ZEVENINGCONTEMPORARY" + ", " + "ZEVENINGTRADITIONAL" + ", " 
				+ "ZMORNINGCONTEMPORARY" + ", " + "ZMORNINGTRADITIONAL" + ", "
				+ "ZNIGHTCONTEMPORARY" + ", " + "ZNIGHTTRADITIONAL" + ", "
				+ "ZSETID" + ", " + "ZDATE" + ", " + "ZDATESTR" + ", " + " " + "ZSETID" + " as _id";
			getResultsQuery += " FROM " + "ZDAILYDATASET";
			getResultsQuery += " WHERE ZDATE >= ? AND ZDATE <= ?";

			cursor = readingDB.rawQuery(getResultsQuery, new String[] { "" + from, "" + to });
			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				Log.d("DAILYPRAYER", "BRFReading(Cursor c): " + cursor.getColumnCount());
			}
		}
		else {
			String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
					+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
					+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
					+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
			getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
			getResultsQuery += " WHERE " + ZDATE_ + " >= ? AND "
					+ ZDATE_ + " <= ?";
			getResultsQuery += " ORDER BY " + ZDATE_ + " DESC";

			cursor = readingDB
					.rawQuery(
							getResultsQuery,
							new String[] { "" + from, "" + to });

			cursor.moveToFirst();
		}
		
		return cursor;
	}
	
	/**
	 * Returns the readings in the range by one contributor, oldest first; the name must equal
	 * ZCONTRIBUTOR_ exactly, unlike the substring match in getContributor.
	 */
	public Cursor getOnThisDataForContributor(String contributor, long from, long to) {
		Cursor cursor = null;
		
		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
				+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
				+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
		getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
		getResultsQuery += " WHERE " + ZCONTRIBUTOR_ + " = ? AND " + ZDATE_ + " >= ? AND "
				+ ZDATE_ + " <= ?";
		getResultsQuery += " ORDER BY " + ZDATE_;

		cursor = readingDB
				.rawQuery(
						getResultsQuery,
						new String[] { contributor, "" + from, "" + to });

		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Lists the distinct contributor names dated in the range, then replaces that cursor with one
	 * biography row per name from getContributor, merged in name order.
	 */
	public Cursor getContributors(long from, long to) {
		Cursor cursor = null;
		
		String getResultsQuery = "SELECT DISTINCT " + ZCONTRIBUTOR_ + " FROM "
				+ ZONTHISDATA_TABLE + " WHERE " + ZDATE_ + " >= ? AND "
				+ ZDATE_ + " <= ?"
				+ " ORDER BY " + ZCONTRIBUTOR_;

		cursor = readingDB
				.rawQuery(
						getResultsQuery,
						new String[] { "" + from, "" + to });

		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			// One slot per distinct name; a name with no biography row leaves an empty cursor in
			// its slot, so the merged count can be below the number of names.
			Cursor[] combinedCursor = new Cursor[cursor.getCount()];
			int index = 0;
			while (cursor.isAfterLast() == false) {
				// getContributor matches by substring and keeps the highest ZID_, so a name
				// contained in a longer one may return the longer name's row.
				combinedCursor[index] = getContributor(cursor.getString(0));
				++index;
				cursor.moveToNext();
			}

			cursor.close();
			cursor = new MergeCursor(combinedCursor);
		}

		// With no names in the range, the original one-column cursor of names is returned, so
		// callers get different column sets in the two cases.
		return cursor;
	}
	
	/**
	 * Puts the contributor's biography row above their readings in the range; the two parts have
	 * different columns, so positions mean different things after the biography row.
	 */
	public Cursor getCombinedContributor(String contributor, long from, long to) {
		Cursor[] cursors = { getContributor(contributor), 
				getOnThisDataForContributor(contributor, from, to) };
		
		Cursor cursor = new MergeCursor(cursors);
		
		return cursor;
	}
	
	/**
	 * Returns at most one contributor row: the highest ZID_ whose name contains contributor, with
	 * Z_PK, Z_ENT, Z_OPT, ZID_, ZBIOG_, ZCONTRIBUTOR_, ZINITIAL_, ZSORTORDER_ and _id.
	 */
	public Cursor getContributor(String contributor) {
		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZBIOG_ + ", " + ZCONTRIBUTOR_ + ", " + ZINITIAL_
				+ ", " + ZSORTORDER_
				+ ", " + " " + ZID_ + " as _id";
		getResultsQuery += " FROM " + ZCONTRIBUTORS_TABLE;
		getResultsQuery += " WHERE " + ZCONTRIBUTOR_ + " LIKE ?";
		getResultsQuery += " ORDER BY " + ZID_ + " DESC";
		getResultsQuery += " LIMIT " + "1";

		Cursor cursor = readingDB.rawQuery(getResultsQuery,
				new String[] { "%" + contributor + "%" });
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * Reports whether a contributor with this ZID_ is stored, so saveContributor can choose
	 * between update and insert.
	 */
	public boolean contributorExists(int GUID) {
		
		Cursor exist = readingDB.rawQuery("SELECT " + ZID_ + " FROM "
				+ ZCONTRIBUTORS_TABLE + " WHERE " + ZID_ + " = ?",
				new String[] { "" + GUID });
		exist.moveToFirst();
		boolean does = false;
		if (exist.getCount() > 0) {
			does = true;
		}
		exist.close();
		
		return does;
	}
	
	/**
	 * Stores a contributor from a cursor in getContributor's layout, reading ZID_ at position 3
	 * and the fields at positions 4 to 7.
	 */
	public void saveContributor(Cursor newData) {
		ContentValues values = new ContentValues();
		values.put(ZBIOG_, newData.getString(4));
		values.put(ZCONTRIBUTOR_, newData.getString(5));
		values.put(ZINITIAL_, newData.getString(6));
		values.put(ZSORTORDER_, newData.getString(7));
		
		if (contributorExists(newData.getInt(3))) {
			readingDB.update(ZCONTRIBUTORS_TABLE, values, ZID_ + " = ?",
					new String[] { "" + newData.getInt(3) });
		} else {
			// Not stored yet, so insert it.
			values.put(ZID_, newData.getInt(3));
			readingDB.insert(ZCONTRIBUTORS_TABLE, null, values);
		}
	}

	/**
	 * Returns the favourited items in id order. Each favourite's "id" becomes a bound argument in
	 * an IN list, matched against ZSETID in daily modes and against ZID_ otherwise.
	 */
	public Cursor getOnThisDataBookmarks() {
		JSONArray favs =  BibleReadingCommon.loadFavouriteData(mainContext);

		StringBuilder sql = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();

		if (BibleReadingCommon.getInstance().IsDailyPrayer() 
				|| BibleReadingCommon.getInstance().IsSundayWorship() 
				|| BibleReadingCommon.getInstance().IsTimeToPray()) {
			sql.append("ZSETID IN (");	
		}
		else {
			sql.append(ZID_ + " IN (");
		}
		
		String separator = "";
		// For favourites with ids "3" and "8" the clause grows to "ZID_ IN (?,?" with arguments 3
		// and 8; the separator is empty only before the first placeholder.
		for (int i = 0; i < favs.length(); i++) {
			try {
				JSONObject object = favs.getJSONObject(i);
				sql.append(separator + "?");
				
				selectionArgs.add(object.getString("id"));
				
				separator =",";
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// With no favourites the clause is IN (), which SQLite accepts and which matches no row,
		// so the cursor is empty.
		sql.append(")");
		
		String sqlString = sql.toString();
		
		String[] sqlArgs = selectionArgs.toArray(new String[0]);

		Cursor cursor;
		
		// The mode is checked again so that the table and column layout agree with the IN column
		// chosen above.
		if (BibleReadingCommon.getInstance().IsDailyPrayer() 
				|| BibleReadingCommon.getInstance().IsSundayWorship() 
				|| BibleReadingCommon.getInstance().IsTimeToPray()) {
			String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + "ZEVENINGCONTEMPORARY" + ", " + "ZEVENINGTRADITIONAL" + ", " 
				+ "ZMORNINGCONTEMPORARY" + ", " + "ZMORNINGTRADITIONAL" + ", "
				+ "ZNIGHTCONTEMPORARY" + ", " + "ZNIGHTTRADITIONAL" + ", "
				+ "ZSETID" + ", " + "ZDATE" + ", " + "ZDATESTR" + ", " + " " + "ZSETID" + " as _id";
			getResultsQuery += " FROM " + "ZDAILYDATASET";
			getResultsQuery += " WHERE " + sqlString;
			getResultsQuery += " ORDER BY ZSETID";

			cursor = readingDB.rawQuery(getResultsQuery, sqlArgs);

			cursor.moveToFirst();
		}
		else {
			String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
					+ Z_OPT + ", " + ZID_ + ", " + ZDURATION_ + ", " + ZDATE_ + ", " + ZCSSFAMILY_
					+ ", " + ZCONTRIBUTOR_ + ", " + ZOTHERDATEINFO_ + ", " + ZREF_ + ", " + ZTHEDATA_
					+ ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
			getResultsQuery += " FROM " + ZONTHISDATA_TABLE;
			getResultsQuery += " WHERE " + sqlString;
			getResultsQuery += " ORDER BY " + ZID_;
	
			cursor = readingDB.rawQuery(getResultsQuery, sqlArgs);
			
			cursor.moveToFirst();
		}
		
		return cursor;
	}
	
	/**
	 * Returns every additional material row, with Z_PK, Z_ENT, Z_OPT, ZID_, ZREAD_, ZHTMLSTRING_
	 * and ZTITLE_, in no stated order.
	 */
	public Cursor getAdditionalMaterial() {
		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZREAD_ + ", " + ZHTMLSTRING_ + ", "
				+ ZTITLE_;
		getResultsQuery += " FROM " + ZADDITIONALMATERIAL_TABLE;

		Cursor cursor = readingDB.rawQuery(getResultsQuery, new String[] { });
		
		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * ZID_ lookup that saveAdditionalMaterial uses to choose between update and insert.
	 */
	public boolean additionalMaterialExists(int GUID) {
		
		Cursor exist = readingDB.rawQuery("SELECT " + ZID_ + " FROM "
				+ ZADDITIONALMATERIAL_TABLE + " WHERE " + ZID_ + " = ?",
				new String[] { "" + GUID });
		exist.moveToFirst();
		boolean does = false;
		if (exist.getCount() > 0) {
			does = true;
		}
		exist.close();
		
		return does;
	}
	
	/**
	 * Stores one additional material item from a cursor in getAdditionalMaterial's layout; ZREAD_
	 * is copied from the incoming row, so an update overwrites the stored value.
	 */
	public void saveAdditionalMaterial(Cursor newData) {
		ContentValues values = new ContentValues();
		values.put(ZREAD_, newData.getInt(4));
		values.put(ZHTMLSTRING_, newData.getString(5));
		values.put(ZTITLE_, newData.getString(6));
		
		if (additionalMaterialExists(newData.getInt(3))) {
			readingDB.update(ZADDITIONALMATERIAL_TABLE, values, ZID_ + " = ?",
					new String[] { "" + newData.getInt(3) });
		} else {
			// Not stored yet, so insert it.
			values.put(ZID_, newData.getInt(3));
			readingDB.insert(ZADDITIONALMATERIAL_TABLE, null, values);
		}
	}
	
	/**
	 * Returns the contents entries whose period overlaps the range. For example, an entry from 10
	 * to 20 matches a range of 15 to 30 because 20 >= 15 and 10 <= 30, while one ending at 12 does
	 * not.
	 */
	public Cursor getContents(long from, long to) {
		String getResultsQuery = "SELECT " + Z_PK + ", " + Z_ENT + ", "
				+ Z_OPT + ", " + ZID_ + ", " + ZENDDATE_ + ", " + ZSTARTDATE_ + ", "
				+ ZCONTRIBUTOR_ + ", " + ZTITLE_ + ", " + " " + ZID_ + " as _id";
		getResultsQuery += " FROM " + ZCONTENTS_TABLE;
		getResultsQuery += " WHERE " + ZENDDATE_ + " >= ? AND "
				+ ZSTARTDATE_ + " <= ?";
		getResultsQuery += " ORDER BY " + ZID_;

		Cursor cursor = readingDB
				.rawQuery(
						getResultsQuery,
						new String[] { "" + from, "" + to });

		cursor.moveToFirst();
		
		return cursor;
	}
	
	/**
	 * ZID_ lookup that saveContent uses to choose between update and insert.
	 */
	public boolean contentExists(int GUID) {
		
		Cursor exist = readingDB.rawQuery("SELECT " + ZID_ + " FROM "
				+ ZCONTENTS_TABLE + " WHERE " + ZID_ + " = ?",
				new String[] { "" + GUID });
		exist.moveToFirst();
		boolean does = false;
		if (exist.getCount() > 0) {
			does = true;
		}
		exist.close();
		
		return does;
	}
	
	/**
	 * Stores a contents entry from a cursor in getContents' layout, keyed on ZID_ at position 3.
	 */
	public void saveContent(Cursor newData) {
		ContentValues values = new ContentValues();
		values.put(ZENDDATE_, newData.getLong(4));
		values.put(ZSTARTDATE_, newData.getLong(5));
		values.put(ZCONTRIBUTOR_, newData.getString(6));
		values.put(ZTITLE_, newData.getString(7));
		
		if (contentExists(newData.getInt(3))) {
			readingDB.update(ZCONTENTS_TABLE, values, ZID_ + " = ?",
					new String[] { "" + newData.getInt(3) });
		} else {
			// Not stored yet, so insert it.
			values.put(ZID_, newData.getInt(3));
			readingDB.insert(ZCONTENTS_TABLE, null, values);
		}
	}
	
	/**
	 * Finds the readings for the psalms that PsalmTable.csv sets for one day of the month, morning
	 * or evening, and returns them through getOnThisDataWithIDNumbers.
	 */
	public Cursor getPsalmReadingsForDate(long date, boolean isMorning) {
		// date is multiplied by 1000 and offset by SINCE_1ST_JAN to give milliseconds for Date;
		// the day of the month taken from it selects the CSV rows.
		long adjustedDate = date * 1000 + BibleReadingCommon.SINCE_1ST_JAN;

		ArrayList<ArrayList<String>> resultsArray = new ArrayList<ArrayList<String>>();

		try {
			Reader reader = new InputStreamReader(mainContext.getAssets().open(
					"PsalmTable.csv"));

			// The last argument skips one line at the top of the file; each later row needs at
			// least three fields: psalms, day of month and time of day.
			CSVReader csv = new CSVReader(reader, ',', '"', 1);

			String[] data = csv.readNext();
			while (data != null) {
				ArrayList<String> rowData = new ArrayList<String>();
				rowData.add(data[0]);
				rowData.add(data[1]);
				rowData.add(data[2]);

				resultsArray.add(rowData);

				data = csv.readNext();
			}

			csv.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Date dateObject = new Date(adjustedDate);
		Calendar c = Calendar.getInstance();
		c.setTime(dateObject);

		int selectedYear = c.get(Calendar.YEAR);
		int selectedMonth = c.get(Calendar.MONTH);
		int selectedDayOfMonth = c.get(Calendar.DAY_OF_MONTH);

		String psalmNumbers = "";
		String psalmTimeOfDay = "";
		ArrayList<String> psalmNumbersForDate = new ArrayList<String>();

		if (resultsArray.size() > 0) {

			for (ArrayList<String> row : resultsArray) {
				psalmNumbers = row.get(0);
				int dayOfMonth = Integer.parseInt(row.get(1));
				psalmTimeOfDay = row.get(2);

				// A row is used only when its day equals the selected day and its time of day is
				// "Morning" for isMorning true or "Evening" for false; any other value is skipped.
				if (dayOfMonth == selectedDayOfMonth) {
					if (((psalmTimeOfDay.equals("Morning")) && (isMorning)) || ((psalmTimeOfDay.equals("Evening")) && (!isMorning))) {
						// A field with a period stays whole for verse matching, e.g. "119.1-32"; a
						// hyphen range "1-5" becomes 1, 2, 3, 4 and 5; a comma pair "9,10" becomes
						// 9 and 10; anything else is one psalm. The period test comes first, so a
						// verse range is never split on its hyphen.
						if (psalmNumbers.contains(".")) {
							psalmNumbersForDate.add(psalmNumbers);
						}
						else if (psalmNumbers.contains("-")) {
							String[] pieces = psalmNumbers.split("-");
							int start = Integer.parseInt(pieces[0]);
							int end = Integer.parseInt(pieces[1]);
	
							for (int i = start; i <= end; ++i) {
								psalmNumbersForDate.add(i + "");
							}
						}
						else if (psalmNumbers.contains(",")) {
							// Only the first two comma-separated numbers are taken, so "9,10,11"
							// yields 9 and 10.
							String[] pieces = psalmNumbers.split(",");
							int start = Integer.parseInt(pieces[0]);
							int end = Integer.parseInt(pieces[1]);
	
							psalmNumbersForDate.add(start + "");
							psalmNumbersForDate.add(end + "");
						}
						else {
							psalmNumbersForDate.add(psalmNumbers);
						}
					}
				}
			}
		}

		// Each reference is turned into reading ids in order; a reading matched by two references
		// appears twice in the list, but the final query returns it once.
		ArrayList<String> idNumbersForDate = new ArrayList<String>();
		for (String psalmRef : psalmNumbersForDate) {
			ArrayList<String> idNumbersForPsalm = getReadingsForPsalm(psalmRef);
			idNumbersForDate.addAll(idNumbersForPsalm);
		}
		
		// The constructor is private and only initInstance calls it, so getInstance here returns
		// this object.
		return DatabaseControl.getInstance().getOnThisDataWithIDNumbers(idNumbersForDate);
	}

	/**
	 * Returns the ids of readings whose title carries the same psalm number as psalmRef and, when
	 * psalmRef gives verses, whose verse span overlaps them.
	 */
	public ArrayList<String> getReadingsForPsalm(String psalmRef) {
		ArrayList<String> idNumbers = new ArrayList<String>();
		
		// Keeps the leading digits, so "119.1-32" gives "119" and "23" stays "23".
		String psalmNumber = psalmRef.split("[^0-9]")[0];

		// Scans a fixed ZDATE_ window through getOnThisDataDateOrdered, so the table read depends
		// on the current mode.
		Cursor cursor = DatabaseControl.getInstance().getOnThisDataDateOrdered(429653693, 524348093);
		cursor.moveToPosition(-1); // set cursor before start position
		while (cursor.moveToNext()) {
			// add the results from cursor to the list
			BRFReading reading = new BRFReading(cursor);
			
			// The psalm number is the second token after splitting the title on commas and spaces,
			// so "Psalm 23" gives "23".
			String readingPsalmNumber = reading.title.split("[\\, ]")[1];
			if (readingPsalmNumber.equals(psalmNumber)) {
				// With verses given, a reading matches once when its own span overlaps the requested
				// one. For example, requesting 1-32 matches readings of 1-16 and 9-16, not 33-40.
				if (psalmRef.contains(".")) {
					// Verse spans come after the first period; a single verse such as "5" gives
					// the same start and end, so it is tested as the span 5 to 5.
					String psalmVerses = psalmRef.split("\\.")[1];
					String[] psalmVersesArray = psalmVerses.split("\\-");
					String start = psalmVersesArray[0];
					String end = psalmVersesArray[psalmVersesArray.length - 1];

					// The reading's ZREF_ must also contain a period, and its second part is read
					// the same way.
					String readingVerses = reading.ref.split("\\.")[1];
					String[] readingVersesArray = readingVerses.split("\\-");
					String rStart = readingVersesArray[0];
					String rEnd = readingVersesArray[readingVersesArray.length - 1];
					
					if (Integer.parseInt(start) <= Integer.parseInt(rEnd) && Integer.parseInt(end) >= Integer.parseInt(rStart)) {
						idNumbers.add("" + reading.id);
					}
				}
				else {
					idNumbers.add("" + reading.id);
				}
			}
		} // end-while
		cursor.close();

		return idNumbers;
	}
	
	/**
	 * Works out which day of the month and which prayer time, e.g. "Day 12 Morning Prayer", list
	 * the given psalm reading, or returns an empty string when no day checked contains it.
	 */
	public String getDayTimeForReading(BRFReading reading) {
		
		ArrayList<ArrayList<String>> resultsArray = new ArrayList<ArrayList<String>>();

		try {
			Reader reader = new InputStreamReader(mainContext.getAssets().open(
					"PsalmTable.csv"));

			CSVReader csv = new CSVReader(reader, ',', '"', 1);

			String[] data = csv.readNext();
			while (data != null) {
				ArrayList<String> rowData = new ArrayList<String>();
				rowData.add(data[0]);
				rowData.add(data[1]);
				rowData.add(data[2]);

				resultsArray.add(rowData);

				data = csv.readNext();
			}

			csv.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // %20 is turned back into spaces before the split on periods and spaces, so
	    // "Psalm%2023.1-6" becomes "Psalm 23.1-6", the pieces "Psalm", "23" and "1-6", and psalm
	    // number 23.
	    String ref = reading.ref;
	    ref = ref.replace("%20", " ");
	    String[] refNumbers = ref.split("[\\. ]");
	    
	    // Defaults to psalm 1 when the reference has fewer than two pieces.
	    int psalmNumber = 1;
	    if (refNumbers.length >= 2) {
	    	psalmNumber = Integer.parseInt(refNumbers[1].split("[^0-9]")[0]);
	    }
		
	    String psalmNumbersForPrayer = "";
	    int selectedDayOfMonth = 0;
	    
		// Searches the CSV rows in file order for a day that lists the psalm, using the same field
		// forms as getPsalmReadingsForDate; a verse reference matches on its psalm number alone.
		for (ArrayList<String> row : resultsArray) {
			psalmNumbersForPrayer = row.get(0);
			String dayOfMonth = row.get(1);

			if (psalmNumbersForPrayer.contains(".")) {
				// Contains a period to split a psalm into its verses.
				if (psalmNumber == Integer.parseInt(psalmNumbersForPrayer.split("[^0-9]")[0])) {
					selectedDayOfMonth = Integer.parseInt(dayOfMonth);
					break;
				}
			}
			else if (psalmNumbersForPrayer.contains("-")) {
				String numbers[] = psalmNumbersForPrayer.split("[\\-]");
				
				int start = Integer.parseInt(numbers[0].trim());
				int end = Integer.parseInt(numbers[numbers.length-1].trim());
				
				// This break leaves only the inner loop, so the row scan goes on and a later
				// matching row replaces the day found here; the period, comma and single-number
				// cases stop at their first match.
				for (int i = start; i <= end; ++i) {
					if (i == psalmNumber) {
						selectedDayOfMonth = Integer.parseInt(dayOfMonth);
						break;
					}
				}
			}
			else if (psalmNumbersForPrayer.contains(",")) {
				String numbers[] = psalmNumbersForPrayer.split("[\\,]");
				
				int start = Integer.parseInt(numbers[0].trim());
				int end = Integer.parseInt(numbers[numbers.length-1].trim());
				
				if (psalmNumber == start || psalmNumber == end) {
					selectedDayOfMonth = Integer.parseInt(dayOfMonth);
					break;
				}
			}
			else {
				if (psalmNumber == Integer.parseInt(psalmNumbersForPrayer)) {
					selectedDayOfMonth = Integer.parseInt(dayOfMonth);
					break;
				}
			}
		}

		int maxDayNumber = selectedDayOfMonth;
		// Psalm 119 is spread over several days, so search up to day 26
		if (psalmNumber == 119) {
			maxDayNumber = 26;
		}
		
		// Each pass builds a date for day i in a fixed month, converts it with tableDate, asks
		// getPsalmReadingsForDate for the morning and evening readings and returns at the first
		// day that includes this reading.
		for (int i = selectedDayOfMonth; i <= maxDayNumber; ++i) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		    // Day numbers are not zero-padded, so day 5 gives a string ending in -5, which the
		    // yyyy-MM-dd pattern still parses.
		    String exStartDate = "2015-01-" + i;
		    Date dateStart = new Date(0);
			try {
				dateStart = df.parse(exStartDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			long today = dateStart.getTime();
			// tableDate converts the millisecond time into the units that getPsalmReadingsForDate
			// scales back up by 1000.
			today = BibleReadingCommon.tableDate(today);
				
			ArrayList<BRFReading> morningArray = new ArrayList<BRFReading>();
			Cursor cursor = getPsalmReadingsForDate(today, true);
			cursor.moveToPosition(-1); // set cursor before start position
			while (cursor.moveToNext()) {
				// add the results from cursor to the list
				BRFReading aReading = new BRFReading(cursor);
				morningArray.add(aReading);
			}
			cursor.close();
			
			ArrayList<BRFReading> eveningArray = new ArrayList<BRFReading>();
			cursor = getPsalmReadingsForDate(today, false);
			cursor.moveToPosition(-1); // set cursor before start position
			while (cursor.moveToNext()) {
				// add the results from cursor to the list
				BRFReading aReading = new BRFReading(cursor);
				eveningArray.add(aReading);
			}
			cursor.close();
			
			// Membership is tested by id, so matching readings need not be the same object as
			// reading.
			boolean readingInMorning = false;
			boolean readingInEvening = false;
			for (BRFReading mReading : morningArray) {
				if (mReading.id == reading.id) {
					readingInMorning = true;
				}
			}
			for (BRFReading mReading : eveningArray) {
				if (mReading.id == reading.id) {
					readingInEvening = true;
				}
			}
			
			// A day-30 or day-31 pass returns only when the reading is found; a reading in both
			// lists counts as Morning.
			if (i == 30 || i == 31) {
				// Days 30 and 31 share one label
				if (readingInMorning) {
					return "Day 30/31 " + "Morning Prayer";
				}
				else if (readingInEvening) {
					return "Day 30/31 " + "Evening Prayer";
				}
			}
			else {
				if (readingInMorning && readingInEvening) {
					// Depending on the time of day for the prayer
					Calendar cal = Calendar.getInstance();
					// A local hour from 0 to 11 gives Morning and from 12 to 23 gives Evening, so
					// a psalm listed at both times is labelled by when this runs.
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					if (hour >= 0 && hour < 12) {
						return "Day " + i + " " + "Morning Prayer";
					}
					else if (hour >= 12) {
						return "Day " + i + " " + "Evening Prayer";
					}
				}
				else {
					if (readingInMorning) {
						return "Day " + i + " " + "Morning Prayer";
					}
					else if (readingInEvening) {
						return "Day " + i + " " + "Evening Prayer";
					}
				}
			}
			
		}
		
		// Reached when no day from selectedDayOfMonth to maxDayNumber lists the reading in either
		// the morning or the evening results.
		return "";
	}
}
