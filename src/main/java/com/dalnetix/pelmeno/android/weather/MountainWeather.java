/*
 * A named mountain whose forecast list the parser appends to directly through getForecasts,
 * keeping document order.
 */
package com.dalnetix.pelmeno.android.weather;

import java.util.ArrayList;
import java.util.List;

/** The forecasts of one mountain. */
public class MountainWeather {

	private final String name;
	private final List<ForecastPeriod> forecasts = new ArrayList<ForecastPeriod>();

	public MountainWeather(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<ForecastPeriod> getForecasts() {
		return forecasts;
	}
}
