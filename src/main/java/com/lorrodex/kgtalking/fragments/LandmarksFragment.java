/*
 * Shows landmarks from the local database as a list and as map markers, and opens a details screen
 * for the chosen one. onActivityCreated attaches the adapter and starts LoadPlacesTask, which
 * reads the places cursor into placeList off the main thread. Its onPostExecute then gives that
 * list to the adapter, sorts it by distance when a current location is known, and rebuilds the map
 * overlay. A list tap and the info bubble's more-info button both end in startDetailActivity,
 * which passes the place id and formatted distance.
 */
package com.lorrodex.kgtalking.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.activities.DetailsActivity;
import com.lorrodex.kgtalking.activities.HomeActivity;
import com.lorrodex.kgtalking.adapters.PlacesAdapter;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.helpers.DistanceComparator;
import com.lorrodex.kgtalking.models.Place;
import com.lorrodex.kgtalking.models.PlaceList;
import com.lorrodex.kgtalking.ui.CustomInfoWindow;
import com.lorrodex.kgtalking.ui.MarkerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class LandmarksFragment extends MapListFragment {
	
	private PlacesAdapter placesAdapter;
	private Cursor placesCursor;
	private PlaceList placeList;
	private LoadPlacesTask loadPlacesTask;
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> placesLocatonOverlay;
	/**
	 * Links each map overlay item back to its Place so the open bubble can find its place;
	 * addMapItems clears and refills it on every load.
	 */
	private HashMap< ExtendedOverlayItem, Place> markerMap;
	/**
	 * Filled once in onCreate; its density scales the text markers built in addMapItems.
	 */
	private DisplayMetrics displayMetrics;

	public static LandmarksFragment newInstance(Bundle args) {
		LandmarksFragment fragment = new LandmarksFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public LandmarksFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		placeList = new PlaceList();
		markerMap = new HashMap<ExtendedOverlayItem, Place>();
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		placesAdapter = new PlacesAdapter(getActivity());
		list.setAdapter(placesAdapter);
		loadPlaces();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity())
					.onSectionAttached(getString(R.string.landmarks));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is also closed after reading in doInBackground; the null check covers a
		// fragment destroyed before any load ran.
		if (placesCursor != null) {
			placesCursor.close();
		}
		if (placesAdapter != null) {
			placesAdapter.closeImageDownloader();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (loadPlacesTask != null) {
			// Cancelling here, together with the isCancelled and isAdded checks in onPostExecute,
			// keeps a late result from touching list and map views that no longer exist.
			loadPlacesTask.cancel(true);
		}

	}

	private void loadPlaces() {
		// Any running load is cancelled first, so only the newest task passes its isCancelled
		// check in onPostExecute.
		if (loadPlacesTask != null) {
			loadPlacesTask.cancel(true);
		}

		loadPlacesTask = new LoadPlacesTask();
		loadPlacesTask.execute();
	}
	
	@Override
	public void onListItemClicked(int position) {
		super.onListItemClicked(position);
		// The list position also counts header views, so the header count is subtracted to index
		// placeList. For example, with one header, position 3 maps to placeList item 2.
		startDetailActivity(placeList.getItem(position - list.getHeaderViewsCount()).getId(),
				placeList.getItem(position - list.getHeaderViewsCount()).getDistanceFormated());
	}

	private class LoadPlacesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				// The cursor is read from the start with no moveToFirst call, so the loop relies
				// on getPlaces returning it already positioned on the first row. Columns map as 0
				// id, 3 and 4 text, 1 and 2 floats, 5 double, 6 text. Each load fills a new list, so
				// a view created again does not list every place twice.
				placeList = new PlaceList();
				placesCursor = DataBaseHelper.getInstance(getActivity())
						.getPlaces();
				if (placesCursor != null) {
					while (!placesCursor.isAfterLast()) {
						placeList.addItem(new Place(placesCursor.getString(0),
								placesCursor.getString(3), placesCursor
										.getString(4), placesCursor.getFloat(1),
								placesCursor.getFloat(2), placesCursor
										.getDouble(5), placesCursor.getString(6)));
						placesCursor.moveToNext();
					}
					placesCursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// isAdded guards against results arriving after the fragment has left its activity,
			// when the adapter and map cannot be updated.
			if (!isCancelled() && LandmarksFragment.this.isAdded()) {
				placesAdapter.setList(placeList);
				placesAdapter.notifyDataSetChanged();
				// Without a known location, no distances are set and the list keeps the order in
				// which the cursor returned the rows.
				if (currLocation != null) {
					placesAdapter.updateDistance(currLocation);
					Collections.sort(placeList.getList(),
							new DistanceComparator());
				}
				addMapItems(placeList);
				showList(true);
			}
		}

	}

	private void startDetailActivity(String id, String distance) {
		Intent intent = new Intent(getActivity(), DetailsActivity.class);
		intent.putExtra("POI_ID", id);
		intent.putExtra("POI_DISTANCE", distance);
		startActivity(intent);
	}
	
	private void addMapItems(PlaceList _placeList) {
		ArrayList<ExtendedOverlayItem> items = new ArrayList<ExtendedOverlayItem>();
		// The previous overlay is emptied and removed, and the marker lookup is cleared. Without
		// this, each reload would stack another overlay on the map and keep stale lookups.
		if(placesLocatonOverlay != null){
			placesLocatonOverlay.removeAllItems();
			myOpenMapView.getOverlays().remove(placesLocatonOverlay);
		}
		if(markerMap != null){
			markerMap.clear();
		}
		for (int i = 0; i < _placeList.getItemCount(); i++) {
			GeoPoint pointItem = new GeoPoint(
					_placeList.getItem(i).getLatitude(), _placeList
							.getItem(i).getLongitude());
			ExtendedOverlayItem locationsOverlayItem = new ExtendedOverlayItem(
					_placeList.getItem(i).getName(), _placeList.getItem(i).getDescription(),
					pointItem, getActivity());
			// The marker's bottom centre is anchored on the coordinate, so the marker sits above
			// the place rather than centred on it.
			locationsOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
			// Each marker is drawn from the place id as text, scaled by the screen density.
			BitmapDrawable marker = MarkerHelper.getTextMarker(getActivity(), displayMetrics.density, _placeList.getItem(i).getId());
			locationsOverlayItem.setMarker(marker);
			items.add(locationsOverlayItem);
			markerMap.put(locationsOverlayItem, _placeList.getItem(i));
		}
		CustomInfoWindow infoWindow = new CustomInfoWindow(myOpenMapView);
		infoWindow.setOnMoreInfoClickedListener(new CustomInfoWindow.OnMoreInfoClickedListener() {
			@Override
			public void OnMoreInfoClicked() {
				placesLocatonOverlay.getBubbledItem();
				// getBubbledItem gives the item whose bubble is open, and markerMap turns it back
				// into its Place for the id and distance.
				startDetailActivity(markerMap.get(placesLocatonOverlay.getBubbledItem()).getId(), markerMap.get(placesLocatonOverlay.getBubbledItem()).getDistanceFormated());
			}
		});
		// The overlay is built after the loop so that it receives the full item list together with
		// the shared info window.
		placesLocatonOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(
				getActivity(), items, myOpenMapView, infoWindow);
		myOpenMapView.getOverlays().add(placesLocatonOverlay);
	}
}
