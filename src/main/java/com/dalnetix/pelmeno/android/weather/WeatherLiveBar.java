/*
 * Shows a weather report as forecast tables inside a tab host, one tab per mountain but trimmed to
 * the first mountain. On construction it binds any report already in the shared feed cache, then,
 * if the feed settings are on, fetches the feed URL with Volley. A response is parsed on the UI
 * thread, cached, and rebound. A pull to refresh refetches from the update URL. Every bind clears
 * and rebuilds the tabs, the per-tab content views and the refreshable scroll views, and keeps the
 * selected mountain name when it still exists.
 */
package com.dalnetix.pelmeno.android.weather;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.application.MainApp;
import com.active.rtp.livepasslibrary.settings.FeedCache;
import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.active.rtp.livepasslibrary.settings.app.LiveFeedSetting;
import com.active.rtp.livepasslibrary.settings.cache.WeatherReportFeed;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalnetix.pelmeno.android.LiveBar;
import com.dalnetix.pelmeno.android.livebar.factory.WeatherGenericViewController;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Acts as its own tab content factory, so the tab host asks it for each tab's view, and as the
 * listener that starts a reload on pull to refresh.
 */
public class WeatherLiveBar extends LiveBar implements
		TabHost.TabContentFactory, PullToRefreshAttacher.OnRefreshListener {

	private static final String TAG = "WeatherLiveBar";
	private TabHost mTabHost;

	/**
	 * Field initializers run after the superclass constructor, so getContext() is already set
	 * here; each bar gets its own request queue.
	 */
	RequestQueue queue = Volley.newRequestQueue(getContext());

	// Holds the content views for each tab
	private Map<String, View> mTabLayouts = new HashMap<String, View>();
	private String mMountainName = null;

	/**
	 * Hold the views for each refresh view.
	 * @keys tab tag
	 * @values view object
	 */
	private HashMap<String, View> refreshViewMap = new HashMap<String, View>();
	
	/**
	 * Read from the shared cache under the key "WeatherReportFeed" when the bar is built, and may
	 * be null; done() replaces it and stores it back under the same key.
	 */
	private
	WeatherReportFeed weatherFeed = (WeatherReportFeed) FeedCache
			.sharedCache().getFeedsFromCache(
					"WeatherReportFeed", 1);
	
	/**
	 * Volley response callback: the refresh indicator is ended first, then parsing and binding are
	 * posted to the UI thread, which requires the bar's context to be an Activity.
	 */
	public void done(final String callResult){
		onGetData();
		Log.d(TAG, "FeedUpdate successfully");
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "FeedUpdate callCompeleted starting parsed the feed: "
						+ callResult);
				WeatherReport weatherReport = onRetrieveWeatherReport(callResult);
				Log.d(TAG, "FeedUpdate callCompeleted parsed the feed: "
						+ weatherReport);
				if (weatherReport != null) {
					weatherFeed = new WeatherReportFeed(weatherReport);
					FeedCache.sharedCache().cacheFeeds("WeatherReportFeed", weatherFeed);
				} else if (weatherFeed == null || weatherFeed.getReport() == null) {
					// An unparsable answer keeps the report on screen; with none, an empty one is shown.
					weatherFeed = new WeatherReportFeed(new WeatherReport());
				}

				// Runs even when parsing failed and the old feed was kept, so the tabs are rebuilt
				// from whatever report is current.
				bindWeatherReportData();
			}
		});
	}
	
	/**
	 * Download the weather report feed
	 */
	public WeatherLiveBar(Context context, LiveBarSetting data,
			int staticHtmlResId, HomeTile tile,
			LiveFeedSetting weatherFeedSettings) {
		super(context, data, staticHtmlResId, tile);
		// Must come before any binding, because bindWeatherReportData adds tabs to mTabHost.
		Initialize();
		
		// Shows the cached report at once, before the network answer arrives.
		if (weatherFeed != null && weatherFeed.getReport() != null) {
			bindWeatherReportData();
		}

		if(weatherFeedSettings!=null && weatherFeedSettings.isOn()){
			feedUpdate(weatherFeedSettings.getUrl());
		}else{
			Log.d("WeatherGenericViewController",
					"WeatherGenericViewController hasn't register url");
		}
	}
	
	private void feedUpdate(String url){

		Log.d(TAG, "FeedUpdate from " + url);
		
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
			@Override
	        public void onResponse(String response) {
	        	done(response);
	        }
	    },new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The current feed and views are kept as they are; a pull to refresh is completed.
				onGetData();
				Log.d(TAG, "WeatherLiveBarDownload weather feed error: " + error);		
			}
		});
		queue.add(stringRequest);
	}

	/**
	 * Any exception from the parser turns into null, which tells done() to keep the report already
	 * shown.
	 */
	private WeatherReport onRetrieveWeatherReport(String callResult) {

		WeatherReport report = null;
		try {
			WeatherReportParser wrParser = new WeatherReportParser(getContext());
			report = wrParser.parseString(callResult);
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
			report = null;
		}
		return report;
	}

	private void Initialize() {
		mTabHost = (TabHost) findViewById(R.id.weatherreport_tabhost);
		// The tab host is found by id, so setup() is needed before any tab can be added.
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The selected tag is remembered so that a later rebind can reselect the same
				// mountain.
				mMountainName  = tabId;
				if(MainApp.getUniqueInstance().getAnalyticsProvider()!=null)
				{
					MainApp.getUniqueInstance().getAnalyticsProvider().logViewEvent(WeatherLiveBar.this);
				}
			}
		});

		mTabHost.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void updateRefreshView(String tabId) {
		// Nothing to attach until a tab view has been created; a null tabId means the current tab.
		if (mPullToRefreshAttacher == null || refreshViewMap.size() <= 0) {
			return;
		}
		if(tabId==null){
			tabId=mTabHost.getCurrentTabTag();
		}
		mPullToRefreshAttacher.setRefreshableView(
				refreshViewMap.get(tabId),
				this);
	}

	/**
	 * Bind the cached weather report to the tab views
	 */
	protected void bindWeatherReportData() {
		Log.d(TAG, "WeatherFeed bindWeatherReportData");
		WeatherReport weatherReport = weatherFeed.getReport();

		// Trims the report to its first mountain through its own reset and addMountain calls, e.g.
		// three mountains become one, so only one tab is ever built.
		if (weatherReport.getMountains().size() > 1) {
			// keep only the first mountain
			MountainWeather mountain = weatherReport.getMountains().get(0);
			weatherReport.reset();
			weatherReport.addMountain(mountain);
		}

		// Hide the Tab widget
		View tabWidget = findViewById(android.R.id.tabs);
		if (tabWidget != null) {
			tabWidget.setVisibility(View.GONE);
		}

		// Clearing the cached content views matters: reused views would get a second forecast
		// table appended by bindForecasts.
		mTabHost.clearAllTabs();
		mTabLayouts.clear();
		refreshViewMap.clear();
		// A selected name missing from the new report falls back to the first mountain's name, or
		// to null when the report has no mountains.
		if(weatherReport.getMountain(mMountainName)==null){
			mMountainName = null;
			if(weatherReport.getMountains().size()>0){
				mMountainName = weatherReport.getMountains().get(0).getName();
			}
		}
		
		for (MountainWeather mountain : weatherReport.getMountains()) {
			// setContent(this) makes the tab host call createTabContent for the tag; whichever
			// call comes first inflates the view, and the other reuses it through mTabLayouts.
			mTabHost.addTab(mTabHost
					.newTabSpec(mountain.getName())
					.setIndicator(mountain.getName()).setContent(this));
			// Populate the view
			bindForecasts(createTabContent(mountain.getName()), mountain);
		}

		if(mMountainName!=null){
			mTabHost.setCurrentTabByTag(mMountainName);
		}
		// Run after the tabs exist, so the current tab's scroll view is handed to the
		// pull-to-refresh attacher.
		updateRefreshView(null);
	}

	private Drawable getDrawableForIconId(WeatherType iconId) {
		Resources res = this.getContext().getResources();
		Drawable d;
		// Any type not listed, including UNKNOWN, gets the partly-sun icon; addTimePeriodToLayout
		// hides the icon for UNKNOWN.
		switch (iconId) {
		case SUN:
			d = res.getDrawable(R.drawable.ws_weather_sun);
			break;
		case CLOUDY:
			d = res.getDrawable(R.drawable.ws_weather_cloudy);
			break;
		case PARTLYSUN:
			d = res.getDrawable(R.drawable.ws_weather_partlysun);
			break;
		case PARTSNOW:
			d = res.getDrawable(R.drawable.ws_weather_partsnow);
			break;
		case RAIN:
			d = res.getDrawable(R.drawable.ws_weather_rain);
			break;
		case SNOW:
			d = res.getDrawable(R.drawable.ws_weather_snow);
			break;
		case PARTRAIN:
			d = res.getDrawable(R.drawable.ws_weather_partrain);
			break;
		case SHOWERS:
			d = res.getDrawable(R.drawable.ws_weather_showers);
			break;
		default:
			d = res.getDrawable(R.drawable.ws_weather_partlysun);
		}

		return d;
	}

	private void bindForecasts(View tabView, MountainWeather mountain) {

		if (tabView != null) {
			LinearLayout layout = (LinearLayout) tabView
					.findViewById(R.id.mountainweather);

			// With no mountain or no forecasts the inflated layout stays empty and no table is
			// added.
			if (mountain == null || mountain.getForecasts().size() == 0) {
				return;
			}

			TableLayout tl = new TableLayout(getContext());
			tl.setBackgroundColor(Color.BLACK);
			tl.setShrinkAllColumns(true);
			// Each forecast adds two rows, a name row and a detail row, so three forecasts give
			// six rows.
			for (int i = 0; i < mountain.getForecasts().size(); ++i) {
				addTimePeriodToLayout(mountain, tl, mountain.getForecasts()
						.get(i));
			}
			layout.addView(tl);
		}
	}

	/**
	 * The header row shows the period name in bold white 20sp on gray; the detail row below holds
	 * the icon and the 16sp description on black.
	 */
	private void addTimePeriodToLayout(MountainWeather mountain,
			TableLayout tl, ForecastPeriod forecast) {
		TableRow tr = new TableRow(getContext());
		tr.setBackgroundColor(getResources().getColor(
				R.color.table_background_gray));
		TextView period = new TextView(getContext());
		period.setText(forecast.getName());

		period.setTextColor(Color.WHITE);
		period.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		period.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		period.setPadding(10, 3, 0, 0);
		tr.addView(period);
		tl.addView(tr);
		TableRow forecastRow = new TableRow(getContext());
		forecastRow.setBackgroundColor(Color.BLACK);
		TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// The 2-pixel bottom margin on the detail row leaves a gap between one period and the
		// next.
		tableRowParams.setMargins(0, 0, 0, 2);

		forecastRow.setLayoutParams(tableRowParams);

		ImageView currentSkyIcon = new ImageView(getContext());
		currentSkyIcon.setImageDrawable(getDrawableForIconId(forecast
				.getWeatherType()));
		LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpIcon.gravity = Gravity.CENTER_VERTICAL;
		lpIcon.leftMargin = 15;
		currentSkyIcon.setLayoutParams(lpIcon);
		ll.addView(currentSkyIcon);

		if (forecast.getWeatherType() == WeatherType.UNKNOWN) {
			// INVISIBLE rather than GONE keeps the icon's space, so the description stays in line
			// with the other rows.
			currentSkyIcon.setVisibility(View.INVISIBLE);
		}

		TextView forecastText = new TextView(getContext());
		forecastText.setText(forecast.getDescription());
		forecastText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		forecastText.setPadding(15, 3, 0, 3);
		forecastText.setTextColor(Color.WHITE);
		ll.addView(forecastText);

		ll.setLayoutParams(lp);
		forecastRow.addView(ll);
		tl.addView(forecastRow);

	}

	@Override
	public int getDefaultIconResourceId() {
		return R.drawable.ws_menu_icon_weather;
	}

	@Override
	public View createTabContent(String tag) {
		View view = null;
		// The first call for a tag inflates the layout and records its scroll view as that tab's
		// refreshable view; later calls return the same view.
		if (mTabLayouts.containsKey(tag)) {
			view = mTabLayouts.get(tag);
		} else {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			view = layoutInflater.inflate(
					R.layout.weather_mountain_weather_layout, null);
			mTabLayouts.put(tag, view);
			refreshViewMap.put(tag, view.findViewById(R.id.mountainweatherscrollview));
		}
		return view;
	}

	@Override
	public boolean isSupportPushToRefresh() {
		return true;
	}

	private void loadData() {
		// Pull to refresh uses the update URL registered under the mountain weather key, not the
		// URL given to the constructor.
		String url = getUpdateUrl(WeatherGenericViewController.MOUNTAIN_WEATHER_URL);
		// A null or empty URL starts no request, and the pull to refresh is completed at once.
		if (url != null && url.length() > 0) {
			feedUpdate(url);
		} else {
			onGetData();
		}
	}
	
	/**
	 * Called on success, on a network error and when there is no URL, so a started refresh is
	 * completed on each of these paths.
	 */
	private void onGetData() {
		if (mPullToRefreshAttacher != null) {
			mPullToRefreshAttacher.setRefreshComplete();
		}

	}

	@Override
	public void onRefreshStarted(View view) {
		loadData();

	}

	@Override
	public boolean isComplexLayout() {
		return false;
	}
	
	@Override
	public boolean isTabLiveBar(){
		if(mTabHost!=null){
			TabWidget tabw = mTabHost.getTabWidget();
			// Binding keeps at most one mountain, so after a bind the count is 0 or 1 and this
			// returns false.
			int tabCount = tabw.getTabCount();
			return tabCount > 1;
		}
		return false;
	}
	
	@Override
	public String getTabName() {
		return "WeatherLiveBarTab";
	}

	@Override
	public String getSelectedTabName() {
		// Null before any bind or when the report has no mountains.
		return mMountainName;
	}
}
