/*
 * Copies columns 3 to 6 of the cursor's current row into plain fields; with an empty cursor the
 * fields keep 0 and null.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;

public class ChapterAudio {
    public ChapterAudio(Cursor c)
    {
        if (c.getCount() > 0) {
            zid = c.getInt(3);
            duration = c.getFloat(4);
            startTime = c.getFloat(5);
            name = c.getString(6);
        }
    }

    public int zid;
    public float duration;
    public float startTime;
    public String name;
}
