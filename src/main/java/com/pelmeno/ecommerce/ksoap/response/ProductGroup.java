/*
 * Group whose category list starts empty and is filled in place, in document order, through
 * getProductCategories, which hands out the live list.
 */
package com.pelmeno.ecommerce.ksoap.response;

import java.util.ArrayList;
import java.util.List;

/** A named list of product categories. */
public class ProductGroup {
	private final String name;
	private final List<ProductCategory> productCategories = new ArrayList<ProductCategory>();

	public ProductGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<ProductCategory> getProductCategories() {
		return productCategories;
	}
}
