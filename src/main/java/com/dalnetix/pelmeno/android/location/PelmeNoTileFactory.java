/*
 * Builds the app's map tile sources and holds the 17 to 19 zoom range that PelmeNoMapView also
 * reports. getTileSource makes a PelmeNoTileSource named by getTileSourceName for the given server
 * URL and tile size. getArchiveFileTileSource makes a PelmeNoArchiveTileSource with an empty base
 * URL that takes only the tile size from the source it is given.
 */
package com.dalnetix.pelmeno.android.location;

import android.util.Log;

import com.active.rtp.livepasslibrary.application.MainApp;

import org.osmdroid.tileprovider.tilesource.ITileSource;

public class PelmeNoTileFactory
{
    private static final String TAG = "PelmeNoTileFactory";
    public static final int MIN_ZOOM_LEVEL = 17;
    public static final int INITIAL_ZOOM = 18;
    public static final int MAX_ZOOM_LEVEL = 19;
	
    public static ITileSource getTileSource( String urlString
                                           , int numPixels )
    {
    	String vName = getTileSourceName();
    	Log.d(TAG, "GMap vName = " + vName);
    	Log.d(TAG, "urlString = " + urlString + ", numPixels = " + numPixels);
      // The name changes whenever the app version code does, so each version gets a distinct
      // source name.
      return new PelmeNoTileSource( vName
                                   , MIN_ZOOM_LEVEL
                                   , MAX_ZOOM_LEVEL
                                   , numPixels
                                   , ".png"
                                   , urlString );
    }

    /** The online tile source's name: the package name and the app version code. */
    public static String getTileSourceName()
    {
    	return MainApp.PACKAGE_NAME + "-v" + MainApp.getUniqueInstance().getAppVersionCode();
    }

    public static ITileSource getArchiveFileTileSource(ITileSource pTileSource)
	{
  	  // Named by the package alone, without the version suffix, so this name differs from the one
  	  // getTileSource uses.
  	  return new PelmeNoArchiveTileSource(MainApp.PACKAGE_NAME, 
  			  PelmeNoTileFactory.MIN_ZOOM_LEVEL, 
  			  PelmeNoTileFactory.MAX_ZOOM_LEVEL, 
  			  pTileSource.getTileSizePixels(), ".png", "");
	}
}
