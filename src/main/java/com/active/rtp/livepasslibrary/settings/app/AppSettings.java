/*
 * Parses the whole settings object once, in the constructor. A missing required key or a wrong
 * type throws JSONException, which PelmeNoCache turns into IllegalStateException. The getters hand
 * out the internal map and list themselves, so any change a caller makes is seen by every reader.
 */
package com.active.rtp.livepasslibrary.settings.app;

import com.dalnetix.pelmeno.android.settings.LiveBarSetting;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting_AdBarViewController;
import com.dalnetix.pelmeno.android.settings.PelmeNoTab;
import com.dalnetix.pelmeno.android.settings.ResortGPSInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings: servers, resort GPS info, live bars and their tabs, and the weather feed.
 */
public class AppSettings {

	private final String mapServerBaseURL;
	private final String webServiceURL;
	private final ResortGPSInfo resortGpsInfo;
	private final LiveFeedSetting weatherFeed;
	/**
	 * Keyed by the keys of the liveBarTabs object. The HashMap keeps no key order, while each tab
	 * list keeps its JSON array order.
	 */
	private final Map<String, ArrayList<PelmeNoTab>> liveBarTabs = new HashMap<String, ArrayList<PelmeNoTab>>();
	private final ArrayList<LiveBarSetting> liveBars = new ArrayList<LiveBarSetting>();

	public AppSettings(JSONObject json) throws JSONException {
		mapServerBaseURL = json.getString("mapServerBaseURL");
		webServiceURL = json.getString("webServiceURL");
		resortGpsInfo = new ResortGPSInfo(json.getJSONObject("resortGpsInfo"));
		weatherFeed = new LiveFeedSetting(json.getJSONObject("weatherFeed"));

		JSONObject tabs = json.getJSONObject("liveBarTabs");
		for (Iterator<String> keys = tabs.keys(); keys.hasNext();) {
			String key = keys.next();
			ArrayList<PelmeNoTab> list = new ArrayList<PelmeNoTab>();
			JSONArray array = tabs.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				list.add(new PelmeNoTab(array.getJSONObject(i)));
			}
			liveBarTabs.put(key, list);
		}

		JSONArray bars = json.getJSONArray("liveBars");
		for (int i = 0; i < bars.length(); i++) {
			JSONObject bar = bars.getJSONObject(i);
			// Only the exact kind "AdBarViewController" gets the ad subclass, matching the case in
			// HomeFragmentActivity.createLiveBar. Because getString is used here, every bar entry
			// must have a kind or parsing throws.
			liveBars.add("AdBarViewController".equals(bar.getString("kind"))
					? new LiveBarSetting_AdBarViewController(bar) : new LiveBarSetting(bar));
		}
	}

	public String getMapServerBaseURL() {
		return mapServerBaseURL;
	}

	public String getWebServiceURL() {
		return webServiceURL;
	}

	public ResortGPSInfo getResortGpsInfo() {
		return resortGpsInfo;
	}

	public LiveFeedSetting getWeatherFeed() {
		return weatherFeed;
	}

	public Map<String, ArrayList<PelmeNoTab>> getLiveBarTabs() {
		return liveBarTabs;
	}

	/** The live bars to show on the home screen, in order. */
	public ArrayList<LiveBarSetting> getLiveBars() {
		return liveBars;
	}
}
