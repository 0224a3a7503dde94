/*
 * Checks the names and tile URLs of the online tile source, and of the archive source made from
 * it.
 */
package com.dalnetix.pelmeno.android.location;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelmeNoTileFactoryTest {

	@Test
	public void namesTheSourcesAndBuildsTheirUrls() {
		MapTile t = new MapTile(18, 5, 7);
		OnlineTileSourceBase s = (OnlineTileSourceBase) PelmeNoTileFactory.getTileSource("http://h/sunvalley/", 256);
		assertEquals("com.dalnetix.pelmeno.android.sunvalley-v7", s.name());
		// The URL uses the zoom minus one and counts y from the bottom at the tile's own zoom:
		// 2^18 − 1 − 7 = 262136.
		assertEquals("http://h/sunvalley/17/5/262136.png", s.getTileURLString(t));
		OnlineTileSourceBase a = (OnlineTileSourceBase) PelmeNoTileFactory.getArchiveFileTileSource(s);
		assertEquals("com.dalnetix.pelmeno.android.sunvalley", a.name());
		assertEquals(256, a.getTileSizePixels());
		assertEquals("18/5/7.png", a.getTileURLString(t));
	}
}
