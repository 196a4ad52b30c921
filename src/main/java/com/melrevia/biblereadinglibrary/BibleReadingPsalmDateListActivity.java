/*
 * Offers a two-step choice of psalm readings by relaunching itself. Started without the
 * "MorningEveningMode" extra it lists Day 1 to Day 31, and picking a day starts a new instance
 * carrying "Day" and that key. The second instance lists morning and evening prayer for that day,
 * and a pick opens BibleReadingBookReadingsActivity with "PSALMS", "DAY" and "IsMorning" extras.
 * mTitles and mCallbacks are parallel lists indexed by list position.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("SimpleDateFormat") 
public class BibleReadingPsalmDateListActivity extends BibleReadingBaseActivity {
	private boolean morningEveningMode;
	private Cursor data;
	private int mDay;
	private boolean isMorning;
	private ArrayList<String> mTitles;
	private ArrayList<String> mCallbacks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_using_reflections);
 
		Bundle extras = getIntent().getExtras();
		
		// Only the presence of the key is tested; selectDay stores an empty string under it.
		if (extras.containsKey("MorningEveningMode")) {
			mDay = extras.getInt("Day");

	        mTitles = new ArrayList<String>();
	        mCallbacks = new ArrayList<String>();	
	        
	        mTitles.add("Day " + mDay + " Morning Prayer");
	        mCallbacks.add("MorningSelected:");
	        mTitles.add("Day " + mDay + " Evening Prayer");
	        mCallbacks.add("EveningSelected:");
		} else {
	        mTitles = new ArrayList<String>();
	        mCallbacks = new ArrayList<String>();		
			
			// All day rows share one tag, so the position alone identifies the day: position 0 is
			// Day 1 and position 30 is Day 31.
			for (int dayCounter = 1; dayCounter <= 31; ++dayCounter) {
		        mTitles.add("Day " + dayCounter);
		        mCallbacks.add("selectDay:");
			}
		}

		List<HashMap<String, String>> aList = new ArrayList<HashMap<String,String>>(); 
        for (int i = 0; i < mTitles.size(); i++) {
	        HashMap<String, String> hm = new HashMap<String,String>();
	        hm.put("choice_title",mTitles.get(i));
	        aList.add(hm);
        }
        
        String[] from = { "choice_title" };
        int[] to = { R.id.text1 };
        
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.listitem_simple, from, to);
        ListView listView = (ListView)findViewById(R.id.using_items);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String callback = mCallbacks.get(position);
				if (callback.compareTo("selectDay:") == 0) {
					selectDay(position + 1); // 0 indexed but we want to make the list a 1 indexed
				} else if (callback.compareTo("MorningSelected:") == 0) {
					selectTimeOfDay(true);
				} else if (callback.compareTo("EveningSelected:") == 0) {
					selectTimeOfDay(false);
				}
			}        
        });
	}

	private void selectDay(int day) {
		// Starts this same class, so the morning/evening screen sits on the back stack above the
		// day list.
		Intent intent = new Intent(this, BibleReadingPsalmDateListActivity.class);
		intent.putExtra("Day", day);
		// The empty value is enough because onCreate checks only for the key.
		intent.putExtra("MorningEveningMode","");
		startActivity(intent);		
	}
	
	private void selectTimeOfDay(boolean morning) {
		Intent intent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
		intent.putExtra("PSALMS","");
		
		// mDay is set only in morning/evening mode, the only mode whose rows lead here, so it
		// holds the day picked on the previous screen.
		intent.putExtra("DAY", mDay);
		intent.putExtra("IsMorning", morning);
		
		startActivity(intent);	    
	}
}
