/*
 * Adds the ad keys on top of LiveBarSetting and reads them through its getString, so each returns
 * null when its key is absent. AppSettings creates this type for the ad kind.
 */
package com.dalnetix.pelmeno.android.settings;

import org.json.JSONObject;

/**
 * Settings of the ad bar: the page it shows and its image.
 */
public class LiveBarSetting_AdBarViewController extends LiveBarSetting {

	public LiveBarSetting_AdBarViewController(JSONObject json) {
		super(json);
	}

	public String getAdBarURL() {
		return getString("adBarURL");
	}

	public String getAdBarImageBaseURL() {
		return getString("adBarImageBaseURL");
	}

	public String getAdBarImage() {
		return getString("adBarImage");
	}
}
