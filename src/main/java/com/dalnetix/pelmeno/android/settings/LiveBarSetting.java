/*
 * Wraps the bar's JSON object and reads each option on demand. Missing strings come back null and
 * missing flags false, so nothing here throws. Subclasses read their own keys through getString.
 */
package com.dalnetix.pelmeno.android.settings;

import org.json.JSONObject;

/**
 * The settings of one live bar: its kind, display name and own options.
 */
public class LiveBarSetting {

	private final JSONObject json;

	public LiveBarSetting(JSONObject json) {
		this.json = json;
	}

	protected String getString(String name) {
		return json.optString(name, null);
	}

	/** The bar's kind, e.g. "WeatherGenericViewController". */
	public String getKind() {
		return getString("kind");
	}

	public String getDisplayName() {
		return getString("displayName");
	}

	public boolean isRestricted() {
		return json.optBoolean("restricted");
	}

	public boolean isHideNavigationControls() {
		return json.optBoolean("hideNavigationControls");
	}

	public UrlParameters getUrlParameters() {
		// A new wrapper is built on each call, and a missing urlParameters object becomes an empty
		// one, so toJSON never returns null.
		return new UrlParameters(json.optJSONObject("urlParameters"));
	}

	/** The update URL under the given key, or null. */
	public String getUpdateUrl(String key) {
		// A missing updateURLs object and a missing key both give null.
		JSONObject urls = json.optJSONObject("updateURLs");
		return urls == null ? null : urls.optString(key, null);
	}

	/** Parameters a restricted bar sends along with its URL. */
	public static class UrlParameters {

		private final JSONObject json;

		UrlParameters(JSONObject json) {
			this.json = json == null ? new JSONObject() : json;
		}

		public JSONObject toJSON() {
			return json;
		}
	}
}
