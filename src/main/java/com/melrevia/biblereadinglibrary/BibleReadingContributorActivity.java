/*
 * Lists the contributors within the subscribed date range, one name per row. Tapping a row opens
 * BibleReadingContributorsListActivity with that name in the CONTRIBUTOR extra. The cursor from
 * DatabaseControl.getContributors backs the adapter, is read again by the click handler, and is
 * closed in onDestroy.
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

public class BibleReadingContributorActivity extends BibleReadingBaseActivity {
    /**
     * Column 5 holds the contributor name, used both for display and for the extra.
     */
    private Cursor data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents);
        // The cursor is opened before the ListView check, so it exists and is closed in onDestroy
        // even when the layout has no list.
        data = DatabaseControl.getInstance().getContributors(SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
        ListView lv = (ListView) this.findViewById(R.id.main_list);
        if (lv != null) {
            lv.setAdapter(new ContributorListAdapter(this, data));

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showContents(position);
                }
            });
        }

    }

    @Override public void onDestroy(){
        if (!data.isClosed()) {
            data.close();
        }
        super.onDestroy();
    }

    /**
     * Moves the shared cursor to the tapped row first, because binding may have left it on another
     * row.
     */
    private void showContents(int position) {
        data.moveToPosition(position);
        Intent intent = new Intent(getBaseContext(), BibleReadingContributorsListActivity.class);
        intent.putExtra("CONTRIBUTOR",data.getString(5));
        startActivity(intent);
    }

    public class ContributorListAdapter extends CursorAdapter {

        public ContributorListAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh_UserLibHolder = (ViewHolder) view.getTag();
            vh_UserLibHolder.content_contributor.setText(cursor.getString(5));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.listitem_simple, parent, false);

            ViewHolder vh_UserLibHolder = new ViewHolder();
            // The simple item layout's text1 view shows the name.
            vh_UserLibHolder.content_contributor = (TextView)view.findViewById(R.id.text1);


            view.setTag(vh_UserLibHolder);
            return view;
        }

        private class ViewHolder {
            public TextView content_contributor;
        }
    }

}
