/*
 * Wraps the list one GetRfidProducts call filled with the Product elements that came before any
 * ProductCategory.
 */
package com.pelmeno.ecommerce.ksoap.response;

import java.util.List;

/** Answer of GetRfidProducts: the RFID reload products. */
public class GetRfidProductsResult {
	private final List<Product> productList;

	public GetRfidProductsResult(List<Product> productList) {
		this.productList = productList;
	}

	public List<Product> getProductList() {
		return productList;
	}
}
