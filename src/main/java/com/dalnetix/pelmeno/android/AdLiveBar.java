/*
 * Shows a configured ad page in an embedded HTML5WebView, with back, forward and refresh buttons
 * and a header that appears only while the bar is maximized. loadLayout builds the views and posts
 * the first load. loadUrl is the single path that loads the front page, and the page-finished
 * callback ends that load, clears history and recolors the arrows. prepareForOnDestroy tears down
 * the web view and blocks any later load.
 */
package com.dalnetix.pelmeno.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.dalnetix.pelmeno.android.livebar.adbar.HTML5WebView;
import com.dalnetix.pelmeno.android.livebar.adbar.PageLoadFinishedListener;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting_AdBarViewController;

public class AdLiveBar extends LiveBar {

	
	protected static final String TAG = "AdLiveBar";

    private RelativeLayout topSection;
	private RelativeLayout mTopBar;
	private HTML5WebView mWebView;
	/**
	 * True from the moment loadUrl starts the front page until the next page-finished callback;
	 * while it is set, loadUrl does nothing, so repeated maximizes cannot stack loads.
	 */
	private boolean frontPageLoading;
	/**
	 * Only read by setLatLong; while it is null the #LAT and #LON markers stay in the URL
	 * unchanged.
	 */
	private Location lastLocation;
	private ProgressBar progressBar;
	private ImageButton buttonNavigateBack;
	private ImageButton buttonNavigateForward;
	private ImageButton buttonRefresh;
	/**
	 * Cleared by cleanUpWebView so that loadUrl no longer touches a destroyed web view.
	 */
	private boolean isValid = true;

	public AdLiveBar(Context context, LiveBarSetting liveBarSetting,
			int layoutResourceId, HomeTile appInfo) {
		super(context, liveBarSetting, layoutResourceId, appInfo);
	}

	@SuppressLint("NewApi")
	@Override
	protected View loadLayout(Context context, int resourceId) {
		Log.d(TAG, "loadLayout");
		
		View view = super.loadLayout(context, resourceId);
		
		topSection = (RelativeLayout) view.findViewById(R.id.top_layout);
        // The minimized section stays hidden until transitionToMinimized shows it.
        topSection.setVisibility(View.GONE);
        
		FrameLayout  flayout = (FrameLayout) view.findViewById(R.id.ad_bottom);
		mWebView = new HTML5WebView(getContext(), new PageLoadFinishedListener(){
			@Override
			public void OnPageLoadFinished() {
				// Runs for every finished page, not just the front page, so the arrow colors
				// follow each navigation.
				progressBar.setVisibility(View.GONE);
				// Clearing history right after the front page finishes means Back cannot leave the
				// front page, and both arrows then come out gray below.
				if(frontPageLoading){
					frontPageLoading = false;
					mWebView.clearHistory();
				}
				
			    if(mWebView.canGoBack()){
			    	buttonNavigateBack.setImageResource(R.drawable.adbar_icon_arrow_left_white);
			    }else{
			    	buttonNavigateBack.setImageResource(R.drawable.adbar_icon_arrow_left_gray);
			    }
			    if(mWebView.canGoForward()){
			    	buttonNavigateForward.setImageResource(R.drawable.adbar_icon_arrow_right_white);
			    }else{
			    	buttonNavigateForward.setImageResource(R.drawable.adbar_icon_arrow_right_gray);
			    	}
			}
		});
		flayout.addView(mWebView.getLayout());

		WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setDomStorageEnabled(true);        
        // 8388608 bytes is 8 × 1024 × 1024, an 8 MiB application cache.
        mWebSettings.setAppCacheMaxSize(8388608);
        mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setPluginState(WebSettings.PluginState.ON);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setAppCacheEnabled(true);
		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        mTopBar = (RelativeLayout) view.findViewById(R.id.maximizedHeader);
        ((TextView) mTopBar.findViewById(R.id.title_text)).setText(liveBarSetting.getDisplayName());
        ImageButton minimizeButton = (ImageButton) mTopBar.findViewById(R.id.minimizeButton);
        minimizeButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				((LiveBarActivity) AdLiveBar.this.getContext()).doMinimize();
			}
		});
		
		progressBar = (ProgressBar)findViewById(R.id.progressBarAdLiveBarWebView); 
		
		buttonNavigateBack = (ImageButton)findViewById(R.id.buttonNavigateBack);
		buttonNavigateBack.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
			    if(mWebView.canGoBack()){
			    	mWebView.goBack();
			    }
			}
		});
       
		buttonNavigateForward = (ImageButton)findViewById(R.id.buttonNavigateForward);
		buttonNavigateForward.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
			    if(mWebView.canGoForward()){
			    	mWebView.goForward();
			    }
			}
		});

		buttonRefresh = (ImageButton)findViewById(R.id.buttonRefresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mWebView.reload();
			}
		});
		
		// Refresh starts gray and disabled; the posted runnable below enables it at the same
		// moment it starts the first load.
		buttonRefresh.setImageResource(R.drawable.adbar_icon_refresh_gray);
		buttonRefresh.setEnabled(false);
		
		if(getBarSettings() != null && getBarSettings().isHideNavigationControls()){
			view.findViewById(R.id.bottom_navigation).setVisibility(View.GONE);
		}
		
		// A zero delay still defers the runnable to a later pass of this thread's message queue,
		// so the first load starts only after loadLayout and its caller have returned.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				buttonRefresh.setImageResource(R.drawable.adbar_icon_refresh_white);
				buttonRefresh.setEnabled(true);
				loadUrl();
				
			}}, 0);
		
		return view;
	}

	/**
	 * Replaces only the first #LAT and the first #LON with the location's decimal degrees, e.g.
	 * latitude 45.5 turns "?lat=#LAT" into "?lat=45.5". The markers are treated as regular
	 * expressions, which matches literally here because they hold no special characters.
	 */
	private String setLatLong(String url)
	{
		if (this.lastLocation != null) {
			url = url.replaceFirst("#LAT", Double.toString(this.lastLocation.getLatitude()));
			url = url.replaceFirst("#LON", Double.toString(this.lastLocation.getLongitude()));
		}
		return url;
	}

	/**
	 * The cast assumes the setting is a LiveBarSetting_AdBarViewController; any other type throws
	 * ClassCastException. For restricted settings the URL parameters are sent as JSON in one Data
	 * query parameter, encoded by Uri.Builder. A missing URL stays null.
	 */
	private String getAdBarURL()
	{
		String urlString = ((LiveBarSetting_AdBarViewController )liveBarSetting).getAdBarURL();
		
		if (liveBarSetting.isRestricted() && urlString != null)
		{
			String jsonString = liveBarSetting.getUrlParameters().toJSON().toString();
			Log.d(TAG, "jsonString:" + jsonString);
			urlString = Uri.parse(urlString).buildUpon().appendQueryParameter("Data", jsonString).build().toString();
			Log.d(TAG, "getAdBarURL:" + urlString);
		}
		return urlString;
	}

	private String getAdBarImageBaseURL()
	{
		return ((LiveBarSetting_AdBarViewController )liveBarSetting).getAdBarImageBaseURL();
	}

	private String getAdBarImage()
	{
		return ((LiveBarSetting_AdBarViewController )liveBarSetting).getAdBarImage();
	}
	
	/**
	 * Loads only when there is a URL, no front-page load is already running and the web view has
	 * not been cleaned up; the progress bar shown here is hidden again by the page-finished
	 * callback.
	 */
	private void loadUrl(){
		String url = getAdBarURL();
		if (url != null && !frontPageLoading && isValid){
			frontPageLoading = true;
			progressBar.setVisibility(View.VISIBLE);
			mWebView.loadUrl(setLatLong(url));
		}
	}
	
	@Override
    public void prepareForOnDestroy() {
		Log.d(TAG, "prepareForOnDestroy()");
		cleanUpWebView();		
		super.prepareForOnDestroy();
	}

	/**
	 * Blocks further loads first, then blanks the page, drops history and memory, and calls
	 * destroy last, because a WebView must not be used after destroy.
	 */
	private void cleanUpWebView() {
		isValid = false;
		mWebView.loadData("<html><body></body></html>", "text/html", "utf-8");
		mWebView.clearHistory();
		mWebView.clearView();
		mWebView.freeMemory();
		mWebView.destroy();
	}

	@Override
	public int getDefaultIconResourceId()
	{
		return R.drawable.menu_icon_default;
	}

	@Override
	public boolean transitionToMaximized()
	{
		mTopBar.setVisibility(View.VISIBLE);
		topSection.setVisibility(View.GONE);
		// Each maximize loads the front page again, even after the user navigated away, unless the
		// earlier front-page load is still in progress.
		loadUrl();
		return super.transitionToMaximized();
	}

	@Override
	public boolean transitionToMinimized()
	{
		topSection.setVisibility(View.VISIBLE);
		mTopBar.setVisibility(View.GONE);
		return super.transitionToMinimized();
	}

	@Override
	public boolean isTabLiveBar()
	{
		return false;
	}

	@Override
	public String getTabName()
	{
		return null;
	}

	@Override
	public String getSelectedTabName()
	{
		return null;
	}

	@Override
	public void saveSate(Bundle outState) {
		// Writes the web view's page and history state into the caller's bundle.
		mWebView.saveState(outState);
	}

	@Override
	public void onParentPause(LiveBarActivity activity) {
		// Stops any page load in progress when the host activity pauses.
		mWebView.stopLoading();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The web view sees each key first; only keys it does not consume reach the LiveBar
		// handling.
		if(mWebView.onKeyDown(keyCode, event)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
