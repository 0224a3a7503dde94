package com.dalnetix.pelmeno.android.runtracker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

public class RunMap extends MapView {
    BoundingBox bounds;
    boolean boundsInitialized = false;

    public RunMap(Context context, AttributeSet atts) { super(context, atts); }

    @Override
    public void onWindowFocusChanged(boolean boolHasWindowFocus){
        super.onWindowFocusChanged(boolHasWindowFocus);
        attemptToZoomReasonably();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        attemptToZoomReasonably();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        attemptToZoomReasonably();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            attemptToZoomReasonably();
        }
    }

    /**
     * Called from every layout, size, focus and visibility hook. It keeps recentring and rezooming
     * until the view has a span, so that zoomToSpan could fit the bounds, and then sets
     * boundsInitialized.
     */
    private void attemptToZoomReasonably() {
        if (!boundsInitialized && bounds != null) {
            Log.v("RunMap", "Setting bounds");
            double latspan = bounds.getLatitudeSpan();
            double longspan = bounds.getLongitudeSpan();
            Log.v("RunMap", "getLatitudeSpan:" + latspan);
            Log.v("RunMap", "getLongitudeSpan:" + longspan);
            getController().setCenter(bounds.getCenter());
            // zoomToSpan also returns false when the bounds already fit; only a view with no span yet
            // needs another try.
            boundsInitialized = zoomToSpan(latspan, longspan) || (getWidth() > 0 && getHeight() > 0);
            invalidate();
        }
    }


    /**
     * Returns the smallest n with 2^n > factor, or 0 when factor is below 1. For example, 3 gives
     * 2 and 4 gives 3.
     */
    public static int getNextSquareNumberAbove(double factor) {
        int out = 0;
        int cur = 1;
        int i = 1;
        while  (!(cur > factor))
        {
            out = i;
            cur *= 2;
            i++;
        }
        return out;
    }

    /**
     * Zoom so that the requested span fits the view.
     * @param reqLatSpan requested latitude span
     * @param reqLonSpan requested longitude span
     * @return whether the zoom level was changed
     */
    public boolean zoomToSpan(double reqLatSpan, double reqLonSpan) {
        boolean out = false;
        if (reqLatSpan <= 0 || reqLonSpan <= 0 ) {
            // we ignore invalid requests
            return false;  // nothing sane todo
        }

        BoundingBox bb = this.getBoundingBox();
        int curZoomLevel = this.getZoomLevel();

        double curLatSpan = bb.getLatitudeSpan();
        double curLonSpan = bb.getLongitudeSpan();
        // A view with no span yet leaves the zoom unchanged and returns false, so a later hook
        // tries again.
        if (curLatSpan > 0 && curLonSpan > 0) {
            double diffNeededLat = reqLatSpan / curLatSpan;
            double diffNeededLon = reqLonSpan / curLonSpan;
            double diffNeeded = Math.max(diffNeededLat, diffNeededLon);

            // Each zoom level halves the span. A ratio of 3 zooms out 2 levels, so the view grows
            // 4x.
            if (diffNeeded > 1) {
                this.getController().setZoom(curZoomLevel - getNextSquareNumberAbove(diffNeeded));
                out = true;
            } else if (diffNeeded < 0.5) {
                this.getController().setZoom(curZoomLevel + getNextSquareNumberAbove(1 / diffNeeded) - 1);
                out = true;
            }
        }
        return out;
    }
}
