/*
 * Shows a list of reading weeks passed in by the launching activity and opens a single-week screen
 * for the row the user taps. onCreate copies the week list, contributor, title, id and start/end
 * dates from the Intent extras into fields, fills the header, and attaches WeekListAdapter, which
 * draws one row per entry of mWeeks. showWeek passes all of those same extras on unchanged, plus
 * the tapped position, so the next screen receives the whole list rather than a single week.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

public class BibleReadingWeeksActivity extends BibleReadingBaseActivity {
    /**
     * Each element is itself a list whose first two entries are formatted as dates, and the
     * adapter's row count is this list's size.
     */
    private ArrayList<Object> mWeeks;
    private String mContributor;
    private String mTitle;
    private int mId;
    private long mStartDate;
    private long mEndDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weeks);

        Bundle extras = getIntent().getExtras();
        // The caller must supply the extras bundle with a "WEEKS" list; getInt and getLong give 0
        // for any id or date that is missing.
        mWeeks = (ArrayList<Object>)extras.get("WEEKS");
        mContributor = extras.getString("CONTRIBUTOR");
        mTitle = extras.getString("TITLE");
        mId = extras.getInt("ID");
        mEndDate = extras.getLong("ENDDATE");
        mStartDate = extras.getLong("STARTDATE");

        TextView title = (TextView)findViewById(R.id.header_title);
        title.setText(mTitle);

        TextView contributor = (TextView)findViewById(R.id.header_contributor);
        contributor.setText(mContributor);

        ListView lv = (ListView)findViewById(R.id.main_list);
        // Without the list view, the adapter and click handling are skipped and only the header is
        // shown.
        if (lv != null) {
            lv.setAdapter(new WeekListAdapter());
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position is also the index into mWeeks, because rows map one-to-one to
                    // list entries.
                    showWeek(position);

                }
            });
        }
    }

    /**
     * Launches BibleReadingSingleWeekActivity for the selected week.
     */
    private void showWeek(int position) {
        Intent i = new Intent(getBaseContext(), BibleReadingSingleWeekActivity.class);
        i.putExtra("WEEKS", mWeeks);
        i.putExtra("CONTRIBUTOR", mContributor);
        i.putExtra("TITLE", mTitle);
        i.putExtra("ID", mId);
        i.putExtra("ENDDATE", mEndDate);
        i.putExtra("STARTDATE", mStartDate);
        i.putExtra("POSITION", position);
        startActivity(i);
    }

    /**
     * An inner class, so it reads mWeeks directly; getItem and getItemId both return the position
     * itself rather than the week data.
     */
    public class WeekListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mWeeks.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused when the list offers one, and a new row is inflated only
            // when it does not.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.listitem_week, null);
            }

            TextView postTitle = (TextView)view.findViewById(R.id.week_item_title);
            postTitle.setText("Readings from");

            TextView postContent = (TextView)view.findViewById(R.id.week_item_date_range);
            // For a week entry [start, end], the row shows both values in the default locale's
            // date style, joined by " to "; the entry needs at least two Date or Number elements,
            // or get or format throws.
            ArrayList<Object> dates = (ArrayList<Object>)mWeeks.get(position);
            postContent.setText(DateFormat.getDateInstance().format(dates.get(0)) + " to " + DateFormat.getDateInstance().format(dates.get(1)));

            return view;
        }

    }

}
