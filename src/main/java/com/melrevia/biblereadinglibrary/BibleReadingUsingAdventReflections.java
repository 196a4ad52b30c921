/*
 * Lists two Advent reflection titles and, when one is tapped, opens BibleReadingWebActivity with
 * the stylesheet text read from assets followed by the matching element from
 * BRFReflectionsAcknowledgement. onCreate fills titles and callback keys as parallel lists, so the
 * tapped position picks the key and the key picks the method that builds the page. The key
 * AboutLentReflections: leads to the element "About Reflections For Advent", and LentWhatFor:
 * leads to "'Never Mind the Width'".
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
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

public class BibleReadingUsingAdventReflections extends BibleReadingBaseActivity
{
	/**
	 * Row labels; entry i belongs with entry i of mCallbacks.
	 */
	private ArrayList<String>mTitles;
	/**
	 * Dispatch keys parallel to mTitles; each key needs a matching branch in onItemClick or the
	 * tap does nothing.
	 */
	private ArrayList<String>mCallbacks;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_using_reflections);
		
		mTitles = new ArrayList<String>();
		mCallbacks = new ArrayList<String>();
		mTitles.add("About Reflections For Advent");
		mCallbacks.add("AboutLentReflections:");
		mTitles.add("'Never Mind the Width'");
		mCallbacks.add("LentWhatFor:");
		
		List<HashMap<String,String>> aList = new ArrayList<HashMap<String,String>>();

		for (int i = 0; i < mTitles.size(); i++)
		{
			HashMap<String, String> hm = new HashMap<String,String>();
			hm.put("choice_title", mTitles.get(i));
			aList.add(hm);
		}

		String[] from = {"choice_title"};
		int[] to = {R.id.text1};

		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.listitem_simple, from, to);
		ListView listView = (ListView)findViewById(R.id.using_items);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes the adapter built from mTitles, so it is valid here only while
				// both lists have the same length.
				String callback = mCallbacks.get(position);
				
				if (callback.compareTo("LentWhatFor:") == 0)
				{
					LentWhatFor();
				}
				else if (callback.compareTo("AboutLentReflections:") == 0)
				{
					AboutLentReflections();
				}
			}
		});
	}

	/**
	 * Reads a whole asset file one byte at a time and decodes it with the platform default
	 * charset. If opening or reading fails, the error is only printed and the bytes read so far
	 * are returned, giving an empty string when the asset cannot be opened.
	 */
	private String readTxt(String inputFile)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			InputStream inputStream = getAssets().open(inputFile);
			int i = inputStream.read();

			while (i != -1)
			{
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}

			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return byteArrayOutputStream.toString();
	}
	
	private void LentWhatFor()
	{
		BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
		Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		String about = ack.getElement("'Never Mind the Width'");
		// Newlines are stripped from the stylesheet text, which is then put in front of the
		// element so the web activity receives both in a single string.
		final String CSSTxt = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
				intent.putExtra("HTML", CSSTxt + about);
				startActivity(intent);
	}
	
	private void AboutLentReflections()
	{
		BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
		Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		// Element name passed to getElement for the first row, whose key is AboutLentReflections:.
		String about = ack.getElement("About Reflections For Advent");
		final String CSSTxt = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
				intent.putExtra("HTML", CSSTxt + about);
				startActivity(intent);
	}
}
