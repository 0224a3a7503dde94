/*
 * Builds the tile provider for the resort map on the background worker thread that IntentService
 * gives each intent, and does so only when started with ACTION_REFRESH_DATA. The map URL is the
 * app's map server base URL plus an optional string resource picked by the resort's map prefix.
 * The service reads a TileMap XML from that URL to learn the tile height, then makes a tile source
 * and a cache tile provider from the URL and that size. Any other action, or a null intent, does
 * nothing.
 */
package com.dalnetix.pelmeno.android.location;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.active.rtp.livepasslibrary.settings.PelmeNoCache;
import com.active.rtp.livepasslibrary.application.MainApp;
import com.dalnetix.pelmeno.android.URLConnector;
import com.dalnetix.pelmeno.android.settings.ResortGPSInfo;
import com.dalnetix.pelmeno.location.xml.TileMap;

import java.io.IOException;
import java.io.InputStream;

import org.osmdroid.tileprovider.modules.PelmeNoCacheTileProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LocationCacheService extends IntentService {

	private static final String TAG = "LocationCacheService";

	/**
	 * Class name joined straight to "refreshData" with no separator; senders must set exactly this
	 * action or the intent is ignored.
	 */
	public static final String ACTION_REFRESH_DATA = LocationCacheService.class
			.getName() + "refreshData";

	/**
	 * Replaced on each successful refresh; if building fails, the earlier provider is kept.
	 */
	PelmeNoCacheTileProvider mPelmeNoCacheTileProvider;

	public LocationCacheService() {
		super("LocationCacheService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		// Overrides IntentService's default return so the system restarts the service after its
		// process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");
		// A sticky restart after the process was killed delivers a null intent.
		String action = intent != null ? intent.getAction() : null;
		Log.d(TAG, "action=" + action);

		boolean isRefreshData = ACTION_REFRESH_DATA.equals(action);

		try {
			if (isRefreshData) {
				// Fallback size, kept when the TileMap cannot be fetched or parsed or has no
				// height.
				int tileSize = 128;

				ResortGPSInfo resortInfo = PelmeNoCache.sharedCache()
						.getAppSettings().getResortGpsInfo();

				String mapUrl = PelmeNoCache.sharedCache().getAppSettings()
						.getMapServerBaseURL();

				if (resortInfo.getMapDBPrefix() != null) {
					Log.d(TAG,
							"tilesource: tile_source_url_"
									+ resortInfo.getMapDBPrefix());
					// For prefix P the resource looked up is "tile_source_url_P"; getIdentifier
					// returns 0 when it is absent, so the base URL is used unchanged.
					int id = getResources().getIdentifier(
							"tile_source_url_" + resortInfo.getMapDBPrefix(),
							"string", MainApp.PACKAGE_NAME);
					if (id > 0) {
						mapUrl += getResources().getString(id);
					}
					Log.d(TAG, "id: " + id);
					Log.d(TAG, "url: " + mapUrl);
				}

				// load map info from server.
				InputStream in = null;
				try {
					Serializer serializer = new Persister();

					in = URLConnector.getInputStream(getBaseContext(), mapUrl);
					// A TileMap with no tile format throws NullPointerException here, which is
					// caught below.
					TileMap tileMap = serializer.read(TileMap.class, in);
					if (tileMap.getTileFormat().getHeight() != null) {
						tileSize = tileMap.getTileFormat().getHeight();
					}
					Log.d(TAG,
							"tileMap.getTileFormat().getHeight()="
									+ tileMap.getTileFormat().getHeight()
									+ " numPixels=" + tileSize);

				} catch (IOException e) {
					// Every failure only logs, so the tile source is still built with the default
					// 128.
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					StreamUtils.closeStream(in);
				}

				Log.d(TAG, "url=" + mapUrl);
				// An IllegalArgumentException from here or from the provider constructor reaches
				// the outer catch and leaves mPelmeNoCacheTileProvider unchanged.
				ITileSource tileSource = PelmeNoTileFactory.getTileSource(
						mapUrl, tileSize);

				mPelmeNoCacheTileProvider = new PelmeNoCacheTileProvider(
						MainApp.context, tileSource);
			}

		} catch (IllegalArgumentException e) {
			Log.e(TAG, "no tile provider built", e);
		}

	}

}
