/*
 * Shows a menu of five information topics and opens the chosen one in BibleReadingWebActivity.
 * Each tag in mCallbacks leads to a small method that passes a fixed element name to
 * StartAcknowledgementActivityWithElement. That method fetches the element's HTML from
 * BRFReflectionsAcknowledgement; "How to use this app" is sent as it is, while the others are
 * wrapped in a full XHTML page that links two stylesheets and sets the body font size to the
 * stored preference plus five.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class BibleReadingTTPAbout extends BibleReadingBaseActivity {
	
	/**
	 * Row titles in display order; the title at index i pairs with the tag at index i in
	 * mCallbacks.
	 */
	private ArrayList<String> mTitles;
	private ArrayList<String> mCallbacks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_using_reflections);
        
        mTitles = new ArrayList<String>();
        mCallbacks = new ArrayList<String>();
        
        Resources res = getResources();
        
        // Each title is added with its tag so the two lists stay aligned with list positions;
        // reordering must move both lines.
        mTitles.add(res.getString(R.string.TTPHowToUse));
        mCallbacks.add("HowToUse:");
        mTitles.add(res.getString(R.string.TTPCredits));
        mCallbacks.add("Credits:");
        mTitles.add(res.getString(R.string.TTPAcknowledgements));
        mCallbacks.add("Acknowledgements:");
        mTitles.add(res.getString(R.string.TTPAuthorization));
        mCallbacks.add("Authorization:");
        mTitles.add(res.getString(R.string.TTPCopyright));
        mCallbacks.add("Copyright:");
        		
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
				// The position indexes mCallbacks because aList was built in the same order; a tag
				// with no matching branch is ignored.
				String callback = mCallbacks.get(position);
				if (callback.compareTo("HowToUse:") == 0) {
					HowToUse();
				} else if (callback.compareTo("Credits:") == 0) {
					Credits();
				} else if (callback.compareTo("Acknowledgements:") == 0) {
					Acknowledgements();
				} else if (callback.compareTo("Authorization:") == 0) {
					Authorization();
				} else if (callback.compareTo("Copyright:") == 0) {
					Copyright();
				}
			}        
        });
	}
	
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

	/**
	 * Builds the HTML for one named element and starts the web activity with it in the "HTML"
	 * extra.
	 */
	private void StartAcknowledgementActivityWithElement(String elementName) {
		BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
		Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		
		String about = ack.getElement(elementName);
		
		// Show text a little bigger than the stored font size (default 17)
		String packageName = getPackageName();
		// The preferences file is named after the package, and the key is the package name
		// followed by "fontSize".
		SharedPreferences prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE);
		int baseFontSize = prefs.getInt(packageName + "fontSize", 17);
		
		// With the default 17 the page uses 22px; a stored 20 gives 25px.
		baseFontSize = baseFontSize + 5;

		String html;
		// The match is exact and case-sensitive, so it holds only for the string HowToUse passes;
		// that element goes out without the wrapper, stylesheets or font size.
		if (elementName.equals("How to use this app")) {
			html = about;
		} else {
			String cssFile = "zero.css";
			
			// The element's HTML goes into the body unescaped. The inline style comes after both
			// stylesheet links, so its body font size wins over an equally specific body rule in
			// those files.
			html = 
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n" +
					"<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
					"<head>\n" +
					"<title>Prayer During the Day</title>\n" +
					"<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=UTF-8\" />\n" + 
					"<meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width;\" />\n" + 
					"<link type=\"text/css\" href=\"" + cssFile + "\" rel=\"stylesheet\" />\n" +
					"<link type=\"text/css\" href=\"hymn-style.css\" rel=\"stylesheet\" />\n" +
					"<style>body { font-size:"+ baseFontSize + "px; }</style>" + 
					"</head>\n" +
					"<body>\n" + 
					about + 
					"</body></html>";
		}
		intent.putExtra("HTML", html);
		
	    startActivity(intent);
	}
	
	/**
	 * Each helper passes a fixed name verbatim, so editing the text changes which element
	 * getElement is asked for, and the HowToUse name must still equal the string tested above.
	 */
	private void HowToUse() {
		StartAcknowledgementActivityWithElement("How to use this app");
	}
	
	private void Credits() {
		StartAcknowledgementActivityWithElement("Credits");
	}
	
	private void Acknowledgements() {
		StartAcknowledgementActivityWithElement("Acknowledgements and Sources");
	}
	
	private void Authorization() {
		StartAcknowledgementActivityWithElement("Authorization");
	}
	
	private void Copyright() {
		StartAcknowledgementActivityWithElement("Copyright information");
	}	
}
