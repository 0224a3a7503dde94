/*
 * Base of the product screens: onCreateView builds a white ScrollView holding a vertical list and
 * adds the title row. It then lets the subclass append its rows through addRows, each made by
 * addRow.
 */
package com.active.rtp.livepasslibrary.fragments.livebars;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** A product screen: the "title" argument over a scrolling list of rows. */
public abstract class ProductListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		scroll.setBackgroundColor(Color.WHITE);
		LinearLayout list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		// The fragment must be given arguments containing a "title" string. The title row is
		// enlarged to 22 after addRow has set 18.
		addRow(list, getArguments().getString("title"), Color.BLACK, Color.WHITE).setTextSize(22);
		addRows(list);
		return scroll;
	}

	protected abstract void addRows(LinearLayout list);

	/**
	 * Appends one padded, size-18 text row and returns it so callers can restyle it.
	 */
	protected TextView addRow(LinearLayout list, String text, int textColor, int backgroundColor) {
		TextView row = new TextView(getActivity());
		row.setText(text);
		row.setTextColor(textColor);
		row.setBackgroundColor(backgroundColor);
		row.setTextSize(18);
		row.setPadding(16, 16, 16, 16);
		list.addView(row);
		return row;
	}
}
