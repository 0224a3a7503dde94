/*
 * The forecast kinds that WeatherReportParser matches by name, ignoring case, with UNKNOWN as its
 * fallback.
 */
package com.dalnetix.pelmeno.android.weather;

public enum WeatherType {
	SUN, CLOUDY, PARTLYSUN, PARTSNOW, RAIN, SNOW, PARTRAIN, SHOWERS, UNKNOWN
}
