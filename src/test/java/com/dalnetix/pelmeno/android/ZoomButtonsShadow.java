/*
 * Stands in for ZoomButtonsController in tests: the enable setters do nothing, and setVisible only
 * records its value for isVisible to return.
 */
package com.dalnetix.pelmeno.android;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host shadow, no class of the app: Robolectric's own shadow skips ZoomButtonsController's
 * constructor, so osmdroid's MapView.setZoom would fail on the missing container.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow {

	/**
	 * Starts false, so isVisible is false until setVisible(true) is called.
	 */
	private boolean visible;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}
}
