/*
 * Callbacks for a map being opened or closed, a new location and a clicked list position.
 */
package com.lorrodex.kgtalking.ui;

import android.location.Location;

public interface MapListInterface {
	public void onMapOpened();
	public void onMapClosed();
	public void onLocationUpdated(Location location);
	public void onListItemClicked(int position);
}
