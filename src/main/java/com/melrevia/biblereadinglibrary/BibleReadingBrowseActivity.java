/*
 * Builds the browse menu from feature flags in BibleReadingCommon. mTitles holds the shown labels
 * and mCallbacks the matching action keys, kept in step by index, and a tap sends the key at that
 * position to one of four screens. Bookmarks always comes first and Bible readings always last,
 * while contributors and date appear only for some flags.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BibleReadingBrowseActivity extends BibleReadingBaseActivity{
	
		/**
		 * The same index in mCallbacks and mTitles describes the same row.
		 */
		private ArrayList<String> mCallbacks;
		private ArrayList<String> mTitles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse);
		
		//Here prepare the ListView
		boolean menuReflections = BibleReadingCommon.getInstance().IsReflections();
		boolean menuLentReflections = BibleReadingCommon.getInstance().IsLentReflections();
		boolean menuAdventReflections = BibleReadingCommon.getInstance().IsAdventReflections();
		// Lent or Advent reflections switch reflections on, so in effect menuReflections is
		// reflections OR lent OR advent.
		if(menuLentReflections){
			menuReflections = menuLentReflections;
		}else if(menuAdventReflections){
			menuReflections = menuAdventReflections;
		}
		
				
		boolean menuDayByDay = BibleReadingCommon.getInstance().IsDayByDay();
		
		
		boolean menuGuidelines = BibleReadingCommon.getInstance().IsGuidelines();
		boolean menuNewDaylight = BibleReadingCommon.getInstance().IsNewDaylight();
		BibleReadingCommon.getInstance().IsDailyPrayer();
		
		mTitles = new ArrayList<String>();
		mCallbacks = new ArrayList<String>(); // The Callbacks
		
		mTitles.add(getResources().getString(R.string.top_menu_favourites_title));
		mCallbacks.add("bookmarks:");
		
		// Both branches add the same contributors row, so it appears at most once, and it appears
		// when any reflections flag or any of DayByDay, Guidelines or NewDaylight is set. For
		// example, with only NewDaylight set the rows are bookmarks, contributors, date and Bible
		// readings.
		if(menuReflections) {
			mTitles.add(this.getResources().getString(R.string.browse_menu_contributors_title));
			mCallbacks.add("contributors:");
		}else if	(menuDayByDay || menuGuidelines || menuNewDaylight) {
			mTitles.add(this.getResources().getString(R.string.browse_menu_contributors_title));
			mCallbacks.add("contributors:");
		}
			
		if (menuDayByDay || menuGuidelines || menuNewDaylight){
				
			mTitles.add(getResources().getString(R.string.top_menu_date_title));
			mCallbacks.add("date:");

				
		}
				
		//Add in the Bible readings section AFTER the special entries
		mTitles.add(getResources().getString(R.string.top_menu_readings_title));
		mCallbacks.add("bibleReadings:");
		
		List<HashMap<String,String>> aList = new ArrayList<HashMap<String,String>>();
		// Each row map has the single key choice_title, which the adapter binds to R.id.text1.
		for(int i=0;i<mTitles.size();i++){
			HashMap<String,String> hm = new HashMap<String,String>();
			hm.put("choice_title", mTitles.get(i));
			aList.add(hm);			
		}
		String[] from = {"choice_title"};
		int[] to = {R.id.text1};
		
		SimpleAdapter adapter = new SimpleAdapter(this.getBaseContext(), aList, R.layout.listitem_simple, from, to);
		ListView listView = (ListView)findViewById(R.id.main_list);
		listView.setAdapter(adapter);	
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// aList was built in the same order as mCallbacks, so position maps straight to
				// its key; compareTo equal to 0 means the strings are equal.
				String callback = mCallbacks.get(position);
				if (callback.compareTo("bibleReadings:") == 0){
					showMain();
				} else if (callback.compareTo("date:") == 0){
					showDate();
				} else if (callback.compareTo("bookmarks:") == 0){
					showBookmarks();
				} else if (callback.compareTo("contributors:") == 0){
					showContributors();
				} 				
			}
    	});
	}
	
	
	private void showMain() {
		Intent intent = new Intent(this, BibleReadingMainReadingsActivity.class);
        startActivity(intent);	
	}
	
	private void showDate() {
		Intent intent = new Intent(this, BibleReadingDateListActivity.class);
		startActivity(intent);
		
	}
	
	private void showContributors() {
		Intent intent = new Intent(this, BibleReadingContributorActivity.class);
		startActivity(intent);
		
	}

	private void showBookmarks() {
		Intent browserIntent = new Intent(getBaseContext(),BibleReadingBookReadingsActivity.class);
		// The receiving activity checks only that the BOOKMARKS key is present.
		browserIntent.putExtra("BOOKMARKS", "");
		startActivity(browserIntent);
		
	}
	

}
