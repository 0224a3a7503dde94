/*
 * A list of AccessProduct values that PelmeNoWebService fills, one per AccessProduct element of
 * the answer, in document order.
 */
package com.pelmeno.ecommerce.ksoap.response;

import java.util.ArrayList;

/** Answer of RetrievePrepaidAccessProducts: the prepaid access products. */
public class AccessProducts extends ArrayList<AccessProducts.AccessProduct> {

	/** One prepaid access product and the dates it is valid. */
	public static class AccessProduct {
		public final String id;
		public final String name;
		/**
		 * Kept as the attribute text, unparsed; null where the element lacks the attribute.
		 */
		public final String validFrom;
		public final String validTo;

		public AccessProduct(String id, String name, String validFrom, String validTo) {
			this.id = id;
			this.name = name;
			this.validFrom = validFrom;
			this.validTo = validTo;
		}
	}
}
