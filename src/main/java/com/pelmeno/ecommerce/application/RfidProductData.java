/*
 * Static, volatile holders for the latest RFID product list and its date, so a write on one thread
 * is seen by readers on other threads.
 */
package com.pelmeno.ecommerce.application;

import com.pelmeno.ecommerce.ksoap.response.Product;

import java.util.Date;
import java.util.List;

/** Latest RFID reload products and their date, written by SoapService. */
public class RfidProductData {
	private static volatile Date productsDate = new Date();
	/**
	 * Null until the first setRfidProducts call.
	 */
	private static volatile List<Product> rfidProducts;

	public static Date getProductsDate() {
		return productsDate;
	}

	public static void setProductsDate(Date date) {
		productsDate = date;
	}

	public static List<Product> getRfidProducts() {
		return rfidProducts;
	}

	public static void setRfidProducts(List<Product> products) {
		rfidProducts = products;
	}
}
