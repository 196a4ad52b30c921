/*
 * Holds one row of additional material, copying each column from a database cursor by position.
 * The cursor must already be on a row that has these seven columns in this order.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;

public class BRFAdditionalMaterial {
    public int pk;
    public int ent;
    public int opt;
    public int id;
    public int read;
    public String html;
    public String title;

    public BRFAdditionalMaterial(Cursor c) {
        // Columns 0 to 4 are read as ints and columns 5 and 6 as strings, so a query that orders
        // its columns differently fills the wrong fields.
        pk = c.getInt(0);
        ent = c.getInt(1);
        opt = c.getInt(2);
        id = c.getInt(3);
        read = c.getInt(4);
        html = c.getString(5);
        title = c.getString(6);
    }
}
