/*
 * Shows three reflection topics in a list and, on a tap, opens a web screen with that topic's text
 * prefixed by a stylesheet read from assets. onCreate fills two parallel lists, one of titles and
 * one of callback keys, at matching indexes. The list view shows the titles, and the click handler
 * uses the tapped position to pick a key and call one of three show methods. Each show method
 * looks up a named element from an acknowledgement object, reads the CSS asset named by the shared
 * BibleReadingCommon instance, and passes the combined string to BibleReadingWebActivity.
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

public class BibleReadingUsingReflections extends BibleReadingBaseActivity {
    
    /**
     * Titles shown in the list; entry i pairs with entry i of mCallbacks, so both lists must be
     * appended together in the same order.
     */
    private ArrayList<String> mTitles;
    /**
     * Keys matched by the click handler; a key that matches no branch makes its row do nothing
     * when tapped.
     */
    private ArrayList<String> mCallbacks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_using_reflections);

        mTitles = new ArrayList<String>();
        mCallbacks = new ArrayList<String>();

        mTitles.add(getResources().getString(R.string.using_reflections_about));
        mCallbacks.add("AboutReflections:");
        
        mTitles.add(getResources().getString(R.string.using_reflections_daily_prayer));
        mCallbacks.add("TheImportanceOfDailyPrayer:");
        
        mTitles.add(getResources().getString(R.string.using_reflections_lectio));
        mCallbacks.add("LectioDivina:");
        
        // Each row map holds one value under "choice_title", which the from/to arrays bind to
        // R.id.text1 in listitem_simple.
        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
        
        for (int i = 0; i < mTitles.size(); i++) {
            
            HashMap<String, String> hm = new HashMap<String,String>();
            hm.put("choice_title", mTitles.get(i));
            aList.add(hm);
        }
        
        String[] from = { "choice_title" };
        int[] to = { R.id.text1 };

        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.listitem_simple, from, to);
        ListView listView = (ListView)findViewById(R.id.using_items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // Rows were built from mTitles in order, so position also indexes the matching
                // key; for example, position 1 gives "TheImportanceOfDailyPrayer:".
                String callback = mCallbacks.get(position);
                
                if (callback.compareTo("TheImportanceOfDailyPrayer:") == 0) {
                    
                    showImportance();
                    
                } else if (callback.compareTo("LectioDivina:") == 0) {
                    
                    showLectio();
                    
                } else if (callback.compareTo("AboutReflections:") == 0) {
                    
                    showAbout();
                }
            }
        });
	}
	
    // Reads an asset file byte by byte into a string
    private String readTxt(String fileName) {
        
        int i;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream inputStream;
        
        try {
            
            inputStream = getAssets().open(fileName);
            
            // read returns one byte as 0 to 255, or -1 at end of stream, which ends the loop.
            i = inputStream.read();
            
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            
            inputStream.close();
            
        } catch (IOException e1) {
            
            // The exception is only printed, so the bytes collected before the failure are
            // returned, and the result is an empty string if the asset could not be opened.
            e1.printStackTrace();
        }
        
        // Bytes are decoded with the platform default charset.
        return byteArrayOutputStream.toString();
    }
	
	private void showImportance() {
       
        BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
        Intent intent = new Intent(getBaseContext(),BibleReadingWebActivity.class);
        // The three show methods differ only in this lookup key.
        String about = ack.getElement("The importance of daily prayer");
        // Newlines are stripped from the CSS before it is prepended to the element text, and the
        // result travels under the "HTML" extra.
        String baseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","");
        intent.putExtra("HTML",baseCSS + about);
        startActivity(intent);
	}
	
    private void showLectio() {
	    
        BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
        Intent intent = new Intent(getBaseContext(),BibleReadingWebActivity.class);
        String about = ack.getElement("Lectio Divina");
        String baseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","");
        intent.putExtra("HTML",baseCSS + about);
        startActivity(intent);
	}
	
    private void showAbout() {
        
        BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
        Intent intent = new Intent(getBaseContext(),BibleReadingWebActivity.class);
        String about = ack.getElement("About Reflections");
        String baseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n","");
        intent.putExtra("HTML",baseCSS + about);
        startActivity(intent);
    }
}
