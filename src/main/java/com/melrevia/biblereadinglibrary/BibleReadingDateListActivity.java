/*
 * Builds a sectioned list with one header per year and that year's month names under it, from
 * readings between SecureDatabase's from and to bounds. Rows come newest first when
 * IsLentReflections is set and oldest first otherwise. The cursor is walked once; months
 * accumulate until the year changes and are then flushed as a section. Tapping an item sends its
 * text as the "DATERANGE" extra to BibleReadingBookReadingsActivity.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BibleReadingDateListActivity extends BibleReadingBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_list);
		
		Cursor data;
		if (BibleReadingCommon.getInstance().IsLentReflections()) {
			data = DatabaseControl.getInstance().getOnThisDataDateReverseOrdered(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo());
		} else {
			data = DatabaseControl.getInstance().getOnThisDataDateOrdered(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo());
		}
		
	    ArrayList<String> months = new ArrayList<String>();
	    
	    SeparatedListAdapter adapter = new SeparatedListAdapter(this);        
	    
	    String lastYear = "";
	    String lastMonth = "";
	    
	    data.moveToFirst();
	    while (data.isAfterLast() == false) {
	    	String currYear;
	    	String currMonth;
	    	
	    	// For these three modes the date comes from the raw seconds in column 10; other modes
	    	// let BRFReading supply the year and month strings.
	    	if (BibleReadingCommon.getInstance().IsDailyPrayer() || 
	    			BibleReadingCommon.getInstance().IsSundayWorship() || 
	    		BibleReadingCommon.getInstance().IsTimeToPray()) {
		    	long timeMillis = data.getLong(10)*1000;
		    	
		    	// stored seconds count from 2001-01-01; shift to Unix epoch milliseconds
		    	timeMillis += BibleReadingCommon.SINCE_1ST_JAN;
		    	
		    	// Formatting uses the default locale and time zone, so month names are localized
		    	// and a time near a month boundary can land in either month depending on the
		    	// device zone.
		    	SimpleDateFormat formatY = new SimpleDateFormat("yyyy");
		    	currYear = formatY.format(timeMillis);
		    	SimpleDateFormat formatM = new SimpleDateFormat("MMMM");
		    	currMonth = formatM.format(timeMillis);
	    	} else {
		    	BRFReading aReading = new BRFReading(data);
		    	currYear = aReading.getYear();
		    	currMonth = aReading.getMonth();
	    	}
	    	
	    	// A new year flushes the previous year's months as a section and starts a fresh list
	    	// with the current month. Only consecutive repeats collapse: rows January 2020,
	    	// January 2020, February 2020, January 2021 give section 2020 with January and
	    	// February, leaving January pending for 2021. Comparisons ignore case.
	    	if (lastYear.equalsIgnoreCase(currYear) == false) {
	    		// Skips the flush on the first row, where lastYear is still "" and months is
	    		// empty.
	    		if (months.size() > 0) {
		    		adapter.addSection(lastYear, new ArrayAdapter<String>(this, R.layout.date_list_item, months));
	    		}
	    		lastYear = currYear;
	    		months = new ArrayList<String>();
	    		months.add(currMonth);
	    	} else if (lastMonth.equalsIgnoreCase(currMonth) == false){
	    		months.add(currMonth);
	    	}
	    	
	    	lastMonth = currMonth;
	    	
	    	data.moveToNext();
	    }
	    data.close();
	    
	    // The last year is never flushed inside the loop, so it is added here; with an empty
	    // cursor this adds a section headed "" with no months.
	    adapter.addSection(lastYear, new ArrayAdapter<String>(this, R.layout.date_list_item, months));
	    
	    ListView listView = (ListView)findViewById(R.id.main_list);
		listView.setAdapter(adapter);
		
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showBookItems(parent.getItemAtPosition(position).toString());
			}        
        });
	}
	
	private void showBookItems(String selectedBook) {
		Intent intent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
		intent.putExtra("DATERANGE", selectedBook);
		startActivity(intent);
	}
}
