/*
 * Opens a plain GET with default connection settings and returns the open body stream, which the
 * caller must close. Any status whose hundreds digit is not 2 disconnects and throws: 304/100 = 3
 * and 404/100 = 4 both fail, while 201 passes.
 */
package com.dalnetix.pelmeno.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLConnector {

	private static final String TAG = "URLConnector";

	/** The body of a GET on url; throws on a non-2xx status. */
	public static InputStream getInputStream(Context context, String url) throws IOException {
		Log.d(TAG, "GET " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int status = connection.getResponseCode();
		if (status / 100 != 2) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " from " + url);
		}
		return connection.getInputStream();
	}
}
