/*
 * Lists three Lent reflection topics and opens the chosen one as HTML in BibleReadingWebActivity.
 * mTitles holds the visible rows and mCallbacks holds a tag at the same index, so the click
 * handler maps a list position to a tag and the tag to one of three show methods. Each show method
 * builds a BRFReflectionsAcknowledgement, fetches a named element, puts the text of the CSS asset
 * named by BibleReadingCommon in front of it, and passes the result as the "HTML" extra.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrevia.biblereadinglibrary.model.BRFReflectionsAcknowledgement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BibleReadingDPRLentReflections extends BibleReadingBaseActivity {
	
	/**
	 * Row titles in display order; the title at index i pairs with the tag at index i in
	 * mCallbacks.
	 */
	private ArrayList<String> mTitles;
	/**
	 * Tags tested in the click handler, one per title, added in the same order.
	 */
	private ArrayList<String> mCallbacks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_using_reflections);
        
        mTitles = new ArrayList<String>();
        mCallbacks = new ArrayList<String>();
        
        Resources res = getResources();

        // Each title is added together with its tag so positions in both lists stay aligned;
        // reordering must move both lines.
        mTitles.add(res.getString(R.string.lent_an_order));
        mCallbacks.add("AnOrder:");
        mTitles.add(res.getString(R.string.using_reflections_daily_prayer));
        mCallbacks.add("TheImportanceOfDailyPrayer:");		
        mTitles.add(res.getString(R.string.using_reflections_lectio));
        mCallbacks.add("LectioDivina:");	
		
        // SimpleAdapter takes one map per row; the single key "choice_title" is bound to text1
        // below.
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
				// The position indexes mCallbacks directly, which works because aList was built in
				// the same order; a tag with no matching branch does nothing.
				String callback = mCallbacks.get(position);
				if (callback.compareTo("TheImportanceOfDailyPrayer:")== 0) {
					showImportance();
				} else if (callback.compareTo("LectioDivina:") == 0) {
					showLectio();
				} else if (callback.compareTo("AnOrder:") == 0) {
					showOrder();
				}
			}        
        });        
	}
	
	/**
	 * Copies an asset byte by byte into memory and decodes it with the platform default charset.
	 * If opening or reading throws, the stack trace is printed and the bytes read so far are
	 * returned, so an asset that cannot be opened yields an empty string instead of an exception.
	 */
	private String readTxt(String fileName) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			InputStream inputStream = getAssets().open(fileName);
			int i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toString();
	}
	
	private void showImportance() {
		BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
		Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		String about = ack.getElement("The importance of daily prayer");
		// Newlines are stripped from the CSS text, which is then placed directly before the
		// element's HTML as one string.
		String baseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
		intent.putExtra("HTML", baseCSS + about);
	    startActivity(intent);
	}
	
	private void showLectio() {
		BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
		Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		String about = ack.getElement("Lectio Divina");
		String baseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
		intent.putExtra("HTML", baseCSS + about);
	    startActivity(intent);
	}
	
	private void showOrder() {
		BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
		Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		String about = ack.getElement("An Order for Night Prayer (Compline)");
		String baseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
		intent.putExtra("HTML", baseCSS + about);
	    startActivity(intent);
	}
	
}
