/*
 * Runs LocationCacheService against a stub HTTP server on port 8765 that serves stubs/data, with
 * osmdroid's base path and tile cache in the app's folders. One test follows tiles from download
 * to cache file, to archive, to offline display, and on to a restart after a version change. The
 * other tests cover a run with neither server nor wifi, and a restart with no intent.
 */
package com.dalnetix.pelmeno.android.location;

import static org.junit.Assert.*;
import static org.osmdroid.tileprovider.modules.PelmeNoMapTileFileArchiveProvider.hasArchiveFile;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.*;

import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;
import com.pelmeno.ecommerce.service.SoapService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocationCacheServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	File cache;

	@Before
	public void setUp() throws Exception {
		Configuration.getInstance().setOsmdroidBasePath(app.getFilesDir());
		Configuration.getInstance().setOsmdroidTileCache(cache = app.getCacheDir());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StubServer.start(8765, new File("stubs/data"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 30 seconds, idling the main looper each round so posted
		// callbacks run; on timeout the assertion fails the test.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The tile size of the provider that the refresh built. */
	int refresh(Intent i) throws InterruptedException {
		// Calls create, then startCommand with flags 0 and startId 1, then waits for the
		// background work to set the provider.
		LocationCacheService s = Robolectric.buildService(LocationCacheService.class, i).create().startCommand(0, 1).get();
		await(() -> s.mPelmeNoCacheTileProvider != null);
		return s.mPelmeNoCacheTileProvider.getTileSource().getTileSizePixels();
	}

	@Test
	public void mapBarCachesTheResortTilesForOfflineUse() throws Exception {
		Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(LocationCacheService.class.getName(), i.getComponent().getClassName());
		// With the server up the tile size is 256; the test without it gets 128.
		assertEquals(256, refresh(i));
		// the resort's tiles at zoom 17, 18, 19: x from, x to, y from, y to
		int[][] r = { { 23901, 23902, 47813, 47813 }, { 47803, 47804, 95626, 95627 }, { 95606, 95608, 191252, 191254 } };
		// n counts the tiles checked: 2 at zoom 17, 4 at 18 and 9 at 19, 15 in all.
		int n = 0;
		for (int z = 17; z <= 19; z++)
			for (int x = r[z - 17][0]; x <= r[z - 17][1]; x++)
				for (int y = r[z - 17][2]; y <= r[z - 17][3]; y++, n++)
					assertArrayEquals(new URL("http://localhost:8765/tiles/sunvalley/" + (z - 1) + "/" + x + "/" + ((1 << z) - 1 - y) + ".png").openStream().readAllBytes(),
							Files.readAllBytes(new File(cache, "com.dalnetix.pelmeno.android.sunvalley-v7/" + z + "/" + x + "/" + y + ".png.tile").toPath()));
		// No .tile file beyond the 15 checked may exist.
		assertEquals(n, Files.walk(cache.toPath()).filter(p -> p.toString().endsWith(".tile")).count());
		assertTrue(hasArchiveFile());

		server.stop(0);
		shadowOf(app).clearStartedServices();
		HomeFragmentActivity a = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
		// first started: the product refresh, no tile cache service
		assertEquals(SoapService.ACTION_REFRESH_DATA, shadowOf(app).getNextStartedService().getAction());
		MapView map = LocationLiveBarTest.find(a.getWindow().getDecorView(), MapView.class);
		// The server is down, so this zoom 19 tile can only come from the cache or the archive.
		await(() -> map.getTileProvider().getMapTile(new MapTile(19, 95607, 191253)) != null);

		// an update finds no archive for its version and starts the cache service again
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 8;
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		assertEquals(LocationCacheService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withoutTileMapOrWifiUsesDefaultsAndCachesNothing() throws Exception {
		server.stop(0);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(128, refresh(new Intent(LocationCacheService.ACTION_REFRESH_DATA)));
		assertFalse(hasArchiveFile());
	}

	@Test
	public void stickyRestartWithNoIntentStopsCleanly() throws Exception {
		LocationCacheService s = Robolectric.buildService(LocationCacheService.class).create().get();
		// A null intent is what the system passes on a sticky restart; the service must stop
		// itself without building a provider.
		s.onStartCommand(null, 0, 1);
		await(() -> shadowOf(s).isStoppedBySelf());
		assertNull(s.mPelmeNoCacheTileProvider);
	}
}
