/*
 * Lists five Psalm reflection titles, taken from string resources, and opens
 * BibleReadingWebActivity with the chosen text when a row is tapped. onCreate fills titles and
 * callback keys as parallel lists; the tapped position selects the key, and each key's method
 * hands a fixed element name to StartAcknowledgementActivityWithElement. That helper loads the
 * stylesheet from assets, removes its newlines and sends it followed by the element text from
 * BRFReflectionsAcknowledgement in the HTML extra.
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

public class BibleReadingUsingPsalmReflections extends BibleReadingBaseActivity
{
	/**
	 * Row labels from resources; entry i belongs with entry i of mCallbacks.
	 */
	private ArrayList<String>mTitles;
	/**
	 * Dispatch keys parallel to mTitles; a new row needs an add to both lists at the same index
	 * and a branch in onItemClick.
	 */
	private ArrayList<String>mCallbacks;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_using_reflections);
		
		mTitles = new ArrayList<String>();
		mCallbacks = new ArrayList<String>();
		mTitles.add(getResources().getString(R.string.psalms_about));
		mCallbacks.add("AboutPsalmReflections:");
		mTitles.add(getResources().getString(R.string.psalms_bible));
		mCallbacks.add("PsalmsBible:");
		mTitles.add(getResources().getString(R.string.psalms_church));
		mCallbacks.add("PsalmsChurch:");
		mTitles.add(getResources().getString(R.string.psalms_over_a_month));
		mCallbacks.add("PsalmTableOverAMonth:");
		mTitles.add(getResources().getString(R.string.psalms_psalm_119));
		mCallbacks.add("PsalmTable119:");
		
		// SimpleAdapter takes one map per row, each holding only the title under the key bound to
		// text1.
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
				// position comes from the adapter over mTitles, so it is valid here only while
				// both lists have the same length.
				String callback = mCallbacks.get(position);
				
				// Exact, case-sensitive key match; a key without a branch makes the tap do
				// nothing.
				if (callback.compareTo("AboutPsalmReflections:") == 0)
				{
					AboutPsalmReflections();
				}
				else if (callback.compareTo("PsalmsBible:") == 0)
				{
					PsalmsBible();
				}
				else if (callback.compareTo("PsalmsChurch:") == 0)
				{
					PsalmsChurch();
				}
				else if (callback.compareTo("PsalmTableOverAMonth:") == 0)
				{
					PsalmTableOverAMonth();
				}
				else if (callback.compareTo("PsalmTable119:") == 0)
				{
					PsalmTable119();
				}
			}
		});
	}

	/**
	 * Reads the asset byte by byte and decodes it with the platform default charset. If an
	 * IOException occurs, the trace is printed and the bytes read so far are returned, giving an
	 * empty string when the asset could not be opened.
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
	
	/**
	 * Shared page builder for all five rows. The newline-free stylesheet text is placed directly
	 * before the element text, and the combined string goes to the web activity as its HTML extra.
	 */
	private void StartAcknowledgementActivityWithElement(String elementName)
	{
		BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
		Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		String about = ack.getElement(elementName);
		// The stylesheet file name comes from BibleReadingCommon, and it is read again from assets
		// on each tap.
		final String CSSTxt = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
				intent.putExtra("HTML", CSSTxt + about);
				startActivity(intent);
	}
	
	private void AboutPsalmReflections()
	{
		StartAcknowledgementActivityWithElement("About Reflections on the Psalms");
	}

	private void PsalmsBible()
	{
		StartAcknowledgementActivityWithElement("The Psalms and the Bible");
	}
	
	private void PsalmsChurch()
	{
		StartAcknowledgementActivityWithElement("The Psalms in the life of the Church");
	}

	private void PsalmTableOverAMonth()
	{
		// The element name is passed unchanged to getElement, so it has to equal the name used
		// there character for character.
		StartAcknowledgementActivityWithElement("Psalm table for reading the Psalms over the course of a month");
	}
	
	private void PsalmTable119()
	{
		StartAcknowledgementActivityWithElement("Psalm table for reading Psalm 119 and the Psalms of Ascent");
	}


}
