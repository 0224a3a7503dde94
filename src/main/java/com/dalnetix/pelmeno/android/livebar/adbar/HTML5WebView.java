/*
 * The constructor installs a WebViewClient that calls the listener on every finished page load,
 * and wraps the view in a full-size FrameLayout. Callers add getLayout() rather than the view,
 * because the view already has that layout as its parent.
 */
package com.dalnetix.pelmeno.android.livebar.adbar;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Web view of the ad bar. It tells its listener when a page finishes, and sits in a layout of its
 * own that the bar adds.
 */
public class HTML5WebView extends WebView {

	private final FrameLayout mLayout;

	public HTML5WebView(Context context, final PageLoadFinishedListener listener) {
		super(context);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				listener.OnPageLoadFinished();
			}
		});
		mLayout = new FrameLayout(context);
		mLayout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public FrameLayout getLayout() {
		return mLayout;
	}
}
