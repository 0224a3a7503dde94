/*
 * Holds one parsed Forecast element as WeatherReportParser fills it: the period name, its trimmed
 * text and a WeatherType, which is UNKNOWN when the type was not recognised.
 */
package com.dalnetix.pelmeno.android.weather;

/** One forecast period of a mountain, e.g. "Today". */
public class ForecastPeriod {

	private final String name;
	private final String description;
	private final WeatherType weatherType;

	public ForecastPeriod(String name, String description, WeatherType weatherType) {
		this.name = name;
		this.description = description;
		this.weatherType = weatherType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public WeatherType getWeatherType() {
		return weatherType;
	}
}
