/*
 * MapView that tells an optional listener about each touch event before normal handling.
 */
package com.lorrodex.kgtalking.ui;

import android.content.Context;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class MyMapView extends MapView {
	private OnMapScrolingListener onMapScrolingListener;

	public MyMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		super(context, tileSizePixels, resourceProxy, aTileProvider);
	}

	public interface OnMapScrolingListener {
		public void OnMapScrolling();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Fires on every dispatched touch event, not only on drags, and before the map handles it;
		// with no listener set, touches pass straight through.
		if (onMapScrolingListener != null)
			onMapScrolingListener.OnMapScrolling();
		return super.dispatchTouchEvent(event);
	}

	public void setOnMapScrollingListener(OnMapScrolingListener onMapScrolingListener) {
		this.onMapScrolingListener = onMapScrolingListener;
	}
}
