/*
 * Builds the home activity against the stub server, which serves a weather feed written to a
 * temporary folder, and checks how the weather bar shows, caches and reloads the report. launch
 * writes the feed before building, await drives the main looper until a report is bound, and pull
 * rewrites the feed and then sends a refresh drag.
 */
package com.dalnetix.pelmeno.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;
import com.active.rtp.livepasslibrary.settings.FeedCache;
import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.active.rtp.livepasslibrary.settings.cache.WeatherReportFeed;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherLiveBarTest {

	static final String A = "<WeatherReport><Mountain name=\"M1\"><Forecast name=\"Today\" type=\"snow\">Snowy</Forecast>"
			+ "<Forecast name=\"Tonight\" type=\"FOG\">Fog</Forecast></Mountain><Mountain name=\"M2\"/></WeatherReport>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private File feed;

	@Before
	public void setUp() throws Exception {
		// Empties the cached report, so the bar can't show one left by an earlier test instead of
		// fetching.
		FeedCache.sharedCache().cacheFeeds("WeatherReportFeed", null);
		feed = new File(tmp.getRoot(), "weather.xml");
		// The stub server answers tile-map requests from its folder's tilemap.xml, so the
		// temporary folder needs a copy beside the feed.
		Files.copy(new File("stubs/data/tilemap.xml").toPath(), new File(tmp.getRoot(), "tilemap.xml").toPath());
		server = StubServer.start(8765, tmp.getRoot());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private WeatherLiveBar launch(String body) throws Exception {
		Files.writeString(feed.toPath(), body);
		Activity a = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
		return (WeatherLiveBar) a.findViewById(R.id.weatherreport_tabhost).getParent();
	}

	/** Waits until a report is bound and shows that mountain (null: none). */
	private static void await(WeatherLiveBar bar, String mountain) throws Exception {
		// Fails after ten seconds. Each pass runs pending main-thread work, and the loop ends only
		// when the tab strip is GONE and the selected tab equals mountain, where both null means
		// no mountain.
		long end = System.currentTimeMillis() + 10000;
		while (bar.findViewById(android.R.id.tabs).getVisibility() != View.GONE
				|| !Objects.equals(mountain, bar.getSelectedTabName())) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private void pull(WeatherLiveBar bar, String body) throws Exception {
		Files.writeString(feed.toPath(), body);
		View v = ((TabHost) bar.findViewById(R.id.weatherreport_tabhost)).getCurrentView();
		long t = SystemClock.uptimeMillis();
		// A down at y 0 and a move to y 300 while the view is at its top make the pull that starts
		// a refresh; no UP is sent.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 300, 0));
	}

	@Test
	public void showsFirstMountainCachesAndRefreshesOnPull() throws Exception {
		WeatherLiveBar bar = launch(A);
		await(bar, "M1");
		TabHost host = (TabHost) bar.findViewById(R.id.weatherreport_tabhost);
		ViewGroup table = (ViewGroup) ((ViewGroup) host.getCurrentView().findViewById(R.id.mountainweather)).getChildAt(0);
		// Each forecast gives a name row followed by a row holding its icon and text.
		assertEquals(4, table.getChildCount());
		assertEquals("Tonight", ((TextView) ((ViewGroup) table.getChildAt(2)).getChildAt(0)).getText().toString());
		ViewGroup snow = (ViewGroup) ((ViewGroup) table.getChildAt(1)).getChildAt(0);
		ImageView icon = (ImageView) snow.getChildAt(0);
		assertEquals(R.drawable.ws_weather_snow, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals("Snowy", ((TextView) snow.getChildAt(1)).getText().toString());
		ViewGroup fog = (ViewGroup) ((ViewGroup) table.getChildAt(3)).getChildAt(0);
		// For the FOG type the icon is INVISIBLE, not GONE, while the snow type shows its
		// drawable.
		assertEquals(View.INVISIBLE, fog.getChildAt(0).getVisibility());
		assertEquals("Fog", ((TextView) fog.getChildAt(1)).getText().toString());
		assertEquals("view WeatherLiveBarTab/M1", ShadowLog.getLogsForTag("AnalyticsProvider").get(0).msg);

		WeatherReport cached = ((WeatherReportFeed) FeedCache.sharedCache().getFeedsFromCache("WeatherReportFeed", 1)).getReport();
		// M2 has no Forecast and is not in the cached report.
		assertEquals(1, cached.getMountains().size());
		assertNull(FeedCache.sharedCache().getFeedsFromCache("Other", 1));
		// A new bar built from the same settings selects M1 at once, without waiting, so it binds
		// from the cache.
		assertEquals("M1", new WeatherLiveBar(bar.getContext(), bar.getBarSettings(), R.layout.weather_live_bar,
				new HomeTile(), null).getSelectedTabName());

		pull(bar, "<WeatherReport><Mountain name=\"B\"/></WeatherReport>");
		await(bar, "B");
		// the second pull only reloads if the first one completed
		pull(bar, A);
		await(bar, "M1");
		// a failed pull completes too
		server.stop(0);
		pull(bar, A);
		// Waits up to ten seconds for the bar's feed error log from the pull made while the server
		// was down.
		for (long end = System.currentTimeMillis() + 10000; ShadowLog.getLogsForTag("WeatherLiveBar").stream()
				.noneMatch(l -> l.msg.contains("feed error"));) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Restarting works because the old server freed the port; the pull for C only reloads if
		// the failed pull ended the refresh.
		server = StubServer.start(8765, tmp.getRoot());
		pull(bar, "<WeatherReport><Mountain name=\"C\"/></WeatherReport>");
		await(bar, "C");
	}

	@Test
	public void malformedFeedShowsAnEmptyReport() throws Exception {
		WeatherLiveBar bar = launch("<WeatherReport><Mountain name=\"M1\"><Forecast name=\"x\">y</Mountain>");
		// The Forecast is never closed, so the feed can't be parsed; the bar ends with the tab
		// strip GONE and no mountain selected.
		await(bar, null);
	}
}
