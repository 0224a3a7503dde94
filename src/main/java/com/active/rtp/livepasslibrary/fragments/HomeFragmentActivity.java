/*
 * Home activity built on LiveBarActivity: onCreate parses the AppSettings and turns each bar
 * setting into a concrete bar through createLiveBar, in list order. It then asks SoapService to
 * refresh data and asks for fine location. While the activity is resumed, statusReceiver reflects
 * the service's busy state in busyText. navigateTo stacks other screens over the home, and a
 * back-stack listener hides the home scroll while any of them is open.
 */
package com.active.rtp.livepasslibrary.fragments;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.settings.PelmeNoCache;
import com.active.rtp.livepasslibrary.settings.app.AppSettings;
import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.dalnetix.pelmeno.android.AdLiveBar;
import com.dalnetix.pelmeno.android.LiveBar;
import com.dalnetix.pelmeno.android.LiveBarActivity;
import com.dalnetix.pelmeno.android.location.LocationLiveBar;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting;
import com.dalnetix.pelmeno.android.weather.WeatherLiveBar;
import com.pelmeno.ecommerce.service.SoapService;
import com.pelmeno.ecommerce.view.GuestProductLiveBar;

/**
 * The launcher: shows the live bars that the settings list, starts the product refresh and shows
 * its busy message, and shows other screens in place of the home.
 */
public class HomeFragmentActivity extends LiveBarActivity {

	/**
	 * Set in onCreate and not cleared here, so it holds the most recently created instance.
	 */
	private static HomeFragmentActivity currentInstance;

	private TextView busyText;

	/**
	 * A missing busy extra counts as false, which hides the text; the message is set either way.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean busy = intent.getBooleanExtra(SoapService.EXTRA_BUSY, false);
			busyText.setText(intent.getStringExtra(SoapService.EXTRA_BUSY_MESSAGE));
			busyText.setVisibility(busy ? View.VISIBLE : View.GONE);
		}
	};

	public static HomeFragmentActivity getCurrentInstance() {
		return currentInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The bars are built from the settings below, so the saved bar fragments are not restored.
		super.onCreate(null);
		currentInstance = this;
		setContentView(R.layout.home);
		busyText = (TextView) findViewById(R.id.busy_text);

		// A malformed settings file makes this throw IllegalStateException out of onCreate.
		AppSettings settings = PelmeNoCache.sharedCache().getAppSettings();
		for (LiveBarSetting setting : settings.getLiveBars()) {
			addLiveBar(createLiveBar(setting, settings));
		}

		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Zero entries means no navigateTo screen is open, so the home list shows; any
				// entry hides it.
				findViewById(R.id.home_scroll).setVisibility(
						getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});

		startService(new Intent(this, SoapService.class).setAction(SoapService.ACTION_REFRESH_DATA));
		// LiveBarActivity.onResume checks this permission on each resume, so bars start tracking
		// only after it is granted.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}
	}

	/**
	 * Each bar gets a fresh HomeTile, and only the weather bar also gets the weather feed setting.
	 * Kinds must match exactly: an unlisted kind throws IllegalArgumentException, and a null kind
	 * makes the String switch throw NullPointerException.
	 */
	private LiveBar createLiveBar(LiveBarSetting setting, AppSettings settings) {
		HomeTile tile = new HomeTile();
		switch (setting.getKind()) {
		case "AdBarViewController":
			return new AdLiveBar(this, setting, R.layout.ad_live_bar, tile);
		case "LocationViewController":
			return new LocationLiveBar(this, setting, R.layout.location_live_bar, tile);
		case "WeatherGenericViewController":
			return new WeatherLiveBar(this, setting, R.layout.weather_live_bar, tile, settings.getWeatherFeed());
		case "GuestProductBarViewController":
			return new GuestProductLiveBar(this, setting, R.layout.guest_product_live_bar, tile);
		default:
			throw new IllegalArgumentException("Unknown live bar: " + setting.getKind());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterReceiver in onPause, so busyText is only updated while the
		// activity is in front.
		registerReceiver(statusReceiver, new IntentFilter(SoapService.ACTION_SERVICE_STATUS), RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(statusReceiver);
		super.onPause();
	}

	public void navigateTo(Fragment fragment, String tag) {
		navigateTo(fragment, tag, true);
	}

	/** Shows the fragment in place of the home, fading if animated; Back returns home. */
	public void navigateTo(Fragment fragment, String tag, boolean animated) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (animated) {
			transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
					android.R.animator.fade_in, android.R.animator.fade_out);
		}
		// The fragment is added over home_content rather than replacing it, and its tag is also
		// its back-stack name, so Back pops it.
		transaction.add(R.id.home_content, fragment, tag).addToBackStack(tag).commit();
	}
}
