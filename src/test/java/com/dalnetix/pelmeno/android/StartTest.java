/*
 * Makes one end-to-end run of the launcher activity under Robolectric. It covers the tile list,
 * maximizing by header, the minimize and back buttons, and the services started at launch. It also
 * checks the busy text driven by the service status broadcast, that GPS requests stop on pause,
 * and a recreate followed by a trip to the buy screen and back.
 */
package com.dalnetix.pelmeno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.fragments.HomeFragmentActivity;
import com.dalnetix.pelmeno.android.location.LocationCacheService;
import com.pelmeno.ecommerce.service.SoapService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsBarsMaximizesMinimizesAndHandsOnItsLife() {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before setup so the map bar requests GPS updates, and
		// osmdroid's base path points into app storage.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Configuration.getInstance().setOsmdroidBasePath(app.getFilesDir());
		ActivityController<HomeFragmentActivity> controller = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		HomeFragmentActivity activity = controller.get();
		// Runs the work posted to the main thread during setup before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();

		LinearLayout list = (LinearLayout) activity.findViewById(R.id.live_bars);
		String[] names = { "Sun Valley News", "Trail Map", "Weather", "Lift Tickets" };
		assertEquals(names.length, list.getChildCount());
		for (int i = 0; i < names.length; i++) {
			View tile = list.getChildAt(i);
			// Each tile keeps its LiveBar as child 1, and the tile icon must be the bar's default
			// icon resource.
			LiveBar bar = (LiveBar) ((LinearLayout) tile).getChildAt(1);
			assertEquals(names[i], ((TextView) tile.findViewById(R.id.tile_name)).getText().toString());
			assertEquals(bar.getDefaultIconResourceId(),
					shadowOf(((ImageView) tile.findViewById(R.id.tile_icon)).getDrawable()).getCreatedFromResId());
		}

		View adTile = list.getChildAt(0);
		// Maximizing a tile hides the other tiles (tile 1 is checked) and swaps the tile's small
		// header for the maximized one.
		adTile.findViewById(R.id.tile_header).performClick();
		assertEquals(View.GONE, list.getChildAt(1).getVisibility());
		assertEquals(View.GONE, adTile.findViewById(R.id.tile_header).getVisibility());
		assertEquals(View.VISIBLE, adTile.findViewById(R.id.maximizedHeader).getVisibility());
		adTile.findViewById(R.id.minimizeButton).performClick();
		for (int i = 0; i < names.length; i++) {
			assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
		}
		assertEquals(View.GONE, adTile.findViewById(R.id.maximizedHeader).getVisibility());

		list.getChildAt(2).findViewById(R.id.tile_header).performClick();
		assertEquals(View.GONE, list.getChildAt(0).getVisibility());
		// Back while a tile is maximized restores all tiles and leaves the activity running.
		activity.onBackPressed();
		for (int i = 0; i < names.length; i++) {
			assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
		}
		assertFalse(activity.isFinishing());

		// getNextStartedService hands out intents in start order: the location cache refresh comes
		// before the product refresh.
		assertEquals(LocationCacheService.ACTION_REFRESH_DATA, shadowOf(app).getNextStartedService().getAction());
		assertEquals(SoapService.ACTION_REFRESH_DATA, shadowOf(app).getNextStartedService().getAction());

		TextView busy = (TextView) activity.findViewById(R.id.busy_text);
		// Sticky status broadcasts: busy true with a message shows the busy text, and busy false
		// hides it; each is delivered only once the looper is idled.
		app.sendStickyBroadcast(new Intent(SoapService.ACTION_SERVICE_STATUS).putExtra(SoapService.EXTRA_BUSY, true)
				.putExtra(SoapService.EXTRA_BUSY_MESSAGE, app.getString(R.string.refreshing_data)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, busy.getVisibility());
		assertEquals("Refreshing data…", busy.getText().toString());
		app.sendStickyBroadcast(new Intent(SoapService.ACTION_SERVICE_STATUS).putExtra(SoapService.EXTRA_BUSY, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, busy.getVisibility());

		LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0);
		controller.pause();
		// Pausing must drop every GPS request.
		assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		activity = controller.recreate().get();
		list = (LinearLayout) activity.findViewById(R.id.live_bars);
		assertEquals(names.length, list.getChildCount());
		// After the recreate, tile 3 is maximized and the buy screen is opened. Back returns to
		// home_scroll with tile 3 still maximized, so tile 0 stays hidden.
		list.getChildAt(3).findViewById(R.id.tile_header).performClick();
		activity.findViewById(R.id.buy_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.home_scroll).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).getVisibility());
	}
}
