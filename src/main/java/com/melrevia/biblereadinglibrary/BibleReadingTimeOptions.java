/*
 * Lets the user set two times of day with TimePickers and saves each change straight to the
 * package's private shared preferences. onCreate loads each picker from its stored hour and
 * minute, using 16:00 and 19:00 when nothing is saved. It then attaches a listener that writes
 * both values back under the same package-prefixed keys.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TimePicker;

public class BibleReadingTimeOptions extends Activity
{
	private TimePicker morningEveningTimePicker;
	private TimePicker eveningNightTimePicker;
	private String mPackageName;
	private int mBaseFontSize;
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_options);
		morningEveningTimePicker = (TimePicker)findViewById(R.id.morningEveningTimePicker);
		eveningNightTimePicker = (TimePicker)findViewById(R.id.eveningNightTimePicker);
		
		mPackageName = getPackageName();
		mPrefs = getSharedPreferences(getPackageName(),	Context.MODE_PRIVATE);
		// Keys are the package name plus a suffix, so any other reader of these times has to build
		// the same strings.
		int morningEveningHour = mPrefs.getInt(mPackageName + "morningEveningHour", 16);
		int morningEveningMinute = mPrefs.getInt(mPackageName + "morningEveningMinute", 00);
		int eveningNightHour = mPrefs.getInt(mPackageName + "eveningNightHour", 19);
		int eveningNightMinute = mPrefs.getInt(mPackageName + "eveningNightMinute", 00);
		morningEveningTimePicker.setCurrentHour(morningEveningHour);
		morningEveningTimePicker.setCurrentMinute(morningEveningMinute);
		// The listener is attached only after the stored values are set on the picker, so
		// restoring them does not write them back.
		morningEveningTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putInt(mPackageName + "morningEveningHour", hourOfDay);
				edit.putInt(mPackageName + "morningEveningMinute", minute);
				// Hour and minute go into one edit and commit writes synchronously, so the two
				// values are saved together.
				edit.commit();
			}
		});
		
		eveningNightTimePicker.setCurrentHour(eveningNightHour);
		eveningNightTimePicker.setCurrentMinute(eveningNightMinute);
		eveningNightTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				SharedPreferences.Editor edit = mPrefs.edit();
				// Same scheme as the first picker, with its own pair of keys.
				edit.putInt(mPackageName + "eveningNightHour", hourOfDay);
				edit.putInt(mPackageName + "eveningNightMinute", minute);
				edit.commit();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lent_before, menu);
		return true;
	}
	
	


}
