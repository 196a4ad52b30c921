/*
 * Flattens titled sections into one ListView adapter, where each section contributes a header row
 * followed by its own adapter's rows. Every position lookup walks the sections in the order
 * addSection added them. Each section takes up its count plus one for the header, and that size is
 * subtracted until the position falls inside a section. Header rows are built here as bold
 * TextViews and are disabled. Other rows are handed to the section's adapter with the header
 * offset removed.
 */
package com.melrevia.biblereadinglibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list of sections, each a header row with the section's title followed by the rows of its
 * adapter. getItem of a section row gives "<title> <row>", e.g. "2026 December".
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private final Context mContext;
	private final ArrayList<String> mHeaders = new ArrayList<String>();
	private final ArrayList<Adapter> mSections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		mContext = context;
	}

	public void addSection(String section, Adapter adapter) {
		mHeaders.add(section);
		mSections.add(adapter);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : mSections) {
			// Each section adds its rows plus one header, so sections of 2 and 3 rows give 3 + 4 =
			// 7.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < mSections.size(); i++) {
			int size = mSections.get(i).getCount() + 1;
			if (position == 0) return mHeaders.get(i);
			if (position < size) return mHeaders.get(i) + " " + mSections.get(i).getItem(position - 1);
			// With those sections, position 4 is not inside the first (size 3), so it drops to 1
			// and maps to the second section's item 0.
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		for (Adapter adapter : mSections) {
			int size = adapter.getCount() + 1;
			if (position == 0) return TYPE_HEADER;
			if (position < size) return TYPE_ITEM;
			position -= size;
		}
		// Positions past the last section fall out of the loop and get the adapter's ignore type.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because header rows are not clickable; isEnabled decides per position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < mSections.size(); i++) {
			int size = mSections.get(i).getCount() + 1;
			if (position == 0) {
				// With two view types, ListView hands back only a view of the header type here, so
				// a recycled header is restyled and anything that is not a TextView is replaced.
				TextView header = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mContext);
				header.setText(mHeaders.get(i));
				header.setTypeface(Typeface.DEFAULT_BOLD);
				header.setPadding(16, 8, 16, 8);
				return header;
			}
			if (position < size) return mSections.get(i).getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}
}
