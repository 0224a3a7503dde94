/*
 * Tests LocationLiveBar in the launched home activity by feeding GPS fixes through the location
 * manager shadow. It then reads the map centre, the signal icon, the text drawn on the map and how
 * touches are handled. It checks the starting view, the recentring rules, the icon colours for
 * accuracy and provider state, and that the GPS listener is released on pause.
 */
package com.dalnetix.pelmeno.android.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static com.active.rtp.livepasslibrary.R.drawable.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.*;
import android.location.*;
import android.os.Looper;
import android.view.*;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationLiveBarTest {
	Application app = RuntimeEnvironment.getApplication();
	ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
	ActivityController<HomeFragmentActivity> c;
	LocationLiveBar bar;
	MapView map;

	/**
	 * Depth-first search that returns the first view of the class, the start view included, or
	 * null.
	 */
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null)
				return t;
		}
		return null;
	}

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		c = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		bar = find(c.get().getWindow().getDecorView(), LocationLiveBar.class);
		map = find(bar, MapView.class);
	}

	void fix(double lat, double lon, float accuracy) {
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		lm.simulateLocation(l);
		// Idling delivers the simulated fix to listeners on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void assertCentre(double lat, double lon) {
		assertEquals(lat, map.getMapCenter().getLatitude(), 2e-5);
		assertEquals(lon, map.getMapCenter().getLongitude(), 2e-5);
	}

	int icon() {
		return shadowOf(bar.gpsSignalStrengthIcon.getDrawable()).getCreatedFromResId();
	}

	String drawnText() {
		// Draws the map into a 320 by 160 bitmap and joins every text the canvas drew, each
		// followed by "|".
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		String s = "";
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			s += shadowOf(canvas).getDrawnTextEvent(i).text + "|";
		return s;
	}

	boolean slides() {
		// Clears the disallow flag, sends a down touch at (5, 5), and returns whether the touch
		// made something tell the home scroll not to intercept.
		ViewGroup home = (ViewGroup) c.get().findViewById(R.id.home_scroll);
		home.requestDisallowInterceptTouchEvent(false);
		c.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		return shadowOf(home).getDisallowInterceptTouchEvent();
	}

	@Test
	public void followsTheUserIntoTheResort() {
		assertEquals(18, map.getZoomLevel());
		assertCentre(43.6971, -114.3517);
		assertEquals("You could be at Sun Valley|You|", drawnText());
		assertTrue(slides());
		fix(43.6974, -114.3513, 10);
		assertCentre(43.6974, -114.3513);
		// After an accurate fix near the start centre, the map draws no text.
		assertEquals("", drawnText());
		assertEquals(gps_gpsgreen, icon());
		c.pause();
		// After pause the touch no longer sets the flag, and no location listener remains.
		assertFalse(slides());
		assertEquals(0, lm.getLocationUpdateListeners().size());
	}

	@Test
	public void recentresOnlyOnEnteringTheResort() {
		// Accuracy sets the icon: 300 and 50 give yellow, 49 and 10 give green, and 301 gives red.
		// Only the fix at 50 moves the centre. locate_me returns to the start centre, and the next
		// fix recentres again.
		fix(43.6971, -114.3530, 300);
		assertCentre(43.6971, -114.3517);
		assertEquals(gps_gpsyellow, icon());
		fix(43.6976, -114.3510, 50);
		assertCentre(43.6976, -114.3510);
		assertEquals(gps_gpsyellow, icon());
		fix(43.6968, -114.3520, 49);
		assertCentre(43.6976, -114.3510);
		assertEquals(gps_gpsgreen, icon());
		fix(43.6990, -114.3515, 301);
		assertCentre(43.6976, -114.3510);
		assertEquals(gps_gpsred, icon());
		bar.findViewById(R.id.locate_me).performClick();
		assertCentre(43.6971, -114.3517);
		fix(43.6966, -114.3524, 10);
		assertCentre(43.6966, -114.3524);
	}

	@Test
	public void signalTurnsRedWhileGpsIsOff() {
		fix(43.6974, -114.3513, 10);
		lm.setProviderEnabled(GPS_PROVIDER, false);
		// before the provider callback runs: an accurate fix still gives red
		bar.getLocationListener().onLocationChanged(new Location(GPS_PROVIDER));
		assertEquals(gps_gpsred, icon());
		// Re-enabling the provider shows yellow with no new fix, and disabling it again shows red.
		lm.setProviderEnabled(GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(gps_gpsyellow, icon());
		lm.setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(gps_gpsred, icon());
	}
}
