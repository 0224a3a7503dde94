/*
 * Immutable product holding the id, name and price attribute strings of a Product element; price
 * is not parsed, and a missing attribute is null.
 */
package com.pelmeno.ecommerce.ksoap.response;

/** One product as the web service lists it. */
public class Product {
	private final String id;
	private final String name;
	private final String price;

	public Product(String id, String name, String price) {
		this.id = id;
		this.name = name;
		this.price = price;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}
}
