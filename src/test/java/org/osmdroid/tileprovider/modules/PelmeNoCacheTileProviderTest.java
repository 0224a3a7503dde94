/*
 * Checks the caching tile provider against the stub server. Building it downloads missing tiles
 * while WiFi is on, and getMapTile queues a missing tile once and fetches it. Failed or broken
 * downloads leave no file, and an offline tile source loads nothing. wifi flips the shadow
 * connectivity state, and tile names the file the provider writes under the cache folder set in
 * setUp.
 */
package org.osmdroid.tileprovider.modules;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.dalnetix.pelmeno.android.location.PelmeNoTileFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PelmeNoCacheTileProviderTest {
	Application app = RuntimeEnvironment.getApplication();
	ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
	ITileSource src = PelmeNoTileFactory.getTileSource("http://localhost:8765/tiles/sunvalley/", 256);
	List<String> hits = new ArrayList<>();
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Both osmdroid paths point at the app cache, so tile finds the files the provider writes.
		Configuration.getInstance().setOsmdroidBasePath(app.getCacheDir());
		Configuration.getInstance().setOsmdroidTileCache(app.getCacheDir());
		server = StubServer.start(8765, new File("stubs/data"));
		// each tile request is logged, drops WiFi and gets "t"
		server.createContext("/tiles/sunvalley/1", x -> {
			synchronized (hits) {
				hits.add(x.getRequestURI().getPath());
			}
			wifi(false);
			x.sendResponseHeaders(200, 1);
			x.getResponseBody().write('t');
			x.close();
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void wifi(boolean on) {
		// On, the WiFi entry reuses the active network info; off, it is set to null.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on ? cm.getActiveNetworkInfo() : null);
	}

	File tile(MapTile t) {
		return new File(app.getCacheDir(), src.getTileRelativeFilenameString(t) + ".tile");
	}

	@Test
	public void skipsCachedTilesAndStopsWhenWifiGoes() throws Exception {
		File first = tile(new MapTile(18, 47803, 95626));
		first.getParentFile().mkdirs();
		Files.write(first.toPath(), new byte[] { 'o' });
		// The constructor fetches before it returns. The cached tile (x 47803) is skipped and the
		// next one in x is fetched, at y 95626 as 262143 − 166517 = 95626. Its handler then drops
		// WiFi, so nothing more is asked and the cached byte o stays.
		new PelmeNoCacheTileProvider(app, src);
		assertEquals(List.of("/tiles/sunvalley/17/47804/166517.png"), hits);
		assertEquals("o", new String(Files.readAllBytes(first.toPath())));
	}

	@Test
	public void getMapTileQueuesMissingTilesOnce() throws Exception {
		// WiFi is off while the provider is built, so its constructor fetches nothing; it is
		// turned on for getMapTile.
		wifi(false);
		PelmeNoCacheTileProvider p = new PelmeNoCacheTileProvider(app, src);
		wifi(true);
		MapTile t = new MapTile(18, 1, 2);
		synchronized (hits) { // the download waits until the queue is checked
			p.getMapTile(t);
			p.getMapTile(t);
			assertEquals(1, p.getQueueSize());
		}
		// then zoom 17 and 19 are tried once, here with WiFi gone; waited for so no later test gets them
		long end = System.currentTimeMillis() + 10000;
		while ((p.getQueueSize() > 0 || ShadowLog.getLogsForTag("PelmeNoMapTileProvider").stream()
				.noneMatch(l -> l.msg.startsWith("loadTiles: zoom=19"))) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Only the zoom-18 tile, with URL zoom 17, reached the server, and it was saved.
		assertEquals(List.of("/tiles/sunvalley/17/1/262141.png"), hits);
		assertTrue(tile(t).exists());
	}

	@Test
	public void failedDownloadsLeaveNoTile() throws Exception {
		server.createContext("/tiles/sunvalley/17/5/", x -> {
			x.sendResponseHeaders(404, 7);
			x.getResponseBody().write("missing".getBytes());
			x.close();
		});
		server.createContext("/tiles/sunvalley/17/6/", x -> {
			// Length -1 sends headers with no body, so the tile is empty.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		wifi(false);
		PelmeNoCacheTileProvider p = new PelmeNoCacheTileProvider(app, src);
		wifi(true);
		p.getMapTile(new MapTile(18, 5, 2));
		p.getMapTile(new MapTile(18, 6, 2));
		for (long end = System.currentTimeMillis() + 10000; p.getQueueSize() > 0 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertFalse(tile(new MapTile(18, 5, 2)).exists());
		assertFalse(tile(new MapTile(18, 6, 2)).exists());
		// a copy that breaks off is not kept
		MapTile t = new MapTile(18, 7, 2);
		// The stream gives three bytes and then throws, so saveFile returns false and no file is
		// left.
		assertFalse(p.getTileWriter().saveFile(src, t, new InputStream() {
			int n;

			public int read() throws IOException {
				if (n++ < 3)
					return 't';
				throw new IOException("cut");
			}
		}));
		assertFalse(tile(t).exists());
	}

	@Test
	public void sourceThatIsNotOnlineLoadsNothing() {
		PelmeNoCacheTileProvider p = new PelmeNoCacheTileProvider(app, new BitmapTileSourceBase("local", 17, 19, 256, ".png") {
		});
		assertNull(p.getMapTile(new MapTile(18, 1, 2)));
		assertEquals(0, p.getQueueSize());
	}
}
