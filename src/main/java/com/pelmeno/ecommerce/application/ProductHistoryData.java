/*
 * Keeps one static, volatile holder for the latest access products: reads see the last write from
 * any thread, and get null before the first write.
 */
package com.pelmeno.ecommerce.application;

import com.pelmeno.ecommerce.ksoap.response.AccessProducts;

/** Latest prepaid access products, written by SoapService. */
public class ProductHistoryData {
	private static volatile AccessProducts accessProducts;

	public static AccessProducts getAccessProducts() {
		return accessProducts;
	}

	public static void setAccessProducts(AccessProducts products) {
		accessProducts = products;
	}
}
