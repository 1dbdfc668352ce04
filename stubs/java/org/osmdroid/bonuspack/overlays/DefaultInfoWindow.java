// Stand-in for osmbonuspack's org.osmdroid.bonuspack.overlays.DefaultInfoWindow (osmbonuspack is
// not served here), built on osmdroid 3.0.10's MapView.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.views.MapView;

/**
 * The bubble (info window) shown above a map item. The given layout is inflated once; its
 * bubble_title and bubble_description views get the item's title and description (HTML) on each
 * open. The bubble is a child view of the MapView placed at the item's position, so it moves with
 * the map. A tap on the bubble closes it.
 */
public class DefaultInfoWindow {

	protected View mView;
	protected MapView mMapView;
	private boolean mIsVisible = false;
	private final int mTitleId, mDescriptionId;

	public DefaultInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		Context context = mapView.getContext();
		mView = LayoutInflater.from(context).inflate(layoutResId, mapView, false);
		// The layout belongs to the app, so its view ids are looked up by name.
		mTitleId = context.getResources().getIdentifier("bubble_title", "id", context.getPackageName());
		mDescriptionId = context.getResources().getIdentifier("bubble_description", "id", context.getPackageName());
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					close();
				return true;
			}
		});
	}

	/**
	 * Fills the bubble for the item and shows it bottom-centred on the item's point, moved by the
	 * offsets in pixels. A bubble that is already open is moved to the new item.
	 */
	public void open(ExtendedOverlayItem item, int offsetX, int offsetY) {
		onOpen(item);
		close();
		mMapView.addView(mView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER,
				offsetX, offsetY));
		mIsVisible = true;
	}

	public void close() {
		if (mIsVisible) {
			mIsVisible = false;
			mMapView.removeView(mView);
		}
	}

	public boolean isOpen() {
		return mIsVisible;
	}

	/**
	 * Unlike osmbonuspack's version, bubble_subdescription and bubble_image are left as inflated;
	 * only the title and description are filled.
	 */
	public void onOpen(ExtendedOverlayItem item) {
		((TextView) mView.findViewById(mTitleId)).setText(item.getTitle());
		String description = item.getSnippet();
		((TextView) mView.findViewById(mDescriptionId)).setText(description == null ? "" : Html.fromHtml(description));
	}
}
