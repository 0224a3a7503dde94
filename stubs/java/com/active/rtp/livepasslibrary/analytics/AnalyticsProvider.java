package com.active.rtp.livepasslibrary.analytics;

import android.util.Log;

import com.dalnetix.pelmeno.android.LiveBar;

/**
 * Stand-in for the hosted analytics service, which can't be had here: each view event is written
 * to the log instead of being sent.
 */
public class AnalyticsProvider {

	private static final String TAG = "AnalyticsProvider";

	public void logViewEvent(LiveBar liveBar) {
		Log.i(TAG, "view " + liveBar.getTabName() + "/" + liveBar.getSelectedTabName());
	}
}
