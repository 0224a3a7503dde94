/*
 * Builds the map view with a basic tile provider, then checks two things: zoom requests are
 * clamped to levels 17 to 19, and a drag scrolls the map only after map touch is turned on.
 */
package com.dalnetix.pelmeno.android.location;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelmeNoMapViewTest {

	/**
	 * Drags 80 pixels left (down at x 100, then move and up at x 20) and returns how far the
	 * horizontal scroll moved, so 0 means the view ignored the touch.
	 */
	static int drag(PelmeNoMapView v) {
		int x = v.getScrollX();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 20, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 100, 0));
		return v.getScrollX() - x;
	}

	@Test
	public void zoomsWithin17To19AndTakesTouchOnlyWhenEnabled() {
		Application app = RuntimeEnvironment.getApplication();
		PelmeNoMapView v = new PelmeNoMapView(app, new MapTileProviderBasic(app));
		v.layout(0, 0, 256, 256);
		v.getController().setZoom(22);
		assertEquals(19, v.getZoomLevel());
		assertFalse(v.canZoomIn());
		assertTrue(v.canZoomOut());
		v.getController().setZoom(3);
		assertEquals(17, v.getZoomLevel());
		assertFalse(v.canZoomOut());
		assertEquals(0, drag(v));
		v.setMapTouchEnabled(true);
		assertNotEquals(0, drag(v));
	}
}
