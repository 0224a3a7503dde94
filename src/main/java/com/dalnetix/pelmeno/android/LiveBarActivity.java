/*
 * Keeps the added bars in order, with at most one of them maximized. maximize hides every other
 * bar's tile and stretches the chosen one, and doMinimize reverses that. Key presses go to the
 * maximized bar first. Lifecycle callbacks are forwarded to every bar: location tracking starts on
 * resume only when fine location is granted, and always stops on pause.
 */
package com.dalnetix.pelmeno.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.settings.PelmeNoCache;

import java.util.ArrayList;

/**
 * Activity that hosts live bars in the list R.id.live_bars of R.id.home_scroll: it shows them
 * minimized, maximizes one at a time and hands its life on to them.
 */
public abstract class LiveBarActivity extends Activity {

	protected final ArrayList<LiveBar> liveBars = new ArrayList<LiveBar>();
	private LiveBar maximizedBar;
	private boolean slideTouchMode;

	/** Adds the bar to the home list, minimized. */
	protected void addLiveBar(LiveBar bar) {
		liveBars.add(bar);
		// commitNow runs the transaction synchronously rather than queuing it. Tags number the
		// bars from 1 in add order, so the third bar is "LiveBar3".
		getFragmentManager().beginTransaction().add(R.id.live_bars, bar.getFragment(), "LiveBar" + liveBars.size()).commitNow();
		bar.transitionToMinimized();
	}

	/** Shows the bar alone, full size. */
	public void maximize(LiveBar bar) {
		// Each bar's parent view is its tile, so every bar must already sit in its LiveBarFragment
		// tile.
		for (LiveBar other : liveBars) {
			((View) other.getParent()).setVisibility(other == bar ? View.VISIBLE : View.GONE);
		}
		setMaximizedSize(bar, true);
		maximizedBar = bar;
		bar.transitionToMaximized();
	}

	/** Brings the home list back. */
	public void doMinimize() {
		// Before any maximize, or on a second call, maximizedBar is null and nothing happens.
		if (maximizedBar == null) {
			return;
		}
		setMaximizedSize(maximizedBar, false);
		maximizedBar.transitionToMinimized();
		maximizedBar = null;
		for (LiveBar bar : liveBars) {
			((View) bar.getParent()).setVisibility(View.VISIBLE);
		}
	}

	private void setMaximizedSize(LiveBar bar, boolean maximized) {
		View tile = (View) bar.getParent();
		tile.findViewById(R.id.tile_header).setVisibility(maximized ? View.GONE : View.VISIBLE);
		// When maximized, the tile and bar fill their parent and the header hides. When minimized,
		// the tile wraps its content and the bar returns to live_bar_height, the same height
		// LiveBarFragment gives it.
		tile.getLayoutParams().height = maximized ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		bar.getLayoutParams().height = maximized ? ViewGroup.LayoutParams.MATCH_PARENT
				: getResources().getDimensionPixelSize(R.dimen.live_bar_height);
		tile.requestLayout();
	}

	/** While on, the home list takes no drag gestures, so a bar such as the map can pan. */
	public void setSlideTouchMode(boolean on) {
		slideTouchMode = on;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// Requested after super has dispatched the down event, because a ViewGroup clears this
		// flag when a new gesture starts; the request then lasts for the rest of that gesture.
		if (slideTouchMode && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			((ViewGroup) findViewById(R.id.home_scroll)).requestDisallowInterceptTouchEvent(true);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationManager locationManager = PelmeNoCache.sharedCache().getLocationManager();
		boolean mayLocate = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		for (LiveBar bar : liveBars) {
			bar.onParentResume(this);
			if (mayLocate) {
				bar.startTracking(locationManager);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (LiveBar bar : liveBars) {
			bar.onParentPause(this);
			bar.stopTracking(PelmeNoCache.sharedCache().getLocationManager());
		}
	}

	@Override
	protected void onDestroy() {
		for (LiveBar bar : liveBars) {
			bar.onParentDestroy(this);
			bar.prepareForOnDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (LiveBar bar : liveBars) {
			bar.saveSate(outState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The maximized bar sees keys first; the activity handles a key only when that bar returns
		// false.
		if (maximizedBar != null && maximizedBar.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Back closes a screen shown in place of the home, else minimizes a maximized bar. */
	@Override
	public void onBackPressed() {
		if (getFragmentManager().popBackStackImmediate()) {
			return;
		}
		if (maximizedBar != null) {
			doMinimize();
		} else {
			super.onBackPressed();
		}
	}
}
