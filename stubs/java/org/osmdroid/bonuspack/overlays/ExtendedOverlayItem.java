// Stand-in for osmbonuspack's org.osmdroid.bonuspack.overlays.ExtendedOverlayItem (osmbonuspack is
// not served here), built on osmdroid 3.0.10's OverlayItem.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * An OverlayItem whose title and description are shown in a DefaultInfoWindow above its marker.
 */
public class ExtendedOverlayItem extends OverlayItem {

	/**
	 * The context is not needed by this stand-in.
	 */
	public ExtendedOverlayItem(String aTitle, String aDescription, GeoPoint aGeoPoint, Context context) {
		super(aTitle, aDescription, aGeoPoint);
	}

	/**
	 * Opens the bubble on this item, its bottom centre on the top centre of the marker. The
	 * marker's bounds are those the overlay gave it around the point when drawing it at its
	 * hotspot. With panIntoView the map moves to the item.
	 */
	public void showBubble(DefaultInfoWindow bubble, MapView mapView, boolean panIntoView) {
		Drawable marker = getMarker(0);
		Rect bounds = marker != null ? marker.getBounds() : new Rect();
		bubble.open(this, bounds.centerX(), bounds.top);
		if (panIntoView)
			mapView.getController().animateTo(getPoint());
	}
}
