/*
 * Fills the product list with one row per RFID reload product, showing name and price separated by
 * two spaces in black on white. Nothing beyond the title is added when the product list is null.
 */
package com.active.rtp.livepasslibrary.fragments.livebars;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.pelmeno.ecommerce.application.RfidProductData;
import com.pelmeno.ecommerce.ksoap.response.Product;

import java.util.List;

/** Reload media screen: the "title" argument, then each RFID reload product with its price. */
public class AddRfidFragment extends ProductListFragment {

	@Override
	protected void addRows(LinearLayout list) {
		List<Product> products = RfidProductData.getRfidProducts();
		if (products != null) {
			for (Product product : products) {
				addRow(list, product.getName() + "  " + product.getPrice(), Color.BLACK, Color.WHITE);
			}
		}
	}
}
