/*
 * Shows one reading from a local database in a WebView, either as a scrolling page or as pages
 * turned by a JavaScript reader driven through loadUrl calls. processExtras picks a target (a
 * date, or a primary key) and calls loadBaseHTML, which loads a host page. The WebViewClient's
 * onPageFinished then chooses the reading, fills the title bar and favourite icon, and calls
 * setPaging, which loads the formatted reading. That second load fires onPageFinished again, and
 * it returns early because the mLast* snapshot fields now match the current state. Buttons, popups
 * and gestures set in onCreate change the day, the prayer period, the font, the paging mode,
 * favourites, sharing and audio, and page counts come back as console messages.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melrevia.biblereadinglibrary.model.AmazonIapManager;
import com.melrevia.biblereadinglibrary.model.AmazonPurchasingListener;
import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.ChapterAudio;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;
import com.melrevia.biblereadinglibrary.model.SubscriptionHandling;
import com.amazon.device.iap.PurchasingService;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("SetJavaScriptEnabled")
public class BibleReadingActivity extends BibleReadingBaseActivity
{
    /**
     * Window in milliseconds within which a second back press closes the activity.
     */
    private static final int TIME_INTERVAL = 2000;

	/**
	 * Time of the last back press that only showed the notice. It starts at 0, so the first press
	 * can never exit, because 0 + 2000 is below the current clock.
	 */
	private long mBackPressed;

	private AmazonIapManager amazonIapManager;

	/**
	 * Social posting adapter that the share popup in ResponseListener uses to post the edited
	 * text.
	 */
	private SocialAuthAdapter adapter;
	private GestureDetector gesture;
	/**
	 * Audio sections of the current reading, rebuilt from the database on every getChapterAudio
	 * call.
	 */
	private ArrayList<ChapterAudio> mAudioChapters;
	private String mBaseCSS;
	/**
	 * Reading font size in px, stored under the package-prefixed "fontSize" key and kept between 5
	 * and 40 by changeFontSize.
	 */
	private int mBaseFontSize;
	/**
	 * Host page t5.html. In paging mode setPaging fills its empty reader div, and loadBaseHTML
	 * loads it as the blank first stage of every reading change.
	 */
	private String mBaseHTML;
	private WebView mContentView;
	/**
	 * Height of the bottom bar, measured lazily in animateBar the first time it is non-zero and
	 * then reused as the slide distance.
	 */
	private int mControlsHeight;
	private View mControlsView;
	/**
	 * Day being shown, as produced by BibleReadingCommon.tableDate. The code treats it as seconds:
	 * it adds 60*60*24 for a day and multiplies by 1000 before adding SINCE_1ST_JAN to build a
	 * Date.
	 */
	private long mCurrentDate;
	private TextView mDate;
	private ImageButton mFavButton;
	/**
	 * Handler for the timer that stops audio at the end of a chapter. Its callbacks are cleared
	 * before each new play and on pause.
	 */
	private Handler mHandler;
	private LayoutInflater mInflater;
	/**
	 * True for paged reading, false for scrolling. It is stored by setPaging and forced false for
	 * the Daily Prayer and Time to Pray builds.
	 */
	private boolean mIsPaging;
	/**
	 * Paging mode the last built page used. onPageFinished compares it with mIsPaging to tell
	 * whether a rebuild is due.
	 */
	private boolean mLastIsPaging;
	/**
	 * Primary key of the last built reading. loadBaseHTML sets it to -2 to force a rebuild.
	 */
	private int mLastKey;
	/**
	 * Morning-prayer setting the last built page used, compared in onPageFinished like
	 * mLastIsPaging.
	 */
	private boolean mLastMorningPrayer;
	/**
	 * Created only for the Advent build, so the null checks elsewhere cover every other build.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Morning-prayer option stored in preferences and passed to getFormattedText.
	 */
	private boolean mMorningPrayer;
	private String mPackageName;
	private TextView mPageCount;
	private Button mPagingButton;
	/**
	 * Direction of the last day or page step: -1, 0 or 1. onPageFinished uses it to skip a missing
	 * key once and to step back when the end is reached.
	 */
	private int mPagingDirection;
	private ImageButton mPausePlayButton;
	/**
	 * Only the most recently opened popup is held here. Listeners read it when they run, so they
	 * dismiss whichever popup is current at that moment.
	 */
	private PopupWindow mPopup;
	/**
	 * Text shown by showPostMessage after a social post or an error.
	 */
	private String mPostMessage;
	private SharedPreferences mPrefs;
	/**
	 * Key of the reading to show. -1 means onPageFinished must pick the reading by mCurrentDate
	 * instead.
	 */
	private int mPrimaryKey;
	/**
	 * Reading on screen. setPaging and the share and audio code read it and expect it to be set.
	 */
	private BRFReading mReading;
	private Button mScrollingButton;
	private Button mShareButton;
	/**
	 * Short animation length, read once from the system resources and cached.
	 */
	private int mShortAnimTime;
	private EditText mSocialText;
	private TextView mTitle;
	private int mTitleHeight;
	private View mTitlesView;
	/**
	 * Handler for the delayed bar hiding and the seasonal check posted after each build.
	 */
	private Handler m_handler;
	private boolean mControlsVisible = true;
	/**
	 * Current and total page numbers in paging mode, set from "CURRENT:" and "LAST:" console
	 * messages. A total of 0 means not yet known.
	 */
	private int mCurrentPage = 0;
	private int mTotalPage = 0;
	/**
	 * Prayer period for the Daily Prayer and Time to Pray builds: 1, 2 or 3, matching the morning,
	 * evening and night buttons.
	 */
	private int mPeriodDP = 1;
	/**
	 * Contemporary rather than traditional wording. It is stored under the package-prefixed
	 * "ContemporaryDP" key.
	 */
	private boolean mContemporaryDP = true;
	/**
	 * Period used by the last setPaging. loadBaseHTML sets it to 0 so the period builds rebuild
	 * after any explicit reload.
	 */
	private int mLastPeriodDP = 0;
	
	@Override
    public void onBackPressed()
    {

		// Example: a press at t=10000 stores 10000. A press at 11500 exits because 12000 > 11500.
		// A press at 12500 shows the notice again and restarts the window.
		if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) 
		{
			super.onBackPressed();
        }
		else 
		{
			Toast.makeText(getBaseContext(), "Tap back button in order to exit", Toast.LENGTH_SHORT).show();
			mBackPressed = System.currentTimeMillis();
        }
     }

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Each of the four layouts must supply every view id looked up below, because the lookups
		// are not checked for null.
		super.onCreate(savedInstanceState);
		
		if (BibleReadingCommon.getInstance().IsDailyPrayer())
			setContentView(R.layout.activity_bible_reading_dp);
		else
			if (BibleReadingCommon.getInstance().IsSundayWorship())
				setContentView(R.layout.activity_bible_reading_sw);
			else
				if (BibleReadingCommon.getInstance().IsTimeToPray())
					setContentView(R.layout.activity_bible_reading_ttp);
				else
					setContentView(R.layout.activity_bible_reading);

		// Controls start shown. mHideBar later hides them after a reading is built.
		mControlsVisible = true;
		mTitlesView = findViewById(R.id.fullscreen_content_title);
		mControlsView = findViewById(R.id.fullscreen_content_controls);
		mContentView = (WebView)findViewById(R.id.fullscreen_content);

		// Only the Amazon store build registers the purchasing listener. onResume and onPause test
		// the same condition before using amazonIapManager, so the field is never touched when it
		// was not created.
		if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
		{
			amazonIapManager = new AmazonIapManager(this);

			AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(amazonIapManager);

			Log.d("AmazonIAP", "onCreate: registering PurchasingListener");
			PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);
		}

		if (BibleReadingCommon.getInstance().IsDailyPrayer())
		{
			// For the Daily Prayer build, a user holding the twelve-month product with a valid
			// subscription is sent to the upgrade screen once less than two weeks of the
			// subscription remain.
			String oldSku = getApplicationContext().getPackageName() + ".android.12.months";

			// This local mPrefs is the separate "MyPreferences" file, not the package-named file
			// held in the field of the same name.
			SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);

			String savedSubscriptionProductID = mPrefs.getString("SubscriptionProductID", "");

			Boolean subscriptionValid = (new SubscriptionHandling()).subscriptionValid();

			if (oldSku.equals(savedSubscriptionProductID) && subscriptionValid)
			{
				// getSubTo is in seconds. It is scaled to milliseconds and shifted by a fixed
				// millisecond offset onto the System.currentTimeMillis scale.
				long toTimestamp = ((long)SecureDatabase.getInstance().getSubTo() * 1000L) + 978307200000L;

				// Fourteen days is 1000*60*60*24*14 = 1,209,600,000 ms. The cast to long comes
				// first, so the product is computed in long arithmetic.
				long twoWeekTimeStamp = (long)1000*60*60*24*14;

				long twoWeeksRemainingTimeStamp = toTimestamp - twoWeekTimeStamp;

				if (System.currentTimeMillis() > twoWeeksRemainingTimeStamp)
				{
					Intent intent = new Intent(getBaseContext(), BibleReadingUpgradeSubscriptionActivity.class);
					startActivity(intent);
				}
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{
			// Allows inspecting the WebView's pages with desktop debugging tools on KitKat and
			// later.
			WebView.setWebContentsDebuggingEnabled(true);
		}
		
		// Transparent view over the reading. Its touch listener below feeds both the WebView and
		// the gesture detector.
		final View touchCaptureView = findViewById(R.id.fullscreen_touchCapture_content);
		
		mTitle = (TextView)findViewById(R.id.readingTitle);
		mDate = (TextView)findViewById(R.id.readingDate);
		mPageCount = (TextView)findViewById(R.id.readingPageCount);

		// Starts at 0, while mPrimaryKey is later -1 or a real key, so the first onPageFinished
		// does not see a matching key.
		mLastKey = 0;

		mPackageName = getPackageName();

		mPrefs = getSharedPreferences(mPackageName, 0);

		mBaseFontSize = mPrefs.getInt(mPackageName + "fontSize", 17);
		// readTxt returns an empty string if the asset cannot be opened. The newlines are removed
		// so the CSS can later sit inside a single-line JavaScript string.
		mBaseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");

		// The stored paging choice is overridden to scrolling for the two period-based builds,
		// whose pages are built only in scrolling mode.
		mIsPaging = mPrefs.getBoolean(mPackageName + "paging", false);
		if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
		{
			mIsPaging = false;

			// The hour and minute are read separately in the default time zone. For example, 17:30
			// gives hourInt 17 and minuteInt 30.
			SimpleDateFormat df = new SimpleDateFormat("HH");
			int hourInt = Integer.parseInt(df.format(System.currentTimeMillis()));
			df = new SimpleDateFormat("mm");
			int minuteInt = Integer.parseInt(df.format(System.currentTimeMillis()));

			// The period boundaries are user preferences, with defaults of 16:00 for the start of
			// evening and 19:00 for the start of night.
			int morningEveningHour = mPrefs.getInt(mPackageName + "morningEveningHour", 16);
			int morningEveningMinute = mPrefs.getInt(mPackageName + "morningEveningMinute", 0);

			int eveningNightHour = mPrefs.getInt(mPackageName + "eveningNightHour", 19);
			int eveningNightMinute = mPrefs.getInt(mPackageName + "eveningNightMinute", 0);

			// With the defaults: 15:59 gives 1. 16:00 gives 2, because the hour equals 16 and the
			// minute is at least 0. 17:30 gives 2, because 17 > 16 but 17 < 19. 19:00 gives 3. Any
			// time before the evening boundary gives 1, whatever the night boundary is.
			if(hourInt > morningEveningHour)
			{
				if(hourInt > eveningNightHour)
				{
					mPeriodDP=3;
				}
				else if(hourInt == eveningNightHour && minuteInt >= eveningNightMinute)
				{
					mPeriodDP=3;
				}
				else
				{
					mPeriodDP=2;
				}
			}
			else if(hourInt == morningEveningHour && minuteInt >= morningEveningMinute)
			{
				if (hourInt > eveningNightHour)
				{
					mPeriodDP = 3;
				} else if (hourInt == eveningNightHour && minuteInt >= eveningNightMinute)
				{
					mPeriodDP = 3;
				} else
				{
					mPeriodDP = 2;
				}
			}
			else
			{
				mPeriodDP = 1;
			}
			// The contemporary choice is read only for the two period-based builds. Other builds
			// keep the field default of true.
			mContemporaryDP = mPrefs.getBoolean(mPackageName + "ContemporaryDP", true);
		}
		// Time to Pray has no evening period (its evening button is hidden below), so an evening
		// time falls back to morning.
		if (BibleReadingCommon.getInstance().IsTimeToPray() && (mPeriodDP ==2))
		{
			mPeriodDP = 1;
		}
		// The snapshot is set to the opposite of the real value, so the first onPageFinished
		// cannot take its early return and always builds a reading.
		mLastIsPaging = !mIsPaging;

		mMorningPrayer = mPrefs.getBoolean(mPackageName + "morningPrayer", false);
		// Inverted for the same reason as mLastIsPaging.
		mLastMorningPrayer = !mMorningPrayer;

		// processExtras at the end of onCreate sets this again from the launching intent.
		mPrimaryKey = -1;

		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The period buttons exist only in the two period-based layouts, so they are wired only
		// there.
		if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray())
		{
			Button morningButton = (Button) findViewById(R.id.morningButton1);
			Button eveningButton = ((Button) findViewById(R.id.eveningButton1));
			Button nightButton = (Button) findViewById(R.id.nightButton1);
			if (BibleReadingCommon.getInstance().IsTimeToPray())
			{
				eveningButton.setVisibility(View.GONE);
			}
			// Highlights the button for the period worked out from the clock above.
			setDPButtonStage(mPeriodDP);

			morningButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each period button reloads with direction 0, so the key is kept.
					// loadBaseHTML sets mLastPeriodDP to 0, and because that differs from the new
					// period, onPageFinished rebuilds the same reading for the chosen period.
					mPeriodDP = 1;
					setDPButtonStage(mPeriodDP);
					loadReadingForDay(0);
				}
			});
			eveningButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mPeriodDP = 2;
					setDPButtonStage(mPeriodDP);
					loadReadingForDay(0);
				}
			});
			nightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mPeriodDP = 3;
					setDPButtonStage(mPeriodDP);
					loadReadingForDay(0);
				}
			});
		}

		ImageButton menuButton = (ImageButton)findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
	    			// Opens the contents list and flips the bars' visibility.
	    			Intent intent = new Intent(getBaseContext(), BibleReadingTopTableActivity.class);
	    			startActivity(intent);
	
	    			toggleBars();            		
            }
		});

		ImageButton navButton = (ImageButton)findViewById(R.id.nav_button);
		// In the Advent build the navigation button becomes an audio control, and the media player
		// it drives is created here.
		if (BibleReadingCommon.getInstance().IsAdventReflections())
		{
            navButton.setImageResource(R.drawable.tool_play);

            mMediaPlayer = new MediaPlayer();
		}
		navButton.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
    			if (BibleReadingCommon.getInstance().IsAdventReflections())
    			{
					// Audio popup for the Advent build. Its buttons play the whole file or one
					// numbered section.
					View layout = mInflater.inflate(R.layout.audio_popup, null);

    	            mPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
    	            
    	            mPopup.setBackgroundDrawable(new BitmapDrawable());    	                  	    	            
    	            mPopup.setOutsideTouchable(true);    	            
              	    mPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
              	    
              	    // Dismissing any popup flips the bars' visibility again, mirroring the flip
              	    // done when it was opened.
              	    mPopup.setOnDismissListener(new OnDismissListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onDismiss() 
    	    	    		{
    	    	        	    toggleBars();
    	    	    		}
              	    });
              	    
              	    ImageButton playPauseButton = (ImageButton)layout.findViewById(R.id.playPauseButton);
              	    mPausePlayButton = playPauseButton;
    	    			// When audio is already running, the popup opens showing the pause icon.
    	    			if (mMediaPlayer.isPlaying())
    	    			{
    	    				playPauseButton.setImageResource(R.drawable.pause);
    	    			}
              	    playPauseButton.setOnClickListener(new OnClickListener() 
	    	            {	
	    	    	    		@Override
	    	    	    		public void onClick(View v) 
	    	    	    		{
	    	    	            	// Pausing also removes the pending chapter-stop callback, so a
	    	    	            	// resumed chapter is not stopped by the earlier timer.
	    	    	            	// Resuming at position 0 instead restarts the whole file
	    	    	            	// through playSoundForXSeconds.
	    	    	            	if (mMediaPlayer != null)
	    	    	            	{
	    	    	    	            if (mMediaPlayer.isPlaying())
	    	    	    	            {
	    	    	    	            		mMediaPlayer.pause();

		    	    	            		if (mHandler != null)
		    	    	            		{
		    	    	            			mHandler.removeCallbacksAndMessages(null);
		    	    	            		}
	    	    	    	    				
	    	    	    	                ImageButton fred = (ImageButton) v;
	    	    	    	                fred.setImageResource(R.drawable.play);
	    	    	    	            }
	    	    	    	            else
	    	    	    	            {
	    	    	    	            		int pos = mMediaPlayer.getCurrentPosition();
	    	    	    	            		if (pos > 0)
	    	    	    	            		{
	    	    	    	           				mMediaPlayer.start();

	    	    	    	            			ImageButton fred = (ImageButton) v;
	    	    	    	            			fred.setImageResource(R.drawable.pause);
	    	    	    	            		}
	    	    	    	            		else
	    	    	    	            		{
	    	    	    	            			playSoundForXSeconds(null, mReading);
	    	    	    	            		}
	    	    	    	            }
	    	            			}
	    	                }
	    	            });
              	    
              	    // A null section makes playSoundForXSeconds start at 0 and post no stop timer,
              	    // so the whole file plays.
              	    Button playFromStart = (Button)layout.findViewById(R.id.playFromStart);
              	    playFromStart.setOnClickListener(new OnClickListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onClick(View v) 
    	    	    		{
	    	                	playSoundForXSeconds(null, mReading);
    	                	mPopup.dismiss();
    	                }
    	            });
              	    
              	    Button introductionButton = (Button)layout.findViewById(R.id.introduction);
              	    introductionButton.setOnClickListener(new OnClickListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onClick(View v) 
    	    	    		{
    	                	// Section indices 0 to 3 follow the row order of the reading's audio
    	                	// rows. getChapterAudio returns null when there are fewer rows, and
    	                	// playback then starts at the beginning with no timer.
    	                	ChapterAudio chapterAudio = getChapterAudio(0);
    	                	Log.d("chapterAudio", "chapterAudio");
	    	                	playSoundForXSeconds(chapterAudio, mReading);
    	                	mPopup.dismiss();
    	                }
    	            });
              	    
              	    Button readingButton = (Button)layout.findViewById(R.id.reading);
              	    readingButton.setOnClickListener(new OnClickListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onClick(View v) 
    	    	    		{
    	                	ChapterAudio chapterAudio = getChapterAudio(1);
    	                	Log.d("chapterAudio", "chapterAudio");
    	    				playSoundForXSeconds(chapterAudio, mReading);
    	                	mPopup.dismiss();
    	                }
    	            });
              	    
              	    Button reflectionButton = (Button)layout.findViewById(R.id.reflection);
              	    reflectionButton.setOnClickListener(new OnClickListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onClick(View v) 
    	    	    		{
    	                	ChapterAudio chapterAudio = getChapterAudio(2);
    	                	Log.d("chapterAudio", "chapterAudio");
	    	                	playSoundForXSeconds(chapterAudio, mReading);
    	                	mPopup.dismiss();
    	                }
    	            });
              	    
              	    Button collectButton = (Button)layout.findViewById(R.id.collect);
              	    collectButton.setOnClickListener(new OnClickListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onClick(View v) 
    	    	    		{
    	                	ChapterAudio chapterAudio = getChapterAudio(3);
    	                	Log.d("chapterAudio", "chapterAudio");
	    	                	playSoundForXSeconds(chapterAudio, mReading);
    	                	mPopup.dismiss();
    	                }
    	            });
    			}
    			else
    			{
					// Builds other than Advent get a previous and next day popup instead.
					View layout = mInflater.inflate(R.layout.days_popup, null);

    	            mPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
    	            
    	            mPopup.setBackgroundDrawable(new BitmapDrawable());    	                  	    	            
    	            mPopup.setOutsideTouchable(true);    	            
              	    mPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
              	    
              	    mPopup.setOnDismissListener(new OnDismissListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onDismiss() 
    	    	    		{
    	    	        	    toggleBars();
    	    	    		}
              	    });
              	    
              	    ImageButton prevButton = (ImageButton)layout.findViewById(R.id.prev_button);
              	    prevButton.setOnClickListener(new OnClickListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onClick(View v) 
    	    	    		{
                	    	// Steps the key by -1 or +1. onPageFinished then skips one missing
                	    	// key, or steps back and reports the end.
                	    	loadReadingForDay(-1);
    	                	mPopup.dismiss();
    	                }
    	            });
              	    ImageButton nextButton = (ImageButton)layout.findViewById(R.id.next_button);
              	    nextButton.setOnClickListener(new OnClickListener() 
    	            {	
    	    	    		@Override
    	    	    		public void onClick(View v) 
    	    	    		{
                	    	loadReadingForDay(1);
    	                	mPopup.dismiss();
    	                }
    	            });
    			}
            }
		});

		ImageButton fontButton = (ImageButton)findViewById(R.id.font_button);
		fontButton.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            		// View-options popup. Its sections are shown or hidden per build below.
            		View layout = mInflater.inflate(R.layout.view_options_popup, null);

					// The light and dark choice is hidden by default. Only the Psalms branch and
					// the period-based branch below make it visible again.
					LinearLayout lightDarkOptions = (LinearLayout)layout.findViewById(R.id.LightDark);
					lightDarkOptions.setVisibility(View.GONE);

					LinearLayout layout1 = (LinearLayout) layout.findViewById(R.id.LightDark);
					Button lightButton = (Button) layout.findViewById(R.id.LightButton);
					Button darkButton = (Button) layout.findViewById(R.id.DarkButton);
					// Buttons show the stored dark-mode choice as pressed.
					boolean darkMode = mPrefs.getBoolean(mPackageName + "DarkMode", false);
					if (darkMode)
					{
						darkButton.setPressed(true);
						lightButton.setPressed(false);
					}
					else
					{
						darkButton.setPressed(false);
						lightButton.setPressed(true);
					}

					lightButton.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View view)
						{
							// Dark mode is saved before setPaging because setPaging reads it back
							// from preferences when choosing colours.
							SharedPreferences.Editor edit = mPrefs.edit();
							edit.putBoolean(mPackageName + "DarkMode", false);
							edit.commit();
							setPaging();

							mPopup.dismiss();
						}
					});

					darkButton.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View view)
						{
							SharedPreferences.Editor edit = mPrefs.edit();
							edit.putBoolean(mPackageName + "DarkMode", true);
							edit.commit();
							setPaging();

							mPopup.dismiss();
						}
					});

					// Builds other than the two period-based ones: Psalms gains light and dark,
					// Sunday Worship loses the paging controls, and every other build hides the
					// contemporary and modern row.
					if ((!BibleReadingCommon.getInstance().IsDailyPrayer()) && (!BibleReadingCommon.getInstance().IsTimeToPray()))
					{
						if (BibleReadingCommon.getInstance().IsPsalms())
						{
							layout1 = (LinearLayout) layout.findViewById(R.id.LightDark);
							layout1.setVisibility(View.VISIBLE);
							LinearLayout contempModern = (LinearLayout) layout.findViewById(R.id.ContempModern);
							contempModern.setVisibility(View.GONE);
						}
						else if (BibleReadingCommon.getInstance().IsSundayWorship())
						{
							LinearLayout moringOptions = (LinearLayout) layout.findViewById(R.id.ContempModern);
							moringOptions.setVisibility(View.GONE);
			            		RelativeLayout PagingScrollingOptions = (RelativeLayout)layout.findViewById(R.id.PagingScrolling1);
			            		PagingScrollingOptions.setVisibility(View.GONE);
		            		}
		            		else
		            		{
							LinearLayout contempModern = (LinearLayout) layout.findViewById(R.id.ContempModern);
							contempModern.setVisibility(View.GONE);
		            		}
		            }
		            else
		            {
						// Period-based builds show the wording and colour options but not paging,
						// which is forced off for them.
						LinearLayout moringOptions = (LinearLayout) layout.findViewById(R.id.ContempModern);
						moringOptions.setVisibility(View.VISIBLE);

						layout1 = (LinearLayout) layout.findViewById(R.id.LightDark);
						layout1.setVisibility(View.VISIBLE);

						RelativeLayout PagingScrollingOptions = (RelativeLayout)layout.findViewById(R.id.PagingScrolling1);
            		  		PagingScrollingOptions.setVisibility(View.GONE);
            		  		
                   	Button prayer = (Button)layout.findViewById(R.id.contemporaryButton1);

						// Time to Pray hides the wording row again after it was made visible
						// above.
						if (BibleReadingCommon.getInstance().IsTimeToPray() )
						{
							LinearLayout contempModern = (LinearLayout) layout.findViewById(R.id.ContempModern);
							contempModern.setVisibility(View.GONE);
						}

						// The label names the current wording.
						if (mContemporaryDP)
                		prayer.setText("Contemporary");
                	else
                		prayer.setText("Traditional");
                	
                	prayer.setOnClickListener(new OnClickListener() 
		            {	
		    	    		@Override
		    	    		public void onClick(View v) 
		    	    		{
                 				// The new choice is committed before setPaging, because setPaging
                 				// in scrolling mode rereads ContemporaryDP from preferences and
                 				// would otherwise undo the toggle.
                 				mContemporaryDP = !mContemporaryDP;
                			    	SharedPreferences.Editor edit = mPrefs.edit();
                			    	edit.putBoolean(mPackageName + "ContemporaryDP", mContemporaryDP);
                			    	edit.commit();
                			    	
                			    	setPaging();
                			    	mPopup.dismiss();
		                }
		            });
                }

					// The reflection builds offer a morning-prayer toggle.
					if (BibleReadingCommon.getInstance().IsReflections() || BibleReadingCommon.getInstance().IsLentReflections() || BibleReadingCommon.getInstance().IsAdventReflections())
					{
                	LinearLayout moringOptions = (LinearLayout)layout.findViewById(R.id.morningPrayerView);
                	moringOptions.setVisibility(View.VISIBLE);

                	ToggleButton prayer = (ToggleButton)layout.findViewById(R.id.morning_prayer_toggle);
              	    prayer.setChecked(mMorningPrayer);
              	    prayer.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		            {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
							{
								// Changing mMorningPrayer makes it differ from mLastMorningPrayer,
								// and loadReadingForDay(0) reloads the same key with the option
								// applied.
								mMorningPrayer = isChecked;
		                	    	SharedPreferences.Editor edit = mPrefs.edit();
		                	    	edit.putBoolean(mPackageName + "morningPrayer", mMorningPrayer);
		                	    	edit.commit();
		                	    	
		                	    	loadReadingForDay(0);
		                	    	mPopup.dismiss();
							}    		    	    		
		            });
                }
            		
  	            mPagingButton = (Button)layout.findViewById(R.id.paging_button);
  	            mScrollingButton = (Button)layout.findViewById(R.id.scrolling_button);

  	            // Lent Reflections hides both layout buttons.
  	            if (BibleReadingCommon.getInstance().IsLentReflections())
  	            {
  	            		mPagingButton.setVisibility(View.GONE);
	            		mScrollingButton.setVisibility(View.GONE);
  	            }
  	            
  	            // The active layout is shown green and the other grey.
  	            mPagingButton.setBackgroundColor(mIsPaging?Color.parseColor("#29CC57"):Color.GRAY);
  	            mScrollingButton.setBackgroundColor(!mIsPaging?Color.parseColor("#29CC57"):Color.GRAY);
  	            
  	            mPagingButton.setOnClickListener(new OnClickListener() 
	            {	
	    	    		@Override
	    	    		public void onClick(View v) 
	    	    		{
               			// setPaging stores the new mode and reloads the reading in it.
               			mIsPaging = true;
               			mPagingButton.setBackgroundColor(mIsPaging?Color.parseColor("#29CC57"):Color.GRAY);
 	            				mScrollingButton.setBackgroundColor(!mIsPaging?Color.parseColor("#29CC57"):Color.GRAY);
               			setPaging();
               			
						mPopup.dismiss();
	                }
	            });
  	            
  	            mScrollingButton.setOnClickListener(new OnClickListener() 
	            {	
	    	    		@Override
	    	    		public void onClick(View v) 
	    	    		{
	    	    			mIsPaging = false;
	    	    			mPagingButton.setBackgroundColor(mIsPaging?Color.parseColor("#29CC57"):Color.GRAY);
	    	            	mScrollingButton.setBackgroundColor(!mIsPaging?Color.parseColor("#29CC57"):Color.GRAY);

               			setPaging();
	
						mPopup.dismiss();
	                }
	            });
              	    
		        // The listeners above read mPopup only when clicked, so creating the popup after
		        // wiring them still makes them dismiss this popup.
		        mPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		        
		        mPopup.setBackgroundDrawable(new BitmapDrawable());    	                  	    	            
		        mPopup.setOutsideTouchable(true);    	            
		  	    mPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		  	    
		  	    mPopup.setOnDismissListener(new OnDismissListener() 
	            {	
	    	    		@Override
	    	    		public void onDismiss() 
	    	    		{
	    	        	    toggleBars();
	    	    		}
		  	    });
              	    
				// Font buttons leave the popup open, so the size can be stepped repeatedly.
				// changeFontSize enforces the 5 to 40 limits.
				Button smallButton = (Button)layout.findViewById(R.id.small_font_button);
				smallButton.setOnClickListener(new OnClickListener() 
	            {	
	    	    		@Override
	    	    		public void onClick(View v) 
	    	    		{
	    	    			changeFontSize(-1);
	                }
	            });
  				Button largeButton = (Button)layout.findViewById(R.id.large_font_button);
  				largeButton.setOnClickListener(new OnClickListener() 
	            {	
	    	    		@Override
	    	    		public void onClick(View v) 
	    	    		{
	    	    			changeFontSize(1);
	                }
	            });
            }
		});
		
		// Toggles the current reading in the stored favourites array and switches the icon to
		// match.
		mFavButton = (ImageButton)findViewById(R.id.fav_button);
		mFavButton.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
				if (mReading != null)
				{
					JSONArray existingItems = BibleReadingCommon.loadFavouriteData(getBaseContext());
					try
					{
						boolean alreadyThere = false;
						// Ids are compared as text. A stored numeric id is read back with
						// getString, which gives its text form, so it compares equal to this
						// string.
						String id = "" + mReading.id;
						int foundAt = -1;
						for (int i = 0; i < existingItems.length(); i++)
						{
							JSONObject existingItem = existingItems.getJSONObject(i);
							String existingId = existingItem.getString("id");
							if (existingId.compareTo(id) == 0)
							{
								alreadyThere = true;
								foundAt = i;
								break;
							}
						}
						
						if (alreadyThere)
						{
							// Removal copies every other entry into a new array, skipping the
							// matched index.
							JSONArray updatedArray = new JSONArray();
							for (int i = 0; i < existingItems.length(); i++)
							{
								if (i != foundAt)
									updatedArray.put(existingItems.getJSONObject(i));
							}
							
							existingItems = updatedArray;

							mFavButton.setImageResource(R.drawable.tool_fav_off);
						}
						else
						{
							// The lenient JSON parser accepts the unquoted key, giving an object
							// whose "id" is the reading's id.
							JSONObject newItem = new JSONObject("{ id : "+mReading.id + "}");
							existingItems.put(newItem);
							
							mFavButton.setImageResource(R.drawable.tool_fav_on);
						}
						
						// The whole updated array is saved back.
						BibleReadingCommon.saveFavourite(existingItems, getBaseContext());
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
						Crashlytics.logException(e);
					}
				}
            }
		});
		
		mShareButton = (Button)findViewById(R.id.share_button);
		mShareButton.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
				// Share texts are chosen per build. If several build flags hold, later blocks
				// overwrite earlier ones.
				if (mReading != null)
				{
					try
					{
						getResources();

						String genericText = "";
						String facebookText = "";
						String twitterText  = "";
						String emailText = "";
						String emailSubject = "";
						String smsText = "";

						if (BibleReadingCommon.getInstance().IsSundayWorship())
						{
							genericText = "Sunday Worship from the Church of England\n\nDownload the new, official app free: https://play.google.com/store/apps/details?id=com.melrevia.sundayworship";
							facebookText = "https://play.google.com/store/apps/details?id=com.melrevia.sundayworship";
							twitterText = "Sunday Worship from the Church of England\n\nDownload for free: https://play.google.com/store/apps/details?id=com.melrevia.sundayworship";
							emailText = genericText;
							emailSubject = "Sunday Worship";
							smsText = genericText;
						}
						if (BibleReadingCommon.getInstance().IsReflections())
						{
							// Takes the first 180 characters of the reading's plain text with the
							// title removed. The Psalms text includes this excerpt, while the
							// Reflections and Advent texts do not use it.
							String firstpara = Html.fromHtml(mReading.theData).toString().substring(0,180);
							firstpara = firstpara.replace(mReading.title, "");
							firstpara.replace("\n\n\n\n","\n\n");

							genericText = "Reflections for Daily Prayer\n\nI have been reading Reflections for Daily Prayer and thought you might be interested in what " + mReading.contributor + " has to say about this reading.\n\n" + mReading.title + "\n\nYou can see the full text of the reflection and try the app at https://play.google.com/store/apps/details?id=com.melrevia.reflections";
							facebookText = "https://play.google.com/store/apps/details?id=com.melrevia.reflections";
							twitterText  = "Today's Reflections for DailyPrayer Android App reading explores " + mReading.title + " https://play.google.com/store/apps/details?id=com.melrevia.reflections";
							emailText = genericText;
							emailSubject = "Reflections for Daily Prayer";
							smsText = genericText;
						}
						if (BibleReadingCommon.getInstance().IsPsalms())
						{
							String firstpara = Html.fromHtml(mReading.theData).toString().substring(0,180);
							firstpara = firstpara.replace(mReading.title, "");
							firstpara = firstpara.replace("\n\n\n\n","\n\n");
							genericText = "Reflections on the Psalms\n\nI have been reading Reflections on the Psalms and thought you might be interested in what " + mReading.contributor + " has to say about this psalm.\n\n" + mReading.title + "\n\n" + firstpara +"...\n\nYou can see the full text of the reflection and buy the app at http://melrevia.com/app/reflections-on-the-psalms/";
							facebookText = "http://melrevia.com/app/reflections-on-the-psalms/";
							twitterText  = "Today's Reflections on the Psalms Android App reading explores " + mReading.title + " http://melrevia.com/app/reflections-on-the-psalms/ #RFDP";
							emailText = genericText;
							emailSubject = "Reflections on the Psalms";
							smsText = genericText;
						}
						if (BibleReadingCommon.getInstance().IsDailyPrayer())
						{
							genericText = "Daily Prayer from the Church of England\n\nI have been reading Daily Prayer from the Church of England and thought you might be interested.\n\nYou can see the full text of the Daily Prayer from the Church of England and buy the app at http://melrevia.com/app/dailyprayer/";
							facebookText = "http://melrevia.com/app/dailyprayer/";
							twitterText  = "Daily Prayer from the Church of England Android App http://melrevia.com/app/dailyprayer/ #RFDP";
							emailText = genericText;
							emailSubject = "Daily Prayer from the Church of England";
							smsText = genericText;
						}
						if (BibleReadingCommon.getInstance().IsTimeToPray())
						{
							genericText = "Time to Pray from the Church of England\n\nI have been reading Time to Pray from the Church of England and thought you might be interested.\n\nYou can see the full text of the Time to Pray from the Church of England and buy the app at http://melrevia.com/app/timetopray/";
							facebookText = "http://melrevia.com/app/timetopray/";
							twitterText  = "Time to Pray from the Church of England Android App http://melrevia.com/app/timetopray/ #RFDP";
							emailText = genericText;
							emailSubject = "Time to Pray from the Church of England";
							smsText = genericText;
						}
						if (BibleReadingCommon.getInstance().IsAdventReflections())
						{
							String firstpara = Html.fromHtml(mReading.theData).toString().substring(0,180);
							firstpara = firstpara.replace(mReading.title, "");
							firstpara.replace("\n\n\n\n","\n\n");

							genericText = "Reflections for Advent\n\nI have been reading Reflections for Advent and thought you might be interested in what " + mReading.contributor + " has to say about this reading.\n\n" + mReading.title + "\n\nYou can see the full text of the reflection and try the app at https://play.google.com/store/apps/details?id=com.melrevia.reflections";
							facebookText = "https://play.google.com/store/apps/details?id=com.melrevia.reflections";
							twitterText  = "Today's Reflections Advent Android App reading explores " + mReading.title + " https://play.google.com/store/apps/details?id=com.melrevia.reflections";
							emailText = genericText;
							emailSubject = "Reflections for Advent";
							smsText = genericText;
						}

						// The chooser starts from an email intent of type message/rfc822 so that
						// mail apps are listed.
						Intent emailIntent = new Intent();
						emailIntent.setAction(Intent.ACTION_SEND);
						emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
						emailIntent.setType("message/rfc822");

						// A separate text/plain query finds every app that accepts shared text.
						// Each becomes an extra labelled entry with text suited to it.
						PackageManager pm = getPackageManager();
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");


						Intent openInChooser = Intent.createChooser(emailIntent, "Share via");

						List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
						List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
						for (int i = 0; i < resInfo.size(); i++) {
							// Extract the label, append it, and repackage it in a LabeledIntent
							ResolveInfo ri = resInfo.get(i);
							String packageName = ri.activityInfo.packageName;
							// Package names are matched by substring. A built-in email package
							// narrows the base email intent to itself, the four named kinds get
							// their own text, and any other app gets the generic text.
							if(packageName.contains("android.email")) {
								emailIntent.setPackage(packageName);
							} else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
								Intent intent = new Intent();
								intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								if(packageName.contains("twitter")) {
									intent.putExtra(Intent.EXTRA_TEXT, twitterText);
								} else if(packageName.contains("facebook")) {
									intent.putExtra(Intent.EXTRA_TEXT, facebookText);
								} else if(packageName.contains("mms")) {
									intent.putExtra(Intent.EXTRA_TEXT, smsText);
								} else if(packageName.contains("android.gm")) {
									intent.putExtra(Intent.EXTRA_TEXT, emailText);
									intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
									intent.setType("message/rfc822");
								}

								intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
							} else {
								Intent intent = new Intent();
								intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, genericText);
								intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
							}
						}

						// convert intentList to array
						LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

						// The chooser shows the base email target plus every labelled intent built
						// above.
						openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
						startActivity(openInChooser);
					}
					catch (Exception e)
					{
						Crashlytics.logException(e);
		        		}
		        	}
            }
		});

		gesture = new GestureDetector(this, new SimpleOnGestureListener() 
		{
		    // Returning true from onDown lets the detector keep tracking the gesture, so onFling
		    // and onSingleTapConfirmed can fire.
		    @Override
		    public boolean onDown(MotionEvent e) 
		    {
		        return true;
		    }

		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		            float velocityY) 
		    {
		        try 
		        {
		            // A swipe with more than 250 px of vertical travel is ignored.
		            if (Math.abs(e1.getY() - e2.getY()) > 250) 
	                return false;
	
		            // A horizontal swipe needs more than 220 px of travel and more than 200 px/s
		            // of speed. For example, a swipe from x=600 to x=300 at 400 px/s is right to
		            // left and calls changePage(1). The mirror swipe calls changePage(-1).
		            if (e1.getX() - e2.getX() > 220 && Math.abs(velocityX) > 200) 
		            {
						changePage(1);
		            } 
		            else 
		            		if (e2.getX() - e1.getX() > 220 && Math.abs(velocityX) > 200) 
	                {
						changePage(-1);
	                }
		        } 
                catch (Exception e) 
	        {
	        }
	        return super.onFling(e1, e2, velocityX, velocityY);
		    }

		    @Override
		    public boolean onSingleTapConfirmed(MotionEvent e)
		    {
		    		// A confirmed single tap, one not followed by a second tap, shows or hides the
		    		// bars.
		    		toggleBars();
                
				return super.onSingleTapConfirmed(e);	    			    		
		    }
		});

		touchCaptureView.setOnTouchListener(new OnTouchListener() 
		{
            @Override
            public boolean onTouch(View view, MotionEvent event) 
            {
        			// Every event goes to the WebView first, so it still scrolls and follows
        			// links. The detector's return value then decides whether the capture view
        			// consumes the event.
        			mContentView.onTouchEvent(event);
        			return gesture.onTouchEvent(event); 
            }
        });

		// Host page loaded by loadBaseHTML and, in paging mode, filled by setPaging.
		mBaseHTML = readTxt("t5.html"); 

		// JavaScript is required by the paging reader and by the page-number console messages.
		mContentView.getSettings().setJavaScriptEnabled(true);
        mContentView.setWebViewClient(new WebViewClient() 
        {
    			@Override
			public void onPageFinished(WebView view, String  url)
			{
				// For most builds, an unchanged paging mode, key and morning option mean this load
				// is the page setPaging produced, so nothing is rebuilt.
				if (!BibleReadingCommon.getInstance().IsDailyPrayer() && !BibleReadingCommon.getInstance().IsTimeToPray())
				{
					if ( (mLastIsPaging == mIsPaging) && (mLastKey == mPrimaryKey) && (mLastMorningPrayer == mMorningPrayer))
					{
						Log.d("mPrimaryKey1", " " + mPrimaryKey);
						return;
					}
				}
				else
				{
					// The period-based builds take that early return only when the finished URL
					// also contains one of these two strings.
					if ((url.contains("about:blank") || url.contains("android_asset/#")) && (mLastIsPaging == mIsPaging) && (mLastKey == mPrimaryKey) && (mLastMorningPrayer == mMorningPrayer))
						return;
				}

				// A reading is built for every other build, and for the period-based builds only
				// when the period differs from the one setPaging last used. loadBaseHTML's reset
				// to 0 guarantees that difference after an explicit reload.
				if ((!BibleReadingCommon.getInstance().IsDailyPrayer() && !BibleReadingCommon.getInstance().IsTimeToPray()) || (mLastPeriodDP != mPeriodDP))
				{
					Log.d("mPrimaryKey2", " " + mPrimaryKey);
					// Key -1 means the reading is chosen by date. The search window depends on the
					// build.
					if (mPrimaryKey == -1)
					{
						Cursor cursor = null;
						if (BibleReadingCommon.getInstance().IsSundayWorship())
						{
							// Sunday Worship looks from one day before to eight days after, so the
							// next service is found from any weekday.
							cursor = DatabaseControl.getInstance().getOnThisData(mCurrentDate - (long)(60 * 60 * 24), mCurrentDate + (long)(60*60*24*8));
						}
						else if (BibleReadingCommon.getInstance().IsPsalms())
						{
							// mCurrentDate in seconds is scaled to milliseconds and shifted by
							// SINCE_1ST_JAN to build a Date. An hour of 12 or later, in the
							// default zone, selects the evening psalms.
							long unixDate = (mCurrentDate * 1000L) + BibleReadingCommon.SINCE_1ST_JAN;

							Date date = new Date(unixDate);
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							
							boolean isMorning = true;
							
							int hour = cal.get(Calendar.HOUR_OF_DAY);
							if (hour >= 12)
								isMorning = false;

							cursor = DatabaseControl.getInstance().getPsalmReadingsForDate(mCurrentDate, isMorning);
						}
						else if (BibleReadingCommon.getInstance().IsLentReflections())
						{
							// The Lent window runs from its fixed start date to one month later
							// minus one second, and is then clamped to the subscription range from
							// SecureDatabase.
							String startOfLentDate = "14-02-2018";

							SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

							try
							{
								Date start = format.parse(startOfLentDate);

								Calendar cal = Calendar.getInstance();
								cal.setTime(start);
								cal.add(Calendar.MONTH, 1);
								cal.add(Calendar.SECOND, -1);

								Date end = cal.getTime();

								long subFrom = SecureDatabase.getInstance().getFrom();
								long subTo = SecureDatabase.getInstance().getTo();

								long fromPoint = BibleReadingCommon.tableDate(start.getTime());
								long toPoint = BibleReadingCommon.tableDate(end.getTime());

								if (fromPoint < subFrom)
									fromPoint = subFrom;
								if (toPoint > subTo)
									toPoint = subTo;

								// Before the window, the window's first reading by date is shown.
								// Otherwise the reading from one day either side of the current
								// date is used.
								if (mCurrentDate < fromPoint)
								{
									cursor = DatabaseControl.getInstance().getOnThisDataDateOrdered(fromPoint, toPoint);
								}
								else
								{
									cursor = DatabaseControl.getInstance().getOnThisData(mCurrentDate - (long)(60 * 60 * 24), mCurrentDate + (long)(60*60*24));
								}
							}
							catch (ParseException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							// Default window: one day either side of the current date.
							cursor = DatabaseControl.getInstance().getOnThisData(mCurrentDate - (long)(60 * 60 * 24), mCurrentDate + (long)(60*60*24));
						}

						// The key and date are taken from the reading found, so later steps use
						// the exact row rather than the searched date.
						mReading = new BRFReading(cursor);
						mPrimaryKey = mReading.pk;
						mCurrentDate = BibleReadingCommon.tableDate(mReading.timestamp);
						cursor.close();

						if (mReading != null)
						{
							// The expiry check runs only for builds not named in this condition.
							if (!BibleReadingCommon.getInstance().IsDailyPrayer() && !BibleReadingCommon.getInstance().IsLentReflections() && !BibleReadingCommon.getInstance().IsAdventReflections() && !BibleReadingCommon.getInstance().IsPsalms() && !BibleReadingCommon.getInstance().IsTimeToPray() && !BibleReadingCommon.getInstance().IsLentAndFreeInLent())
							{
								// The end of the subscription is scaled to milliseconds, shifted
								// by the same fixed offset as in onCreate, and 60*60*24 is added
								// before comparing with the clock.
								long timestampTo = (SecureDatabase.getInstance().getTo() * 1000L + 978307200000L) + (long)(60 * 60 * 24);
								if (System.currentTimeMillis() > timestampTo)
								{
									// After expiry, the reading is pinned to the final allowed
									// day. Sunday Worship instead takes the last row of the whole
									// subscription range. The notice then shows and the
									// subscription screen opens.
									cursor = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getTo(), SecureDatabase.getInstance().getTo() + (60 * 60 * 24));

									if (BibleReadingCommon.getInstance().IsSundayWorship())
									{
										cursor = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo());
										cursor.moveToLast();
									}

									mReading = new BRFReading(cursor);
									mPrimaryKey = mReading.pk;
									mCurrentDate = BibleReadingCommon.tableDate(mReading.timestamp);
									cursor.close();

									Toast.makeText(getApplicationContext(), "Subscription/Trial has expired", Toast.LENGTH_LONG).show();

									Intent intent = new Intent(getBaseContext(), BibleReadingSubscriptionActivity.class);
									startActivity(intent);
								}
							}
						}
					}
					else
					{
						if (BibleReadingCommon.getInstance().IsSundayWorship())
						{
							new SubscriptionHandling();
							Cursor c = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getFrom(), SecureDatabase.getInstance().getTo());
							c.moveToFirst();
							int firstValidID = c.getInt(0);
							c.moveToLast();
							int lastValidID = c.getInt(0);

							// Column 0 of the subscription-range rows holds the key. A key before
							// the first row or after the last one is clamped back, with a notice.
							if (mPrimaryKey < firstValidID)
							{
								mPrimaryKey = firstValidID;
								Toast.makeText(getApplicationContext(), "This is the first reading", Toast.LENGTH_LONG).show();
							}
							else if (mPrimaryKey > lastValidID)
							{
								mPrimaryKey = lastValidID;
								Toast.makeText(getApplicationContext(), "This is the last reading", Toast.LENGTH_LONG).show();
							}

							c.close();
						}

						// Lent Reflections without a valid subscription may not move past the
						// first reading of the Lent window.
						Boolean showReading = true;

						if (BibleReadingCommon.getInstance().IsLentReflections())
						{
							Boolean validSub = (new SubscriptionHandling()).subscriptionValid();
							if (!validSub)
							{
								String startOfLentDate = "14-02-2018";

								SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

								try
								{
									Date start = format.parse(startOfLentDate);

									Calendar cal = Calendar.getInstance();
									cal.setTime(start);
									cal.add(Calendar.MONTH, 1);
									cal.add(Calendar.SECOND, -1);

									Date end = cal.getTime();

									long subFrom = SecureDatabase.getInstance().getFrom();
									long subTo = SecureDatabase.getInstance().getTo();

									long fromPoint = BibleReadingCommon.tableDate(start.getTime());
									long toPoint = BibleReadingCommon.tableDate(end.getTime());

									if (fromPoint < subFrom)
										fromPoint = subFrom;
									if (toPoint > subTo)
										toPoint = subTo;

									Cursor cursor = null;

									cursor = DatabaseControl.getInstance().getOnThisDataDateOrdered(fromPoint, toPoint);

									// The window's first row by date marks the limit. For example,
									// if it has key 40, stepping to 41 restores the previous key
									// and opens the subscription screen, and the reading on screen
									// is kept.
									BRFReading startOfLentReading = new BRFReading(cursor);
									
									int startOfLentPrimaryKey = startOfLentReading.pk;
									if (mPrimaryKey > startOfLentPrimaryKey)
									{
										showReading = false;
										mPrimaryKey = mReading.pk;
										Intent intent = new Intent(getBaseContext(), BibleReadingSubscriptionActivity.class);
										startActivity(intent);
									}
								}
								catch (ParseException e)
								{
									e.printStackTrace();
								}
							}
						}

						if (showReading)
						{
							// Example: from key 10 going forward, if 11 is missing then 12 is
							// tried. If 12 is also missing, 12 + (1 * -2) returns to 10 and the
							// notice says this is the last reading.
							mReading = DatabaseControl.getInstance().getDocument(mPrimaryKey);
							if ((mReading == null) && (mPagingDirection != 0))
							{
								mPrimaryKey += mPagingDirection;
								mReading = DatabaseControl.getInstance().getDocument(mPrimaryKey);
							}
							if ((mReading == null) && (mPagingDirection != 0))
							{
								// If that step also fails, the key moves back to the reading it
								// started from and the user is told the end was reached in that
								// direction.
								mPrimaryKey += (mPagingDirection * -2);
								mReading = DatabaseControl.getInstance().getDocument(mPrimaryKey);
								if (mPagingDirection > 0)
									Toast.makeText(getApplicationContext(), "This is the last reading", Toast.LENGTH_LONG).show();
								else
									Toast.makeText(getApplicationContext(), "This is the first reading", Toast.LENGTH_LONG).show();
							}
						}
					}
					// The snapshot is taken before setPaging, so the load setPaging starts is
					// recognised as already built.
					mLastMorningPrayer = mMorningPrayer;
					mLastIsPaging = mIsPaging;
					mLastKey = mPrimaryKey;

					if (mReading != null)
					{
						mTitle.setText(mReading.title);

						if (BibleReadingCommon.getInstance().IsPsalms())
						{
							// Psalms shows a day-and-time label from the database instead of the
							// plain date.
							String dayText = DatabaseControl.getInstance().getDayTimeForReading(mReading);
							mDate.setText(dayText);
						}
						else
						{
							mDate.setText(mReading.getFormattedDate());
						}

						// Loads the formatted reading in the current mode. This is the second page
						// load of the cycle.
						setPaging();

						// The favourite icon is set from whether the new reading's id is in the
						// stored array.
						JSONArray existingItems = BibleReadingCommon.loadFavouriteData(getBaseContext());
						try
						{
							boolean alreadyThere = false;
							String id = "" + mReading.id;
							for (int i = 0; i < existingItems.length(); i++)
							{
								JSONObject existingItem = existingItems.getJSONObject(i);
								String existingId = existingItem.getString("id");
								if (existingId.compareTo(id) == 0)
								{
									alreadyThere = true;
									break;
								}
							}

							mFavButton.setImageResource(alreadyThere ? R.drawable.tool_fav_on : R.drawable.tool_fav_off);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							Crashlytics.logException(e);
						}
					}

					if (mControlsVisible)
					{
						// A new handler is made on each build. It hides the bars after 5 s and
						// runs the seasonal check after 1 s.
						m_handler = new Handler();  //sets the handler

						m_handler.postDelayed(mHideBar, 5000);
						m_handler.postDelayed(mLentPopUp, 1000);
					}
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Psalms pages use custom link forms handled here, and each of them returns true
				// so the WebView does not navigate.
				if (BibleReadingCommon.getInstance().IsPsalms())
				{
					if(url.contains("Psalm-Link?"))
					{
						// Text after "Psalm-Link?", with %20 turned into spaces, is a reading
						// title. That reading replaces the current one and is reloaded.
						int indexOfPsalmLink = url.indexOf("Psalm-Link?");
						String link = url.substring(indexOfPsalmLink);

						link = link.replace("Psalm-Link?", "");
						link = link.replace("%20", " ");

						Cursor cursor = DatabaseControl.getInstance().getOnThisDataWithTitle(link);
						BRFReading linkedReading = new BRFReading(cursor);
						cursor.close();
						if (linkedReading != null)
						{
							mReading = linkedReading;
							mPrimaryKey = mReading.pk;
							mCurrentDate = BibleReadingCommon.tableDate(mReading.timestamp);
							loadBaseHTML();
						}

						return true;
					}
					else if(url.contains("Psalm-Verse?"))
					{
						// Example: for "Psalm-Verse?Psalm23.1-Psalm23.4" the ref is
						// "Psalm23.1-Psalm23.4", which splits on "-" into "Psalm23.1" and
						// "Psalm23.4". Here %20 is removed entirely rather than turned into a
						// space.
						int indexOfPsalmLink = url.indexOf("Psalm-Verse?");
						String ref = url.substring(indexOfPsalmLink);
						ref = ref.replace("Psalm-Verse?", "");
						ref = ref.replace("%20", "");
						String[] verses = ref.split("[\\-]");
						String displayTitle = "";
						String endVerse = null;
						String startVerse;
						if(verses.length == 2) {
							startVerse = verses[0];
							endVerse = verses[1];
						}
						else
						{
							startVerse = verses[0];
						}

						ArrayList<String> verseNumbers = new ArrayList<String>();

						// With "Psalm23.1", the period is at index 7. psalmName becomes "Psalm 23"
						// and the start verse number is "1".
						int startPeriodIndex = startVerse.indexOf(".");
						String psalmName = startVerse.substring(0,startPeriodIndex);
						psalmName = psalmName.replace("Psalm", "Psalm ");
						String psalmStartVerseNumber = startVerse.substring(startPeriodIndex);
						psalmStartVerseNumber = psalmStartVerseNumber.replace(".", "");

						// Removing "Psalm23." from every part of the ref leaves "1-4", so
						// displayTitle becomes "Psalm 23:1-4".
						String displayRef = ref.substring(0, startPeriodIndex);
						displayRef = ref.replace(displayRef + ".","");                    				

						displayTitle = psalmName + ":" + displayRef;
						if ( endVerse != null)
						{
							// The end part is cut at the start part's period index. ".4" gives
							// "4", and verses 1 through 4 are added as strings.
							int endPeriodIndex = endVerse.indexOf(".");
							String psalmEndVerseNumber = endVerse.substring(startPeriodIndex);
							psalmEndVerseNumber = psalmEndVerseNumber.replace(".", "");
							if ((psalmEndVerseNumber != null) && !psalmEndVerseNumber.equals(""))
							{
								int startInteger = Integer.parseInt(psalmStartVerseNumber);
								int endInteger = Integer.parseInt(psalmEndVerseNumber);
								for (int i=startInteger; i<=endInteger; i++)
								{
									verseNumbers.add(""+i);
								}
							}
						}
						else
						{
							verseNumbers.add(psalmStartVerseNumber);
						}

						StringBuilder contentBuilder = new StringBuilder();
						try 
						{ 
							// The psalm's HTML asset is read line by line, with the lines joined
							// without newlines.
							Reader reader = new InputStreamReader(getBaseContext().getAssets().open("VL HTML/"+psalmName+".html"));
							BufferedReader in = new BufferedReader(reader);
							String str;
							while ((str=in.readLine()) != null) 
							{
								contentBuilder.append(str);
							} 
							in.close(); 
						} 
						catch (IOException e) 
						{
							Crashlytics.logException(e);
						} 
						String html = contentBuilder.toString();

						if (html != null && html.equals("") == false)
						{
							// The leading doctype and meta text is removed before parsing the rest
							// as namespace-aware XML.
							html = html.replace("<!DOCTYPE html><meta charset='utf-8'>","");

							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							factory.setNamespaceAware(true);
							DocumentBuilder builder = null;
							try
							{
								builder = factory.newDocumentBuilder();
							}
							catch (ParserConfigurationException e1)
							{
								e1.printStackTrace();
							}
							Document doc = null;
							try
							{
								doc = builder.parse(new ByteArrayInputStream(html.getBytes()));
							}
							catch (SAXException e1)
							{
								e1.printStackTrace();
							}
							catch (IOException e1)
							{
								e1.printStackTrace();
							}
							XPathExpression xpath = null;
							try
							{
								// Selects every paragraph with class vlpsalm, and each of them is
								// serialised to text.
								xpath = XPathFactory.newInstance().newXPath().compile("//p[@class='vlpsalm']");
							}
							catch (XPathExpressionException e1)
							{
								e1.printStackTrace();
							}
							NodeList verseNodes = null;
							try
							{
								verseNodes = (NodeList) xpath.evaluate(doc, XPathConstants.NODESET);
							}
							catch (XPathExpressionException e1)
							{
								e1.printStackTrace();
							}

							html = "";

							// The output page links the verse stylesheets and sets the font size
							// in pt from mBaseFontSize.
							html += "<!DOCTYPE html><meta charset='utf-8'><html><head><link rel='stylesheet' href='vlHTML.css' type = 'text/css'/><link rel='stylesheet' href='dpcss.css' type = 'text/css'/><style>.general {font-size: "+mBaseFontSize+"pt; }</style></head><body><div class='general'><p class='vlbiblereference'>"+psalmName+"</p>";

							boolean versesFound = false;
							for(int i = 0 ; i < verseNodes.getLength() ; i++)
							{
								Node verseNode = verseNodes.item(i);

								StringWriter sw = new StringWriter();
								try
								{
									Transformer t = TransformerFactory.newInstance().newTransformer();
									t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
									t.setOutputProperty(OutputKeys.INDENT, "yes");
									t.transform(new DOMSource(verseNode), new StreamResult(sw));
								}
								catch (TransformerException te)
								{
									System.out.println("nodeToString Transformer Exception");
									Crashlytics.logException(te);
								}
								String nodeString = sw.toString();

								for(String verseNumberString:verseNumbers)
								{
									// A paragraph is kept when it contains a stanza-number span
									// equal to any wanted verse number. The break stops it being
									// added twice.
									if (nodeString.contains("<span class=\"vlstanzanumber\">"+verseNumberString+"</span>"))
									{
										html += nodeString;
										versesFound = true;
										break;
									}
								}
							}

							html += "</div></body></html>";

							// The popup page opens only when at least one verse matched.
							if (versesFound)
								showHTML(html);
						}

						return true;
					}
					else if(url.contains("Psalm%20"))
					{
						// Psalm 1:1
						return true;
					}
				}

				// Links that are not consumed return false, and the WebView then loads them
				// itself.
				boolean result = false;

				// "biblereading:" links become a passage lookup on biblegateway.com through
				// showMobileLink.
				if (url.startsWith("biblereading:"))
				{
					showMobileLink(url);
					result = true;
				}
				else
				{
					// These substring tests run before the scheme tests below, so any URL
					// containing "WayIn" or "Series" is handled here first.
					if (url.contains("WayIn"))
					{
						// The database gives the key of the previous "way in" or series reading,
						// which is then reloaded.
						mPrimaryKey = DatabaseControl.getInstance().findPreviousWayIn(mReading);
						loadBaseHTML();

						result = true;
					}
					else if (url.contains("Series"))
					{
						mPrimaryKey =  DatabaseControl.getInstance().findPreviousSeries(mReading);
						loadBaseHTML();

						result = true;
					}
					else if (url.contains("AIMER-Internal-Contributor"))
					{
						try 
						{
							URL aURL = new URL(url);

							// The contributor name is the URL's query, with %20 turned into
							// spaces.
							String contributorName = aURL.getQuery();
							contributorName = contributorName.replace("%20", " ");
							showContributor(contributorName);
						}
						catch (MalformedURLException e) 
						{
							e.printStackTrace();
						}

						result = true;
					}
					else if (url.startsWith("file:"))
					{
						showBibleLink(url);

						result = true;
					}
					else if (url.startsWith("web:"))
					{
						// "web:" links are rewritten to http and opened in the web activity like
						// other passage links.
						showBibleLink(url.replace("web:", "http://"));
						result = true;
					}
					else if (url.contains("biblegateway.com") || url.contains("bible.oremus.org"))
					{
						showBibleLink(url);
						result = true;
					}

					else if (url.startsWith("mailto:")) 
					{
						try
						{
							// create the arrays which will hold all the different parts of
							// the e-mail
							List<String> tos = new ArrayList<String>();
							List<String> ccs = new ArrayList<String>();
							List<String> bccs = new ArrayList<String>();
							String subject = null;
							String body = null;
							// create a String from the link to be easily manipulated
							String s = url;
							// just remove the mailto: from the String as we don't need it
							s = s.replaceFirst("mailto:", "");
							// create a parameter array part of the link; the first parameter follows "?"
							String[] parts = s.split("[?&]");

							// if there are at least 2 parts then this e-mail has to have more
							// than just the receivers
							if (parts.length >= 2) 
							{
								// first part will always be the e-mail addresses
								tos.addAll(Arrays.asList(parts[0].split(",")));
								// loop through the other parts
								for (int current = 1; current < parts.length; ++current) 
								{
									// get the current part
									final String part = parts[current];
									// split the part based on the =
									final String[] subparts = part.split("=");
									// if this part doesn't have exactly two components (param =
									// value) we don't know how to use this part
									if (subparts.length != 2)
										continue;
									// get the parts
									final String key = subparts[0];
									// A value containing "=" splits into more than two pieces and
									// was skipped by the check above.
									String value = subparts[1];

									// Values are URL-decoded. An encoding failure is only logged,
									// and result stays false.
									value = URLDecoder.decode(value, "UTF-8");

									// handle the different parts
									if (key.equals("cc"))
										ccs.addAll(Arrays.asList(value.split(",")));
									else if (key.equals("bcc"))
										bccs.addAll(Arrays.asList(value.split(",")));
									else if (key.equals("subject"))
										subject = value;
									else if (key.equals("body"))
										body = value;
								}
							}
							else 
							{
								// there only has to be e-mail addresses
								tos.addAll(Arrays.asList(s.split(",")));
							}

							// create the intent with the SEND action and add the data
							final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("message/rfc822"); // this prevents non-e-mail apps from handling this intent.

							// The empty array only gives toArray its element type.
							String addresses[] = {};
							// put the data in the intent.
							intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos.toArray(addresses));
							if (ccs.size() > 0)
								intent.putExtra(android.content.Intent.EXTRA_CC, ccs.toArray(addresses));
							if (bccs.size() > 0)
								intent.putExtra(android.content.Intent.EXTRA_BCC, bccs.toArray(addresses));
							if (subject != null)
								intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
							if (body != null)
								intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
							
							// The mail intent starts from the WebView's own context.
							view.getContext().startActivity(intent);
							
							result = true;
						}
						catch (UnsupportedEncodingException e)
						{
							Crashlytics.logException(e);
						}
					}
				}

				return result;
			}
		});
		
        mContentView.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) 
			{
			    // Example: "LAST:12" sets the total to 12, and a later "CURRENT:3" shows "3 of
			    // 12". Returning true keeps the messages out of the default log.
			    if(consoleMessage.message().startsWith("LAST:"))
			    {
				    	mTotalPage = Integer.valueOf(consoleMessage.message().substring(5));
					mPageCount.setText(mCurrentPage + " of " + mTotalPage);
			    }
			    else
			        if (consoleMessage.message().startsWith("CURRENT:"))
			        {
				    	    mCurrentPage = Integer.valueOf(consoleMessage.message().substring(8));
					mPageCount.setText(mCurrentPage + " of " + mTotalPage);
			        }
			    return true;
			}
		});
        
        // Runs after both clients are installed, so the first page load is handled by
        // onPageFinished.
        processExtras(getIntent());
	}

	@Override 
	protected void onResume() 
	{
		super.onResume();
        if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
        {
            // activate and deactivate bracket the visible period, matching the listener registered
            // in onCreate.
            amazonIapManager.activate();

            Log.d("AmazonIAP", "onResume: call getUserData");
            PurchasingService.getUserData();

            Log.d("AmazonIAP", "onResume: getPurchaseUpdates");
            // Passing true asks for the full purchase history rather than only changes since the
            // last request.
            PurchasingService.getPurchaseUpdates(true);
        }
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext()))
		{
			amazonIapManager.deactivate();
		}
	}

	private void loadBaseHTML()
	{
		// Resetting the period and the key snapshot makes the next onPageFinished build a reading
		// for every build, even when the same key is loaded again.
		mLastPeriodDP = 0;
		// No reading has the key -2, so onPageFinished also builds a reading picked again while it
		// is on screen.
		mLastKey = -2;
		// Example: with size 17, the host page's "font-size:15px" becomes "font-size:17px".
		String loadHTML =  mBaseHTML.replace("font-size:15px", "font-size:" + mBaseFontSize + "px");

		// Using the asset folder as the base URL makes the relative script and stylesheet
		// references inside the HTML resolve to bundled assets.
		mContentView.loadDataWithBaseURL("file:///android_asset/", loadHTML, "text/html", "UTF-8", null);
	}
	
	private String getApplicationName()
	{
	    PackageManager p = getPackageManager();
	    return p.getApplicationLabel(getApplicationInfo()).toString();
	}

    /**
     * Shows mPostMessage on the UI thread, so it can be called from any thread.
     */
    public void showPostMessage() 
    {
        runOnUiThread(new Runnable() 
        {
			@Override
			public void run() 
			{
				Toast.makeText(BibleReadingActivity.this, mPostMessage, Toast.LENGTH_SHORT).show();
			}
		});
    }
        
	/**
	 * Reports the result of a status post and closes the share popup.
	 */
	private final class MessageListener implements SocialAuthListener<Integer> 
	{
		@Override
		public void onError(SocialAuthError arg0) 
		{
			mPopup.dismiss();
			mPostMessage = arg0.getLocalizedMessage();
			showPostMessage();
		}

		@Override
		public void onExecute(String provider, Integer status) 
		{
			mPopup.dismiss();
			// Status 200, 201 or 204 counts as posted. Any other status reports failure.
			if (status.intValue() == 200 || status.intValue() == 201 || status.intValue() == 204)
				mPostMessage = "Message posted";
	            else
	            		mPostMessage = "Message not posted";
	        	showPostMessage();
		}		
	}
	
	/**
	 * Handles a chosen share provider: mail opens an email chooser, and any other provider opens
	 * an editable text popup.
	 */
	private final class ResponseListener implements DialogListener 
	{
		@Override
        public void onComplete(Bundle values) 
        {
			String providerName = values.getString("provider");

		    if(providerName.equalsIgnoreCase("share_mail"))
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");

               String shareText = BibleReadingCommon.getInstance().getEmailShare();
               // Daily Prayer replaces the title placeholder with the reading's date string and
               // has no reference placeholder.
               if (BibleReadingCommon.getInstance().IsDailyPrayer()) 
               {
                   shareText = shareText.replace("%@READINGTITLE%@", mReading.dailyPrayerData.dateStr);
                   shareText = shareText.replace("%@APPNAME%@", getApplicationName());
                   shareText = shareText.replace("%@DEVICENAME%@", Build.MODEL);
               }
               else
               {
                   shareText = shareText.replace("%@READINGTITLE%@", mReading.title);
                   shareText = shareText.replace("%@READINGREF%@", mReading.ref);
                   shareText = shareText.replace("%@APPNAME%@", getApplicationName());
				    shareText = shareText.replace("%@DEVICENAME%@", Build.MODEL);
               }

           // The template is HTML, converted to styled text for the mail body.
           emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareText));

			   startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
			else
			{
				View layout1 = mInflater.inflate(R.layout.share_popup, null);

		        mPopup = new PopupWindow(layout1, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		        
		        mPopup.setBackgroundDrawable(new BitmapDrawable());    	                  	    	            
		        mPopup.setOutsideTouchable(true);    	            
		  	    // The popup is anchored to the controls bar because no clicked view is available
		  	    // here.
		  	    mPopup.showAtLocation(mControlsView, Gravity.BOTTOM, 0, 0);
		  	    
		  	    mPopup.setOnDismissListener(new OnDismissListener() 
	            {	
	    	    		@Override
	    	    		public void onDismiss() 
	    	    		{
	    	        	    toggleBars();
	    	    		}
		  	    });
		  	    
                Button shareButton = (Button)layout1.findViewById(R.id.popup_share_button);  	               
                shareButton.setOnClickListener(new OnClickListener() 
                {	
        	    		@Override
        	    		public void onClick(View v) 
        	    		{
	                	// Posts whatever text is in the box when pressed, and MessageListener
	                	// reports the outcome.
	                	adapter.updateStatus(mSocialText.getText().toString(), new MessageListener(), false);
	                }
	            });
					
                mSocialText = (EditText)layout1.findViewById(R.id.popup_share_text);
                
                String shareText;
                // Twitter gets its own template, and every other provider gets the Facebook one.
                if (providerName.equalsIgnoreCase("twitter"))
                {
                		shareText = BibleReadingCommon.getInstance().getTwitterShare();
                }
                else
                {
                		shareText = BibleReadingCommon.getInstance().getFBShare();
				}

                // Daily Prayer texts are shown without placeholder replacement.
                if (BibleReadingCommon.getInstance().IsDailyPrayer() == false) 
                {
                    shareText = shareText.replace("%@READINGTITLE%@", mReading.title);
                    shareText = shareText.replace("%@READINGREF%@", mReading.ref);
                    shareText = shareText.replace("%@APPNAME%@", getApplicationName());
				    shareText = shareText.replace("%@DEVICENAME%@", Build.MODEL);
                }
                mSocialText.setText(shareText);
			}
        }
		
		@Override
		public void onError(SocialAuthError error) 
		{
			mPostMessage = error.getLocalizedMessage();
			showPostMessage();
		}
		
		@Override
		public void onCancel() 
		{		
		}

		@Override
		public void onBack() 
		{
		}
	}
	
	/**
	 * Opens the contributor's page in the web activity when the database has a matching row. The
	 * cursor is closed in both cases.
	 */
	private void showContributor(String name)
	{
        Cursor contrib = DatabaseControl.getInstance().getContributor(name);

        if (contrib.getCount() > 0)
        {
			Intent intent = new Intent(this, BibleReadingWebActivity.class);

            // The contributor page reuses the reading stylesheet, with the current font size put
            // in.
            String cssJS = mBaseCSS.replace("/* Replace Font Size */", 
            		"body { font-size:" + mBaseFontSize + "px;} ");	

			StringBuilder body = new StringBuilder();

			body.append("<p class='contributor'>");
			// Column 5 fills the contributor paragraph and column 4 the body text.
			body.append(contrib.getString(5));
			body.append("</p>\n");

            body.append("<div class='text0c'>");
			body.append(contrib.getString(4));
			body.append("</div>\n</body>");

            contrib.close();

			// The stylesheet page's closing body tag is replaced by the built content, which ends
			// with its own closing tag.
			String html = cssJS.replace("</body>", body);

            intent.putExtra("HTML", html);
			startActivity(intent);
	    }
	    else
	        contrib.close();
	    
	}
		
	public void processExtras(Intent intent)
	{
		Bundle extras = intent.getExtras();

		// Each new intent starts from a date lookup with no paging direction, and the audio of
		// the previous reading stops.
		mPrimaryKey = -1;
		mPagingDirection = 0;
		if (mMediaPlayer != null)
		{
			mMediaPlayer.reset();
		}
		
		// Default target is today's date, used when the extras hold neither key below.
		mCurrentDate = BibleReadingCommon.tableDate(System.currentTimeMillis());

		if (extras != null)
		{
			if (extras.containsKey("READING"))
			{
				// A given time has 10000 ms added before it is converted to a table date.
				mCurrentDate = BibleReadingCommon.tableDate(extras.getLong("READING")+10000);
			}
			else
			{
				// Without "READING", the key comes from "READINGPK". A missing key reads as 0 from
				// the Bundle.
				mPrimaryKey = extras.getInt("READINGPK");
			}
		}
		else
		{
			// With no extras at all, the zone's raw offset is added to the clock. It excludes
			// daylight saving time.
			int gmtOffset = TimeZone.getDefault().getRawOffset();
			
			long now = System.currentTimeMillis() + gmtOffset;
			mCurrentDate = BibleReadingCommon.tableDate(now);
		}
		
		loadBaseHTML();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		
		// The hardware menu key toggles the bars and is consumed. Every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			toggleBars();
		else
			result = super.onKeyUp(keyCode, event);
		
		return result;
	}

	/**
	 * Flips the bars' visibility flag and animates to match.
	 */
	private void toggleBars()
	{
		mControlsVisible = !mControlsVisible;

		animateBar();
	}

	/**
	 * Highlights the chosen period in white and the others in light grey. A value outside 1 to 3
	 * leaves the colours unchanged.
	 */
	private void setDPButtonStage(int periodDP)
	{
		Button morningButton = (Button) findViewById(R.id.morningButton1);
		Button eveningButton = (Button) findViewById(R.id.eveningButton1);
		Button nightButton = (Button) findViewById(R.id.nightButton1);
		if(periodDP == 1)
		{
			morningButton.setBackgroundColor(Color.WHITE);
			eveningButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
			nightButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
		}
		if(periodDP == 2)
		{
			morningButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
			eveningButton.setBackgroundColor(Color.WHITE);
			nightButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
		}
		if(periodDP == 3)
		{
			morningButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
			eveningButton.setBackgroundColor(Color.parseColor("#DDDDDD"));
			nightButton.setBackgroundColor(Color.WHITE);
		}

	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateBar()
	{
		// Decide if we should use animation or not.
		if (Build.VERSION.SDK_INT >= 13) 
		{
			// Calculate the views heights
			if (mControlsHeight == 0)
				mControlsHeight = mControlsView.getHeight();
			if (mTitleHeight == 0)
				mTitleHeight = mTitlesView.getHeight();

			// Init animation length
			if (mShortAnimTime == 0)
				mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			
			// Hiding moves the bottom bar down by its height and the title bar up by its height.
			// Showing moves both back to 0.
			mControlsView.animate().translationY(mControlsVisible ? 0 : mControlsHeight).setDuration(mShortAnimTime);
			
			mTitlesView.animate().translationY(mControlsVisible ? 0 : -mTitleHeight).setDuration(mShortAnimTime);
		} 
		else 
		{
			// Older versions: no animation
			mControlsView.setVisibility(mControlsVisible ? View.VISIBLE : View.GONE);
			mTitlesView.setVisibility(mControlsVisible ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Posted 5 s after each build to hide the bars.
     */
    Runnable mHideBar = new Runnable()
    {
    		public void run()
    		{
    			mControlsVisible = false;
    			animateBar();
    		}
    };

    /**
     * Posted 1 s after each build to send users of seasonal builds to a notice screen outside
     * their season.
     */
    Runnable mLentPopUp = new Runnable()
    {
    		public void run()
    		{
			if (BibleReadingCommon.getInstance().IsLentReflections())
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				try
				{
					Date lastDateInLent = format.parse("2018-03-31 00:00:00");
					Date firstDateInLent = format.parse("2018-02-14 00:00:00");

					Date today = new Date();

					// Lent Reflections without the stored validity flag goes to the subscription
					// screen. Otherwise dates before the first day or after the last day of the
					// season open the before or after screen.
					boolean LentReflectionsValid = getBaseContext().getSharedPreferences("MyPreferences", MODE_PRIVATE).getBoolean("LentReflections2018Valid", false);

					if (!LentReflectionsValid)
					{
						Intent intent = new Intent(getBaseContext(), BibleReadingSubscriptionActivity.class);
						startActivity(intent);
					}
					else
					{
						if (today.getTime() < firstDateInLent.getTime())
						{
							Intent intent = new Intent(getBaseContext(), LentBefore.class);
							startActivity(intent);
						}
						if (today.getTime() > lastDateInLent.getTime())
						{
							Intent intent = new Intent(getBaseContext(), LentAfter.class);
							startActivity(intent);
						}
					}
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
			if (BibleReadingCommon.getInstance().IsAdventReflections())
			{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The Advent dates are read in the default time zone and compared with the current
				// time in the same way.
				format.setTimeZone(TimeZone.getDefault());

				try
				{
					Date lastDateInLent = format.parse("2015-12-25 00:00:00");
					Date firstDateInLent = format.parse("2015-11-30 00:00:00");

					Date today = new Date();

					if (today.getTime() < firstDateInLent.getTime())
					{
						Intent intent = new Intent(getBaseContext(), AdventBefore.class);
						startActivity(intent);
					}
					if (today.getTime() > lastDateInLent.getTime())
					{
						Intent intent = new Intent(getBaseContext(), AdventAfter.class);
						startActivity(intent);
					}
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
			else
			{
				if (BibleReadingCommon.getInstance().IsLentAndFreeInLent())
				{
					if (BibleReadingCommon.getInstance().IsSUEWG())
					{
						Intent intent = new Intent(getBaseContext(), EWGLent.class);
						startActivity(intent);
					}
					else if (BibleReadingCommon.getInstance().IsSUDailyBread())
					{
						Intent intent = new Intent(getBaseContext(), SULent.class);
						startActivity(intent);
					}
				}
			}
    		}
    };

	private void loadReadingForDay(int direction)
	{
		// The key moves by the direction, and onPageFinished uses mPagingDirection to skip gaps or
		// step back at the ends. Direction 0 just reloads the same key.
		mPrimaryKey += direction;
		mPagingDirection = direction;
		if (mMediaPlayer != null)
		{
			mMediaPlayer.reset();
		}

		// Audio is reset first, so a previous reading's file stops before the reload.
		loadBaseHTML();
	}
	
	/**
	 * Opens a passage URL in the web activity, passing the font size and, only when on, dark mode.
	 */
	private void showBibleLink(String link)
	{
		Intent intent = new Intent(this, BibleReadingWebActivity.class);
		intent.putExtra("URL", link);
		intent.putExtra("baseFontSize", mBaseFontSize);
		boolean darkMode = mPrefs.getBoolean(mPackageName + "DarkMode", false);
		if (darkMode)
			intent.putExtra("DarkMode", true);
		
		startActivity(intent);		
	}

	private void showHTML(String html)
	{
		Intent intent = new Intent(this, BibleReadingWebActivity.class);
		intent.putExtra("HTML", html);

		startActivity(intent);		
	}

	/**
	 * Example: "biblereading:John 3:16:version=ESV" loses its 13-character prefix. Text after
	 * ":version=" sets the version, and the rest is the reference, which gives search=John
	 * 3:16&version=ESV. Without a version the default is NIV.
	 */
	private void showMobileLink(String link)
	{
		Intent intent = new Intent(this, BibleReadingWebActivity.class);

		String version = "NIV";
		String ref = link.substring(13);
		
		int versionPos = ref.indexOf(":version=");
		if (versionPos != -1)
		{
			version = ref.substring(versionPos + 9);	
			ref = ref.substring(0,versionPos);
		}
		
		// The reference is put into the query as-is.
		String url = "https://www.biblegateway.com/passage/?search=" + ref + "&version=" + version;
		
		intent.putExtra("URL", url);
		startActivity(intent);		
	}

	private void changePage(int direction)
	{
		mPagingDirection = direction;
		
		// In scrolling mode every swipe moves to the adjacent reading.
		if (mIsPaging == false)
		{
			loadReadingForDay(direction);
		}
		else
		{
			// In paging mode, going back from page 0 or 1, or forward from the known last page,
			// resets the counts and moves to the adjacent reading. Example: with a total of 5 on
			// page 5, a forward swipe loads the next reading.
			if ((direction == -1) && (mCurrentPage < 2))
			{
				mTotalPage = 0;
				mCurrentPage = 0;
				loadReadingForDay(direction);
			}
			else
				if ((direction == 1) && (mCurrentPage == mTotalPage) && (mTotalPage != 0))
				{
					mTotalPage = 0;
					mCurrentPage = 0;
					loadReadingForDay(direction);
				}
				else 
				{
					// When the total is unknown it is requested first. The page is then turned and
					// the new page number requested, and both answers come back through the
					// console handler.
					if (mTotalPage == 0)
					{
						mContentView.loadUrl( "javascript:Monocle.Flippers.Instant.getConsoleLastPageNumber();");
					}            					
	
					mContentView.loadUrl( "javascript: Monocle.Flippers.Instant.turner("+direction+");");
					mContentView.loadUrl( "javascript:Monocle.Flippers.Instant.getConsolePageNumber();");
				}
		}
	}

	private void changeFontSize(int direction)
	{
		if (direction == -1)
		{
			// Limits are 5 and 40 inclusive. At 40 a further increase is ignored, and nothing is
			// stored.
			if (mBaseFontSize <= 5)
				return;
			mBaseFontSize--;
		}
		else
		{
			if (mBaseFontSize >= 40)
				return;
			mBaseFontSize++;
		}

		Editor edit = mPrefs.edit();
		edit.putInt(mPackageName + "fontSize", mBaseFontSize);
		edit.commit();

		// The paged reader is magnified in place through JavaScript. Scrolling mode reloads the
		// page at the new size.
		if (mIsPaging)
			mContentView.loadUrl( "javascript: Monocle.Controls.Magnifier.magnify("+mBaseFontSize+");");
		else
			setPaging();
	}

	/**
	 * Builds the page for mReading in the current mode, font, period, wording and colour, and
	 * loads it. It expects mReading to be set.
	 */
	private void setPaging()
	{
		// Storing the mode here keeps the preference in step with every rebuild.
		Editor edit = mPrefs.edit();
		edit.putBoolean(mPackageName + "paging", mIsPaging);
		edit.commit();

		boolean darkMode = mPrefs.getBoolean(mPackageName + "DarkMode", false);

        String replacedCSS = mBaseCSS.replace("/* Replace Font Size */",
        		"body { font-size:" + mBaseFontSize + "px;} ");

        // If the stylesheet is wrapped in a style element, only its inner text is kept.
        String startMarker = "<style type=\"text/css\">";
        int posStart = replacedCSS.indexOf(startMarker);
        int posEnd = replacedCSS.indexOf("</style>");

        if ((posStart != -1) && (posEnd != -1) && (posEnd > posStart))
        {
            replacedCSS = replacedCSS.substring(posStart + startMarker.length(), posEnd);
        }

        // Double quotes are escaped because paging mode places the CSS inside a JavaScript string
        // literal.
        replacedCSS = replacedCSS.replace("\"", "\\\"");

        // Records the period rendered, so onPageFinished can skip this page's own load in the
        // period-based builds.
        mLastPeriodDP = mPeriodDP;
		
		if (mIsPaging)
		{
            mPageCount.setText("1");
			mPageCount.setVisibility(View.VISIBLE);

			// The paged reader removes the bar backgrounds, while scrolling mode sets them to a
			// light solid colour.
			mTitlesView.setBackgroundDrawable(null);
			mControlsView.setBackgroundDrawable(null);

			Boolean skip = false;

			if (!skip)
            {
                String pagingHtml = mBaseHTML;
                pagingHtml = pagingHtml.replace("<div id=\"reader\"></div>",
                        "<div id=\"reader\">" + mReading.getFormattedText(mMorningPrayer, getApplicationContext(), mPeriodDP, mContemporaryDP, darkMode) + "</div><script>var readerOptions = {}; readerOptions.panels = Monocle.Panels.Marginal; readerOptions.flipper = Monocle.Flippers.Instant;readerOptions.stylesheet =\"" + replacedCSS + "\";window.reader = Monocle.Reader('reader',null,readerOptions); var magnifier = new Monocle.Controls.Magnifier(window.reader); reader.addControl(magnifier, 'page');</script>").replace("\u0091", "&lsquo;").replace("\u0092", "&rsquo;");

                mContentView.loadDataWithBaseURL("file:///android_asset/", pagingHtml, "text/html", "UTF-8", null);
            }
        }
		else
		{
			// Scrolling mode rereads the stored wording choice, so that preference must be
			// committed before this is called.
			mContemporaryDP = mPrefs.getBoolean(mPackageName + "ContemporaryDP", true);

			mTitlesView.setBackgroundColor(0xfff5efef);
			mControlsView.setBackgroundColor(0xfff5efef);

			mPageCount.setText("");
			mPageCount.setVisibility(View.GONE);

			// Top and bottom margins of 44px keep the text clear of the bars.
			String newHtml = "<style>" + replacedCSS + "</style><body style=\"margin-top:44px;margin-bottom:44px;font-size:" + mBaseFontSize + "px;\">" + mReading.getFormattedText(mMorningPrayer, getApplicationContext(), mPeriodDP, mContemporaryDP, darkMode) + "</body>";
			newHtml = newHtml.replace("\u0091", "&lsquo;");
			newHtml = newHtml.replace("\u0092", "&rsquo;");
			// &diams; is wrapped in the redDiamond class so the stylesheet can style it.
			newHtml = newHtml.replace("&diams;", "<span class='redDiamond'>&diams;</span>");
			// newHtml begins with "<style>", so this test always holds and the doctype is always
			// prepended.
			if (newHtml.startsWith("DOCTYPE") == false)
				newHtml = "<!DOCTYPE html>" + newHtml;
			mContentView.loadDataWithBaseURL("file:///android_asset/", newHtml, "text/html", "UTF-8", null);
		}

		// The WebView background follows dark mode, so it matches the page colours.
		if (darkMode)
			mContentView.setBackgroundColor(Color.rgb(0,0,0));
		else
			mContentView.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Reads every audio row of the current reading into mAudioChapters and returns the one at
	 * chapterNo, or null when there are not that many rows.
	 */
	private ChapterAudio getChapterAudio(int chapterNo)
	{
		mAudioChapters = new ArrayList<ChapterAudio>();

		Cursor myAudioCursor = DatabaseControl.getInstance().getAudioDataWithID(mReading.id);

		ChapterAudio chapterAudio = null;

		// Placing the cursor before the first row makes the first moveToNext land on row 0.
		myAudioCursor.moveToPosition(-1);

        while (myAudioCursor.moveToNext())
        {
	    	    	ChapterAudio newChapter = new ChapterAudio(myAudioCursor);
	    	    	mAudioChapters.add(newChapter);
        }
        myAudioCursor.close();
        if (mAudioChapters.size() > chapterNo)
        {
	    	    	chapterAudio = mAudioChapters.get(chapterNo);
        }

		return chapterAudio;
	}

	private void playSoundForXSeconds(ChapterAudio chapterAudio, BRFReading aReading)
	{
		// The audio asset is named from the reading's formatted date, under "audio/" with an .mp3
		// extension.
		String dateStr = aReading.getAudioFileFormattedDate();
		
		try
		{
			// openFd works only on assets stored uncompressed in the package.
			AssetFileDescriptor descriptor = getBaseContext().getAssets().openFd("audio/"+dateStr+".mp3");
			// reset returns the player to the idle state, which setDataSource requires even while
			// something is playing.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			mMediaPlayer.prepare();

			int seekto = 0;
			if (chapterAudio != null)
				seekto = (int)(chapterAudio.startTime * 1000);
			mMediaPlayer.seekTo(seekto);

			mMediaPlayer.start();
	    			// Requires the audio popup to have set mPausePlayButton.
	    			mPausePlayButton.setImageResource(R.drawable.pause);

			descriptor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		
	    	// Any earlier stop timer is cancelled, so only the newest section's timer can stop
	    	// playback.
	    	if (mHandler != null)
	    	{
	    		mHandler.removeCallbacksAndMessages(null);
	    	}

		if (chapterAudio != null)
		{
	        // Example: a duration of 30 s stops playback 30000 ms after this point and restores
	        // the play icon.
	        int duration = (int)(chapterAudio.duration * 1000);
	        
	        if (mHandler == null)
		       	 mHandler = new Handler();

		    mHandler.postDelayed(new Runnable() 
	        {
				@Override
				public void run() 
				{
		        	    try 
					{
						mMediaPlayer.stop();
		    				mPausePlayButton.setImageResource(R.drawable.play);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						Crashlytics.logException(e);
					}
				}
			}, duration);
		}
		}

    @Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
	    
		// Touches that reach the activity itself are also passed to the gesture detector.
		return gesture.onTouchEvent(event);
	}
    
    /**
     * Reads an asset byte by byte and decodes it with the platform default charset. If opening
     * fails, an empty string is returned.
     */
    private String readTxt(String fileName) 
    {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		InputStream inputStream;

    		try 
    		{
			inputStream = getAssets().open(fileName);

			int i = inputStream.read();
			while (i != -1) 
			{
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		}
    		catch (IOException e1) 
    		{				
			e1.printStackTrace();
			Crashlytics.logException(e1);
		}

		return byteArrayOutputStream.toString();
    }

    /**
     * Stores the Amazon subscription state in "MyPreferences". A missing cancel or purchase date
     * is stored as 0.
     */
    public void setAmazonSubscriptonValid(boolean valid, Date cancelDate, Date purchaseDate, String receiptID, String sku, int receiptCount)
    {
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("AmazonSubscriptionValid", valid);
        if (cancelDate != null)
        {
            edit.putLong("AmazonSubscriptionCancelDate", cancelDate.getTime());
        }
        else
        {
            edit.putLong("AmazonSubscriptionCancelDate", 0);
        }
        if (purchaseDate != null)
        {
            edit.putLong("AmazonSubscriptionPurchaseDate", purchaseDate.getTime());
        }
        else
        {
            edit.putLong("AmazonSubscriptionPurchaseDate", 0);
        }
        edit.putString("AmazonSubscriptionReceiptID", receiptID);
        edit.putString("AmazonSubscriptionSKU", sku);
        edit.putInt("AmazonSubscriptionReceiptCount", receiptCount);
        // The "has had a subscription" flag is set when the subscription is valid or any receipt
        // exists, and nothing here clears it.
        if (valid || (receiptCount > 0))
        {
            edit.putBoolean("HasHadAmazonSubscription", true);
        }
        // apply writes to disk in the background, unlike the commit calls used elsewhere.
        edit.apply();
    }
}
