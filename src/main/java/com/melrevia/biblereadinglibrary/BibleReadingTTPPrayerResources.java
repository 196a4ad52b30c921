/*
 * Shows a list of five prayer-resource titles and, when one is tapped, opens
 * BibleReadingWebActivity with the matching text from BRFReflectionsAcknowledgement wrapped in a
 * full XHTML page. onCreate fills titles and callback keys as two parallel lists in the same
 * order, so a tapped position picks both. The click handler maps the key to a one-line method,
 * which passes an element name to StartAcknowledgementActivityWithElement. That method reads the
 * saved font size from the shared preferences stored under the package name.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class BibleReadingTTPPrayerResources extends BibleReadingBaseActivity
{
	/**
	 * Row labels shown in the list; entry i belongs with entry i of mCallbacks.
	 */
	private ArrayList<String>mTitles;
	/**
	 * Dispatch keys parallel to mTitles; a new row needs an add to both lists at the same position
	 * plus a branch in onItemClick.
	 */
	private ArrayList<String>mCallbacks;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_using_reflections);
		
		mTitles = new ArrayList<String>();
		mCallbacks = new ArrayList<String>();
		mTitles.add(getResources().getString(R.string.TTPAbout));
		mCallbacks.add("AboutTTP:");
		mTitles.add(getResources().getString(R.string.TTPUsingPDTD));
		mCallbacks.add("UsingPDTD:");
		mTitles.add(getResources().getString(R.string.TTPSaySingPsalms));
		mCallbacks.add("SaySingPsalms:");
		mTitles.add(getResources().getString(R.string.TTPIntroNightPrayer));
		mCallbacks.add("IntroNightPrayer:");
		mTitles.add(getResources().getString(R.string.TTPOrderForNightPrayer));
		mCallbacks.add("OrderForNightPrayer:");
		
		// SimpleAdapter takes one map per row, and each map holds only the title under the key
		// that from binds to text1.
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
				// position comes from the adapter built over mTitles, so it is a valid index here
				// only while both lists have the same length.
				String callback = mCallbacks.get(position);
				
				// compareTo returning 0 is an exact, case-sensitive match; a key with no branch
				// makes the tap do nothing.
				if (callback.compareTo("AboutTTP:") == 0)
				{
					AboutTTP();
				}
				else if (callback.compareTo("UsingPDTD:") == 0)
				{
					UsingPDTD();
				}
				else if (callback.compareTo("SaySingPsalms:") == 0)
				{
					SaySingPsalms();
				}
				else if (callback.compareTo("IntroNightPrayer:") == 0)
				{
					IntroNightPrayer();
				}
				else if (callback.compareTo("OrderForNightPrayer:") == 0)
				{
					OrderForNightPrayer();
				}
			}
		});
	}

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
	 * Builds an XHTML document around the named element's text and sends it to the web activity in
	 * the HTML extra. The font-size rule is placed inline after the two linked stylesheets, just
	 * before the head closes.
	 */
	private void StartAcknowledgementActivityWithElement(String elementName)
	{
		BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
		Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		String about = ack.getElement(elementName);
		final String htmlStart = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"\n" +
		"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">" +
		"\n" +
		"<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
		"\n" +
		"<head>" +
		"\n" +
		"<title>Prayer During the Day</title>" +
		"\n" +
		"<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=UTF-8\" />" +
		"\n" +
		"<meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width;\" />" +
		"\n" +
		"<link type=\"text/css\" href=\"zero.css\" rel=\"stylesheet\" />" +
		"\n" +
		"<link type=\"text/css\" href=\"hymn-style.css\" rel=\"stylesheet\" />" +
		"\n";

		String packageName = getPackageName();
		SharedPreferences prefs = getSharedPreferences(packageName, 0);
		// The stored size defaults to 17 when none was saved, and 5 is added, so the default
		// produces font-size:22px.
		int baseFontSize = prefs.getInt(packageName + "fontSize", 17);
		baseFontSize += 5;
		String htmlEnd = "</head>" +
		"\n" +
		"<body>" +
		"\n" +
		about +
		"</body>" +
		"</html>";
				// about goes into the body as is, so any markup in the element text is rendered by
				// the web activity.
				intent.putExtra("HTML", htmlStart + "<style>body { font-size:" + baseFontSize +"px; }</style>" + htmlEnd);
				startActivity(intent);
	}
	
	private void AboutTTP()
	{
		StartAcknowledgementActivityWithElement("About Time to Pray");
	}

	private void UsingPDTD()
	{
		StartAcknowledgementActivityWithElement("Using Prayer During the Day");
	}
	
	private void SaySingPsalms()
	{
		StartAcknowledgementActivityWithElement("Saying and singing Psalms");
	}

	private void IntroNightPrayer()
	{
		StartAcknowledgementActivityWithElement("Introducing Night Prayer");
	}

	private void OrderForNightPrayer()
	{
		StartAcknowledgementActivityWithElement("An Order for Night Prayer");
	}
}
