/*
 * Downloads one feed item's update database into the app's files directory on a background thread,
 * then, back on the main thread, copies its on-this-data, contents, contributors and
 * additional-material rows into the main database through the DatabaseControl singleton and marks
 * the item completed. load stores the context and item GUID in fields that the inner task reads
 * later, so each instance should run one load at a time; a second load would overwrite them before
 * the first task finishes. The download step returns the local path, or null on any failure, and a
 * null path makes the merge step return at once without calling feedCompleted.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("SimpleDateFormat")
public class DatabaseProcessFeed {

    	////////////
    	// STATIC
    	
		public static final String DBUPDATED = "BRFDBUPDATED";
    	
    	////////////
    	// MEMBER
    	
    	private DBUpdateTask mUpdateTask;
    	private Context mContext;
		/**
		 * GUID of the item being loaded; it is passed to feedCompleted only after all four tables
		 * have merged without an exception.
		 */
		private int mItemId;

		/**
		 * Always returns true: the download and merge run later on the task, so true only means
		 * the task was started.
		 */
		public boolean load(Context context, BRFFeedItem item) {
			// get properties from the given item
			mContext = context;
			mItemId = item.GUID;
			
    		// download the update database for this feed item
    		mUpdateTask = new DBUpdateTask();
    		// The item's FileName is used as the full URL to download, not as a bare file name.
    		mUpdateTask.execute(item.FileName);
			return true;
		}

        /**
         * Represents an asynchronous task used to download the update database for a feed item and 
         * then merge it into the main tables
         */
        private class DBUpdateTask extends AsyncTask<String, Void, String> {

        	/**
        	 * Downloads the update database file
        	 */
        	@Override
            protected String doInBackground(String... params) {
        		String dbFileName = null;
        		FileOutputStream fileOut = null;
        		InputStream input = null;
        		try {
					// get the connection
					URL url = new URL(params[0]);
					// The URL's path part, which starts with a slash, is appended to the files
					// directory, so a URL path of /a/b.sqlite becomes <filesDir>/a/b.sqlite.
					String path = mContext.getFilesDir().getPath() + url.getFile();
					File file = new File(path);
					// Canonical paths resolve '..' segments, so a URL path such as /../x resolves
					// outside the files directory and is rejected here before any file is created.
					if (!isInFilesDir(file)) {
						throw new IOException("File name outside files directory: " + url.getFile());
					}
					dbFileName = path;
					// If the file already exists, createNewFile leaves it alone and the
					// FileOutputStream below truncates it, so a repeated download replaces the
					// earlier copy.
					file.createNewFile();
					fileOut = new FileOutputStream(file); 
					
					URLConnection c = url.openConnection(); 
					c.connect(); 
					
					// get the input stream
					int len1 = 0; 
					int total = c.getContentLength();
					input = new BufferedInputStream(c.getInputStream());
					byte data[] = new byte[4096];
					len1 = input.read(data);
					// From here total counts the bytes actually written and feeds only the log
					// lines.
					total = 0;
					
					// now repeat until input completed
					while ((len1 != -1)) {
						// Writes exactly the len1 bytes the last read filled; read returns -1 at
						// end of stream, which ends the loop.
						fileOut.write(data, 0, len1); 
						total += len1;
						Log.d("DBUpdateTask", dbFileName + " " + len1 + " total " + total);
						len1 = input.read(data);
					}
					Log.d("DBUpdateTask2", dbFileName + " " + len1);
	            } catch (Exception e) {
	                e.printStackTrace();
	                // the download did not finish: no database to merge
	                dbFileName = null;
	            } finally {
	            	try {
	            		if (fileOut != null) fileOut.close();
	            		if (input != null) input.close();
	            	} catch (IOException e) {
	            		e.printStackTrace();
	            	}
	            }
        		return dbFileName;
        	}

        	/**
        	 * Adds a trailing separator to the base before comparing, so a sibling directory whose
        	 * name merely starts with the same text, such as files2 next to files, does not match.
        	 */
        	private boolean isInFilesDir(File file) throws IOException {
        		String base = mContext.getFilesDir().getCanonicalPath();
        		return file.getCanonicalPath().startsWith(base + File.separator);
        	}

        	@Override
            protected void onPostExecute(final String dbFileName) {
                // Clearing the field shows no task is running; a null path means the download
                // failed, so nothing is merged.
                mUpdateTask = null;
                if (dbFileName == null) return;
                
                DatabaseUpdater updaterDB = null;
                try {
					// Each DatabaseUpdater getter returns a cursor already moved to its first row,
					// which is why the loops below test isAfterLast straight away.
					updaterDB = new DatabaseUpdater(mContext, dbFileName, 1);
					Cursor updaterCursor = updaterDB.getOnThisData();
	    			while (!updaterCursor.isAfterLast()) {
	    				DatabaseControl.getInstance().saveDocument(updaterCursor);
	    				updaterCursor.moveToNext();
		    		}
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
	    			
                    // Reached only when all four copies finished; an exception midway leaves the
                    // rows saved so far in place but the item not marked completed.
                    DatabaseControl.getInstance().feedCompleted(mItemId);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                	// The helper is closed even after a failed merge.
                	if (updaterDB != null) updaterDB.close();
                }
            }
        }
}
