/*
 * MapView that ignores all touch input until setMapTouchEnabled(true) and limits zoom to
 * PelmeNoTileFactory's 17 to 19 range.
 */
package com.dalnetix.pelmeno.android.location;

import android.content.Context;
import android.view.MotionEvent;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class PelmeNoMapView
  extends MapView{
    private static final String TAG = "PelmeNoMapView";
	private boolean mapTouchEnabled;

  public PelmeNoMapView( Context context
                        , MapTileProviderBase aTileProvider )
  {
    super( context, aTileProvider );
  }

  @Override
  public boolean dispatchTouchEvent( final MotionEvent ev )
  {
    // Returning false drops the whole gesture; since the flag starts false, touch is off until
    // enabled.
    return isMapTouchEnabled()
      ? super.dispatchTouchEvent( ev )
      : false; 
  }

  public void setMapTouchEnabled(boolean mapTouchEnabled) {
	this.mapTouchEnabled = mapTouchEnabled;
  }
  
  public boolean isMapTouchEnabled() {
    return mapTouchEnabled;
  }
  
  /**
   * With the fixed range, zoom 19 cannot zoom in further and zoom 17 cannot zoom out.
   */
  public boolean canZoomIn() {
    return getZoomLevel() < getMaxZoomLevel();
  }

  public boolean canZoomOut() {
    return getZoomLevel() > getMinZoomLevel();
  }

  @Override
  public int getMaxZoomLevel() {
	return PelmeNoTileFactory.MAX_ZOOM_LEVEL;
  }
  
  @Override
  public int getMinZoomLevel() {
    return PelmeNoTileFactory.MIN_ZOOM_LEVEL;
  }
}
