/*
 * Single-method callback AdLiveBar hands to its HTML5WebView for finished page loads.
 */
package com.dalnetix.pelmeno.android.livebar.adbar;

public interface PageLoadFinishedListener{
	public void OnPageLoadFinished();
}
