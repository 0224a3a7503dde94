/*
 * Reads the feed's values leniently: a missing "on" gives false and a missing "url" gives null,
 * and neither throws.
 */
package com.active.rtp.livepasslibrary.settings.app;

import org.json.JSONObject;

/**
 * A live feed: its URL, and whether it is on.
 */
public class LiveFeedSetting {

	private final boolean on;
	private final String url;

	public LiveFeedSetting(JSONObject json) {
		on = json.optBoolean("on");
		url = json.optString("url", null);
	}

	public boolean isOn() {
		return on;
	}

	public String getUrl() {
		return url;
	}
}
