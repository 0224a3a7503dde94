package com.dalnetix.pelmeno.android.livebar.factory;

/**
 * Keys of the weather bar's settings.
 */
public class WeatherGenericViewController {

	/** Update URL key of the mountain weather feed. */
	public static final String MOUNTAIN_WEATHER_URL = "MOUNTAIN_WEATHER_URL";
}
