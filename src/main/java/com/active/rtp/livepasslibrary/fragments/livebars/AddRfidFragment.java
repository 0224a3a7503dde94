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

import com.pelmeno.ecommerce.application.RfidProductData;
import com.pelmeno.ecommerce.ksoap.response.Product;

import java.util.List;

/** Reload media screen: the "title" argument, then each RFID reload product with its price. */
public class AddRfidFragment extends Fragment {

	public AddRfidFragment() {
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
		List<Product> products = RfidProductData.getRfidProducts();
		if (products != null) {
			for (Product p : products) {
				TextView t = new TextView(c);
				t.setText(p.getName() + "  " + p.getPrice());
				t.setTextColor(Color.BLACK);
				t.setTextSize(18);
				t.setPadding(16, 16, 16, 16);
				list.addView(t);
			}
		}
		return scroll;
	}
}
