/*
 * Shows the activity_advent_after layout with the lent_before options menu, and handles its
 * buttons. The return button goes back, and the other button opens BibleReadingWebActivity with a
 * URL extra and then goes back as well.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class AdventAfter extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advent_after);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lent_before, menu);
		return true;
	}
	
	public void onBtnClicked(View v) {
        if(v.getId()==R.id.Button03) {
        }
    }
	
	/**
	 * Defers to the default back handling, which normally finishes this activity.
	 */
	public void returnBtnClicked(View v) {
		super.onBackPressed();
	}
	
	public void otherBtnClicked(View v) {
		Intent browserIntent = new Intent(getBaseContext(),BibleReadingWebActivity.class);
		browserIntent.putExtra("URL", "http://publisher.example/client/partner/");
		startActivity(browserIntent);
		
		// Going back right after starting the web screen takes this screen off the stack, so
		// leaving the web screen does not return here.
		super.onBackPressed();
	}

}
