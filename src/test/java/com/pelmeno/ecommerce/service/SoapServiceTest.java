/*
 * Runs the data service for each of its refresh actions against the stub server's product service.
 * It checks the static product, RFID and access-product holders the service fills, and the busy
 * broadcasts around each run. It also checks that a failed run leaves earlier data and dates
 * alone. setUp clears the holders and sets the RFID date to day 1, so each test starts the same.
 */
package com.pelmeno.ecommerce.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;
import com.pelmeno.ecommerce.application.ProductData;
import com.pelmeno.ecommerce.application.ProductHistoryData;
import com.pelmeno.ecommerce.application.RfidProductData;
import com.pelmeno.ecommerce.ksoap.response.Product;
import com.pelmeno.ecommerce.ksoap.response.ProductCategory;
import com.pelmeno.ecommerce.ksoap.response.ProductGroup;
import com.pelmeno.ecommerce.ksoap.response.ProductGroups;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoapServiceTest {
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		server = stubserver.StubServer.start(8765, new File("stubs/data"));
		ProductData.setProductGroups(null);
		RfidProductData.setRfidProducts(null);
		RfidProductData.setProductsDate(new Date(day(1)));
		ProductHistoryData.setAccessProducts(null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Millis of day d of one fixed month, in the default time zone. The stub server keeps only
	 * catalogue products whose from/to days include the date, so day 1 and day 25 give different
	 * lists.
	 */
	static long day(int d) {
		return new GregorianCalendar(2026, 11, d).getTimeInMillis();
	}

	/** Runs the intent in the service and checks its busy, then sticky not-busy, broadcasts. */
	static void run(Intent intent) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The shadow records every broadcast, so only those after index n belong to this run.
		List<Intent> b = shadowOf(app).getBroadcastIntents();
		int n = b.size();
		// The results arrive later, so the loop runs main-looper work and polls for up to ten
		// seconds until two new broadcasts are seen.
		Robolectric.buildService(SoapService.class, intent).create().startCommand(0, 1);
		for (long end = System.currentTimeMillis() + 10000; b.size() < n + 2 && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			b = shadowOf(app).getBroadcastIntents();
		}
		assertEquals(n + 2, b.size());
		assertEquals("Refreshing data…", b.get(n).getStringExtra(SoapService.EXTRA_BUSY_MESSAGE));
		assertTrue(b.get(n).getBooleanExtra(SoapService.EXTRA_BUSY, false));
		// registerReceiver with a null receiver returns the current sticky broadcast, which must
		// be the not-busy one.
		assertEquals(b.get(n + 1), app.registerReceiver(null, new IntentFilter(SoapService.ACTION_SERVICE_STATUS)));
		assertFalse(b.get(n + 1).getBooleanExtra(SoapService.EXTRA_BUSY, true));
	}

	/**
	 * Flattens the groups into name-and-colour strings, groups in order and categories in order
	 * within each group.
	 */
	static List<String> categories() {
		List<String> l = new ArrayList<String>();
		for (ProductGroup g : ProductData.getProductGroups()) {
			for (ProductCategory c : g.getProductCategories()) {
				l.add(c.getName() + " " + c.getColor());
			}
		}
		return l;
	}

	@Test
	public void refreshDataFromLauncherFillsAllParts() throws Exception {
		Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		Intent intent;
		// The activity starts several services; the loop takes them in order until it reaches the
		// refresh one.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!SoapService.ACTION_REFRESH_DATA.equals(intent.getAction()));
		run(intent.putExtra(SoapService.EXTRA_REFRESH_DATE, day(25)));
		// palette order across both groups, the eighth wraps to the first colour
		assertEquals("[Adult day tickets -7864320, Child day tickets -16742400, Multi-day tickets -16777080,"
				+ " Holiday passes -7864184, Ski school -7829504, Snowboard school -16742264,"
				+ " Kids camp -12285697, Race clinic -7864320]", categories().toString());
		assertEquals(day(25), ProductData.getProductsDate().getTime());
		assertEquals(3, RfidProductData.getRfidProducts().size());
		assertEquals(day(25), RfidProductData.getProductsDate().getTime());
		assertEquals("402", ProductHistoryData.getAccessProducts().get(1).id);
	}

	@Test
	public void eachSingleActionRefreshesOnlyItsPart() throws Exception {
		run(new Intent(SoapService.ACTION_REFRESH_PRODUCT_DATA).putExtra(SoapService.EXTRA_REFRESH_DATE, day(1)));
		// On day 1 one category has no product on sale and the stub server leaves it out, so there
		// are seven categories instead of eight.
		assertEquals(7, categories().size());
		assertNull(RfidProductData.getRfidProducts());
		// with no date sent, the products' date is used
		ProductData.setProductsDate(new Date(day(25)));
		run(new Intent(SoapService.ACTION_REFRESH_RFID_DATA));
		assertEquals(3, RfidProductData.getRfidProducts().size());
		assertEquals(7, categories().size());
		assertNull(ProductHistoryData.getAccessProducts());
		run(new Intent(SoapService.ACTION_REFRESH_HISTORY_DATA));
		// Access products are fetched without a date.
		assertEquals(2, ProductHistoryData.getAccessProducts().size());
	}

	@Test
	public void failuresKeepOldDataAndRollBackDates() throws Exception {
		try {
			// A date at the far end of the long range draws a soap:Fault from the stub server,
			// which the client raises as an IOException.
			new PelmeNoWebService("http://localhost:8765/ProductService.asmx").getProducts(new Date(Long.MAX_VALUE));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SOAP fault"));
		}
		// With the server stopped every request fails; the holders get known objects so that
		// assertSame can show they are kept.
		server.stop(0);
		List<Product> rfid = new ArrayList<Product>();
		RfidProductData.setRfidProducts(rfid);
		ProductGroups groups = new ProductGroups();
		ProductData.setProductGroups(groups);
		ProductData.setProductsDate(new Date(day(1)));
		run(new Intent(SoapService.ACTION_REFRESH_DATA).putExtra(SoapService.EXTRA_REFRESH_DATE, day(25)));
		// The RFID date is still the day 1 set in setUp, not the day 25 asked for.
		assertEquals(day(1), RfidProductData.getProductsDate().getTime());
		assertSame(rfid, RfidProductData.getRfidProducts());
		assertSame(groups, ProductData.getProductGroups());
		assertEquals(day(1), ProductData.getProductsDate().getTime());
		assertNull(ProductHistoryData.getAccessProducts());
	}
}
