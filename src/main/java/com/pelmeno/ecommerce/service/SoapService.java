/*
 * Refreshes product, RFID product and product history data from the PelmeNo web service on a
 * background queue, and stores the results in the static holders ProductData, RfidProductData and
 * ProductHistoryData. onHandleIntent sends a sticky busy broadcast, picks one or more refresh
 * methods by the intent action, then sends a sticky not-busy broadcast. The product and RFID
 * refreshes move the stored date forward before calling the service, and put back what was there
 * before if the call throws, so the next attempt starts from the last date that worked. Product
 * categories get palette colors before the groups are stored.
 */
package com.pelmeno.ecommerce.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.active.rtp.livepasslibrary.R;
import com.pelmeno.ecommerce.application.ProductData;
import com.pelmeno.ecommerce.application.ProductHistoryData;
import com.pelmeno.ecommerce.application.ProductService;
import com.pelmeno.ecommerce.application.RfidProductData;
import com.pelmeno.ecommerce.ksoap.response.AccessProducts;
import com.pelmeno.ecommerce.ksoap.response.GetProductsResult;
import com.pelmeno.ecommerce.ksoap.response.GetRfidProductsResult;
import com.pelmeno.ecommerce.ksoap.response.ProductCategory;
import com.pelmeno.ecommerce.ksoap.response.ProductGroup;
import com.pelmeno.ecommerce.ksoap.response.ProductGroups;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapService extends IntentService {
	private static final String TAG = SoapService.class.getSimpleName();
	/**
	 * Each action is the class name with a suffix joined directly, with no separator (for example
	 * "com.pelmeno.ecommerce.service.SoapServicerefreshData"), so senders must use these constants
	 * rather than literal strings.
	 */
	public static final String ACTION_REFRESH_DATA = SoapService.class.getName() + "refreshData";
	public static final String ACTION_REFRESH_PRODUCT_DATA = SoapService.class.getName() + "refreshProductData";
	public static final String ACTION_REFRESH_RFID_DATA = SoapService.class.getName() + "refreshRFIDData";
	public static final String ACTION_REFRESH_HISTORY_DATA = SoapService.class.getName() + "refreshHistoryData";
	/**
	 * Status broadcast: EXTRA_BUSY is true with EXTRA_BUSY_MESSAGE while work runs, then false
	 * with EXTRA_ACTION_SENT when the intent has been handled.
	 */
	public static final String ACTION_SERVICE_STATUS = SoapService.class.getName() + "serviceStatusChanged";
	public static final String EXTRA_BUSY = "serviceBusy"; 
	/**
	 * Milliseconds since the epoch; when absent, the refresh falls back to the date stored in
	 * ProductData.
	 */
	public static final String EXTRA_REFRESH_DATE = "refreshDate";
	public static final String EXTRA_ACTION_SENT = "serviceSent";
	public static final String EXTRA_BUSY_MESSAGE = "serviceBusyMessage";

	public SoapService() {
		// IntentService handles queued intents one at a time on one worker thread, so two
		// refreshes never run in parallel within this service.
		super("SoapService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "SoapServiceBusiness Service created.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "SoapServiceBusiness Service destroyed.");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent busyIntent;
		final String action = intent.getAction();

		// set status to the main activity to be updated busy
		busyIntent = new Intent(ACTION_SERVICE_STATUS);
		busyIntent.putExtra(EXTRA_BUSY, true);
		busyIntent.putExtra(EXTRA_BUSY_MESSAGE, getString(R.string.refreshing_data));
		// Sticky, so a receiver that registers after this point still gets the latest busy state.
		sendStickyBroadcast(busyIntent);

		Log.d(TAG, "SoapServiceBusiness action = " + action);

		if (ACTION_REFRESH_DATA.equals(action)) {
			Log.d(TAG, "SoapServiceBusiness Data refresh requested.");
			// The default argument is evaluated before getLongExtra runs, so ProductData's date is
			// read even when the extra is present.
			long refreshDateRaw = intent.getLongExtra(EXTRA_REFRESH_DATE,ProductData.getProductsDate().getTime());
			this.refreshProductData(new Date(refreshDateRaw));
			// Both refreshes use the same date. Each refresh method catches its own exceptions, so
			// a failed product refresh does not stop the RFID or history refresh.
			this.refreshRfidProductData(new Date(refreshDateRaw));
			this.refreshProductHistoryData();
		} else if (ACTION_REFRESH_PRODUCT_DATA.equals(action)) {
			Log.d(TAG, "SoapServiceBusiness Product Data refresh requested.");
			long refreshDateRaw = intent.getLongExtra(EXTRA_REFRESH_DATE,ProductData.getProductsDate().getTime());
			this.refreshProductData(new Date(refreshDateRaw));
		} else if (ACTION_REFRESH_RFID_DATA.equals(action)) {
			Log.d(TAG, "SoapServiceBusiness RFID Data refresh requested.");
			// The RFID fallback also uses ProductData's date, not RfidProductData's.
			long refreshDateRaw = intent.getLongExtra(EXTRA_REFRESH_DATE,ProductData.getProductsDate().getTime());
			this.refreshRfidProductData(new Date(refreshDateRaw));
		} else if (ACTION_REFRESH_HISTORY_DATA.equals(action)) {
			Log.d(TAG, "SoapServiceBusiness Product History Data refresh requested.");
			this.refreshProductHistoryData();
		} else {
			Log.d(TAG, "SoapServiceBusiness Unknown intent. Ignoring.");
		}

		// set status to the main activity to be updated NOT busy
		busyIntent = new Intent(ACTION_SERVICE_STATUS);
		busyIntent.putExtra(EXTRA_BUSY, false);
		busyIntent.putExtra(EXTRA_ACTION_SENT, true);
		sendStickyBroadcast(busyIntent);
	}

	private XmlPullParser createParser(int rawLayoutResource)
			throws IOException, XmlPullParserException {

		Resources r = getResources();
		// The whole raw resource is copied into memory, then parsed from that copy, with
		// namespaces on and a null encoding so the parser works out the encoding itself.
		InputStream raw = r.openRawResource(rawLayoutResource);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		int i;
		byte[] buffer = new byte[256];
		// read returns -1 at the end of the stream; each pass may fill fewer than 256 bytes, so
		// only i bytes are written.
		while ((i = raw.read(buffer,0, 256)) != -1) {
			stream.write(buffer, 0, i);
		}

		buffer = stream.toByteArray();

		raw.close();

		InputStream in = new ByteArrayInputStream(buffer);

		XmlPullParser parser = new KXmlParser();	
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);		
		parser.setInput(in, null);

		return parser;
	}

	protected void refreshProductHistoryData() {
		Log.d(TAG, "SoapServiceBusiness refreshProductHistoryData:");

		// Try to retrieve product info from PelmeNo web service
		try {
			PelmeNoWebService pelmeNoWebService = ProductService.getInstance().getPelmeNoWebService();

			AccessProducts accessProducts = pelmeNoWebService.retrievePrepaidAccessProducts();

			// Neither a date nor a previous value is kept here; if the call throws, the stored
			// AccessProducts is simply left as it was.
			ProductHistoryData.setAccessProducts(accessProducts);
			Log.d(TAG, "SoapServiceBusiness refreshProductHistoryData finished and the result is: " + accessProducts);

		} catch (Exception e) {
			Log.e(TAG, "SoapServiceBusiness refreshProductHistoryData Failed to refresh product history", e);
		}
	}

	/*
	 * Same as refreshProductData but for RFID
	 */
	protected void refreshRfidProductData(Date refreshDate) {
		Log.d(TAG, "SoapServiceBusiness refreshRfidProductData:");
		GetRfidProductsResult rfidProductsResult = null;
		// Kept so the catch below can roll back to it.
		Date lastSuccessfulDate = RfidProductData.getProductsDate();

		RfidProductData.setProductsDate(refreshDate);

		// Try to retrieve product info from PelmeNo web service
		try {
			PelmeNoWebService pelmeNoWebService = ProductService.getInstance().getPelmeNoWebService();
			rfidProductsResult = pelmeNoWebService.getRfidProducts(refreshDate);

			// A null result leaves the previous RFID list in place, yet the date still moves to
			// refreshDate.
			if (rfidProductsResult != null) {
				RfidProductData.setRfidProducts(rfidProductsResult.getProductList());
			}
			RfidProductData.setProductsDate(refreshDate);

			Log.d(TAG, "SoapServiceBusiness SoapService refreshRfidProductData and the result is: " + rfidProductsResult);
		} catch (Exception e) {
			Log.e(TAG, "SoapServiceBusiness Failed to refresh rfid products", e);
			// Restore the date so that we can try to refresh again
			RfidProductData.setProductsDate(lastSuccessfulDate);

		}
	}

	protected void refreshProductData(Date refreshDate) {
		Log.d(TAG, "SoapServiceBusiness refreshProductsData:");
		GetProductsResult getProductsResult = null;
		ProductGroups productGroups = null;

		// Groups are cleared before the call. As in the RFID refresh, a failure restores them and
		// the date, so the next refresh asks again from the last date that succeeded.
		ProductGroups lastSuccessfulGroups = ProductData.getProductGroups();
		Date lastSuccessfulDate = ProductData.getProductsDate();
		ProductData.setProductGroups(null);
		ProductData.setProductsDate(refreshDate);

		// Try to retrieve product info from PelmeNo web service
		try {
			PelmeNoWebService pelmeNoWebService = ProductService.getInstance().getPelmeNoWebService();
			getProductsResult = pelmeNoWebService.getProducts(refreshDate);
			// A null result throws here, and the catch restores the saved groups and date just as
			// for a service failure.
			productGroups = getProductsResult.getProductGroups();
			// Colors are set before the groups are stored, so the stored groups already carry
			// them.
			assignColors(productGroups);
			ProductData.setProductGroups(productGroups);
			ProductData.setProductsDate(refreshDate);

			Log.d(TAG, "SoapServiceBusiness refreshProductsData and the result is: " + productGroups);

		} catch (Exception e) {
			Log.e(TAG, "SoapServiceBusiness Failed to refresh products", e);
			ProductData.setProductGroups(lastSuccessfulGroups);
			ProductData.setProductsDate(lastSuccessfulDate);
		}

	}

	/**
	 * Gives each product category a color, cycling through a fixed palette.
	 */
	void assignColors(ProductGroups productGroups) {
		// Seven opaque ARGB colors.
		int[] colors = new int[] { 0xFF880000, 0xFF008800, 0xFF000088,
				0xFF880088, 0xFF888800, 0xFF008888, 0xFF4488FF };
		// The index is not reset per group: if group A has 5 categories they get colors 0 to 4,
		// and group B's first three get 5, 6, then 0.
		int i = 0;
		for (ProductGroup productGroup : productGroups) {
			for (ProductCategory pc : productGroup.getProductCategories()) {
				pc.setColor(colors[i]);
				i = (i + 1) % colors.length;
			}
		}

	}

}
