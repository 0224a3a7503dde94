/*
 * Makes one pass through the XML, looking only at start tags. Each Mountain starts a new
 * MountainWeather added to the report, and each Forecast after it goes to the latest mountain.
 * Forecasts before any Mountain are skipped, and other elements are ignored wherever they appear.
 */
package com.dalnetix.pelmeno.android.weather;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the weather feed:
 * &lt;WeatherReport&gt;&lt;Mountain name=".."&gt;&lt;Forecast name=".." type="SNOW"&gt;text&lt;/Forecast&gt;..&lt;/Mountain&gt;..&lt;/WeatherReport&gt;
 */
public class WeatherReportParser {

	public WeatherReportParser(Context context) {
	}

	/** Throws when the feed is not well-formed. */
	public WeatherReport parseString(String feed) throws Exception {
		WeatherReport report = new WeatherReport();
		MountainWeather mountain = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(feed));
		for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
			if (e != XmlPullParser.START_TAG) {
				continue;
			}
			if ("Mountain".equals(parser.getName())) {
				mountain = new MountainWeather(parser.getAttributeValue(null, "name"));
				report.addMountain(mountain);
			} else if ("Forecast".equals(parser.getName()) && mountain != null) {
				String name = parser.getAttributeValue(null, "name");
				WeatherType type = typeOf(parser.getAttributeValue(null, "type"));
				// nextText consumes the forecast's text up to its end tag, so the loop resumes
				// after the Forecast element. The text must contain no child elements.
				mountain.getForecasts().add(new ForecastPeriod(name, parser.nextText().trim(), type));
			}
		}
		return report;
	}

	/**
	 * Matching ignores case, so "snow" and "Snow" both give SNOW; null or unknown names give
	 * UNKNOWN.
	 */
	private static WeatherType typeOf(String name) {
		for (WeatherType t : WeatherType.values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return WeatherType.UNKNOWN;
	}
}
