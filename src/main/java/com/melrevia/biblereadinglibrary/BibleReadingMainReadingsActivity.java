/*
 * Lists each distinct book name found in the readings between SecureDatabase's from and to bounds,
 * sorted, and opens BibleReadingBookReadingsActivity with the tapped book as the "FILTER" extra.
 * Names are gathered from the cursor, deduplicated through a HashSet, copied into mBooks and
 * sorted; mBooks then backs both the adapter rows and the click lookup.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BibleReadingMainReadingsActivity extends BibleReadingBaseActivity {
	/**
	 * Sorted distinct book names; the click handler reads it by list position, so it must stay in
	 * the same order as aList.
	 */
	private ArrayList<String> mBooks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_bible_reading);
        
		Cursor dbCursor = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo());	
		ArrayList<String> allBooks = new ArrayList<String>();
		
		dbCursor.moveToFirst();
		while (dbCursor.isAfterLast() == false) {            
    		BRFReading aReading = new BRFReading(dbCursor);
    		String book = aReading.getBook();
    		// Readings with an empty book name are left out of the list.
    		if (book.length() > 0) {
    			allBooks.add(aReading.getBook());
    		}
        	dbCursor.moveToNext();
		}
		dbCursor.close();
		
		// The HashSet drops duplicates but keeps no order, which is why mBooks is sorted
		// afterwards.
		Set<String> setOfBooks = new HashSet<String>();
		setOfBooks.addAll(allBooks);
		
        mBooks = new ArrayList<String>();
        for (String s: setOfBooks) {
        	mBooks.add(s);
        }
        
        // Natural String order is case-sensitive, so names starting with an uppercase letter sort
        // before those starting lowercase.
        Collections.sort(mBooks);
		
        List<HashMap<String, String>> aList = new ArrayList<HashMap<String,String>>(); 
        for (String s: mBooks) {
	        HashMap<String, String> hm = new HashMap<String,String>();
	        hm.put("text1",s);
	        aList.add(hm);
        }
        
        String[] from = { "text1" };
        int[] to = { R.id.text1 };
        
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.listitem_simple, from, to);
        ListView listView = (ListView)findViewById(R.id.main_list);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showBookItems(mBooks.get(position));
			}        
        });
	}
	
	private void showBookItems(String selectedBook) {
		Intent intent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
		intent.putExtra("FILTER", selectedBook);
		startActivity(intent);
	}
}
