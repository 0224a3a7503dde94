/*
 * Static, volatile holders for the latest product groups and their date, so a write on one thread
 * is seen by readers on other threads.
 */
package com.pelmeno.ecommerce.application;

import com.pelmeno.ecommerce.ksoap.response.ProductGroups;

import java.util.Date;

/** Latest products and their date, written by SoapService, read by the Buy screen. */
public class ProductData {
	private static volatile Date productsDate = new Date();
	/**
	 * Null until the first setProductGroups call.
	 */
	private static volatile ProductGroups productGroups;

	public static Date getProductsDate() {
		return productsDate;
	}

	public static void setProductsDate(Date date) {
		productsDate = date;
	}

	public static ProductGroups getProductGroups() {
		return productGroups;
	}

	public static void setProductGroups(ProductGroups groups) {
		productGroups = groups;
	}
}
