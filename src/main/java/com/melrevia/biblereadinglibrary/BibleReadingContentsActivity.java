/*
 * Lists the contents sections inside the subscribed date range and opens one on tap. onCreate
 * queries DatabaseControl with SecureDatabase's from/to values, binds the cursor to
 * ContentsListAdapter and selects the latest section starting before now. A tap splits that row's
 * range into seven-day date pairs through weeksFromContents, then starts the multi-week activity
 * when there are several pairs and the single-week one otherwise. The adapter and the click
 * handler share the cursor, which onDestroy closes.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BibleReadingContentsActivity extends BibleReadingBaseActivity {

    /**
     * Columns used: 3 id, 4 end and 5 start in table-date seconds, 6 contributor, 7 title.
     */
    private Cursor data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents);
        data = DatabaseControl.getInstance().getContents(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
        ListView lv = (ListView) this.findViewById(R.id.main_list);
        if (lv != null) {
            lv.setAdapter(new ContentsListAdapter(this, data));

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showContents(position);
                }
            });

            long CurrentDate = BibleReadingCommon.tableDate(System.currentTimeMillis());
            int scrollToPos = 0;

            // Scans backward from the last row and stops at the first start before now, so with
            // rows in ascending start order this picks the section now running. If no row
            // qualifies, position 0 is selected.
            for (int i = data.getCount() - 1; i >= 0; i--) {
                data.moveToPosition(i);
                long StartDate = data.getLong(5);
                // The comparison is strict, so a section starting in the current second is not
                // chosen.
                if (StartDate < CurrentDate ) {
                    scrollToPos = i;
                    break;
                }
            }
            lv.setSelection(scrollToPos);
        }
    }

    @Override public void onDestroy(){
        if (!data.isClosed()) {
            data.close();
        }
        super.onDestroy();
    }

    private void showContents(int position) {
        // The cursor is shared with the adapter, so it must be moved to the tapped row before its
        // columns are read for the extras.
        data.moveToPosition(position);
        ArrayList<Object> weeks = weeksFromContents(position);
        if(weeks.size() > 1) {
            Intent intent = new Intent(this.getBaseContext(), BibleReadingWeeksActivity.class);
            intent.putExtra("WEEKS", weeks);
            intent.putExtra("CONTRIBUTOR",data.getString(6));
            intent.putExtra("TITLE",data.getString(7));
            intent.putExtra("ID",data.getInt(3));
            intent.putExtra("ENDDATE",data.getLong(4));
            intent.putExtra("STARTDATE",data.getLong(5));
            this.startActivity(intent);
        }
        else {
            Intent intent = new Intent(this.getBaseContext(),BibleReadingSingleWeekActivity.class);
            intent.putExtra("WEEKS",weeks);
            intent.putExtra("CONTRIBUTOR",data.getString(6));
            intent.putExtra("TITLE",data.getString(7));
            intent.putExtra("ID",data.getInt(3));
            intent.putExtra("ENDDATE",data.getLong(4));
            intent.putExtra("STARTDATE",data.getLong(5));
            intent.putExtra("POSITION",0);
            this.startActivity(intent);
        }
    }

    private ArrayList<Object> weeksFromContents(int position) {
        data.moveToPosition(position);
        ArrayList<Object> array = new ArrayList<Object>();

        long end =  data.getLong(4);
        long start = data.getLong(5);

        // The end day is included, so one day is added: a start and end six days apart give a
        // period of seven days.
        long period = end - start + BibleReadingCommon.DAY_IN_SECONDS;

        // A period of seven days or less stays one pair with the row's own end; anything longer is
        // cut into weeks.
        if (period > BibleReadingCommon.DAY_IN_SECONDS * 7) {

            long startInBaseDate = BibleReadingCommon.baseDate(start);
            Date startFrom = new Date(startInBaseDate);
            // For example, 14 days gives pairs at i = 0 and 7, while 15 days adds a third pair
            // starting on the last day. Every pair spans seven days whatever the range's end.
            long days = period / BibleReadingCommon.DAY_IN_SECONDS;

            // split the range into consecutive seven-day pairs of start and end dates
            for (int i = 0; i < days; i+=7) {
                ArrayList<Date> currentPair = new ArrayList<Date>();

                currentPair.add(startFrom);
                // Steps are fixed multiples of 86400 seconds in milliseconds, so a daylight-saving
                // change shifts the local wall-clock time of later pairs.
                Date endDate = new Date(startFrom.getTime() + (BibleReadingCommon.DAY_IN_SECONDS * 6 * 1000));
                currentPair.add(endDate);
                startFrom = new Date(endDate.getTime() + BibleReadingCommon.DAY_IN_SECONDS * 1000);

                array.add(currentPair);
            }
        } else {
            ArrayList<Date> currentPair = new ArrayList<>();

            Date startDate = new Date(BibleReadingCommon.baseDate(start));
            currentPair.add(startDate);
            Date endDate = new Date(BibleReadingCommon.baseDate(end));
            currentPair.add(endDate);

            array.add(currentPair);
        }


        return array;
    }

    public class ContentsListAdapter extends CursorAdapter {

        public ContentsListAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh_UserLibHolder = (ViewHolder) view.getTag();
            vh_UserLibHolder.content_title.setText(cursor.getString(7));
            vh_UserLibHolder.content_contributor.setText(cursor.getString(6));
            // Converts the second-based columns inline, the same way baseDate does: seconds times
            // 1000 plus the epoch constant.
            vh_UserLibHolder.content_date_range.setText(DateFormat.getDateInstance().format(cursor.getLong(5) * 1000 + BibleReadingCommon.SINCE_1ST_JAN) +
                    " to " + DateFormat.getDateInstance().format(cursor.getLong(4) * 1000 + BibleReadingCommon.SINCE_1ST_JAN));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.listitem_content, parent, false);

            ViewHolder vh_UserLibHolder = new ViewHolder();
            vh_UserLibHolder.content_title = (TextView)view.findViewById(R.id.content_title);
            vh_UserLibHolder.content_contributor = (TextView)view.findViewById(R.id.content_contributor);
            vh_UserLibHolder.content_date_range = (TextView)view.findViewById(R.id.content_date_range);

            view.setTag(vh_UserLibHolder);
            return view;
        }

        private class ViewHolder {
            public TextView content_title;
            public TextView content_contributor;
            public TextView content_date_range;
        }
    }
}
