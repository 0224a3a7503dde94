/*
 * Robolectric tests of the ad bar inside the home activity, driven through WebView shadows.
 * Robolectric fetches no pages, so the tests fire onPageFinished themselves and read back the last
 * loaded URL or data. launch takes the bar as the second child of the first tile in live_bars, and
 * findWebView digs the WebView out of the second child of ad_bottom. icon reads which drawable
 * resource an ImageButton was given, to check gray and white states.
 */
package com.dalnetix.pelmeno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;
import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting_AdBarViewController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdLiveBarTest {

	private ActivityController<HomeFragmentActivity> controller;
	private AdLiveBar bar;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		bar = (AdLiveBar) ((LinearLayout) ((LinearLayout) controller.get().findViewById(R.id.live_bars)).getChildAt(0)).getChildAt(1);
	}

	private ShadowWebView web() {
		return shadowOf(findWebView(bar));
	}

	private static WebView findWebView(AdLiveBar bar) {
		return (WebView) ((ViewGroup) ((ViewGroup) bar.findViewById(R.id.ad_bottom)).getChildAt(1)).getChildAt(0);
	}

	private static void finishPage(WebView web) {
		// Reports the last loaded URL as a finished page, which starts the bar's history and arrow
		// updates.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
	}

	private int icon(int id) {
		return icon(bar, id);
	}

	private static int icon(AdLiveBar bar, int id) {
		return shadowOf(((ImageButton) bar.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loadsRestrictedUrlOnceAndSetsArrowsAfterEachPage() {
		// The first load is the ad page with a Data query holding JSON of resort and platform; the
		// progress bar stays visible until a page finishes.
		Uri url = Uri.parse(web().getLastLoadedUrl());
		assertEquals("/ad.html", url.getPath());
		assertEquals("{\"resort\":\"sunvalley\",\"platform\":\"android\"}", url.getQueryParameter("Data"));
		assertEquals(View.VISIBLE, bar.findViewById(R.id.progressBarAdLiveBarWebView).getVisibility());

		// A page loaded from inside the ad is kept on maximize, so maximizing alone does not
		// reload.
		findWebView(bar).loadUrl("http://localhost:8765/ad2.html");
		controller.get().maximize(bar);
		assertEquals("http://localhost:8765/ad2.html", web().getLastLoadedUrl());

		finishPage(findWebView(bar));
		// After a finished page the history is cleared; with no step back or forward, both arrows
		// are gray.
		assertTrue(web().wasClearHistoryCalled());
		assertEquals(View.GONE, bar.findViewById(R.id.progressBarAdLiveBarWebView).getVisibility());
		assertEquals(R.drawable.adbar_icon_arrow_left_gray, icon(R.id.buttonNavigateBack));
		assertEquals(R.drawable.adbar_icon_arrow_right_gray, icon(R.id.buttonNavigateForward));

		// Only the back flag changes, and the next finished page turns the back arrow white;
		// clicking it calls goBack once.
		web().setCanGoBack(true);
		finishPage(findWebView(bar));
		assertEquals(R.drawable.adbar_icon_arrow_left_white, icon(R.id.buttonNavigateBack));
		bar.findViewById(R.id.buttonNavigateBack).performClick();
		assertEquals(1, web().getGoBackInvocations());

		// Minimizing then maximizing loads the ad page again with its Data query, unlike the
		// maximize above.
		controller.get().doMinimize();
		controller.get().maximize(bar);
		assertTrue(web().getLastLoadedUrl().startsWith("http://localhost:8765/ad.html?Data="));
	}

	@Test
	public void hidesNavigationBySettingAndCleansUpOnDestroy() throws Exception {
		// org.json parses leniently, so unquoted keys and single-quoted values are accepted.
		AdLiveBar hidden = new AdLiveBar(controller.get(), new LiveBarSetting_AdBarViewController(new JSONObject(
				"{kind:AdBarViewController, displayName:Ad, adBarURL:'http://localhost:8765/ad.html', hideNavigationControls:true}")),
				R.layout.ad_live_bar, new HomeTile());
		assertEquals(View.GONE, hidden.findViewById(R.id.bottom_navigation).getVisibility());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.bottom_navigation).getVisibility());
		// Restricted but without adBarURL, this bar must load nothing.
		AdLiveBar noUrl = new AdLiveBar(controller.get(), new LiveBarSetting_AdBarViewController(new JSONObject(
				"{kind:AdBarViewController, displayName:Ad, restricted:true}")), R.layout.ad_live_bar, new HomeTile());
		// Refresh starts disabled and gray; only after the main looper runs does it turn enabled
		// and white, and the plain adBarURL loads without a Data query.
		assertFalse(hidden.findViewById(R.id.buttonRefresh).isEnabled());
		assertEquals(R.drawable.adbar_icon_refresh_gray, icon(hidden, R.id.buttonRefresh));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hidden.findViewById(R.id.buttonRefresh).isEnabled());
		assertEquals(R.drawable.adbar_icon_refresh_white, icon(hidden, R.id.buttonRefresh));
		assertEquals("http://localhost:8765/ad.html", shadowOf(findWebView(hidden)).getLastLoadedUrl());
		assertNull(shadowOf(findWebView(noUrl)).getLastLoadedUrl());

		WebView web = findWebView(bar);
		finishPage(web);
		web.loadUrl("http://localhost:8765/ad2.html");
		// Destroying the activity destroys the WebView and blanks it with an empty page; a later
		// maximize loads no URL, so the last URL stays ad2.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals("<html><body></body></html>", shadowOf(web).getLastLoadData().data);
		bar.transitionToMaximized();
		assertEquals("http://localhost:8765/ad2.html", shadowOf(web).getLastLoadedUrl());
	}
}
