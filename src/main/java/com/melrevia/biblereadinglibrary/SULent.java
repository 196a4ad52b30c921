/*
 * Shows the activity_lent_su layout with handlers that close the screen, open the subscription
 * screen, or open a web page in BibleReadingWebActivity. Both launching handlers start their
 * target first and then call onBackPressed, so this screen is finished and is not returned to.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class SULent extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lent_su);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lent_before, menu);
		return true;
	}
	

    public void onBtnClicked(View v)
    {
    	if (v.getId() == R.id.Button03)
    	{

    	}
	}    

    public void buyBtnClicked(View v)
    {
    	// The subscription screen takes no extras from this screen.
    	Intent i = new Intent(getBaseContext(), BibleReadingSubscriptionActivity.class);
    	startActivity(i);
    	// Runs after the launch, so the subscription screen replaces this one rather than stacking
    	// on it.
    	super.onBackPressed();
	}    

    public void returnBtnClicked(View v)
    {
    	super.onBackPressed();
	}

    public void otherBtnClicked(View v)
    {
    	Intent i = new Intent(getBaseContext(), BibleReadingWebActivity.class);
    	// The page address travels under the "URL" extra key.
    	i.putExtra("URL", "http://studio.example/client/partner-one/");
    	startActivity(i);
    	super.onBackPressed();
	}    

}
