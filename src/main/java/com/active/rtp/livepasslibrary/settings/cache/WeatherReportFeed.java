/*
 * Holds a WeatherReport unchanged so it can be stored as one object in FeedCache and read back
 * with getReport.
 */
package com.active.rtp.livepasslibrary.settings.cache;

import com.dalnetix.pelmeno.android.weather.WeatherReport;

/** A parsed weather report as kept in the FeedCache. */
public class WeatherReportFeed {

	private final WeatherReport report;

	public WeatherReportFeed(WeatherReport report) {
		this.report = report;
	}

	public WeatherReport getReport() {
		return report;
	}
}
