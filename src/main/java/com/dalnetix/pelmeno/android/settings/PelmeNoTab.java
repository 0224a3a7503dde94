/*
 * Reads a tab leniently: an absent "tabID" gives null and an absent "on" gives false. AppSettings
 * builds a list of these for each live bar key.
 */
package com.dalnetix.pelmeno.android.settings;

import org.json.JSONObject;

/**
 * One tab of a live bar, and whether it is on.
 */
public class PelmeNoTab {

	private final String tabID;
	private final boolean on;

	public PelmeNoTab(JSONObject json) {
		tabID = json.optString("tabID", null);
		on = json.optBoolean("on");
	}

	public String getTabID() {
		return tabID;
	}

	public boolean isOn() {
		return on;
	}
}
