/*
 * Builds the app's top-level menu and routes taps on it to the right screen, depending on which
 * single publication flag the shared settings object reports. onCreate fills four parallel lists
 * (title, detail, callback tag, optional additional material), one entry per row, in display
 * order. It then turns them into a SimpleAdapter. The click listener looks up the tapped row's
 * callback tag by position and calls a private helper. Each helper starts another activity, sends
 * the local "new reading" broadcast, or flips the contemporary/traditional preference. Extra rows
 * for some titles come from the additional-material database table, and dated entries among them
 * are reduced to a single row.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrevia.biblereadinglibrary.model.BRFAdditionalMaterial;
import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.BRFReflectionsAcknowledgement;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The lint suppression covers the SimpleDateFormat created in onCreate without an explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class BibleReadingTopTableActivity extends BibleReadingBaseActivity {

    /**
     * Stored dates are counted in seconds, so day and week lengths are kept in seconds too;
     * milliseconds are produced only by multiplying by 1000L where Date objects are built.
     */
    private static final long SECONDSPERDAY = BibleReadingCommon.DAY_IN_SECONDS;
    /**
     * showThisWeek compares a series' inclusive span against this value to choose between
     * splitting it into weeks and using a single range.
     */
    private static final long SECONDSPERWEEK = 7 * SECONDSPERDAY;

    /**
     * mTitles, mDetails, mCallbacks and mAdditionals are parallel: index i in each describes list
     * row i, so every row must add exactly one entry to all four.
     */
    private ArrayList<String> mTitles;
    private ArrayList<String> mDetails;
    /**
     * Callback tags are plain strings that the click listener compares exactly, so a tag added
     * here needs a matching branch there to do anything.
     */
    private ArrayList<String> mCallbacks;
    /**
     * Holds null for every row except "additionalMaterial:" rows, whose material showAdditional
     * reads back by the same position.
     */
    private ArrayList<BRFAdditionalMaterial> mAdditionals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_top_table);

        // Only one of the two logo views receives the logo drawable; which one depends on the
        // publication flags below.
        ImageView banner = (ImageView)findViewById(R.id.topbanner);
        ImageView topLogo = (ImageView) findViewById(R.id.TopLogo);
        ImageView topLogoBig = (ImageView) findViewById(R.id.TopLogoBig);
        InputStream istr = null;
        InputStream istr2 = null;
        // If opening the first asset throws, the second open is skipped and both streams remain
        // null.
        try {
            istr = getBaseContext().getAssets().open("bg.png");
            istr2 = getBaseContext().getAssets().open("logo@2x.png");

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decoding has to happen while the stream is still open, which is why the streams are only
        // closed after image2 is also created.
        Drawable image = Drawable.createFromStream(istr, null);
        banner.setImageDrawable(image);
        // Each flag is read once from the shared singleton and then decides both the logo styling
        // and which menu is built.
        boolean isReflections = BibleReadingCommon.getInstance().IsReflections();
        boolean isDayByDay= BibleReadingCommon.getInstance().IsDayByDay();
        boolean isGuidelines= BibleReadingCommon.getInstance().IsGuidelines();
        boolean isNewDaylight = BibleReadingCommon.getInstance().IsNewDaylight();
        boolean isSUDailyBread = BibleReadingCommon.getInstance().IsSUDailyBread();
        boolean isSUEWG = BibleReadingCommon.getInstance().IsSUEWG();
        boolean isWakeUp = BibleReadingCommon.getInstance().IsWakeUp();
        boolean isWakeUpSpanish = BibleReadingCommon.getInstance().IsWakeUpSpanish();
        boolean isNightWhispers = BibleReadingCommon.getInstance().IsNightWhispers();
        boolean isNightWhispersSpanish = BibleReadingCommon.getInstance().IsNightWhispersSpanish();
        boolean isLentReflections = BibleReadingCommon.getInstance().IsLentReflections();
        boolean isAdventReflections = BibleReadingCommon.getInstance().IsAdventReflections();
        boolean isDailyPrayer = BibleReadingCommon.getInstance().IsDailyPrayer();
        boolean isSundayWorship = BibleReadingCommon.getInstance().IsSundayWorship();
        boolean isPsalms = BibleReadingCommon.getInstance().IsPsalms();
        boolean isTimeToPray = BibleReadingCommon.getInstance().IsTimeToPray();
        Drawable image2  = Drawable.createFromStream(istr2, null);
        try {
            if (istr != null) istr.close();
            if (istr2 != null) istr2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Day by Day and New Daylight/Guidelines put the logo on the small view with a set
        // background colour; every other title uses the large logo view with no colour change.
        if (isDayByDay) {
            topLogo.setBackgroundColor(Color.parseColor("#B2336633"));
            topLogo.setImageDrawable(image2);
        } else if (isNewDaylight || isGuidelines) {
            topLogo.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            topLogo.setImageDrawable(image2);
        } else {

            topLogoBig.setImageDrawable(image2);
        }
        // The lists are recreated on every onCreate, so the menu (including the switch label and
        // dated material) reflects the state at the moment the activity is created.
        mTitles = new ArrayList<String>();
        mDetails = new ArrayList<String>();
        mCallbacks = new ArrayList<String>();
        mAdditionals = new ArrayList<BRFAdditionalMaterial>();
        // The branches are checked in order Daily Prayer, Time to Pray, Sunday Worship, Psalms,
        // then the general menu, so if more than one flag were set the first match wins.
        if (isDailyPrayer) {
            mTitles.add(getResources().getString(R.string.DPToday));
            mDetails.add(getResources().getString(R.string.DPTodaySubtitle));
            // "today:" does not open a screen directly; showToday sends a local broadcast instead.
            mCallbacks.add("today:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.DPBrowseAll));
            mDetails.add(getResources().getString(R.string.DPBrowseAllSubtitle));
            mCallbacks.add("DPBrowseAll:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.DPBookmarks));
            mDetails.add(getResources().getString(R.string.DPBookmarksSubtitle));
            mCallbacks.add("DPBookmarks:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.DPAboutThisApp));
            mDetails.add(getResources().getString(R.string.DPAboutThisAppSubtitle));
            mCallbacks.add("DPAbout:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.top_menu_subscriptions_title));
            mDetails.add(getResources().getString(R.string.top_menu_subscriptions_description));
            mCallbacks.add("subs:") ;
            mAdditionals.add(null);

            // Rows with an empty detail string still get an entry so the indexes stay aligned.
            mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
            mDetails.add("");
            mCallbacks.add("OtherChurchHouse:") ;
            mAdditionals.add(null);

            // The preferences file and key both use the package name, and the key defaults to
            // true, so a first run counts as contemporary and offers the switch to traditional.
            SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);

            if (prefs.getBoolean(getPackageName() + "ContemporaryDP", true)) {
                mTitles.add(getResources().getString(R.string.DPSwitchTrad));
                mDetails.add(getResources().getString(R.string.DPSwitchTradSubtitle));
            } else {
                mTitles.add(getResources().getString(R.string.DPSwitchComp));
                mDetails.add(getResources().getString(R.string.DPSwitchCompSubTitle));

            }
            // The tag is added once after the if/else, so both label variants share the same
            // callback and the lists stay in step.
            mCallbacks.add("DPSwitch:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.DPTimeOptions));
            mDetails.add(getResources().getString(R.string.DPTimeOptionsSubtitle));
            mCallbacks.add("TimeOptions:") ;
            mAdditionals.add(null);
        } else if (isTimeToPray){

            mTitles.add(getResources().getString(R.string.DPToday));
            mDetails.add(getResources().getString(R.string.TTPTodaySubtitle));
            mCallbacks.add("today:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.DPBrowseAll));
            mDetails.add(getResources().getString(R.string.DPBrowseAllSubtitle));
            mCallbacks.add("DPBrowseAll:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.DPBookmarks));
            mDetails.add(getResources().getString(R.string.DPBookmarksSubtitle));
            mCallbacks.add("DPBookmarks:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.TTPPrayerResources));
            mDetails.add(getResources().getString(R.string.TTPPrayerResourcesSubtitle));
            mCallbacks.add("TTPPrayerResources:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.TTPAboutThisApp));
            mDetails.add(getResources().getString(R.string.TTPAboutThisAppSubtitle));
            mCallbacks.add("TTPAboutThisApp:") ;
            mAdditionals.add(null);



            mTitles.add(getResources().getString(R.string.top_menu_subscriptions_title));
            mDetails.add(getResources().getString(R.string.top_menu_subscriptions_description));
            mCallbacks.add("subs:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
            mDetails.add("");
            mCallbacks.add("OtherChurchHouse:") ;
            mAdditionals.add(null);



        } else if (isSundayWorship) {
            mTitles.add(getResources().getString(R.string.SWThisSunday));
            mDetails.add(getResources().getString(R.string.SWThisSundaySubtitle));
            mCallbacks.add("today:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.SWBrowseAll));
            mDetails.add(getResources().getString(R.string.SWBrowseAllSubtitle));
            mCallbacks.add("DPBrowseAll:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.SWBookmarks));
            mDetails.add(getResources().getString(R.string.SWBookmarksSubtitle));
            mCallbacks.add("DPBookmarks:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.SWAboutThisApp));
            mDetails.add(getResources().getString(R.string.SWAboutThisAppSubtitle));
            mCallbacks.add("DPAbout:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.top_menu_subscriptions_title));
            mDetails.add(getResources().getString(R.string.top_menu_subscriptions_description));
            mCallbacks.add("subs:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
            mDetails.add("");
            mCallbacks.add("OtherChurchHouse:") ;
            mAdditionals.add(null);

        } else if (isPsalms){
            mTitles.add(getResources().getString(R.string.PsalmsBrowseByPsalms));
            mDetails.add(getResources().getString(R.string.PsalmsBrowseByPsalmsSubtitle));
            mCallbacks.add("PsalmsBrowseByPsalm:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.PsalmsBrowseByDate));
            mDetails.add(getResources().getString(R.string.PsalmsBrowseByDateSubtitle));
            mCallbacks.add("PsalmsBrowseByDate:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.PsalmsIntroduction));
            mDetails.add(getResources().getString(R.string.PsalmsIntroductionSubtitle));
            mCallbacks.add("PsalmsIntroduction:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.browse_menu_contributors_title));
            mDetails.add("");
            mCallbacks.add("contributors:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.top_menu_favourites_title));
            mDetails.add("");
            mCallbacks.add("bookmarks:") ;
            mAdditionals.add(null);


            mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
            mDetails.add("");
            mCallbacks.add("OtherChurchHouse:") ;
            mAdditionals.add(null);


            mTitles.add(getResources().getString(R.string.top_menu_todays_reading_title));
            mDetails.add("");
            mCallbacks.add("today:") ;
            mAdditionals.add(null);

            mTitles.add(getResources().getString(R.string.help_credits));
            mDetails.add("");
            mCallbacks.add("HelpCredits:") ;
            mAdditionals.add(null);
        } else{
            if (isReflections || isDayByDay || isGuidelines || isNewDaylight||  isAdventReflections) {
                mTitles.add(getResources().getString(R.string.top_menu_contents_title));
                mDetails.add(getResources().getString(R.string.top_menu_contents_description));
                mCallbacks.add("contents:") ;
                mAdditionals.add(null);

                mTitles.add(getResources().getString(R.string.top_menu_browse_title));
                mDetails.add(getResources().getString(R.string.top_menu_browse_description));
                mCallbacks.add("browse:") ;
                mAdditionals.add(null);
            } else {
                mTitles.add(getResources().getString(R.string.top_menu_date_title));
                mDetails.add(getResources().getString(R.string.top_menu_date_description));
                mCallbacks.add("date:") ;
                mAdditionals.add(null);
            }

            // Readings and favourites are left out for Reflections, Day by Day, Lent and Advent.
            if (!isReflections && !isDayByDay && !isLentReflections && !isAdventReflections) {
                mTitles.add(getResources().getString(R.string.top_menu_readings_title));
                mDetails.add(getResources().getString(R.string.top_menu_readings_description));
                mCallbacks.add("bibleReadings:") ;
                mAdditionals.add(null);

                mTitles.add(getResources().getString(R.string.top_menu_favourites_title));
                mDetails.add(getResources().getString(R.string.top_menu_favourites_description));
                mCallbacks.add("bookmarks:") ;
                mAdditionals.add(null);
            }
            // Lent and Advent skip the standard subscriptions row; Lent gets its own purchase row
            // below with the same "subs:" tag.
            if (!isAdventReflections &&!isLentReflections) {
                mTitles.add(getResources().getString(R.string.top_menu_subscriptions_title));
                mDetails.add(getResources().getString(R.string.top_menu_subscriptions_description));
                mCallbacks.add("subs:") ;
                mAdditionals.add(null);
            }
            // Uses literal English strings instead of string resources, and routes to the same
            // subscription screen as the standard row.
            if (isLentReflections ) {
                mTitles.add("Unlock Lent 2018");
                mDetails.add("Purchase or restore Lent 2018 content");
                mCallbacks.add("subs:") ;
                mAdditionals.add(null);
            }
            if (isLentReflections ) {
                mTitles.add(getResources().getString(R.string.top_menu_using_lent));
                mDetails.add("");
                mCallbacks.add("UsingLentReflections:") ;
                mAdditionals.add(null);

                mTitles.add(getResources().getString(R.string.top_menu_lent_daily_prayer_resources));
                mDetails.add("");
                mCallbacks.add("DPRLent:") ;
                mAdditionals.add(null);

                mTitles.add(getResources().getString(R.string.top_menu_acknowledgements_title));
                mDetails.add("");
                mCallbacks.add("AcknowledgementsReflections:") ;
                mAdditionals.add(null);

                mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
                mDetails.add("");
                mCallbacks.add("OtherChurchHouse:") ;
                mAdditionals.add(null);

            }
            // Advent reuses the Lent "DPRLent:" tag, so both open the same prayer resources
            // screen.
            if ( isAdventReflections ) {
                mTitles.add(getResources().getString(R.string.top_menu_using_advent));
                mDetails.add("");
                mCallbacks.add("UsingAdventReflections:") ;
                mAdditionals.add(null);

                mTitles.add(getResources().getString(R.string.top_menu_lent_daily_prayer_resources));
                mDetails.add("");
                mCallbacks.add("DPRLent:");
                mAdditionals.add(null);

                mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
                mDetails.add("");
                mCallbacks.add("OtherChurchHouse:") ;
                mAdditionals.add(null);

            }

            if (isReflections) {
                mTitles.add(getResources().getString(R.string.top_menu_using_title));
                mDetails.add("");
                mCallbacks.add("UsingReflections:") ;
                mAdditionals.add(null);

                mTitles.add(getResources().getString(R.string.top_menu_acknowledgements_title));
                mDetails.add("");
                mCallbacks.add("AcknowledgementsReflections:") ;
                mAdditionals.add(null);
            }

            // Help/credits is offered only for the BRF-style titles listed here, not for the
            // Scripture Union or Wake Up style titles.
            if ((isDayByDay) || (isGuidelines) || (isNewDaylight) || (isReflections) || (isLentReflections) || (isAdventReflections)) {
                mTitles.add(getResources().getString(R.string.help_credits));
                mDetails.add("");
                mCallbacks.add("HelpCredits:") ;
                mAdditionals.add(null);
            }


            if (isSUDailyBread) {
                mTitles.add(getResources().getString(R.string.top_menu_about_daily_bread_title));
                mDetails.add(getResources().getString(R.string.top_menu_about_daily_bread_title));
                mCallbacks.add("AboutDB:") ;
                mAdditionals.add(null);
            }

            // EWG shares the "AboutDB:" tag with Daily Bread; showAbout picks the HTML asset by
            // checking the EWG flag again.
            if (isSUEWG) {
                mTitles.add(getResources().getString(R.string.top_menu_about_ewg));
                mDetails.add(getResources().getString(R.string.top_menu_about_ewg));
                mCallbacks.add("AboutDB:") ;
                mAdditionals.add(null);
            }

            if (isWakeUp||isWakeUpSpanish||isNightWhispers||isNightWhispersSpanish) {
                mTitles.add(getResources().getString(R.string.top_menu_vr_writes_title));
                mDetails.add(getResources().getString(R.string.top_menu_vr_writes_description));
                mCallbacks.add("VRFwrites") ;
                mAdditionals.add(null);
            }


            // Only these three titles pull extra rows from the database; they are appended after
            // the fixed rows and before the closing today row.
            if (isDayByDay || isGuidelines|| isNewDaylight) {


                Cursor c;
                c = DatabaseControl.getInstance().getAdditionalMaterial();

                // Dated items ("Title [dd-MM-yyyy]") only show the latest one already reached
                BRFAdditionalMaterial editorWrites = null;
                // Walks the cursor row by row until it passes the last row; the moveToNext at the
                // bottom of the loop is what advances it.
                while(c.isAfterLast() == false) {
                    BRFAdditionalMaterial additional = new BRFAdditionalMaterial(c);
                    // Titles containing both brackets are treated as dated and held back; any
                    // other title becomes its own row right away, in cursor order.
                    if (additional.title.contains("[") && additional.title.contains("]")) {



                        // Both indexes are first occurrences. For a title of the form "Notes
                        // [dd-MM-yyyy]", the text between them is what gets parsed as the date.
                        int openBracket = additional.title.indexOf("[");
                        int closeBracket = additional.title.indexOf("]");

                        String dateOfMaterial = additional.title.substring(openBracket+1,closeBracket);
                        // Parsing uses the device's default time zone, so a dated item becomes
                        // eligible from local midnight at the start of its day.
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                        try {
                            Date titleDate = format.parse(dateOfMaterial);
                            // Each qualifying row overwrites the previous one, so the last row in
                            // cursor order whose date has arrived is kept, and future-dated rows
                            // are ignored.
                            if (System.currentTimeMillis() >= titleDate.getTime()) {
                                editorWrites = additional;
                            }

                          } catch (ParseException e) {
                            Log.d("Error converting",dateOfMaterial);
                            e.printStackTrace();
                        }



                    } else {
                        mTitles.add(additional.title);
                        mDetails.add("");
                        mCallbacks.add("additionalMaterial:") ;
                        mAdditionals.add(additional);
                    }

                    c.moveToNext();

                }
                // The cursor is closed only after the loop finishes.
                c.close();

                // The kept dated item is appended after all undated items, so it is always the
                // last database row in the menu.
                if (editorWrites != null) {



                    // Cutting at the bracket keeps any space before it. For example, "Notes
                    // [dd-MM-yyyy]" is shown as "Notes " with a trailing space.
                    int openBracket = editorWrites.title.indexOf("[");
                    if (openBracket != -1) {

                        mTitles.add(editorWrites.title.substring(0, openBracket));

                    } else {
                        mTitles.add(editorWrites.title);
                    }
                    mDetails.add("");
                    mCallbacks.add("additionalMaterial:") ;
                    mAdditionals.add(editorWrites);

                }
            }
            
            // Every general-menu variant ends with today's reading, followed by this week's
            // reflection when Reflections is active.
            mTitles.add(getResources().getString(R.string.top_menu_todays_reading_title));
            mDetails.add("");
            mCallbacks.add("today:") ;
            mAdditionals.add(null);


            if (isReflections) {
                mTitles.add(getResources().getString(R.string.top_menu_this_weeks_reflection_title));
                mDetails.add("");
                mCallbacks.add("thisWeek:") ;
                mAdditionals.add(null);
            }
        }


        // Converts the parallel lists into one map per row under the keys the adapter binds below;
        // the list index therefore equals the adapter position.
        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();



        for (int i = 0; i < mTitles.size(); i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("choice_title",mTitles.get(i));
            hm.put("choice_description","" + mDetails.get(i));
            // Every row gets the same image value "0" for the image view.
            hm.put("choice_image", "" + "0");
            aList.add(hm);
        }




        // Keys used in Hashmap
        String[] from = { "choice_image", "choice_title", "choice_description" };

        // Ids of views in listitem_top_table
        int[] to = { R.id.choice_image, R.id.choice_title, R.id.choice_description };

        // Instantiating an adapter to store each items
        // R.layout.listitem_top_table defines the layout of each item
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.listitem_top_table, from, to);

        // Getting a reference to the listview of the activity_top_table layout
        ListView listView = (ListView) findViewById( R.id.top_table_items);

        // Setting the adapter to the listView
        listView.setAdapter(adapter);



        // The click position indexes mCallbacks directly, which is valid only because aList was
        // built from the same lists in the same order.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {


                // compareTo(...) == 0 acts as an exact string match; a tag that matches no branch
                // falls through without any action.
                String callback = mCallbacks.get(arg2);
                if (callback.compareTo("bibleReadings:") == 0) {

                    showMain();

                } else if (callback.compareTo("date:") == 0) {

                    showDate();

                } else if (callback.compareTo("today:") == 0) {

                    showToday();

                } else if (callback.compareTo("thisWeek:") == 0) {

                    showThisWeek();

                } else if (callback.compareTo("bookmarks:") == 0) {

                    showBookmarks();

                } else if (callback.compareTo("contributors:") == 0) {

                    showContributors();

                } else if (callback.compareTo("contents:") == 0) {

                    showContents();

                } else if (callback.compareTo("HelpCredits:") == 0) {

                    showHelpCredits();

                } else if (callback.compareTo("browse:") == 0) {
                    showBrowse();
                }  else if (callback.compareTo("additionalMaterial:") == 0) {
                        // The position is passed on because showAdditional needs both the row
                        // title and the material stored at that index.
                        showAdditional(arg2);
                }  else if (callback.compareTo("AboutDB:") == 0) {
                     showAbout();
                } else if (callback.compareTo("subs:") == 0) {
                    showSubscription();
                } else if (callback.compareTo("AcknowledgementsReflections:") == 0) {
                    showAcknowledgements();

                } else if (callback.compareTo("UsingLentReflections:") == 0) {
                    showLentUsing();

                } else if (callback.compareTo("OtherChurchHouse:") == 0) {
                    otherChurchTimes();

                } else if (callback.compareTo("DPRLent:") == 0) {
                    showDPRLent();
                } else if (callback.compareTo("UsingReflections:") == 0) {
                    showUsing();
                } else if (callback.compareTo("DPBookmarks:") == 0) {
                    DPBookmarks();
                } else if (callback.compareTo("DPAbout:") == 0) {
                    DPAbout();
                } else if (callback.compareTo("DPSwitch:") == 0) {
                    DPSwitch();
                } else if (callback.compareTo("DPBrowseAll:") == 0) {
                    // "DPBrowseAll:" reuses the same date-list screen as "date:".
                    showDate();
                } else if (callback.compareTo("TimeOptions:") == 0) {
                    showTimeOptions();
                }
                else if (callback.compareTo("PsalmsBrowseByPsalm:") == 0) {
                    showPsalmReadings();
                }
                else if (callback.compareTo("PsalmsBrowseByDate:") == 0) {
                    showPsalmDates();
                }
                else if (callback.compareTo("PsalmsIntroduction:") == 0) {
                    showPsalmUsing();
                }
                else if (callback.compareTo("UsingAdventReflections:") == 0) {
                    showReflectionAdvent();
                }
                else if (callback.compareTo("TTPPrayerResources:") == 0) {
                    showTTPPrayerResources();
                }
                else if (callback.compareTo("TTPAboutThisApp:") == 0) {
                    showTTPPAboutThisApp();
                }

            }
        });

    }
    /**
     * Builds the acknowledgements page from the element named "Acknowledgements", prefixed with
     * the title's stylesheet asset, and shows it in the web activity.
     */
    private void showAcknowledgements() {
        BRFReflectionsAcknowledgement ack = new BRFReflectionsAcknowledgement(this);
        Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);



        String about = ack.getElement("Acknowledgements");
        // Newlines are stripped from the stylesheet asset before it is concatenated with the
        // content.
        String baseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
        intent.putExtra("HTML", baseCSS + about);
        startActivity(intent);


    }
    /**
     * Finds today's reading, then the contents series containing its date, and opens the
     * single-week screen with the series split into 7-day ranges plus the index of the week
     * holding that date.
     */
    private void showThisWeek() {

        // tableDate is given milliseconds here and yields the table's date value that the database
        // queries use.
        long                mCurrentDate = BibleReadingCommon.tableDate(System.currentTimeMillis());
        int position = 0;
        // Queries a one-day window on either side of today, and the reading is built from whatever
        // row that cursor yields.
        Cursor data = DatabaseControl.getInstance().getOnThisData(mCurrentDate - SECONDSPERDAY, mCurrentDate + SECONDSPERDAY);
        BRFReading mReading = new BRFReading(data);

        // The reading's own timestamp replaces today's date, so the contents lookup below uses the
        // date of the reading actually found.
        mCurrentDate = BibleReadingCommon.tableDate(mReading.timestamp);

        data.close();
        // The same date is passed as both bounds, to select the contents row covering that single
        // day; only the first row is read.
        data = DatabaseControl.getInstance().getContents(mCurrentDate,mCurrentDate);

        data.moveToFirst();
        ArrayList<Object> weeks = new ArrayList<Object>();
        // Columns are read by index: 3 is the ID, 4 the end date, 5 the start date, 6 the
        // contributor and 7 the title.
        long endDate = data.getLong(4);
        long startDate = data.getLong(5);
        // Adding one day makes the span inclusive. For example, a series that starts and ends on
        // the same day spans exactly one day.
        long difference = endDate - startDate + SECONDSPERDAY;
        if (difference > SECONDSPERWEEK) {
            // Stored dates are seconds since 2001-01-01 UTC
            Date weekStart = new Date(1000L * startDate + BibleReadingCommon.SINCE_1ST_JAN);
            // The count of whole days sets how many 7-day steps are taken. For example, a 21-day
            // span gives d = 0, 7, 14, which is three weeks.
            for (int d = 0; d < difference / SECONDSPERDAY; d += 7) {
                ArrayList<Date> dates = new ArrayList<Date>();

                dates.add(weekStart);
                // Takes the last week that starts on or before the current date, the week holding it.
                if (BibleReadingCommon.tableDate(weekStart.getTime()) <= mCurrentDate) {
                    position = weeks.size();
                }
                // Each week ends six days after it starts, and the next week starts one day after
                // that. For example, a 10-day span gives two weeks, the second covering days 7 to
                // 13.
                Date weekStop = new Date(weekStart.getTime() + SECONDSPERDAY * 6 * 1000L);
                dates.add(weekStop);
                weekStart = new Date(weekStop.getTime() + SECONDSPERDAY  * 1000L);
                weeks.add(dates);

            }
        } else {
            // A span of one week or less becomes a single range running exactly from the start
            // date to the end date, and the position stays 0.
            ArrayList<Date> dates = new ArrayList<Date>();

            Date weekStart = new Date(1000L * startDate + BibleReadingCommon.SINCE_1ST_JAN);
            Date weekStop = new Date(1000L * endDate + BibleReadingCommon.SINCE_1ST_JAN);
            dates.add(weekStart);
            dates.add(weekStop);
            weeks.add(dates);
        }
        Intent intent = new Intent(getBaseContext(), BibleReadingSingleWeekActivity.class);

        // WEEKS is a list of two-element Date lists (start, stop) and relies on ArrayList and Date
        // being Serializable.
        intent.putExtra("WEEKS",weeks);

        intent.putExtra("CONTRIBUTOR",data.getString(6));
        intent.putExtra("TITLE",data.getString(7));

        intent.putExtra("ID",data.getInt(3));

        intent.putExtra("ENDDATE",data.getLong(4));
        intent.putExtra("STARTDATE",data.getLong(5));

        // POSITION indexes into WEEKS; it stays 0 if no week starts on or before the current date.
        intent.putExtra("POSITION",position);
        // The cursor is closed only after every column the intent needs has been read.
        data.close();

        startActivity(intent);


    }
    /**
     * Loads the Daily Bread about page by default and replaces it with the EWG page when the EWG
     * flag is set.
     */
    private void showAbout() {
        Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);



        String about = readTxt("AboutDB.html").replace("\n", "");
        if (BibleReadingCommon.getInstance().IsSUEWG()) {
            about = readTxt("AboutEWG.html").replace("\n", "");
        }
        intent.putExtra("HTML", about);
        startActivity(intent);

    }
    private void showHelpCredits() {
        Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);

        String help = readTxt("credits.html").replace("\n", "");

        intent.putExtra("HTML",help);
        startActivity(intent);
    }
    /**
     * Opens the web activity with a URL extra instead of inline HTML.
     */
    private void otherChurchTimes() {
        Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
        intent.putExtra("URL","https://www.publisher.example/apps");

        startActivity(intent);

    }

    /**
     * A row whose title exactly matches one fixed string opens a fixed URL; every other additional
     * row shows its stored HTML behind the title's stylesheet.
     */
    private void showAdditional(int position) {
        if (mTitles.get(position).compareTo("Other BRF apps") == 0) {
            Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
            intent.putExtra("URL","http://studio.example/client/app/");
            startActivity(intent);
        } else {
            Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
            // This material is non-null only for rows added with the "additionalMaterial:" tag.
            BRFAdditionalMaterial additional = mAdditionals.get(position);
            String baseCSS = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
            intent.putExtra("HTML",baseCSS + additional.html);
            startActivity(intent);
        }
    }

    /**
     * Reads a whole asset one byte at a time into memory and decodes it with the platform default
     * charset. If opening or reading fails, the stack trace is printed and whatever was read so
     * far is returned, which is an empty string when the asset cannot be opened.
     */
    private  String readTxt(String fileName) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {

            InputStream inputStream = getAssets().open(fileName);


            int i = inputStream.read();


            while (i != -1) {

                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }


        return byteArrayOutputStream.toString();
    }

    private void showSubscription() {
        Intent intent = new Intent(this, BibleReadingSubscriptionActivity.class);
        startActivity(intent);
    }
    private void showUsing() {
        Intent intent = new Intent(this, BibleReadingUsingReflections.class);
        startActivity(intent);
    }
    private void showDPRLent() {
        Intent intent = new Intent(this, BibleReadingDPRLentReflections.class);
        startActivity(intent);
    }
    private void showReflectionAdvent() {
        Intent intent = new Intent(this, BibleReadingUsingAdventReflections.class);
        startActivity(intent);
    }
    private void showLentUsing() {
        Intent intent = new Intent(this, BibleReadingUsingLentReflections.class);
        startActivity(intent);
    }
    private void showBrowse() {
        Intent intent = new Intent(this, BibleReadingBrowseActivity.class);
        startActivity(intent);
    }
    private void showMain () {
        Intent intent = new Intent(this, BibleReadingMainReadingsActivity.class);
        startActivity(intent);
    }
    private void showDate () {
        Intent intent = new Intent(this, BibleReadingDateListActivity.class);
        startActivity(intent);
    }
    /**
     * Rather than starting an activity, sends NEWREADINGACTION through the application-wide
     * LocalBroadcastManager, so whichever receiver is registered for that action handles showing
     * today's reading.
     */
    private void showToday () {


        Intent newReadingIntent = new Intent(NEWREADINGACTION, null);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.sendBroadcast(newReadingIntent);

    }
    private void showBookmarks () {

        Intent intent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
        // The BOOKMARKS extra carries an empty value, so only the presence of the key can signal
        // bookmark mode to the receiving activity.
        intent.putExtra("BOOKMARKS","");
        startActivity(intent);

    }
    private void showContributors () {
        Intent intent = new Intent(this, BibleReadingContributorActivity.class);
        startActivity(intent);

    }


    /**
     * Opens the same screen with the same extra as showBookmarks.
     */
    private void DPBookmarks () {

        Intent intent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
        intent.putExtra("BOOKMARKS","");
        startActivity(intent);

    }
    private void DPAbout () {
        Intent intent = new Intent(getBaseContext(), BibleReadingWebActivity.class);


        String help = readTxt("HelpDP.html").replace("\n", "");


        intent.putExtra("HTML",help);
        startActivity(intent);
    }
    /**
     * Inverts the stored contemporary/traditional flag (same key and default as onCreate), then
     * asks for today's reading in the new style.
     */
    private void DPSwitch () {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
        boolean contemporaryDP = prefs.getBoolean(getPackageName() + "ContemporaryDP", true);
        if (!contemporaryDP) {
            contemporaryDP = true;
        } else {
            contemporaryDP = false;
        }


        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(getPackageName() + "ContemporaryDP", contemporaryDP);

        // commit() writes synchronously, so the new value is already stored when showToday's
        // broadcast is handled; the menu label itself only changes the next time onCreate builds
        // the list.
        edit.commit();
        showToday();
    }
    private void showTimeOptions () {
        Intent intent = new Intent(this, BibleReadingTimeOptions.class);
        startActivity(intent);

    }
    private void showContents () {
        Intent intent = new Intent(this, BibleReadingContentsActivity.class);
        startActivity(intent);

    }
    /**
     * The PSALMS extra, again with an empty value, switches the book-readings screen to Psalms
     * mode.
     */
    private void showPsalmReadings () {

        Intent intent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
        intent.putExtra("PSALMS","");
        startActivity(intent);

    }
    /**
     * Opens the Psalm-specific date list with the same PSALMS marker extra.
     */
    private void showPsalmDates () {

        Intent intent = new Intent(getBaseContext(), BibleReadingPsalmDateListActivity.class);
        intent.putExtra("PSALMS","");
        startActivity(intent);

    }

    private void showPsalmUsing () {

        Intent intent = new Intent(this, BibleReadingUsingPsalmReflections.class);
        startActivity(intent);

    }
    private void showTTPPrayerResources() {

        Intent intent = new Intent(this, BibleReadingTTPPrayerResources.class);
        startActivity(intent);
    }
    private void showTTPPAboutThisApp(){

        Intent intent = new Intent(this, BibleReadingTTPAbout.class);
        startActivity(intent);

    }



}
