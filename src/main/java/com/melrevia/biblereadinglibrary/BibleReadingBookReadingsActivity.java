/*
 * Lists readings picked by the extras of the launching intent, which can be FILTER, DATERANGE,
 * BOOKMARKS or PSALMS, with an optional DAY for PSALMS. Each extra chooses one DatabaseControl
 * query, and the resulting cursor is kept in data. That cursor backs the list adapter and is also
 * used to find the reading the user taps. A tap broadcasts the reading's pk as NEWREADINGACTION,
 * which BibleReadingActivity loads and other BibleReadingBaseActivity screens, this one included,
 * answer by finishing. onDestroy closes the cursor.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat") public class BibleReadingBookReadingsActivity extends BibleReadingBaseActivity{

	/**
	 * Owned by this activity; it stays null when no known key is present or date parsing fails,
	 * which leaves the list empty.
	 */
	private Cursor data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_reading);
		
		TextView title;
		Bundle extras;
		
		title=(TextView)findViewById(R.id.book_title);
		extras = getIntent().getExtras();
		
		// Keys are tested in this order, so only the first matching key counts. The intent must
		// carry extras, because getExtras is read without a null check.
		if (extras.containsKey("FILTER")){
			String filter = extras.getString("FILTER");
			title.setText(filter);
			// The text filter is applied only within the range SecureDatabase reports through
			// getFrom and getTo.
			data = DatabaseControl.getInstance().getOnThisDataFiltered(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo(),filter);
		}
		
		else if(extras.containsKey("DATERANGE")) {
			final String filter = extras.getString("DATERANGE");
			title.setText(filter);
			Date start;
			Date end;
			// Parses a month title in the default locale. For example, "2015 March" gives 1 March
			// 2015 at local midnight.
			SimpleDateFormat m = new SimpleDateFormat("yyyy MMMM");
			try {
				start = m.parse(filter);
				//The range ends one second before the start of the next month.
				Calendar theEnd=Calendar.getInstance();
				theEnd.setTime(start);
				theEnd.add(Calendar.MONTH, 1);
				// Adding one month and then taking away one second turns 1 March 00:00:00 into 31
				// March 23:59:59, so the whole month is covered.
				theEnd.add(Calendar.SECOND,-1);
				end = theEnd.getTime();
				long subFrom = SecureDatabase.getInstance().getFrom();
				long subTo = SecureDatabase.getInstance().getTo();
				long fromPoint =BibleReadingCommon.tableDate(start.getTime());
				long toPoint=BibleReadingCommon.tableDate(end.getTime());
				// Clamps the month to the SecureDatabase range; a month reaching past either end
				// is cut to that end.
				if (fromPoint < subFrom)
					fromPoint = subFrom;
				if (toPoint > subTo)
					toPoint = subTo;
				data = DatabaseControl.getInstance().getOnThisDataDateOrdered(fromPoint, toPoint);
			} catch (ParseException e) {
				e.printStackTrace();
			}	
		} else if (extras.containsKey("BOOKMARKS")){
			title.setText("Bookmarks");
			data = DatabaseControl.getInstance().getOnThisDataBookmarks();
		} else if (extras.containsKey("PSALMS")){
			if (extras.containsKey("DAY")){
				int day=extras.getInt("DAY");
				boolean isMorning=extras.getBoolean("IsMorning");
				if(isMorning){
					title.setText("Day " + day + " Morning Prayer");
				}else{
					title.setText("Day " + day + " Evening Prayer");
				}
				SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd");
				// For example, day 7 gives "2015-01-7", which the parser reads as 7 January 2015.
				// If parsing fails, fromDate stays 0 and tableDate(0) is queried instead.
				String dateString="2015-01-"+day;
					long fromDate=0;
				try {
					fromDate=fmt.parse(dateString).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}	
				fromDate = BibleReadingCommon.tableDate(fromDate);
				
				
				data=DatabaseControl.getInstance().getPsalmReadingsForDate(fromDate,isMorning);
			}else{
				title.setText("Psalms");
				// Without DAY, Psalms uses the plain unfiltered query over the SecureDatabase
				// range.
				data = DatabaseControl.getInstance().getOnThisData(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
			}
		}
		
		ListView lv=(ListView)findViewById(R.id.book_list);
		if (lv!=null){
			lv.setAdapter(new MainListAdapter(this, data)); 
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					showReading(position);
				}
	    	});
		}
	}

	@Override public void onDestroy(){
		// Closes the cursor only once, because a cursor that is already closed is skipped.
		if (data != null && !data.isClosed()) {
			data.close();
		}
		super.onDestroy();
	}
	
	public class MainListAdapter extends CursorAdapter{
		
		public MainListAdapter(Context context, Cursor cursor){
			super(context,cursor);
		}
			
		private class ViewHolder {		
			public TextView reading_title;
			public TextView reading_reference;
			public TextView reading_date;
	    }

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			ViewHolder holder=(ViewHolder)view.getTag();
			BRFReading aReading = new BRFReading(cursor);
			// In daily prayer or time-to-pray mode a row shows only the date. Otherwise, psalm
			// rows show the title and first verse, and all other rows show title, reference and
			// date.
			if (BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsTimeToPray()) {
				holder.reading_title.setText(aReading.getFormattedDate());
				
			} else {
				if (!BibleReadingCommon.getInstance().IsPsalms()){
					
					holder.reading_title.setText(aReading.title);
					holder.reading_reference.setText(aReading.ref);
					holder.reading_date.setText(aReading.getFormattedDate());
				}else{
					
					holder.reading_title.setText(aReading.title);
					//Show the first verse of the psalm as plain text.
					String theData = aReading.theData;
					// Cuts from the first bold ftxt paragraph to the end of the first "</b></p>",
					// adding 8 for that closing tag's length. theData must hold both markers, or
					// substring throws.
					int startOfVerse1 = theData.indexOf("<p class=\"ftxt\"><b>");
					int endOfVerse1 = theData.indexOf("</b></p>")+8;
					String firstVerse = theData.substring(startOfVerse1,endOfVerse1);
					// fromHtml turns the cut-out paragraph into plain text.
					firstVerse = Html.fromHtml(firstVerse).toString();
				    holder.reading_reference.setText(firstVerse);
				    holder.reading_reference.setMaxLines(2);
				    
				    holder.reading_date.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder is stored in the view's tag so that bindView finds the three TextViews
			// without looking them up again for each row.
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view =inflater.inflate(R.layout.listitem_reading_summary, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.reading_title = (TextView) view.findViewById(R.id.reading_title);
			holder.reading_reference = (TextView) view.findViewById(R.id.reading_reference);
			holder.reading_date = (TextView) view.findViewById(R.id.reading_date);
			view.setTag(holder);
			return view;
		}
		
	}
	
	private void showReading(int position){
		// The list position matches the cursor row because the adapter is backed by this same
		// cursor; BRFReading then reads that row.
		data.moveToPosition(position);
		Intent newReadingIntent = new Intent(BibleReadingBaseActivity.NEWREADINGACTION,null);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getApplicationContext());
		newReadingIntent.putExtra("READINGPK",new BRFReading(data).pk);
		//Broadcast the selected reading to the listening activities.
		lbm.sendBroadcast(newReadingIntent);

	}
	
}
