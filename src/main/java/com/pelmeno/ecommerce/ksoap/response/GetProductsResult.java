/*
 * Wraps the ProductGroups that one GetProducts call filled; getProducts always passes a list,
 * possibly empty.
 */
package com.pelmeno.ecommerce.ksoap.response;

/** Answer of GetProducts. */
public class GetProductsResult {
	private final ProductGroups productGroups;

	public GetProductsResult(ProductGroups productGroups) {
		this.productGroups = productGroups;
	}

	public ProductGroups getProductGroups() {
		return productGroups;
	}
}
