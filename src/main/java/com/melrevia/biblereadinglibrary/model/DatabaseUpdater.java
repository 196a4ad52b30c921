/*
 * Opens an SQLite database file by name through SQLiteOpenHelper and reads the tables an update
 * merges: on-this-data, contents, contributors and additional material. The constructor opens a
 * writable connection at once and keeps it in updaterDB, which every query uses, and close()
 * releases it. onCreate and onUpgrade do nothing, so the file must already hold the tables. Every
 * cursor getter moves to the first row before returning, so callers loop on isAfterLast without
 * calling moveToFirst and must close the cursor themselves.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressLint("SimpleDateFormat")
public class DatabaseUpdater extends SQLiteOpenHelper {

	//////////////
	// STATIC CONSTANTS
	
	// The column names
    public static final String ZBIOG_ = "ZBIOG_";
    public static final String ZCOMPLETED_ = "ZCOMPLETED_";
    public static final String ZCONTRIBUTOR_ = "ZCONTRIBUTOR_";
    public static final String ZCSSFAMILY_ = "ZCSSFAMILY_";
    public static final String ZDATE_ = "ZDATE_";
    public static final String ZDURATION_ = "ZDURATION_";
    public static final String ZENDDATE_ = "ZENDDATE_";
    public static final String ZFILENAME_ = "ZFILENAME_";
    public static final String ZGUID_ = "ZGUID_";
    public static final String ZHTMLSTRING_ = "ZHTMLSTRING_";
    public static final String ZID_ = "ZID_";
    public static final String ZINITIAL_ = "ZINITIAL_";
    public static final String ZOTHERDATEINFO_ = "ZOTHERDATEINFO_";
    public static final String ZREAD_ = "ZREAD_";
    public static final String ZREF_ = "ZREF_";
    public static final String ZSORTORDER_ = "ZSORTORDER_";
    public static final String ZSTARTDATE_ = "ZSTARTDATE_";
    public static final String ZTHEDATA_ = "ZTHEDATA_";
    public static final String ZTITLE_ = "ZTITLE_";
    
    // CoreData columns
    public static final String Z_ENT = "Z_ENT";
    public static final String Z_OPT = "Z_OPT";
    public static final String Z_PK = "Z_PK";	     
    /**
     * Opened in the constructor and shared by all the queries until close is called on the helper.
     */
    private SQLiteDatabase updaterDB;
    public static final String ZONTHISDATA_TABLE = "ZONTHISDATA";
    public static final String ZADDITIONALMATERIAL_TABLE = "ZADDITIONALMATERIAL";
    public static final String ZCONTRIBUTORS_TABLE = "ZCONTRIBUTORS";
    public static final String ZCONTENTS_TABLE = "ZCONTENTS";
    public static final String ZFEEDITEMS_TABLE = "ZFEEDITEMS";
           
	//////////////
	// MEMBER METHODS
    
    public DatabaseUpdater(Context context, String dbName, int version) {
		super(context, dbName, null, version);
		// Opening here creates the file when it does not exist yet, empty and with no tables,
		// since onCreate adds none.
		updaterDB = DatabaseUpdater.this.getWritableDatabase();
	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// NOT USED - only used for updating
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// NOT USED - only used for updating
	}
	
	public Cursor getOnThisDataMaxID(int maxpk)
	{
		Cursor getOnThisDataCursor = null;
		// The last column aliases ZID_ as _id, the column name Android cursor adapters look for;
		// most getters add the same alias.
		String[] tcolumn = { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_,
					 ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_,
					 ZREF_,	ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };
		
		// Returns only rows whose ZID_ is strictly greater than maxpk, so maxpk 100 returns ZID_
		// 101 and up; the bound is passed as a string argument.
		getOnThisDataCursor = updaterDB.query(ZONTHISDATA_TABLE , tcolumn , ZID_ + " > ?",new String[] { "" + maxpk} , null, null, null);
	    getOnThisDataCursor.moveToFirst();
	    return getOnThisDataCursor;
	}
	public Cursor getOnThisData()
	{
		Cursor getOnThisDataCursor = null;
		String[] columns = { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_,
					 ZDATE_, ZCSSFAMILY_, ZCONTRIBUTOR_, ZOTHERDATEINFO_,
					 ZREF_,	ZTHEDATA_, ZTITLE_, ZID_ + " as _id" };
		
		getOnThisDataCursor = updaterDB.query(ZONTHISDATA_TABLE , columns , null,null , null, null, null);
	    getOnThisDataCursor.moveToFirst();
	    return getOnThisDataCursor;
	}
	public int getOnThisDataLatestID()
	{
		Cursor getOnThisDataCursor = null;
		String[] tcolumn = { Z_PK, Z_ENT, Z_OPT, ZID_, ZDURATION_,
					 ZDATE_, ZID_ + " as _id" };
		
		// Sorted by ZID_ descending, so the first row holds the maximum, and index 3 in this
		// column list is ZID_.
		getOnThisDataCursor = updaterDB.query(ZONTHISDATA_TABLE , tcolumn , null,null , null, null, ZID_ + " DESC");
	    getOnThisDataCursor.moveToFirst();
	    // On an empty table moveToFirst finds no row and this getInt throws.
	    int maxID = getOnThisDataCursor.getInt(3);
	    getOnThisDataCursor.close();
	    return maxID;
	}

	public Cursor getContributors()
	{
		Cursor getContributorsCursor = null;
		String[] tcolumn = { Z_PK, Z_ENT, Z_OPT, ZID_,
					 ZBIOG_, ZCONTRIBUTOR_, ZINITIAL_, ZSORTORDER_,
					 ZID_ + " as _id" };
		
		// Rows come back in ZSORTORDER_ order.
		getContributorsCursor = updaterDB.query(ZCONTRIBUTORS_TABLE , tcolumn , null,null , null, null, ZSORTORDER_);
		getContributorsCursor.moveToFirst();
	    
	    return getContributorsCursor;
	}
	
	public Cursor getAdditionalMaterial()
	{
		Cursor getAdditionalMaterialCursor = null;
		String[] tcolumn = { Z_PK, Z_ENT, Z_OPT, ZID_,
					 ZREAD_, ZHTMLSTRING_, ZTITLE_ };
		
		// Unlike the other getters, this column list has no _id alias.
		getAdditionalMaterialCursor = updaterDB.query(ZADDITIONALMATERIAL_TABLE , tcolumn , null,null , null, null, null);
		getAdditionalMaterialCursor.moveToFirst();
	    
	    return getAdditionalMaterialCursor;
	}
	
	public Cursor getContents()
	{
		Cursor getContentsCursor = null;
		String[] tcolumn = { Z_PK, Z_ENT, Z_OPT, ZID_,
					 ZENDDATE_, ZSTARTDATE_, ZCONTRIBUTOR_,ZTITLE_ ,ZID_ + " as _id"};
		
		// Rows come back in ZID_ order.
		getContentsCursor = updaterDB.query(ZCONTENTS_TABLE , tcolumn , null,null , null, null, ZID_);
		getContentsCursor.moveToFirst();
	    
	    return getContentsCursor;
	}

}
