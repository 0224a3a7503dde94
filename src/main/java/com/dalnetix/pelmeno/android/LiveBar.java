/*
 * Base view for home-screen bars. The constructor stores the settings, creates the LiveBarFragment
 * that LiveBarActivity adds, optionally creates a pull-to-refresh attacher, and inflates the
 * layout into the bar. LiveBarActivity drives the maximize and minimize transitions, the parent
 * pause, resume and destroy hooks, location tracking and state saving. LiveBarFragment forwards
 * its own onResume and onPause. Every hook does nothing by default.
 */
package com.dalnetix.pelmeno.android;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * A bar of the home screen. It is built from its settings and layout, shown minimized in the home
 * list and maximized on its own, and hears of its activity's life through the hooks below.
 */
public abstract class LiveBar extends FrameLayout {

	protected Context context;
	protected LiveBarSetting liveBarSetting;
	protected HomeTile homeTile;
	protected PullToRefreshAttacher mPullToRefreshAttacher;
	private final LiveBarFragment fragment;

	public LiveBar(Context context, LiveBarSetting liveBarSetting, int layoutResId, HomeTile homeTile) {
		super(context);
		this.context = context;
		this.liveBarSetting = liveBarSetting;
		this.homeTile = homeTile;
		this.fragment = new LiveBarFragment(this);
		// Both isSupportPushToRefresh and loadLayout are called from this constructor, so subclass
		// overrides run before the subclass's own fields are initialized.
		if (isSupportPushToRefresh()) {
			mPullToRefreshAttacher = new PullToRefreshAttacher(context);
		}
		loadLayout(context, layoutResId);
	}

	/** Inflates the layout into this bar and returns the root. */
	protected View loadLayout(Context context, int layoutResId) {
		// With attachToRoot true, inflate returns this bar, the parent it attached the layout to.
		return LayoutInflater.from(context).inflate(layoutResId, this, true);
	}

	public LiveBarSetting getBarSettings() {
		return liveBarSetting;
	}

	/** The fragment that shows this bar in its activity. */
	public LiveBarFragment getFragment() {
		return fragment;
	}

	public String getUpdateUrl(String key) {
		return liveBarSetting.getUpdateUrl(key);
	}

	/**
	 * Both transitions report true by default; LiveBarActivity ignores the result.
	 */
	public boolean transitionToMaximized() {
		return true;
	}

	public boolean transitionToMinimized() {
		return true;
	}

	public void prepareForOnDestroy() {
	}

	public void saveSate(Bundle outState) {
	}

	public void onParentPause(LiveBarActivity activity) {
	}

	public void onParentResume(LiveBarActivity activity) {
	}

	public void onParentDestroy(LiveBarActivity activity) {
	}

	public void startTracking(LocationManager locationManager) {
	}

	public void stopTracking(LocationManager locationManager) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void updateRefreshView(String tabId) {
	}

	public boolean isSupportPushToRefresh() {
		return false;
	}

	public boolean isComplexLayout() {
		return false;
	}

	public abstract int getDefaultIconResourceId();

	public abstract boolean isTabLiveBar();

	public abstract String getTabName();

	public abstract String getSelectedTabName();
}
