/*
 * Holds one prayer-day row for BRFReading's prayer modes. It has six int columns for the morning,
 * evening and night contemporary and traditional forms, a set id, a timestamp and a date string,
 * plus the six HTML strings that getFormattedText chooses from. On a row it fills these fields
 * first and then passes itself to DatabaseControl.getDPData. On an empty cursor it sets every HTML
 * field to the same no-data message, so whichever period and form are picked still show something.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;
import android.util.Log;

public class DailyPrayerData {
    public DailyPrayerData(Cursor c)
    {
        Log.d("DAILYDRAYER", "BRFReading(Cursor c): " + c.getCount());
        if (c.getCount() > 0) {
            eveningContemporary = c.getInt(3);
            eveningTraditional = c.getInt(4);
            morningContemporary = c.getInt(5);
            morningTraditional = c.getInt(6);
            nightContemporary = c.getInt(7);
            nightTraditional = c.getInt(8);

            setID = c.getInt(9);

            // Same conversion as in BRFReading: the stored value times 1000 plus a fixed
            // millisecond offset.
            long tempTimestamp = c.getLong(10);
            tempTimestamp *= 1000;
            tempTimestamp += 978307200000L;
            timestamp = tempTimestamp;

            dateStr = c.getString(11);

            // Called last, so getDPData receives an object whose ids, timestamp and date string
            // are already set.
            DatabaseControl.getInstance().getDPData(this);
        }
        else
            {
            // In this class the HTML fields are assigned only in this branch.
            morningContemporaryHtml = "<br/><p style='margin:10px'>No data found. Please try looking for an update on the Google Play Store</p>";
            morningTraditionalHtml = "<br/><p style='margin:10px'>No data found. Please try looking for an update on the Google Play Store</p>";
            eveningContemporaryHtml = "<br/><p style='margin:10px'>No data found. Please try looking for an update on the Google Play Store</p>";
            eveningTraditionalHtml = "<br/><p style='margin:10px'>No data found. Please try looking for an update on the Google Play Store</p>";
            nightContemporaryHtml = "<br/><p style='margin:10px'>No data found. Please try looking for an update on the Google Play Store</p>";
            nightTraditionalHtml = "<br/><p style='margin:10px'>No data found. Please try looking for an update on the Google Play Store</p>";
        }
    }

    public int eveningContemporary;
    public int eveningTraditional;
    public int morningContemporary;
    public int morningTraditional;
    public int nightContemporary;
    public int nightTraditional;
    public int setID;
    public long timestamp;
    public String dateStr;

    public String morningContemporaryHtml;
    public String morningTraditionalHtml;
    public String eveningContemporaryHtml;
    public String eveningTraditionalHtml;
    public String nightContemporaryHtml;
    public String nightTraditionalHtml;
}
