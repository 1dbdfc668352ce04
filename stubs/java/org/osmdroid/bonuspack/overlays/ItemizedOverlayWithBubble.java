// Stand-in for osmbonuspack's org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble
// (osmbonuspack is not served here), built on osmdroid 3.0.10's ItemizedIconOverlay.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import java.util.List;

/**
 * Item markers where a tap on an item opens the bubble on that item. One bubble serves all items
 * of the overlay, so one item at a time shows it.
 */
public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {

	protected DefaultInfoWindow mBubble;
	protected Item mItemWithBubble;

	/**
	 * mapView is not kept: each tap brings the map view it happened on.
	 */
	public ItemizedOverlayWithBubble(Context context, List<Item> aList, MapView mapView, DefaultInfoWindow bubble) {
		super(context, aList, new ItemizedIconOverlay.OnItemGestureListener<Item>() {
			@Override
			public boolean onItemSingleTapUp(int index, Item item) {
				return false;
			}

			@Override
			public boolean onItemLongPress(int index, Item item) {
				return false;
			}
		});
		mBubble = bubble;
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
		mItemWithBubble = item;
		item.showBubble(mBubble, mapView, true);
		return true;
	}

	public void hideBubble() {
		mBubble.close();
		mItemWithBubble = null;
	}

	/**
	 * The item whose bubble is open, or null when the bubble is closed.
	 */
	public Item getBubbledItem() {
		return mBubble.isOpen() ? mItemWithBubble : null;
	}
}
