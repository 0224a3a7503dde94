/*
 * Checks how zoomToSpan steps the zoom out or in so that a latitude/longitude span fits the view,
 * and that bounds set on the map are centred only on the first window-focus change.
 */
package com.dalnetix.pelmeno.android.runtracker;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunMapTest {

	@Test
	public void zoomsOutAndInToFitTheSpan() {
		// Gives the exponent of the smallest power of two above the value: 0.5 gives 0 as 1 > 0.5,
		// and 4 gives 3 as 8 > 4.
		assertEquals(0, RunMap.getNextSquareNumberAbove(0.5));
		assertEquals(1, RunMap.getNextSquareNumberAbove(1));
		assertEquals(2, RunMap.getNextSquareNumberAbove(3));
		assertEquals(3, RunMap.getNextSquareNumberAbove(4));
		RunMap m = new RunMap(RuntimeEnvironment.getApplication(), null);
		assertFalse(m.zoomToSpan(1, 1));
		m.layout(0, 0, 256, 256);
		m.getController().setZoom(10);
		BoundingBox b = m.getBoundingBox();
		assertFalse(m.zoomToSpan(b.getLatitudeSpan() * 0.6, b.getLongitudeSpan()));
		assertFalse(m.zoomToSpan(0, 1));
		assertEquals(10, m.getZoomLevel());
		// Three times the visible longitude needs 2^2 = 4 ≥ 3, so the map goes two levels out; a
		// fifth of that span then allows 2^2 = 4 ≤ 5, two levels back in.
		assertTrue(m.zoomToSpan(b.getLatitudeSpan(), b.getLongitudeSpan() * 3));
		assertEquals(8, m.getZoomLevel());
		b = m.getBoundingBox();
		assertTrue(m.zoomToSpan(b.getLatitudeSpan() * 0.2, b.getLongitudeSpan() * 0.2));
		assertEquals(10, m.getZoomLevel());

		// bounds that already fit are centred once; later hooks keep the user's panning
		b = m.getBoundingBox();
		double lat = b.getCenter().getLatitude(), lon = b.getCenter().getLongitude();
		double dlat = b.getLatitudeSpan() * 0.3, dlon = b.getLongitudeSpan() * 0.3;
		// The box is 60% of the view in each direction and a degree south of its centre, so it
		// fits at zoom 10 and is only moved to, not zoomed to.
		m.bounds = new BoundingBox(lat - 1 + dlat, lon + dlon, lat - 1 - dlat, lon - dlon);
		m.onWindowFocusChanged(true);
		assertEquals(lat - 1, m.getMapCenter().getLatitude(), 0.01);
		m.getController().setCenter(b.getCenter());
		m.onWindowFocusChanged(true);
		assertEquals(lat, m.getMapCenter().getLatitude(), 0.01);
		assertEquals(10, m.getZoomLevel());
	}
}
