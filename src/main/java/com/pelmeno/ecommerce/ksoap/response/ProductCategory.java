/*
 * Category whose product list starts empty and is filled in place through getProducts, which hands
 * out the live list; color stays 0 until setColor is called.
 */
package com.pelmeno.ecommerce.ksoap.response;

import java.util.ArrayList;
import java.util.List;

/** A named list of products, shown in its colour. */
public class ProductCategory {
	private final String name;
	private final List<Product> products = new ArrayList<Product>();
	private int color;

	public ProductCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Product> getProducts() {
		return products;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
