/*
 * Shows the resort map in a live bar. loadLayout reads the resort's front door and bounding box,
 * builds an osmdroid MapView through initView, and starts LocationCacheService when no local tile
 * archive exists and the service is not already running. startTracking registers a GPS listener
 * that stores the latest fix and sets the signal icon. resetMapView then either centers on the
 * user, when the fix lies inside the resort box, or shows a pin at the front door. If initView
 * fails, mOsmv and mResortOverlay stay null, and the map methods check for that and return early.
 */
package com.dalnetix.pelmeno.android.location;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.active.rtp.livepasslibrary.R;
import com.active.rtp.livepasslibrary.application.MainApp;
import com.active.rtp.livepasslibrary.settings.PelmeNoCache;
import com.active.rtp.livepasslibrary.settings.app.HomeTile;
import com.dalnetix.pelmeno.android.LiveBar;
import com.dalnetix.pelmeno.android.LiveBarActivity;
import com.dalnetix.pelmeno.android.settings.LiveBarSetting;
import com.dalnetix.pelmeno.android.settings.ResortGPSInfo;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.modules.PelmeNoMapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class LocationLiveBar extends LiveBar {
	private static final String TAG = "LocationLiveBar";

	/**
	 * Created lazily and reused, so startTracking and stopTracking pass the same instance and
	 * removeUpdates unregisters what was registered.
	 */
	private LocationListener mLocationListener = null;

	private MapView mOsmv;
	private IMapController mMapController;
	/**
	 * Position of the resort pin and the map center whenever the user is not located inside the
	 * resort.
	 */
	private GeoPoint mFrontDoor;
	private CustomItemizedOverlayWithFocus<OverlayItem> mResortOverlay;
	/**
	 * Latest GPS fix; it stays null until the listener gets its first location.
	 */
	private GeoPoint mCurrentGeoPoint;
	/**
	 * Corners of the latitude/longitude rectangle that currentlyInResort tests against, with
	 * bounds inclusive.
	 */
	private GeoPoint mBottomLeftResortBound, mTopRightResortBound;
	private MyLocationNewOverlay mLocationOverlay;

	private View mTopBar;

	LinearLayout topLayout;
	RelativeLayout mapButtons;
	ImageView gpsSignalStrengthIcon;
	/**
	 * Drawable resource id that changeGpsIcon applies to gpsSignalStrengthIcon.
	 */
	private int mGpsSignalIcon;

	ResortGPSInfo mResortGpsInfo;

	public LocationLiveBar(Context context, LiveBarSetting setting, int layout,
			HomeTile tile) {
		super(context, setting, layout, tile);
	}

	@Override
	public void onParentDestroy(LiveBarActivity parent) {
		stopTracking(PelmeNoCache.sharedCache().getLocationManager());
		super.onParentDestroy(parent);
	}

	@Override
	protected View loadLayout(Context context, int layout) {
		View view = super.loadLayout(context, layout);

		// Must come before initView, which reads mResortGpsInfo and mFrontDoor.
		retrieveGpsInfo();

		topLayout = (LinearLayout) view.findViewById(R.id.location_top);

		// gps_location_buttons layout
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then added to topLayout, so it comes before the map view
		// that initView adds later.
		mapButtons = (RelativeLayout) inflater.inflate(
				R.layout.gps_location_buttons, null);
		topLayout.addView(mapButtons);
		mapButtons.setVisibility(View.GONE);

		// Header layout
		mTopBar = topLayout.findViewById(R.id.maximizedHeader);
		TextView headerText = (TextView) mTopBar.findViewById(R.id.title_text);
		headerText.setText(liveBarSetting.getDisplayName());
		ImageButton minimizeButton = (ImageButton) mTopBar
				.findViewById(R.id.minimizeButton);
		minimizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LiveBarActivity) getContext()).doMinimize();
			}
		});

		gpsSignalStrengthIcon = (ImageView) mapButtons
				.findViewById(R.id.gps_signal_strength_image);

		initView();

		Log.d(TAG, "Checking if should start service");
		// Tiles are prefetched only when no archive file is on the device. The running check
		// avoids queueing a second refresh, because startService on a running IntentService queues
		// another intent.
		if (!PelmeNoMapTileFileArchiveProvider.hasArchiveFile()) {
			Intent i = new Intent(getContext(), LocationCacheService.class);
			i.setAction(LocationCacheService.ACTION_REFRESH_DATA);

			Log.d(TAG, "Checking if service already running");
			if (!isCacheServiceRunning()) {
				Log.d(TAG, "starting service...");
				getContext().startService(i);
			}
		}
		resetMapView();
		// The bar starts minimized: header hidden and map buttons shown.
		mTopBar.setVisibility(View.GONE);
		mapButtons.setVisibility(View.VISIBLE);
		// With no map (initView failed) there is nothing more to set up.
		if (mOsmv == null) {
			return view;
		}
		mOsmv.invalidate();
		// Turns off the zoom controls that initView switched on.
		mOsmv.setBuiltInZoomControls(false);

		return view;
	}

	public void initView() {
		// Fixed at 128 here; unlike LocationCacheService, this does not read the height from the
		// server's TileMap.
		int tileSize = 128;

		try {

			String mapUrl = PelmeNoCache.sharedCache().getAppSettings()
					.getMapServerBaseURL();

			// Same resource lookup as LocationCacheService, so both build the tile source from the
			// same URL.
			if (mResortGpsInfo.getMapDBPrefix() != null) {
				Log.d(TAG, "tilesource: tile_source_url_"
						+ mResortGpsInfo.getMapDBPrefix());
				int id = getResources().getIdentifier(
						"tile_source_url_" + mResortGpsInfo.getMapDBPrefix(),
						"string", MainApp.PACKAGE_NAME);
				if (id > 0) {
					mapUrl += getResources().getString(id);
				}
				Log.d(TAG, "id: " + id);
				Log.d(TAG, "url: " + mapUrl);
			}

			Log.d(TAG, "url=" + mapUrl);
			ITileSource tileSource = PelmeNoTileFactory.getTileSource(mapUrl,
					tileSize);

			mOsmv = new MapView(context);

			mOsmv.setTileSource(tileSource);
			mOsmv.setBuiltInZoomControls(true);
			mOsmv.setMultiTouchControls(true);

			mOsmv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			topLayout.addView(mOsmv);

			mMapController = mOsmv.getController();

			// The location overlay is added before the resort overlay; locateUser and
			// showAsIfInResort enable one of the two at a time.
			mLocationOverlay = new MyLocationNewOverlay(mOsmv);
			mOsmv.getOverlays().add(mLocationOverlay);

			String description = context
					.getString(R.string.could_be_at_resort)
					+ " "
					+ context.getString(R.string.resort_name);

			// The only item in mResortOverlay, so index 0 in showAsIfInResort always refers to
			// this front-door pin.
			OverlayItem overlayItem = new OverlayItem(
					getContext().getString(R.string.you), description,
					mFrontDoor);
			Drawable marker = context.getResources().getDrawable(
					R.drawable.gps_google_pin);
			int markerWidth = marker.getIntrinsicWidth() / 2;
			int markerHeight = marker.getIntrinsicHeight();
			Log.d(TAG, "marker bounds: x= " + markerWidth + " y= "
					+ markerHeight);
			overlayItem.setMarker(marker);
			overlayItem.setMarkerHotspot(null);

			mResortOverlay = new CustomItemizedOverlayWithFocus<OverlayItem>(
					marker);
			mResortOverlay.addOverlay(overlayItem);
			mResortOverlay.setFocusItemsOnTap(true);
			mOsmv.getOverlays().add(mResortOverlay);

			// With no fix yet, this centers on the front door; the zoom is set after the center.
			resetMapView();

			mOsmv.getController().setZoom(PelmeNoTileFactory.INITIAL_ZOOM);

			setUpMapButtons(mapButtons);
		} catch (IllegalArgumentException e) {
			// The bar then shows no map, and its map calls skip what was not built.
			Log.e(TAG, "map setup failed", e);
		}
	}

	private boolean isCacheServiceRunning() {

		ActivityManager manager = (ActivityManager) getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for the whole list; services are matched by their fully qualified
		// class name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			Log.d(TAG, "Running Service:" + service.service.getClassName());
			if (LocationCacheService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no fix, or a fix outside the bounds, the front-door pin is shown instead. With no map
	 * (initView failed) it does nothing.
	 */
	private void resetMapView() {
		// Without this guard, the overlay calls below would fail when initView did not build the
		// map.
		if (mResortOverlay == null) {
			return;
		}
		// check if currentGeoPoint is initialized and it is in bound otherwise
		// set center to frontDoor
		if (mCurrentGeoPoint != null && currentlyInResort()) {
			locateUser();
		} else {
			showAsIfInResort();
		}
	}

	/**
	 * Reads the settings once. currentlyInResort assumes bottomLeft has the lower latitude and
	 * longitude and topRight the higher ones.
	 */
	private void retrieveGpsInfo() {
		mResortGpsInfo = PelmeNoCache.sharedCache().getAppSettings()
				.getResortGpsInfo();

		// retrieve frontDoor
		mFrontDoor = new GeoPoint(mResortGpsInfo.getFrontDoorGPS()
				.getLatitude(), mResortGpsInfo.getFrontDoorGPS().getLongitude());
		mBottomLeftResortBound = new GeoPoint(mResortGpsInfo.getBottomLeft()
				.getLatitude(), mResortGpsInfo.getBottomLeft().getLongitude());
		mTopRightResortBound = new GeoPoint(mResortGpsInfo.getTopRight()
				.getLatitude(), mResortGpsInfo.getTopRight().getLongitude());
	}

	// Centers the maps on the current location.
	private void locateUser() {
		if (mResortOverlay == null) {
			return;
		}
		// Hides the pin and shows the live location overlay. Follow mode is off, so the map
		// centers once and the user can then pan freely.
		if ( mCurrentGeoPoint != null ) {
			mResortOverlay.setEnabled(false);
			mLocationOverlay.setEnabled(true);
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.disableFollowLocation();
			mMapController.setCenter(mCurrentGeoPoint);
		} else {
			mLocationOverlay.disableMyLocation();
			showAsIfInResort();
		}
	}

	/**
	 * The test is inclusive on all four edges. Example with latitude 10..11 and longitude 20..21:
	 * the point (10.5, 21.0) is inside, and (10.5, 21.2) gives inX false and so is outside. With
	 * no fix, it turns off the location overlay's tracking and returns false.
	 */
	private boolean currentlyInResort() {
		boolean result = true;

		if (mCurrentGeoPoint != null) {
			Log.d(TAG, "mCurrentGeoPoint.getLatitude()="
					+ mCurrentGeoPoint.getLatitude());
			Log.d(TAG,
					"mTopRightResortBound.getLatitude()="
							+ mTopRightResortBound.getLatitude());
			Log.d(TAG,
					"mBottomLeftResortBound.getLatitude()="
							+ mBottomLeftResortBound.getLatitude());
			boolean inY = mCurrentGeoPoint.getLatitude() <= mTopRightResortBound
					.getLatitude()
					&& mCurrentGeoPoint.getLatitude() >= mBottomLeftResortBound
							.getLatitude();
			Log.d(TAG, "inY=" + inY);

			Log.d(TAG, "mCurrentGeoPoint.getLongitude()="
					+ mCurrentGeoPoint.getLongitude());
			Log.d(TAG,
					"mTopRightResortBound.getLongitude()="
							+ mTopRightResortBound.getLongitude());
			Log.d(TAG,
					"mBottomLeftResortBound.getLongitude()="
							+ mBottomLeftResortBound.getLongitude());
			boolean inX = mCurrentGeoPoint.getLongitude() <= mTopRightResortBound
					.getLongitude()
					&& mCurrentGeoPoint.getLongitude() >= mBottomLeftResortBound
							.getLongitude();
			Log.d(TAG, "inX=" + inX);

			result = inY && inX;
		} else {
			mLocationOverlay.disableMyLocation();
			result = false;
		}
		return result;
	}

	private void showAsIfInResort() {
		// draw the google pin on the frontdoor
		mLocationOverlay.setEnabled(false);
		mLocationOverlay.disableMyLocation();
		mResortOverlay.setEnabled(true);
		// Focuses the single front-door item so its description is shown.
		mResortOverlay.setFocusedItem(0);
		mMapController.setCenter(mFrontDoor);
	}

	private void setUpMapButtons(View v) {
		ImageButton myLocationButton = (ImageButton) v
				.findViewById(R.id.locate_me);
		myLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetMapView();
			}
		});
	}

	/**
	 * Sets the icon from accuracy in meters: above 300 is red, below 50 is green, and 50 to 300
	 * inclusive is yellow. For example, 120 gives yellow and 301 gives red. A disabled GPS
	 * provider gives red whatever the accuracy, and a null location changes nothing.
	 */
	private void checkGpsSignalStrength(Location location) {

		if (location != null) {
			LocationManager locMan = (LocationManager) getContext()
					.getSystemService(Context.LOCATION_SERVICE);

			if (!locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				mGpsSignalIcon = R.drawable.gps_gpsred;
				changeGpsIcon();
			} else {
				final float accuracy = location.getAccuracy();

				// accuracy values in meters
				if (accuracy > 300) {
					mGpsSignalIcon = R.drawable.gps_gpsred;
					changeGpsIcon();
				} else if (accuracy < 50) {
					mGpsSignalIcon = R.drawable.gps_gpsgreen;
					changeGpsIcon();
				} else {
					mGpsSignalIcon = R.drawable.gps_gpsyellow;
					changeGpsIcon();
				}
			}
		}
	}

	/**
	 * Sets the icon from the satellite count: 1 to 4 is red, 5 to 8 yellow, and 9 or more green. A
	 * count of 0 or less leaves the icon unchanged unless GPS is disabled.
	 */
	private void checkGpsSignalStrength(int numSatellitesUsed) {
		LocationManager locMan = (LocationManager) getContext()
				.getSystemService(Context.LOCATION_SERVICE);

		if (!locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mGpsSignalIcon = R.drawable.gps_gpsred;
			changeGpsIcon();
		} else if (numSatellitesUsed >= 1) {
			if (numSatellitesUsed <= 4) {
				// set signal strength red
				mGpsSignalIcon = R.drawable.gps_gpsred;
				changeGpsIcon();
			} else if (numSatellitesUsed <= 8) {
				// set signal strength yellow
				mGpsSignalIcon = R.drawable.gps_gpsyellow;
				changeGpsIcon();
			} else {
				// set signal strength green
				mGpsSignalIcon = R.drawable.gps_gpsgreen;
				changeGpsIcon();
			}
		}
	}

	private void changeGpsIcon() {
		gpsSignalStrengthIcon.setImageResource(mGpsSignalIcon);
	}

	public LocationListener getLocationListener() {
		if (mLocationListener == null) {
			mLocationListener = new RTPLocationListener();
		}
		return mLocationListener;
	}

	@Override
	public boolean transitionToMaximized() {
		resetMapView();
		// Maximized shows both the header and the buttons; minimized hides both, unlike the
		// initial state set in loadLayout.
		mTopBar.setVisibility(View.VISIBLE);
		mapButtons.setVisibility(View.VISIBLE);
		if (mOsmv != null) {
			mOsmv.invalidate();
		}
		return super.transitionToMaximized();
	}

	@Override
	public boolean transitionToMinimized() {
		resetMapView();
		mTopBar.setVisibility(View.GONE);
		mapButtons.setVisibility(View.GONE);
		if (mOsmv != null) {
			mOsmv.invalidate();
		}
		return super.transitionToMinimized();
	}

	@Override
	public int getDefaultIconResourceId() {
		return R.drawable.gps_menu_icon_map;
	}

	private class RTPLocationListener implements LocationListener {

		/**
		 * Starts false, so the first fix inside the resort centers the map.
		 */
		boolean lastTimeInResort = false;

		@Override
		public void onLocationChanged(Location location) {
			mCurrentGeoPoint = new GeoPoint(location);
			checkGpsSignalStrength(location);

			boolean hasEnteredResort = currentlyInResort();

			// only call when "we have just entered"
			if (hasEnteredResort) {
				if (!lastTimeInResort) {
					lastTimeInResort = true;
					locateUser();
				}
			}
			else {
				lastTimeInResort = false;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Only the GPS provider affects the icon; enabling it gives yellow until the next fix
			// sets the color from accuracy.
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				// set signal strength red
				mGpsSignalIcon = R.drawable.gps_gpsred;
				changeGpsIcon();
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				// set signal strength yellow
				mGpsSignalIcon = R.drawable.gps_gpsyellow;
				changeGpsIcon();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				// AVAILABLE falls to default and leaves the icon as it is.
				switch (status) {
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					// set signal strength red
					mGpsSignalIcon = R.drawable.gps_gpsred;
					changeGpsIcon();
					break;
				case LocationProvider.OUT_OF_SERVICE:
					// set signal strength red
					mGpsSignalIcon = R.drawable.gps_gpsred;
					changeGpsIcon();
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void stopTracking(LocationManager locationManager) {
		// If called before startTracking, this creates a listener only to remove it.
		// mLocationOverlay is null when initView failed.
		locationManager.removeUpdates(getLocationListener());
		if (mLocationOverlay != null) {
			mLocationOverlay.disableMyLocation();
		}
		super.stopTracking(locationManager);
	}

	@Override
	public void startTracking(LocationManager locationManager) {
		// A minimum time and distance of 0 asks for every GPS update, and each one goes through
		// onLocationChanged.
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0,
				getLocationListener());
		super.startTracking(locationManager);
	}

	@Override
	public boolean isTabLiveBar() {
		return false;
	}

	@Override
	public String getTabName() {
		return null;
	}

	@Override
	public String getSelectedTabName() {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Slide touch mode on the parent activity is on while this bar is resumed, and onPause
		// turns it off again.
		if (getFragment().getParentActivity() != null) {
			getFragment().getParentActivity().setSlideTouchMode(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getFragment().getParentActivity() != null) {
			getFragment().getParentActivity().setSlideTouchMode(false);
		}
	}

}
