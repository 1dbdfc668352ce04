/*
 * Map info bubble built from the info_bubble layout that adds a "more info" button and forwards
 * its clicks to the listener given to setOnMoreInfoClickedListener.
 */
package com.lorrodex.kgtalking.ui;

import android.view.View;
import android.widget.ImageButton;

import com.lorrodex.kgtalking.R;

import org.osmdroid.bonuspack.overlays.DefaultInfoWindow;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.views.MapView;

public class CustomInfoWindow extends DefaultInfoWindow {
	private OnMoreInfoClickedListener mListener;

	public CustomInfoWindow(MapView mapView) {
		super(R.layout.info_bubble, mapView);
		ImageButton btn = (ImageButton)(mView.findViewById(R.id.bubble_moreinfo));
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it may be set after construction but must
				// be set before the button is clicked.
				mListener.OnMoreInfoClicked();
			}
		});
		
	}
	
	public interface OnMoreInfoClickedListener
	{
		public void OnMoreInfoClicked();
	}
	public void setOnMoreInfoClickedListener(OnMoreInfoClickedListener listener)
	{
		mListener = listener;
	}
	@Override
	public void onOpen(ExtendedOverlayItem item) {
		super.onOpen(item);
		// Runs after super.onOpen, so this visibility is the last one applied to the button on
		// each open.
		mView.findViewById(R.id.bubble_moreinfo).setVisibility(View.VISIBLE);
	}
}
