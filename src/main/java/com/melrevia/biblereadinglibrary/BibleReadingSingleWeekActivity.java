/*
 * Shows the readings for one week picked from a list passed in by the caller and announces the
 * tapped reading by local broadcast. The "WEEKS" extra holds per-week date pairs, "POSITION"
 * selects one and "TITLE" labels it; the pair bounds a date-ordered query whose cursor feeds
 * SingleWeekListAdapter. The same cursor stays in data so a tap can move it to that row and read
 * the reading's pk, and onDestroy closes it.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BibleReadingSingleWeekActivity extends BibleReadingBaseActivity {
	private ArrayList<Object> mWeeks;
	private String mTitle;
	private int mPosition;
	
	/**
	 * Shared by the adapter and showReading; stays open for the activity's lifetime.
	 */
	Cursor data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    
		setContentView(R.layout.activity_single_week);
        
		Bundle extras = getIntent().getExtras();
        mWeeks = (ArrayList<Object>)extras.get("WEEKS");
        mTitle = extras.getString("TITLE");
        mPosition = extras.getInt("POSITION");
        
        // Each week entry is expected to be a list with the start date at index 0 and the end date
        // at index 1; the casts are unchecked, so an entry of another shape fails here at run
        // time.
        ArrayList<Date> dates = (ArrayList<Date>) mWeeks.get(mPosition);
        Date start = dates.get(0);
        Date end = dates.get(1);
		
        TextView title = (TextView)findViewById(R.id.week_title);
        title.setText(mTitle);
        
        TextView range = (TextView)findViewById(R.id.week_date_range);
        // getDateInstance formats both ends of the range in the default locale's medium style.
        range.setText(DateFormat.getDateInstance().format(start) + " to " + DateFormat.getDateInstance().format(end));
        
        data = DatabaseControl.getInstance().getOnThisDataDateOrdered(BibleReadingCommon.tableDate(start.getTime()), BibleReadingCommon.tableDate(end.getTime()+86400L));
        ListView lv = (ListView)findViewById(R.id.main_list);
        
        // Without a main_list view no adapter or listener is set, though the cursor is still
        // opened and later closed.
        if (lv != null) {
        	lv.setAdapter(new SingleWeekListAdapter(this, data));
        	
        	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override
        		public void onItemClick(AdapterView<?> parent, View view, int position,
    				long id) {
        			showReading(position);
			}        
        	});
        } 

	}

	@Override public void onDestroy(){
		// The null check covers a destroy before the query ran, and the isClosed check avoids
		// closing twice.
		if (data != null && !data.isClosed()) {
			data.close();
		}
		super.onDestroy();
	}
	
	private void showReading(int position) {
		// List positions match cursor rows one to one because the adapter is backed by this same
		// cursor.
		data.moveToPosition(position);
		Intent newReadingIntent = new Intent(BibleReadingBaseActivity.NEWREADINGACTION, null);
	    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
	    // Receivers registered for NEWREADINGACTION get the reading's pk under "READINGPK".
	    newReadingIntent.putExtra("READINGPK", (new BRFReading(data)).pk);
	    lbm.sendBroadcast(newReadingIntent);
	}	
	
	/**
	 * newView inflates a row and caches its title view in the tag; bindView reads that holder back
	 * on recycled rows, so every view it gets must have come from newView.
	 */
	public class SingleWeekListAdapter extends CursorAdapter {
	    private class ViewHolder {
	        public TextView reading_title;
	    }

	    public SingleWeekListAdapter (Context context, Cursor c) {
	        super(context, c);
	    }

	    @Override
	    public void bindView(View view, Context context, Cursor c) {
	        ViewHolder holder = (ViewHolder)view.getTag();

	        BRFReading aReading = new BRFReading(c);
	        
	        holder.reading_title.setText(aReading.title);
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        LayoutInflater inflater = LayoutInflater.from(context);
	        View view = inflater.inflate(R.layout.listitem_single_week, parent, false);

	        ViewHolder holder = new ViewHolder();
	        holder.reading_title = (TextView) view.findViewById(R.id.single_week_item_title);
	        view.setTag(holder);

	        return view;
	    }
	}
}
