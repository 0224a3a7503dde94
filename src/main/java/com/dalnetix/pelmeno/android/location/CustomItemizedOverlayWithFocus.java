/*
 * Map overlay for osmdroid that keeps its own list of items and can mark one of them, by index, as
 * focused. While the base class draws, onDrawItem skips the focused item and records its screen
 * position; draw then paints a rounded box with the item's title and word-wrapped snippet above
 * that point and the focused marker on top. Items are added through addOverlay, which repopulates
 * the base class from the list.
 */
package com.dalnetix.pelmeno.android.location;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class CustomItemizedOverlayWithFocus<T extends OverlayItem> extends ItemizedOverlay<T> 
{

	protected static final Point DEFAULTMARKER_FOCUSED_HOTSPOT;
	protected static final int DEFAULTMARKER_BACKGROUNDCOLOR;

	public static final int DESCRIPTION_BOX_CORNERWIDTH = 8;
	public static final int DESCRIPTION_BOX_PADDING = 8;
	/**
	 * Widest a description line or the box text may be, in pixels; both the wrapping loop in draw
	 * and the final box width use it.
	 */
	protected static final int DESCRIPTION_MAXWIDTH = 200;
	public static final int DESCRIPTION_LINE_HEIGHT = 16;
	public static final int LINE_PADDING = 3;
	public static final int DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT = 2;

	static {
		DEFAULTMARKER_FOCUSED_HOTSPOT = new Point(10, 19);
		DEFAULTMARKER_BACKGROUNDCOLOR = Color.WHITE;
	}

	/** coordinates the focused item should be drawn at. */
	private final Point mFocusedScreenCoords = new Point();

	private ArrayList<T> mOverlays = new ArrayList<T>();
	/**
	 * Integer.MIN_VALUE means no focus; any other value must be a valid item index, since draw
	 * fetches it with getItem.
	 */
	protected int mFocusedItemIndex;
	protected boolean mFocusItemsOnTap;
	protected final int mMarkerFocusedBackgroundColor;
	protected final Paint mMarkerBackgroundPaint;
	protected final Paint mDescriptionPaint;
	protected final Paint mTitlePaint;

	/**
	 * Shown in place of a missing title or snippet.
	 */
	private final String UNKNOWN = "UNKNOWN";

	public CustomItemizedOverlayWithFocus(final Drawable pDefaultMarker) {
		super(pDefaultMarker);

		this.mMarkerFocusedBackgroundColor = DEFAULTMARKER_BACKGROUNDCOLOR;

		this.mMarkerBackgroundPaint = new Paint();

		this.mDescriptionPaint = new Paint();
		this.mDescriptionPaint.setAntiAlias(true);
		this.mDescriptionPaint.setTextSize(16.0F);

		this.mTitlePaint = new Paint();
		this.mTitlePaint.setFakeBoldText(true);
		this.mTitlePaint.setAntiAlias(true);
		this.mTitlePaint.setTextSize(16.0F);

		// Starts with no item focused.
		this.unSetFocusedItem();
	}

	public void addOverlay(final T pOverlay) {
		this.mOverlays.add(pOverlay);
		// populate makes the base class rebuild its items through size and createItem, so each
		// added item is picked up on the next draw.
		this.populate();
	}

	public void setFocusedItem(final int pIndex) {
		this.mFocusedItemIndex = pIndex;
	}

	public void unSetFocusedItem() {
		this.mFocusedItemIndex = Integer.MIN_VALUE;
	}

	public void setFocusItemsOnTap(final boolean doit) {
		this.mFocusItemsOnTap = doit;
	}

	@Override
	public T createItem(final int index) {
		return this.mOverlays.get(index);
	}

	@Override
	public int size() {
		return this.mOverlays.size();
	}

	@Override
	public boolean onSnapToItem(final int x, final int y, final Point snapPoint, final IMapView mapView) {
		// Tapping never snaps to an item.
		return false;
	}

	@Override
	protected void onDrawItem(final Canvas c, final T item, final Point curScreenCoords, final float aMapOrientation) {
		// The focused item is not drawn here; its position is saved so draw can paint it last,
		// above the description box, which works because draw calls super.draw before reading the
		// coordinates.
		if (this.mFocusedItemIndex != Integer.MIN_VALUE && this.getItem(this.mFocusedItemIndex) == item) {
			this.mFocusedScreenCoords.set(curScreenCoords.x, curScreenCoords.y);
		} else {
			super.onDrawItem(c, item, curScreenCoords, aMapOrientation);
		}
	}

	@Override
	public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
		super.draw(c, mapView, shadow);

		// draw the focused item last, so it will be on top
		if (this.mFocusedItemIndex != Integer.MIN_VALUE) {
			final T focusedItem = this.getItem(this.mFocusedItemIndex);
			Drawable markerFocusedBase = focusedItem.getMarker(OverlayItem.ITEM_STATE_FOCUSED_MASK);
			markerFocusedBase = (markerFocusedBase != null) ? markerFocusedBase : getDefaultMarker(OverlayItem.ITEM_STATE_FOCUSED_MASK);
			final int markerFocusedWidth = markerFocusedBase.getIntrinsicWidth();
			final int markerFocusedHeight = markerFocusedBase.getIntrinsicHeight();
			// Places the marker centered on the recorded screen point.
			final int left = mFocusedScreenCoords.x - markerFocusedBase.getBounds().width() / 2;
			final int right = left + markerFocusedWidth;
			final int top = mFocusedScreenCoords.y - markerFocusedBase.getBounds().height() / 2;
			final int bottom = top + markerFocusedHeight;
			markerFocusedBase.setBounds(left, top, right, bottom);		

			final String itemTitle = (focusedItem.getTitle() == null) ? UNKNOWN : focusedItem.getTitle();
			final String itemDescription = (focusedItem.getSnippet() == null) ? UNKNOWN : focusedItem.getSnippet();	
			int curLineWidth = 0;
			int lastStop = 0;
			int textWidthSoFar = 0;
			int i = 0;
			int lastwhitespace = 0;
			// One measured width per character, used to wrap the snippet into lines no wider than
			// DESCRIPTION_MAXWIDTH.
			final float[] widths = new float[itemDescription.length()];
			String substring;
			this.mDescriptionPaint.getTextWidths(itemDescription, widths);
			final StringBuilder sb = new StringBuilder();
			for (i = 0; i < widths.length; i++) {
				// Any non-letter, including digits and punctuation, counts as a possible break
				// point.
				if (!Character.isLetter(itemDescription.charAt(i)))
					lastwhitespace = i;

				// An explicit newline ends the current line; the newline itself starts the next
				// segment, and the split below separates the two.
				if (itemDescription.charAt(i) == '\n') {
					sb.append(itemDescription.subSequence(lastStop, i));
					lastStop = i;
					textWidthSoFar = Math.max(textWidthSoFar, curLineWidth);
					curLineWidth = 0;
				}
				final float charwidth = widths[i];
				// When this character would push the line past the limit, the line is cut at the
				// last break point, or one character back if no break point lies after the line
				// start, and scanning continues from the cut.
				if (curLineWidth + charwidth > DESCRIPTION_MAXWIDTH) {
					if (lastStop == lastwhitespace)
						i--;
					else
						i = lastwhitespace;

					sb.append(itemDescription.subSequence(lastStop, i));
					sb.append('\n');
					lastStop = i;
					textWidthSoFar = Math.max(textWidthSoFar, curLineWidth);
					curLineWidth = 0;
				}
				curLineWidth += charwidth;
			}
			// The text after the last cut is measured with measureText and appended as the final
			// line.
			if (i != lastStop) {
				substring = itemDescription.substring(lastStop, i);
				textWidthSoFar = Math.max(textWidthSoFar, (int) this.mDescriptionPaint.measureText(substring));
				sb.append(substring);
			}
			final String[] lines = sb.toString().split("\n");

			// Box width is the widest line or the title, capped at 200 px; a longer title is not
			// wrapped.
			textWidthSoFar = Math.max(textWidthSoFar, (int) this.mTitlePaint.measureText(itemTitle));
			textWidthSoFar = Math.min(textWidthSoFar, DESCRIPTION_MAXWIDTH);
			// Centers the box over the marker: with a 20 px marker and 100 px of text the box
			// starts 50 + 8 − 10 = 48 px left of the marker's left edge and is 116 px wide.
			final int descBoxLeft = left - textWidthSoFar / 2 - DESCRIPTION_BOX_PADDING + markerFocusedWidth / 2;
			final int descBoxRight = descBoxLeft + textWidthSoFar + 2 * DESCRIPTION_BOX_PADDING;
			final int descBoxBottom = top;
			// The height covers every line plus one for the title, the title's extra 2 px and
			// padding above and below: two lines give 2 + 3 × 16 + 2 × 8 = 66 px, with the box
			// bottom on the marker's top edge.
			final int descBoxTop = descBoxBottom - DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT - (lines.length + 1) * DESCRIPTION_LINE_HEIGHT - 2 * DESCRIPTION_BOX_PADDING;
			this.mMarkerBackgroundPaint.setColor(Color.BLACK);
			// The first rectangle is one pixel larger on every side and the second is drawn over
			// it, leaving a one-pixel rim.
			c.drawRoundRect(new RectF(descBoxLeft - 1, descBoxTop - 1, descBoxRight + 1, descBoxBottom + 1), DESCRIPTION_BOX_CORNERWIDTH, DESCRIPTION_BOX_CORNERWIDTH, this.mDescriptionPaint);
			this.mMarkerBackgroundPaint.setColor(this.mMarkerFocusedBackgroundColor);
			c.drawRoundRect(new RectF(descBoxLeft, descBoxTop, descBoxRight, descBoxBottom), DESCRIPTION_BOX_CORNERWIDTH, DESCRIPTION_BOX_CORNERWIDTH, this.mMarkerBackgroundPaint);
			int descTextLineBottom = descBoxBottom - DESCRIPTION_BOX_PADDING;
			final int descTextLineLeft = descBoxLeft + DESCRIPTION_BOX_PADDING;
			final int len = lines.length;
			// Lines are drawn from the bottom up, each 19 px (16 + 3) above the last, and the
			// title goes above the top line.
			for (i = len - 1; i >= 0; i--) {
				c.drawText(lines[i].trim(), descTextLineLeft, descTextLineBottom, this.mDescriptionPaint);
				descTextLineBottom -= DESCRIPTION_LINE_HEIGHT + LINE_PADDING;
			}
			c.drawText(itemTitle, descTextLineLeft, descTextLineBottom - DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT + LINE_PADDING, this.mTitlePaint);

			// Drawn last so the marker sits over the box and every other item.
			markerFocusedBase.draw(c);
		}
	}

}
