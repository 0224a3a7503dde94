/*
 * Keeps the running application reachable from static code: onCreate stores the instance and its
 * application context in static fields, and creates the one AnalyticsProvider. PelmeNoCache reads
 * MainApp.context. Both statics stay null until onCreate has run.
 */
package com.active.rtp.livepasslibrary.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.active.rtp.livepasslibrary.analytics.AnalyticsProvider;

/**
 * Base application of the live pass library. The app's own application class sets PACKAGE_NAME
 * after this onCreate.
 */
public class MainApp extends Application {

	private static final String TAG = "MainApp";

	public static String PACKAGE_NAME = "com.active.rtp.livepasslibrary";
	public static Context context;
	private static MainApp uniqueInstance;

	private AnalyticsProvider analyticsProvider;

	public static MainApp getUniqueInstance() {
		return uniqueInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		uniqueInstance = this;
		context = getApplicationContext();
		analyticsProvider = new AnalyticsProvider();
	}

	public int getAppVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "version code", e);
			// Logs and falls back to 0 when the package manager cannot find this app's own
			// package.
			return 0;
		}
	}

	public AnalyticsProvider getAnalyticsProvider() {
		return analyticsProvider;
	}
}
