/*
 * Singleton whose getter builds a new PelmeNoWebService on every call, using the web service URL
 * in the cached app settings at that moment.
 */
package com.pelmeno.ecommerce.application;

import com.active.rtp.livepasslibrary.settings.PelmeNoCache;
import com.pelmeno.ecommerce.service.PelmeNoWebService;

/** Hands out the web service client for the settings' web service URL. */
public class ProductService {
	private static final ProductService instance = new ProductService();

	public static ProductService getInstance() {
		return instance;
	}

	public PelmeNoWebService getPelmeNoWebService() {
		return new PelmeNoWebService(PelmeNoCache.sharedCache().getAppSettings().getWebServiceURL());
	}
}
