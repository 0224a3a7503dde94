/*
 * Checks the guest product bar in two ways. After a full data refresh, its buy and reload-media
 * buttons open fragments listing the stub server's products. Separately, the bar's tab settings
 * decide which of those buttons show.
 */
package com.pelmeno.ecommerce.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;
import com.active.rtp.livepasslibrary.settings.PelmeNoCache;
import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.dalnetix.pelmeno.android.settings.PelmeNoTab;
import com.pelmeno.ecommerce.application.ProductData;
import com.pelmeno.ecommerce.application.ProductHistoryData;
import com.pelmeno.ecommerce.service.SoapService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestProductLiveBarTest {

	/**
	 * Returns child i of the first child of the view of the fragment with that tag; row 0 is the
	 * heading.
	 */
	static TextView row(Activity a, String tag, int i) {
		return (TextView) ((ViewGroup) ((ViewGroup) a.getFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0)).getChildAt(i);
	}

	@Test
	public void buyAndRfidShowTheStubsProducts() throws Exception {
		HttpServer server = stubserver.StubServer.start(8765, new File("stubs/data"));
		try {
			ProductHistoryData.setAccessProducts(null);
			// A refresh sent without a date uses this products date, so it gets the day-25
			// catalogue.
			ProductData.setProductsDate(new Date(new GregorianCalendar(2026, 11, 25).getTimeInMillis()));
			Activity a = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
			Robolectric.buildService(SoapService.class, new Intent(SoapService.ACTION_REFRESH_DATA)).create().startCommand(0, 1);
			// Polls the access-product holder for up to ten seconds; no looper work is run while
			// waiting.
			for (long end = System.currentTimeMillis() + 10000; ProductHistoryData.getAccessProducts() == null && System.currentTimeMillis() < end;) {
				Thread.sleep(10);
			}
			for (int id : new int[] { R.id.buy_btn, R.id.reload_media_btn }) {
				// isShown is asserted before each click; the fragments appear only after the main
				// looper is idled below.
				assertTrue(a.findViewById(id).isShown());
				a.findViewById(id).performClick();
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Buy New Product", row(a, "GuestProductCategoriesFragment", 0).getText().toString());
			// Row 8 is the eighth category after the heading; its colour wraps back to the first
			// category's colour.
			TextView t = row(a, "GuestProductCategoriesFragment", 8);
			assertEquals("Race clinic", t.getText().toString());
			assertEquals(-7864320, ((ColorDrawable) t.getBackground()).getColor());
			assertEquals("Reload media", row(a, "AddRfidFragment", 0).getText().toString());
			assertEquals("Reload holiday day  145.00", row(a, "AddRfidFragment", 3).getText().toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void tabsShowTheirButtons() throws Exception {
		Activity a = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
		// The tabs map is shared application settings, so finally puts the original entry back for
		// later tests.
		Map<String, ArrayList<PelmeNoTab>> tabs = PelmeNoCache.sharedCache().getAppSettings().getLiveBarTabs();
		ArrayList<PelmeNoTab> saved = tabs.get("GuestProductBarViewController");
		try {
			ArrayList<PelmeNoTab> l = new ArrayList<PelmeNoTab>();
			l.add(new PelmeNoTab(new JSONObject("{tabID:Other,on:true}")));
			l.add(new PelmeNoTab(new JSONObject("{tabID:Buy,on:false}")));
			l.add(new PelmeNoTab(new JSONObject("{tabID:RFID,on:true}")));
			tabs.put("GuestProductBarViewController", l);
			// Buy is off, so its button is GONE; RFID is on, so its button is VISIBLE; the Other
			// tab changes neither.
			assertButtons(a, View.GONE, View.VISIBLE);
			tabs.remove("GuestProductBarViewController");
			// With no entry for this bar, both buttons are GONE.
			assertButtons(a, View.GONE, View.GONE);
		} finally {
			tabs.put("GuestProductBarViewController", saved);
		}
	}

	static void assertButtons(Activity a, int buy, int rfid) {
		// A fresh bar per check reads the tab settings as they stand at that moment.
		GuestProductLiveBar bar = new GuestProductLiveBar(a, null, R.layout.guest_product_live_bar, new HomeTile());
		assertEquals(buy, bar.findViewById(R.id.buy_btn).getVisibility());
		assertEquals(rfid, bar.findViewById(R.id.reload_media_btn).getVisibility());
	}
}
