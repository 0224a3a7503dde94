/*
 * An ordered, mutable list of mountains that WeatherReportParser fills; reset empties it.
 */
package com.dalnetix.pelmeno.android.weather;

import java.util.ArrayList;
import java.util.List;

/** The weather feed: a list of mountains. */
public class WeatherReport {

	private final List<MountainWeather> mountains = new ArrayList<MountainWeather>();

	public List<MountainWeather> getMountains() {
		return mountains;
	}

	public void reset() {
		mountains.clear();
	}

	public void addMountain(MountainWeather mountain) {
		mountains.add(mountain);
	}

	/** The mountain of that name, or null (also for a null name). */
	public MountainWeather getMountain(String name) {
		// A linear search that returns the first match, so with duplicate names the earlier
		// mountain wins.
		for (MountainWeather m : mountains) {
			if (name != null && name.equals(m.getName())) {
				return m;
			}
		}
		return null;
	}
}
