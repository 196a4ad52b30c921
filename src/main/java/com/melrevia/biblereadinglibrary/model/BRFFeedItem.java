/*
 * Carries one ZFEEDITEMS row as an id, a date and an update file name, either filled in by callers
 * or read from a cursor.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;

import java.util.Date;

public class BRFFeedItem {
    public int GUID;
    public Date FromDate;
    public String FileName;

    public BRFFeedItem() {
    }

    /**
     * Reads the current row of a ZFEEDITEMS query: 0 ZID_, 1 ZID_, 2 ZDATE_ (ms), 3 ZCOMPLETED_,
     * 4 ZSQLFILENAME_.
     */
    public BRFFeedItem(Cursor c) {
        // The cursor must already be positioned on a row; this constructor neither moves it nor
        // closes it.
        GUID = c.getInt(1);
        FromDate = new Date(c.getLong(2));
        FileName = c.getString(4);
    }
}
