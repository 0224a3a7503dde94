/*
 * Fills the product list with every category of every product group, group by group in iteration
 * order, each as white text on the category's own colour. A null ProductGroups adds nothing beyond
 * the title row.
 */
package com.active.rtp.livepasslibrary.fragments.livebars;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.pelmeno.ecommerce.application.ProductData;
import com.pelmeno.ecommerce.ksoap.response.ProductCategory;
import com.pelmeno.ecommerce.ksoap.response.ProductGroup;
import com.pelmeno.ecommerce.ksoap.response.ProductGroups;

/** Buy screen: the "title" argument, then every product category in its colour. */
public class GuestProductCategoriesFragment extends ProductListFragment {

	@Override
	protected void addRows(LinearLayout list) {
		ProductGroups groups = ProductData.getProductGroups();
		if (groups != null) {
			for (ProductGroup group : groups) {
				for (ProductCategory category : group.getProductCategories()) {
					addRow(list, category.getName(), Color.WHITE, category.getColor());
				}
			}
		}
	}
}
