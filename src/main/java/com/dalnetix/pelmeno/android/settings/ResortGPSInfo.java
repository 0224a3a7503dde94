/*
 * Parses the resort block of the settings. The map prefix is optional and null when absent. The
 * three points are required, and each needs a numeric latitude and longitude, or JSONException
 * propagates to AppSettings.
 */
package com.dalnetix.pelmeno.android.settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The resort's map prefix, front door and bounds.
 */
public class ResortGPSInfo {

	private final String mapDBPrefix;
	private final GPSPoint frontDoor, bottomLeft, topRight;

	public ResortGPSInfo(JSONObject json) throws JSONException {
		mapDBPrefix = json.optString("mapDBPrefix", null);
		frontDoor = new GPSPoint(json.getJSONObject("frontDoor"));
		bottomLeft = new GPSPoint(json.getJSONObject("bottomLeft"));
		topRight = new GPSPoint(json.getJSONObject("topRight"));
	}

	public String getMapDBPrefix() {
		return mapDBPrefix;
	}

	public GPSPoint getFrontDoorGPS() {
		return frontDoor;
	}

	public GPSPoint getBottomLeft() {
		return bottomLeft;
	}

	public GPSPoint getTopRight() {
		return topRight;
	}

	/**
	 * A fixed latitude and longitude pair, built from JSON only inside this package.
	 */
	public static class GPSPoint {

		private final double latitude, longitude;

		GPSPoint(JSONObject json) throws JSONException {
			latitude = json.getDouble("latitude");
			longitude = json.getDouble("longitude");
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}
}
