package com.melrevia.biblereadinglibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;

//This is a base class for the full screen activities of the app. It listens
//for the broadcast that asks for a new reading to be shown.
public class BibleReadingBaseActivity extends Activity {

	//The action string of the broadcast that asks for a new reading.
	public static String NEWREADINGACTION = "LOAD_NEW_READING";

	//The listener for the new reading broadcasts.
	private NewReadingListener mNewReadingListener;
	//The string form of this Activity, used to tell the reading activity apart.
	private String baseName;
	//This activity, so the listener can hand the intent to the reading activity.
	private Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the inner listener can cast this screen to BibleReadingActivity.
		mActivity = this;
		//Request the prohibition of the system title bar at the top of the screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		//Add the flags to make it full screen with no status bar at the top.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The default toString starts with the class name, so only BibleReadingActivity matches
		// the check in onReceive. "BibleReadingBaseActivity" does not contain that string.
		baseName = this.toString();
		//Set up the listener for the new reading broadcasts.
		if(mNewReadingListener == null){
			mNewReadingListener = new NewReadingListener();
			// LocalBroadcastManager is one instance per process, so senders using the application
			// context reach this receiver. Every registration here is undone in onDestroy.
			LocalBroadcastManager.getInstance(this)
			.registerReceiver(mNewReadingListener, new IntentFilter(NEWREADINGACTION));
		}		
	}

	//Implement onDestroy to unhook the receivers when the Activity
	//is destroyed.
	@Override
	public void onDestroy(){

		//Unregister the previously registered listener.
		if(mNewReadingListener != null) {
			LocalBroadcastManager.getInstance(this).
			unregisterReceiver(mNewReadingListener);
			// Cleared so a second onDestroy does not unregister twice.
			mNewReadingListener = null;
		}
		super.onDestroy();
	}

	//Receives the new reading broadcasts.
	private class NewReadingListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			//If the Activity which receives this onReceive method is not a BibleReadingActivity
			//then the Activity just closes itself.
			if(baseName.contains("BibleReadingActivity")){
				BibleReadingActivity reading = (BibleReadingActivity) mActivity;
				reading.processExtras(intent);
			} else {
				//All other BibleReadingBaseActivity classes
				//should be closed when the new intent is received.
				finish();
			}
		}
	}

}
