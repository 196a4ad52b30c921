/*
 * Holds a content item's id, title, contributor and date range; the Cursor constructor sets none
 * of these fields.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;

import java.util.Date;

public class BRFContent {
    public int id;
    public String title;
    public String contributor;
    public Date startDate;
    public Date endDate;

    public BRFContent(Cursor c) {
    }
}
