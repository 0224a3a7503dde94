package com.active.rtp.livepasslibrary.fragments.livebars;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelmeno.ecommerce.application.ProductData;
import com.pelmeno.ecommerce.ksoap.response.ProductCategory;
import com.pelmeno.ecommerce.ksoap.response.ProductGroup;
import com.pelmeno.ecommerce.ksoap.response.ProductGroups;

/** Buy screen: the "title" argument, then every product category in its colour. */
public class GuestProductCategoriesFragment extends Fragment {

	public GuestProductCategoriesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context c = getActivity();
		ScrollView scroll = new ScrollView(c);
		scroll.setBackgroundColor(Color.WHITE);
		LinearLayout list = new LinearLayout(c);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		TextView title = new TextView(c);
		title.setText(getArguments().getString("title"));
		title.setTextColor(Color.BLACK);
		title.setTextSize(22);
		title.setPadding(16, 16, 16, 16);
		list.addView(title);
		ProductGroups groups = ProductData.getProductGroups();
		if (groups != null) {
			for (ProductGroup group : groups) {
				for (ProductCategory category : group.getProductCategories()) {
					TextView t = new TextView(c);
					t.setText(category.getName());
					t.setTextColor(Color.WHITE);
					t.setBackgroundColor(category.getColor());
					t.setTextSize(18);
					t.setPadding(16, 24, 16, 24);
					list.addView(t);
				}
			}
		}
		return scroll;
	}
}
