/*
 * Refreshes the main database and then processes the list of update databases. On a background
 * thread it first merges the bundled update database from the app's assets, or deletes old
 * databases in two app modes, and then downloads the feed XML for the named app as one string.
 * Back on the main thread the XML is parsed into feed items; each item is saved through
 * DatabaseControl, items whose GUID is within the FeedItemLimit meta-data value are marked
 * completed, and every feed still unprocessed gets its own DatabaseProcessFeed download. A
 * FEEDLOADED local broadcast carrying the raw XML, or null, follows the parse step, including
 * after an XML or IO parse error.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("SimpleDateFormat")
public class DatabaseUpdateFeed {

    	////////////
    	// STATIC
    	
		public static final String FEEDLOADED = "BRFLoaded";
    	
    	////////////
    	// MEMBER
    	
    	private FeedTask mFeedTask;
    	/**
    	 * Set by load and read by the task, the parser and the broadcast, so load must run before
    	 * any of them.
    	 */
    	private Context mContext;

		/**
		 * Always returns true, because the work happens later on the task; appName selects the
		 * feed address.
		 */
		public boolean load(Context context, String appName) {
			mContext = context;

			// load the feed file for the given app
    		mFeedTask = new FeedTask();
    		mFeedTask.execute(appName);
			return true;
		}

        /**
         * Represents an asynchronous task used to update the local database and fetch the feed 
         * listing the update databases
         */
        private class FeedTask extends AsyncTask<String, Void, String> {

        	/**
        	 * Fetches the feed content
        	 */
        	@Override
            protected String doInBackground(String... params) {
        		try {
					String adbName = DatabaseControl.getInstance().getDatabaseName();
					// The local update runs before the feed fetch on the same background thread,
					// so the bundled rows are merged before any feed item is parsed or downloaded.
					updatelocalDB(adbName);

					// The feed address is built from the app name, lowercased in the host part and
					// used as given in the file name; two app names use fixed addresses instead.
					String feedUrl = "http://"+params[0].toLowerCase()+".feeds.example/" + params[0] + "Feed.xml";
					if (params[0].equals("EWG"))
						feedUrl = "http://app-one.feeds.example/AppOneFeed.xml";
					if (params[0].equals("Guidelines"))
						feedUrl = "http://app-two.feeds.example/AppTwoFeed.xml";
					// get the connection
					URL url = new URL(feedUrl);
					HttpURLConnection urlConnection = 
								(HttpURLConnection) url.openConnection();
					try {
						// now get the input stream
						InputStream in = new BufferedInputStream(urlConnection.getInputStream());
						if (!url.getHost().equals(urlConnection.getURL().getHost())) {
						}
						// The whole response is read into a string here so that parsing can happen
						// later on the main thread; disconnect in the finally block runs after the
						// string is built.
						return BibleReadingCommon.inputStreamToString(in).toString();
					} finally {
						urlConnection.disconnect();
					}
	            } catch (Exception e) {
	                // Any failure, including one in the local database update, returns null, which
	                // skips parsing but still leads to the broadcast.
	                e.printStackTrace();
	                return null;
	            }
        	}

        	@Override
            protected void onPostExecute(final String feedData) {
                mFeedTask = null;

                // now we parse the XML file and store data in the feed table
                try {
                	// feedData is null when the background step failed.
                	if (feedData != null) {
		        		XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
		        		XmlPullParser parser = pullParserFactory.newPullParser();
		        		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		        		// No encoding is passed to the parser, so the parser works out the
		        		// encoding from the bytes themselves.
		        		parser.setInput(new ByteArrayInputStream(feedData.getBytes()), null);
		        		parseXML(parser);
                	}
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
    			// Runs after the parse attempt whether feedData is the XML or null, so listeners
    			// hear once per load.
    			broadcastLoadComplete(feedData);
            }
        }

        /**
		 * This simply parses the XML for all the feed items
		 * @param parser - Reference to the parser
		 * @throws XmlPullParserException - Parsing failure 
		 * @throws IOException - File operation failure
		 */
		private void parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
	    {
	    	// temp vars required for parsing
			ArrayList<BRFFeedItem> fitems = new ArrayList<BRFFeedItem>();
			// currentItem stays null until the first item start tag, so GUID, date or fileName
			// tags outside any item are ignored.
			BRFFeedItem currentItem = null;
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT){
	            String name = null;
	            switch (eventType){
	                case XmlPullParser.START_DOCUMENT:
	                    break;
	                case XmlPullParser.START_TAG:
	                    name = parser.getName();
	                    // Each item start tag replaces currentItem, and the field tags that follow
	                    // fill the new object.
	                    if (name.equalsIgnoreCase("item")) {
	                    	currentItem = new BRFFeedItem();
	                    } else if (currentItem != null) {
	                    	if (name.equalsIgnoreCase("GUID")) {
		                    	// nextText reads the element's text and moves the parser to its
		                    	// end tag; a non-numeric GUID throws NumberFormatException out of
		                    	// parseXML.
		                    	currentItem.GUID = Integer.parseInt(parser.nextText());
		                    } else if (name.equalsIgnoreCase("date")) {
		                    	String itemDt = parser.nextText();
		                    	// A date that does not match this pattern is logged and leaves
		                    	// FromDate unset, while the item is still kept.
		                    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		                    	try {
		                    	    currentItem.FromDate = format.parse(itemDt);
		                    	}
		                    	catch (ParseException pe) {
		                            pe.printStackTrace();
		                    	}
		                    } else if (name.equalsIgnoreCase("fileName")) {
		                    	currentItem.FileName = parser.nextText();
		                    }
	                    }
	                    break;
	                case XmlPullParser.END_TAG:
	                    name = parser.getName();
	                    // An item is added only when its end tag is reached, so an item left open
	                    // at the end of the document is dropped.
	                    if (name.equalsIgnoreCase("item") && currentItem != null){
	                    	fitems.add(currentItem);
	                    }
	            }
	            eventType = parser.next();
	        }
	        
	        // iterate over the items and add to local cache
	        for (BRFFeedItem item : fitems) {
	        	// Each item is saved before the limit check, so it is stored even when reading the
	        	// meta-data fails.
	        	DatabaseControl.getInstance().saveFeed(item);
	        	try
	        	{
	        		// items up to the limit from the app meta-data are marked as already processed
	        		ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
	        		Object value = ai.metaData.get("FeedItemLimit");
	        		int FeedItemLimit = ((Integer)value).intValue();
	        	
	        		// Example: with FeedItemLimit 5, items with GUID 1 to 5 are marked completed,
	        		// and GUID 6 is left for the download step below.
	        		if(item.GUID <= FeedItemLimit) DatabaseControl.getInstance().feedCompleted(item.GUID);
	        	}
	        	catch (Exception g) {
	                g.printStackTrace();
	        	}
	        }
	        	
			
	        // Queried after all saves and marks, so it reflects this feed; each remaining item
	        // gets a new DatabaseProcessFeed so the context and GUID stored by each load do not
	        // overwrite one another.
	        Cursor feedCursor = DatabaseControl.getInstance().getUnprocessedFeeds();
	        if(feedCursor != null) {
			    while (!feedCursor.isAfterLast()) {
			    	BRFFeedItem fitem = new BRFFeedItem(feedCursor);
			    	DatabaseProcessFeed processFeed = new DatabaseProcessFeed();
			    	processFeed.load(mContext, fitem);
					feedCursor.moveToNext();
			    }
			    feedCursor.close();
	        }
			
			
	    }
		
	    /**
	     * The FEED_DATA extra holds the raw XML string or null, and LocalBroadcastManager delivers
	     * the intent only to receivers inside this app.
	     */
	    private void broadcastLoadComplete(final String feedData) {
	        Intent feedDataLoadedIntent = new Intent(FEEDLOADED, null);
	        feedDataLoadedIntent.putExtra("FEED_DATA", feedData);
	        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
		    lbm.sendBroadcast(feedDataLoadedIntent);
	    }

        /**
         * In either of two app modes reported by BibleReadingCommon this only deletes old
         * databases; otherwise it copies the bundled database for this version code and merges
         * rows newer than the local maximum.
         */
        private void updatelocalDB(String dbName) {
        	// check if we need to run an upgrade to the database
 			if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray()) {
 				DatabaseControl.getInstance().deleteOldDatabases();
 			} else {
 				// query for the maximum on this day id in our database
 				int maxID = DatabaseControl.getInstance().getOnThisDataLatestID();
 				
 				// copy the update database to the correct data directory
 				int version = 0;
 				try {
 					PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
 					// The version code prefixes the copy's file name, so each app version gets its
 					// own copy, for example version 12 with name x.sqlite gives 12x.sqlite; if the
 					// lookup fails, version stays 0.
 					version = pInfo.versionCode;
 				} catch (PackageManager.NameNotFoundException e) {
 					e.printStackTrace();
 				}
 				
 				// first copy the database
 				if (copyUpdateDatabase(dbName, version)) {
 					String dbFileName = version + dbName;
 					DatabaseUpdater updaterDB = new DatabaseUpdater(mContext, dbFileName, 1);
 					int maxIDUpdate = updaterDB.getOnThisDataLatestID();
 					
 					// now only add rows to our main database that have a ZID_ higher than the current maximum
 			    	if (maxIDUpdate > maxID) {
 			    		int rowCount = 0;
 			    		Cursor updaterCursor = updaterDB.getOnThisDataMaxID(maxID);
 		    			while (!updaterCursor.isAfterLast()) {
 		    				DatabaseControl.getInstance().saveDocument(updaterCursor);
 		    				updaterCursor.moveToNext();
 		    				rowCount += 1;
 			    		}
 		    			Log.d("BRF","updated " + rowCount + " rows");
 		    			updaterCursor.close();
 		    			updaterCursor = updaterDB.getContents();
 		    			while (!updaterCursor.isAfterLast()) {
 		    				DatabaseControl.getInstance().saveContent(updaterCursor);
 		    				updaterCursor.moveToNext();
 			    		}
 		    			updaterCursor.close();
 		    			updaterCursor = updaterDB.getContributors();
 		    			while (!updaterCursor.isAfterLast()) {
 		    				DatabaseControl.getInstance().saveContributor(updaterCursor);
 		    				updaterCursor.moveToNext();
 			    		}
 		    			updaterCursor.close();
 		    			updaterCursor = updaterDB.getAdditionalMaterial();
 		    			while (!updaterCursor.isAfterLast()) {
 		    				DatabaseControl.getInstance().saveAdditionalMaterial(updaterCursor);
 		    				updaterCursor.moveToNext();
 			    		}
 		    			updaterCursor.close();
 			    	}
 			    	// Reached only when the copy step returned true, the only path on which the
 			    	// helper was opened.
 			    	updaterDB.close();
 				}	
 			}
        }
        
        /**
         * Reports whether a database exists by opening it read-only under the package's databases
         * directory; any open failure counts as absent, and an opened database is closed straight
         * away.
         */
        private boolean checkDataBase(String dbName)
        {
        	boolean checkDB = false;

    		String myPath = "";
    		String packageName = "";
    		try {
    			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
    			packageName = pInfo.packageName;
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}

    		myPath = "/data/data/" + packageName + "/databases/";
    		String myPathFile = myPath+dbName;
		
    		SQLiteDatabase checkDBWrite = null;

    		try{
    			checkDBWrite = SQLiteDatabase.openDatabase(myPathFile, null, SQLiteDatabase.OPEN_READONLY);
    		}catch(SQLiteException e){}
		
    		if(checkDBWrite != null){
    			checkDBWrite.close();
    			checkDB = true;
    		}
		
    		return checkDB;
        }

        /**
         * Copies the named asset into a database named version plus dbName, once; later calls find
         * it through checkDataBase and return true without copying.
         */
        private boolean copyUpdateDatabase(String dbName, int version){

    		boolean updated = true;
    		
    		if (!checkDataBase(version + dbName)) {
    			InputStream myInput = null;
    			OutputStream myOutput = null;
    			String outFileName = version + dbName;
    			try {
    				//Open your local db as the input stream
    				myInput = mContext.getAssets().open(dbName);
    				
    				// create the core database
    				DatabaseUpdater coreUpdater=new DatabaseUpdater(mContext,outFileName,1);
    				// Opening the helper creates an empty database file, and its path becomes the
    				// copy target; this handle is closed before the raw asset bytes overwrite the
    				// file.
    				SQLiteDatabase coreDB = coreUpdater.getWritableDatabase();
    				String newDB = coreDB.getPath();
    				coreDB.close();

    				//Open the empty db as the output stream
    				myOutput = new FileOutputStream(newDB);

    				//transfer bytes from the inputfile to the outputfile
    				byte[] buffer = new byte[16384];
    				int length;
    				// read returns -1 at end of stream, which the > 0 test stops on.
    				while ((length = myInput.read(buffer, 0, buffer.length)) > 0)
    				{
    					myOutput.write(buffer, 0, length);
    				}

    				myOutput.flush();

    			} catch (Exception e) {
    				updated = false;
    				// a part-copied database would pass checkDataBase next time
    				mContext.deleteDatabase(outFileName);
    			} finally {
    				//Close the streams
    				try {
    					if (myOutput != null) myOutput.close();
    					if (myInput != null) myInput.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    		return updated;
        }
}
