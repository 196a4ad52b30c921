/*
 * Offers a subscription upgrade: the update button opens BibleReadingSubscriptionActivity with the
 * UpgradeSubscription extra set to true, and the cancel button closes this screen.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class BibleReadingUpgradeSubscriptionActivity extends BibleReadingBaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_subscription);

		Button renewButton = (Button)findViewById(R.id.update_button);
		renewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(BibleReadingUpgradeSubscriptionActivity.this.getBaseContext(), BibleReadingSubscriptionActivity.class);
				// This activity is not finished here, so pressing back from the subscription
				// screen returns to it.
				intent.putExtra("UpgradeSubscription", true);
				startActivity(intent);
			}
		} );
		
		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
	}
}
