package com.pelmeno.ecommerce.ksoap.response;

import java.util.ArrayList;

/** The product groups of one GetProducts answer. */
public class ProductGroups extends ArrayList<ProductGroup> {
}
