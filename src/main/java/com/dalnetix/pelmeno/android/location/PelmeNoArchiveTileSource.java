/*
 * Online tile source whose getTileURLString builds base URL plus zoom/x/y and the configured
 * ending, keeping osmdroid's own zoom and y index. The other overrides only log and defer to
 * osmdroid's base class.
 */
package com.dalnetix.pelmeno.android.location;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class PelmeNoArchiveTileSource extends OnlineTileSourceBase {

	private static final String TAG = "LPArchiveTileSource";
	
	@Override
	public Drawable getDrawable(InputStream aFileInputStream)
			throws BitmapTileSourceBase.LowMemoryException {
		Log.d(TAG, "getDrawable:" + aFileInputStream.getClass());
		return super.getDrawable(aFileInputStream);
	}

	@Override
	public Drawable getDrawable(String aFilePath)
			throws BitmapTileSourceBase.LowMemoryException {
		Log.d(TAG, "getDrawable:" + aFilePath);
		return super.getDrawable(aFilePath);
	}

	/**
	 * Package-private, so instances come from this package, such as
	 * PelmeNoTileFactory.getArchiveFileTileSource.
	 */
	PelmeNoArchiveTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel,
			int aTileSizePixels, String aImageFilenameEnding, String ...aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding, aBaseUrl);
		
		Log.d(TAG, "PelmeNoArchiveTileSource()");
	}

	@Override
	public String getTileRelativeFilenameString(final MapTile tile) {
		String rval = super.getTileRelativeFilenameString(tile);
		Log.d(TAG, "GMap getTileRelativeFilenameString: " + rval);
		return rval;
	}

	@Override
	public String getTileURLString(MapTile aTile) {
		// With the empty base URL that PelmeNoTileFactory passes, zoom 18, x 5, y 7 and ".png"
		// give the relative path "18/5/7.png".
		String rval =   getBaseUrl() + aTile.getZoomLevel()
			+ "/" + aTile.getX() + "/" + aTile.getY() + mImageFilenameEnding;
		Log.d(TAG, "GMap getTileURLString: " + rval);
		
		return rval;
	}
}
