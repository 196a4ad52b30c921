/*
 * Shows one contributor's profile row followed by their readings, limited to the subscribed range.
 * The cursor from getCombinedContributor drives the adapter: row 0 is treated as the profile, and
 * later rows as readings whose title column depends on the app type. Tapping row 0 fills the CSS
 * asset named by BibleReadingCommon with the contributor's name and text, then opens it in
 * BibleReadingWebActivity. Tapping any other row sends the reading's primary key in a local
 * broadcast with action NEWREADINGACTION.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;

public class BibleReadingContributorsListActivity extends BibleReadingBaseActivity {
    private Cursor data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents);
        // Needs the CONTRIBUTOR extra that the contributor list puts in; a launch with no extras
        // fails here.
        String contributor = getIntent().getExtras().getString("CONTRIBUTOR");
        data = DatabaseControl.getInstance().getCombinedContributor(contributor,SecureDatabase.getInstance().getFrom(),SecureDatabase.getInstance().getTo());
        ListView lv = (ListView) this.findViewById(R.id.main_list);
        if (lv != null) {
            lv.setAdapter(new ContributorReadingListAdapter(this, data));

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

    private void showContents(int position) {
        data.moveToPosition(position);
        // Row 0 is the profile by position alone, matching the check in bindView.
        if (position == 0){
            // show the html on the contributor
            Intent intent = new Intent(this, BibleReadingWebActivity.class);
            String mBaseCSS = BibleReadingContributorsListActivity.this.readTxt(BibleReadingCommon.getInstance().CSSName());

            // Newlines are stripped from the whole template before the insertion.
            String cssJS = mBaseCSS.replace("\n", "");

            StringBuilder html = new StringBuilder();
            html.append("<p class='contributor'>").append(data.getString(5)).append("</p>\n");
            html.append("<p class='text0c'>").append(data.getString(4)).append("</p>\n");

            // String.replace swaps every "</body>" in the template for the two paragraphs; a
            // template without that tag gets no contributor text.
            cssJS = cssJS.replace("</body>", html);

            intent.putExtra("HTML", cssJS);

            startActivity(intent);
        } else {
            Intent newReadingIntent=new Intent(NEWREADINGACTION,null);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
            // BRFReading is built from the current row, so the moveToPosition above must run
            // first.
            BRFReading reading = new BRFReading(data);
            newReadingIntent.putExtra("READINGPK",reading.pk);
            lbm.sendBroadcast(newReadingIntent);
        }

    }

    /**
     * Copies the asset byte by byte into memory and decodes it with the platform default charset.
     * If opening or reading fails, the bytes gathered so far are returned, which may be an empty
     * string.
     */
    private String readTxt(String filename) {

        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

        try {
            InputStream inputStream = getAssets().open(filename);
            int i;
            i = inputStream.read();
            while (i != -1)
            {
                dataStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return dataStream.toString();
    }

    public class ContributorReadingListAdapter extends CursorAdapter {

        public ContributorReadingListAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh_UserLibHolder = (ViewHolder) view.getTag();
            // Row 0 is the profile: a fixed title, the name from column 5 and no date.
            if (cursor.getPosition() == 0){
                vh_UserLibHolder.content_title.setText("About this Contributor");
                vh_UserLibHolder.content_contributor.setText(cursor.getString(5));
                vh_UserLibHolder.content_date_range.setText("");
                // The app type never changes, so hiding the date for Psalms here matches the
                // reading branch and reused views stay consistent.
                if (BibleReadingCommon.getInstance().IsPsalms()){
                    vh_UserLibHolder.content_date_range.setVisibility(View.GONE);
                }
            }else{
                // Logs columns 0 to 12 at debug level, so reading rows need at least 13 columns or
                // getString fails.
                Log.d("cursor Data", cursor.getString(0) + "-0-\n" +
                        cursor.getString(1) + "-1-\n"+
                        cursor.getString(2) + "-2-\n"+
                        cursor.getString(3) + "-3-\n"+
                        cursor.getString(4) + "-4-\n"+
                        cursor.getString(5) + "-5-\n"+
                        cursor.getString(6) + "-6-\n"+
                        cursor.getString(7) + "-7-\n"+
                        cursor.getString(8) + "-8-\n"+
                        cursor.getString(9) + "-9-\n"+
                        cursor.getString(10) + "-10-\n"+
                        cursor.getString(11) + "-11-\n"+
                        cursor.getString(12) + "-12-\n"

                );

                // The title column depends on the app type: 11 for Guidelines, 9 for Reflections
                // and Psalms, 8 otherwise. Reading rows take the contributor from column 7, while
                // the profile row's name sits in column 5.
                if (BibleReadingCommon.getInstance().IsGuidelines()){
                    vh_UserLibHolder.content_title.setText(cursor.getString(11));
                }
                else if (BibleReadingCommon.getInstance().IsReflections()){
                    vh_UserLibHolder.content_title.setText(cursor.getString(9));
                }
                else if(BibleReadingCommon.getInstance().IsPsalms()){
                    // Psalm references store spaces as %20, and only that sequence is turned back
                    // into a space; for example "Psalm%2023" becomes "Psalm 23".
                    String psalmRef = cursor.getString(9).replace("%20"," ");
                    vh_UserLibHolder.content_title.setText(psalmRef);
                } else{
                    vh_UserLibHolder.content_title.setText(cursor.getString(8));
                }
                vh_UserLibHolder.content_contributor.setText(cursor.getString(7));
                if (BibleReadingCommon.getInstance().IsPsalms()){
                    vh_UserLibHolder.content_date_range.setVisibility(View.GONE);
                }else {
                    // Column 5 holds seconds, converted to a date as baseDate does.
                    vh_UserLibHolder.content_date_range.setText(DateFormat.getDateInstance().format(cursor.getLong(5) * 1000 + BibleReadingCommon.SINCE_1ST_JAN));
                }
            }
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
