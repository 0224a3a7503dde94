/*
 * Lazily creates one shared instance. On the first getAppSettings call it reads the raw
 * app_settings resource whole, parses it into AppSettings and caches the result. Both methods are
 * synchronized, so concurrent first calls parse only once. MainApp.context must already be set, so
 * MainApp.onCreate has to run first.
 */
package com.active.rtp.livepasslibrary.settings;

import android.content.Context;
import android.location.LocationManager;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.application.MainApp;
import com.active.rtp.livepasslibrary.settings.app.AppSettings;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app settings, read once from the JSON file shipped in res/raw.
 */
public class PelmeNoCache {

	private static PelmeNoCache sharedCache;

	private AppSettings appSettings;

	public static synchronized PelmeNoCache sharedCache() {
		if (sharedCache == null) {
			sharedCache = new PelmeNoCache();
		}
		return sharedCache;
	}

	public synchronized AppSettings getAppSettings() {
		if (appSettings == null) {
			InputStream in = MainApp.context.getResources().openRawResource(R.raw.app_settings);
			try {
				// The "\\A" delimiter matches only at the start of input, so next() returns the
				// entire stream as one token.
				appSettings = new AppSettings(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
			} catch (JSONException e) {
				throw new IllegalStateException("Bad app settings", e);
			}
		}
		return appSettings;
	}

	public LocationManager getLocationManager() {
		return (LocationManager) MainApp.context.getSystemService(Context.LOCATION_SERVICE);
	}
}
