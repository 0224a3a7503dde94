/*
 * Online tile source for a TMS-style server: getTileURLString flips the y index and lowers the
 * zoom by one before building base/zoom/x/y.png. The drawable and filename overrides only log and
 * defer to osmdroid's base class.
 */
package com.dalnetix.pelmeno.android.location;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class PelmeNoTileSource 
	extends OnlineTileSourceBase
{
	private static final String TAG = "PelmeNoTileSource";

	@Override
    public Drawable getDrawable(InputStream aFileInputStream)
        throws BitmapTileSourceBase.LowMemoryException
    {
      return super.getDrawable(aFileInputStream);
    }

  @Override
  public Drawable getDrawable(String aFilePath)
      throws BitmapTileSourceBase.LowMemoryException
  {
    Log.d(TAG, "getDrawable:" + aFilePath);
    return super.getDrawable(aFilePath);
  }

  /**
   * Package-private, so instances come from this package, such as
   * PelmeNoTileFactory.getTileSource.
   */
  PelmeNoTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel,
                     int aTileSizePixels, String aImageFilenameEnding, String ...aBaseUrl)
  {
    super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
          aImageFilenameEnding, aBaseUrl);

    Log.d(TAG, "PelmeNoTileSource");
  }

  @Override
  public String getTileRelativeFilenameString(final MapTile tile)
  {
    String rval = super.getTileRelativeFilenameString(tile);
    Log.d(TAG, "GMap getTileRelativeFilenameString: " + rval);
    return rval;
	}

	@Override
	public String getTileURLString(final MapTile aTile)
  { 
	  Log.d(TAG, "MapTile: " + aTile);
          // flip Y to the TMS tile scheme
          // TMS counts rows from the bottom: y' = 2^z − 1 − y. Example: z 18, y 100 gives 262143 −
          // 100 = 262043.
          double expZoom = Math.pow(2, aTile.getZoomLevel());
          int convertY = (int)(expZoom - 1 - aTile.getY());
          // The server path uses one zoom level less than osmdroid, and the ending is always
          // ".png" whatever ending the constructor received: zoom 18, x 5 and y 100 with base
          // "tiles/" give "tiles/17/5/262043.png".
          String url = getBaseUrl() + (aTile.getZoomLevel()-1)
            + "/" + aTile.getX() + "/" + convertY + ".png";

    Log.d(TAG, "getTileURLString: " + url);
    return url;
	}
}
