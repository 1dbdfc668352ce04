/*
 * Shows one route on an offline map, with the route's places listed under it. onCreate reads
 * ROUTE_ID from the intent and builds a map whose tiles come from the app database file.
 * setMapParams then applies the stored bounds and center, and LoadRoutesTask is started. That
 * task's onPostExecute creates the adapter, adds a header with the route name, draws the path and
 * starts LoadPlacesTask, which fills the list and places numbered markers. Location updates go
 * through updateLoc, which sets canShowUser from the map's scroll limit. hideListView and
 * showListView switch between a full-screen map and list mode, and map_on records the mode for the
 * Done menu item and the back key.
 */
package com.lorrodex.kgtalking.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.adapters.PlacesAdapter;
import com.lorrodex.kgtalking.anim.HeightResizeAnimation;
import com.lorrodex.kgtalking.db.MBTileProvider;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.models.Place;
import com.lorrodex.kgtalking.models.PlaceList;
import com.lorrodex.kgtalking.models.Route;
import com.lorrodex.kgtalking.ui.CustomInfoWindow;
import com.lorrodex.kgtalking.ui.MarkerHelper;
import com.lorrodex.kgtalking.ui.MyMapLocation;
import com.lorrodex.kgtalking.ui.MyMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class RouteSingleActivity extends LocationActivity implements
		ListView.OnItemClickListener {

	private ResourceProxy resourceProxy;
	private MBTileProvider mbTileProvider;
	private MyMapView myOpenMapView;
	private MapController myMapController;
	private GeoPoint defaultCenter;
	private MyMapLocation locationOverlay;
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> locationOverlayPlaces;
	/**
	 * Maps each marker back to its Place, so the bubble's "more info" action can open the details
	 * of the tapped marker; it is rebuilt on every addMapItems call.
	 */
	private HashMap<ExtendedOverlayItem, Place> markers;

	private HeightResizeAnimation mapColapseAnimation;
	private HeightResizeAnimation mapExpandAnimation;

	private TranslateAnimation hideListAnimaton;
	private TranslateAnimation showListAnimaton;

	private DisplayMetrics metrics;

	/**
	 * Chooses between pinch zoom and the built-in zoom buttons; exactly one of the two is enabled.
	 */
	private boolean multiTouch;

	private FrameLayout map_holder;
	private FrameLayout list_holder;
	private ImageButton map_location;
	private View list_header;
	private View places_map_spacer;
	private ListView list;
	private View listProgressContainer;

	private Cursor routesCursor;
	private PlaceList placeList;
	private Location currLocation;
	private PathOverlay myPathOverlay;

	private PlacesAdapter placesAdapter;
	/**
	 * True only while the last known location lies inside the map's scrollable area limit; it
	 * gates the user overlay and the location button.
	 */
	private boolean canShowUser = false;
	/**
	 * True while the map is expanded full screen and the list is hidden.
	 */
	private boolean map_on;
	/**
	 * Makes checkLocationBoundaries show the faraway dialog at most once per activity instance.
	 */
	private boolean firstLoad = true;
    private LoadRoutesTask loadRoutesTask;
    private LoadPlacesTask loadPlacesTask;
	private String routeId;
	private Route routeItem;
    /**
     * Kept as a field so onDestroy can close it if the places load was cut short.
     */
    private Cursor placesCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the intent has no extras this call throws, and finish() is requested; onCreate keeps
		// running, so the views below are still built and routeId stays null.
		try {
			routeId = getIntent().getExtras().getString("ROUTE_ID");
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		// The metrics are used later for marker density, the route stroke width and the
		// full-screen map height in hideListView.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		setContentView(R.layout.map_list_fragment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.routes));

		placeList = new PlaceList();

		resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());

		multiTouch = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

		list_holder = (FrameLayout) findViewById(R.id.list_holder);
		list = (ListView) findViewById(R.id.list);
		list_header = getLayoutInflater().inflate(R.layout.place_list_header,
				null);
		list.setOnItemClickListener(this);

		listProgressContainer = findViewById(R.id.listProgressContainer);

		places_map_spacer = list_header.findViewById(R.id.places_map_spacer);
		places_map_spacer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideListView();
			}
		});

		// This header holds the spacer that expands the map on tap. populateRoute adds a second
		// header before setAdapter is called, so onItemClick subtracts two header rows.
		list.addHeaderView(list_header, null, false);

		DefaultResourceProxyImpl resProxy = new DefaultResourceProxyImpl(this);

		// The tile provider reads tiles from the same database file that holds routes and places.
		File file = new File(DataBaseHelper
				.getInstance(RouteSingleActivity.this).getDatabasePath());

		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(
				RouteSingleActivity.this);

		mbTileProvider = new MBTileProvider(receiver, file);

		myOpenMapView = new MyMapView(this, mbTileProvider.getTileSource()
				.getTileSizePixels(), resProxy, mbTileProvider);
		myOpenMapView.setBuiltInZoomControls(!multiTouch);
		myOpenMapView.setMultiTouchControls(multiTouch);
		myOpenMapView.setClickable(false);
		myOpenMapView.setMaxZoomLevel(18);

		map_holder = (FrameLayout) findViewById(R.id.map_holder);
		map_location = ((ImageButton) findViewById(R.id.map_location));
		map_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateToUserLocation();

			}
		});

		map_holder.addView(myOpenMapView);

		myMapController = myOpenMapView.getController();
		// The starting zoom; animateToRouteLocation switches to 15 once places exist.
		myMapController.setZoom(17);

		// Must run after myMapController is set, because the center row calls setCenter on it.
		setMapParams();

		markers = new HashMap<ExtendedOverlayItem, Place>();

		locationOverlay = new MyMapLocation(RouteSingleActivity.this);

		// The route loads in the background; the next call shows the progress container and hides
		// the list until LoadRoutesTask finishes.
		loadRoutes();

		showListNoAnimate(false);
	}

	/**
	 * Walks key/value rows of map properties. "bounds" holds four comma-separated numbers read as
	 * west,south,east,north and passed to BoundingBoxE6 as north, east, south, west; "1,2,3,4"
	 * gives north 4, east 3, south 2, west 1. "center" holds lon,lat, so "5,6" becomes GeoPoint(6,
	 * 5). Any parse error is printed and the remaining rows are not read.
	 */
	private void setMapParams() {
		try {
			Cursor mapCursor = DataBaseHelper.getInstance(
					RouteSingleActivity.this).getMapProperties();

			if (mapCursor != null) {

				while (!mapCursor.isAfterLast()) {
					if (mapCursor.getString(0).equals("bounds")) {
						String[] boundsArr = mapCursor.getString(1).split(",");

						if (boundsArr != null && boundsArr.length == 4)
							myOpenMapView
									.setScrollableAreaLimit(new BoundingBoxE6(
											Double.parseDouble(boundsArr[3]),
											Double.parseDouble(boundsArr[2]),
											Double.parseDouble(boundsArr[1]),
											Double.parseDouble(boundsArr[0])));
					}

					if (mapCursor.getString(0).equals("center")) {
						String[] centersArr = mapCursor.getString(1).split(",");

						if (centersArr != null && centersArr.length >= 2) {
							defaultCenter = new GeoPoint(Double
									.parseDouble(centersArr[1]), Double
									.parseDouble(centersArr[0]));
							myMapController.setCenter(defaultCenter);
							myOpenMapView.invalidate();
						}
					}

					mapCursor.moveToNext();
				}

				mapCursor.close();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// checkLocationBoundaries runs first because it sets canShowUser, which the next test
		// reads.
		currLocation = getLastLocation();

		if (currLocation != null)
			checkLocationBoundaries(currLocation);

		if (currLocation != null && canShowUser) {

			myMapController.setCenter(new GeoPoint(currLocation));
			removeLocationOverlay();
			addLocationItem(currLocation);
		} else {
			if (defaultCenter != null) {
				myMapController.setCenter(defaultCenter);
				myOpenMapView.invalidate();
			}
		}

		// Once places have loaded, this overrides the centering above and moves the map to the
		// first place at zoom 15.
		animateToRouteLocation();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the route and places loads so onPostExecute does not touch views after destroy.
        if (loadRoutesTask != null){
            loadRoutesTask.cancel(true);
        }
        if (loadPlacesTask != null){
            loadPlacesTask.cancel(true);
        }

        // The load task also closes this cursor when it finishes; this call covers a destroy that
        // comes before that.
        if (placesCursor != null){
            placesCursor.close();
        }

        if (placesAdapter != null){
            placesAdapter.closeImageDownloader();
        }

        if (myOpenMapView != null){
            if (locationOverlayPlaces != null){
                locationOverlayPlaces.removeAllItems();
                myOpenMapView.getOverlays().remove(locationOverlayPlaces);
            }
            myOpenMapView.getTileProvider().clearTileCache();
            myOpenMapView.getTileProvider().detach();
        }

        if (mbTileProvider != null){
            mbTileProvider.detach();
        }

        // The database helper is a shared instance, and here it is closed together with the
        // activity.
        DataBaseHelper.getInstance(RouteSingleActivity.this).close();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.route_single, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The Done item is visible only in map mode; setMapOn calls supportInvalidateOptionsMenu
		// so this runs again on each mode switch.
		if (menu.findItem(R.id.action_done) != null) {
			menu.findItem(R.id.action_done).setVisible(getIsMapOn());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Done leaves full-screen map mode and slides the list back in.
		case R.id.action_done:
			showListView();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void addMapItems(PlaceList _placeList) {
		ArrayList<ExtendedOverlayItem> overlayItemArray = new ArrayList<ExtendedOverlayItem>();

		// The old overlay and the marker map are cleared first, so a repeated load replaces the
		// markers rather than stacking them.
		if (locationOverlayPlaces != null) {
			locationOverlayPlaces.removeAllItems();
			myOpenMapView.getOverlays().remove(locationOverlayPlaces);
		}

		if (markers != null) {
			markers.clear();
		}

		for (int i = 0; i < _placeList.getItemCount(); i++) {

			GeoPoint pointItem = new GeoPoint(_placeList.getItem(i)
					.getLatitude(), _placeList.getItem(i).getLongitude());

			ExtendedOverlayItem locationsOverlayItem = new ExtendedOverlayItem(
					_placeList.getItem(i).getName(), _placeList.getItem(i)
							.getDescription(), pointItem,
					RouteSingleActivity.this);

			locationsOverlayItem
					.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

			// Each marker shows its 1-based list position (i + 1), so marker "1" matches the first
			// list row, scaled by screen density.
			BitmapDrawable marker = MarkerHelper.getTextMarker(
					RouteSingleActivity.this, metrics.density, ""
							+ (i + 1));

			locationsOverlayItem.setMarker(marker);

			overlayItemArray.add(locationsOverlayItem);

			markers.put(locationsOverlayItem, _placeList.getItem(i));
		}

		CustomInfoWindow infoWindow = new CustomInfoWindow(myOpenMapView);
		infoWindow.setOnMoreInfoClickedListener(new CustomInfoWindow.OnMoreInfoClickedListener() {

			@Override
			public void OnMoreInfoClicked() {

				RouteSingleActivity.this.locationOverlayPlaces.getBubbledItem();
				// Resolves the Place behind the currently opened bubble through markers and opens
				// its details with its formatted distance.
				startDetailActivity(
						markers.get(
								RouteSingleActivity.this.locationOverlayPlaces
										.getBubbledItem()).getId(),
						markers.get(
								RouteSingleActivity.this.locationOverlayPlaces
										.getBubbledItem())
								.getDistanceFormated());
			}
		});

		locationOverlayPlaces = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(
				RouteSingleActivity.this, overlayItemArray, myOpenMapView,
				infoWindow);

		myOpenMapView.getOverlays().add(locationOverlayPlaces);

		myOpenMapView.invalidate();

		// Recenters on the first place now that placeList is filled.
		animateToRouteLocation();
	}

	private void addLocationItem(Location loc) {
		// The contains check keeps the same overlay from being added twice when updates arrive
		// repeatedly.
		if (!myOpenMapView.getOverlays().contains(locationOverlay)) {
			myOpenMapView.getOverlays().add(locationOverlay);
		}

		locationOverlay.setLocation(loc);
		locationOverlay.setDrawAccuracy(true);

		locationOverlay.draw(new Canvas(), myOpenMapView, false);
		myOpenMapView.invalidate();
	}

	private void showRoute(Route route) {

		if (myPathOverlay != null) {
			myPathOverlay.clearPath();
			myOpenMapView.getOverlays().remove(myPathOverlay);
		}

		// Both colors use alpha 0x80, so the path is half transparent. The stroke is 5
		// density-independent pixels, so density 2 gives 10 px. Any earlier path is removed first
		// so only one route line shows.
		myPathOverlay = new PathOverlay(0x800000FF, resourceProxy);
		final Paint pPaint = myPathOverlay.getPaint();
		pPaint.setStrokeWidth(5 * metrics.density);
		pPaint.setColor(0x80F40909);
		pPaint.setStyle(Paint.Style.STROKE);

		myPathOverlay.setPaint(pPaint);

		for (GeoPoint p : route.getWayPoint()) {
			myPathOverlay.addPoint(p);
		}

		myOpenMapView.getOverlays().add(myPathOverlay);

		myOpenMapView.invalidate();

	}

	private void removeLocationOverlay() {
		if (locationOverlay != null)
			myOpenMapView.getOverlays().remove(locationOverlay);
	}

	private void updateLoc(Location loc) {
		if (loc != null) {
			currLocation = loc;

			checkLocationBoundaries(loc);

			if (placesAdapter != null)
				placesAdapter.updateDistance(loc);

			// The overlay is removed on every update and re-added only when inside the area, so
			// moving out of bounds hides the user marker.
			removeLocationOverlay();

			if (canShowUser)
				addLocationItem(loc);
		}
	}

	/**
	 * Does nothing until a location is known.
	 */
	private void animateToUserLocation() {
		if (currLocation != null)
			myMapController.animateTo(new GeoPoint(currLocation));

	}

	private void loadRoutes() {
        loadRoutesTask = new LoadRoutesTask();
		loadRoutesTask.execute();
	}

	private void populateRoute(Route route) {

		// The route name goes in a second list header below the map spacer header.
		View routeHeader = getLayoutInflater().inflate(
				R.layout.route_list_header, null);
		final TextView routeHeaderTitle = (TextView) routeHeader
				.findViewById(R.id.place_title);
		routeHeaderTitle.setText(route.getName());

		list.addHeaderView(routeHeader, null, false);

		showRoute(route);
		// Uses the routeItem field, the same object LoadRoutesTask passed in; its pois string is
		// handed unchanged to getRoutePlaces.
		loadPlaces(routeItem.getPois());

	}

	private void loadPlaces(String ids) {
		loadPlacesTask = new LoadPlacesTask();
		loadPlacesTask.execute(ids);
	}

	private void setMapOn(boolean _map_on) {
		map_on = _map_on;
		// Refreshing the menu makes onPrepareOptionsMenu show or hide Done for the new mode.
		supportInvalidateOptionsMenu();
	}

	public boolean getIsMapOn() {
		return map_on;
	}

	/**
	 * show=true hides the progress container and shows the list; show=false does the opposite.
	 * animate adds fade animations to the change.
	 */
	private void showList(boolean show, boolean animate) {
		if (show) {
			if (animate)
				listProgressContainer.startAnimation(AnimationUtils
						.loadAnimation(RouteSingleActivity.this,
								android.R.anim.fade_out));
			listProgressContainer.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				listProgressContainer.startAnimation(AnimationUtils
						.loadAnimation(RouteSingleActivity.this,
								android.R.anim.fade_in));
				list.startAnimation(AnimationUtils.loadAnimation(
						RouteSingleActivity.this, android.R.anim.fade_out));
			}
			listProgressContainer.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
	}

	public void hideListView() {

		// Animations are built on first use and reset when reused. The map grows to the full
		// screen height from the display metrics.
		if (mapExpandAnimation == null) {
			mapExpandAnimation = new HeightResizeAnimation(map_holder,
					metrics.heightPixels);

			mapExpandAnimation.setDuration(500);
			mapExpandAnimation.setFillAfter(true);

			mapExpandAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}
			});
		} else
			mapExpandAnimation.reset();

		if (hideListAnimaton == null) {
			// The slide distance is the list height at the first call and is reused on later
			// calls.
			hideListAnimaton = new TranslateAnimation(0, 0, 0, list.getHeight());
			hideListAnimaton.setDuration(600);
			hideListAnimaton.setFillAfter(true);

			hideListAnimaton.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// After the slide, the list views are set to GONE so the full map gets the
					// touches; the location button appears only when the user is inside the map
					// area.
					list_holder.setVisibility(View.GONE);
					list_holder.invalidate();
					list.setVisibility(View.GONE);
					list.invalidate();
					if (currLocation != null && canShowUser)
						map_location.setVisibility(View.VISIBLE);
				}
			});
		}

		// The mode flips before the animations start, so the Done item and the back key act as map
		// mode right away.
		setMapOn(true);

		map_holder.startAnimation(mapExpandAnimation);
		list_holder.startAnimation(hideListAnimaton);
	}

	private void animateToRouteLocation() {
		// No-op until LoadPlacesTask has filled placeList; then it zooms to 15 and animates to the
		// first place.
		if (placeList != null && placeList.getItemCount() > 0) {
			myMapController.setZoom(15);
			myMapController.animateTo(placeList.getItem(0).getLatitude(), placeList.getItem(0).getLongitude());
		}
	}

	public void showListView() {

		if (mapColapseAnimation == null) {
			// The map shrinks back to the list_map_height dimension. Its 250 ms start offset means
			// the 500 ms shrink ends at 750 ms, after the 600 ms list slide.
			mapColapseAnimation = new HeightResizeAnimation(map_holder,
					getResources().getDimensionPixelSize(
							R.dimen.list_map_height));
			mapColapseAnimation.setDuration(500);
			mapColapseAnimation.setStartOffset(250);
			mapColapseAnimation.setFillAfter(true);
		} else
			mapColapseAnimation.reset();

		if (showListAnimaton == null) {
			showListAnimaton = new TranslateAnimation(0, 0, list.getHeight(), 0);
			showListAnimaton.setDuration(600);
			showListAnimaton.setFillAfter(true);

			showListAnimaton.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Recenters on the route once the list is back in place.
					animateToRouteLocation();
				}
			});
		}

		setMapOn(false);

		// The list must be made visible again before sliding, since hideListView's end callback
		// set it to GONE.
		list_holder.setVisibility(View.VISIBLE);
		list_holder.invalidate();
		list.setVisibility(View.VISIBLE);
		list.invalidate();

		map_location.setVisibility(View.GONE);
		// An open marker bubble would otherwise stay over the shrunken map.
		if (locationOverlayPlaces != null)
			locationOverlayPlaces.hideBubble();

		list_holder.startAnimation(showListAnimaton);
		map_holder.startAnimation(mapColapseAnimation);
	}

	private void showList(boolean show) {
		showList(show, true);
	}

	private void showListNoAnimate(boolean show) {
		showList(show, false);
	}

	private class LoadRoutesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
            if (!isCancelled()){
                // Reads the route row for routeId. A Route is built from its first five columns,
                // and the cursor is closed; routeItem is written here and read later in
                // onPostExecute.
                routesCursor = DataBaseHelper.getInstance(RouteSingleActivity.this).getRouteSingle(routeId);
                if (routesCursor != null) {
                    routeItem = new Route(routesCursor.getString(0),
                            routesCursor.getString(1), routesCursor.getString(2),
                            routesCursor.getString(3), routesCursor.getString(4));
                    routesCursor.close();
                }
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

            if (!isCancelled()){
                if (routeItem != null) {

                    // The adapter is created before populateRoute, because populateRoute starts
                    // LoadPlacesTask and that task's onPostExecute uses placesAdapter.
                    placesAdapter = new PlacesAdapter(RouteSingleActivity.this, true);
                    populateRoute(routeItem);
                    list.setAdapter(placesAdapter);

                }

                // The progress container is hidden even when no route was found, which leaves an
                // empty list.
                showList(true);
            }
		}
	}

	private class LoadPlacesTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			try {
                // params[0] is the route's pois string. Each row becomes a Place appended to
                // placeList, with columns read in the order the Place constructor expects.
                placesCursor = DataBaseHelper.getInstance(RouteSingleActivity.this)
                        .getRoutePlaces(params[0]);

				if (placesCursor != null) {

					while (!placesCursor.isAfterLast()) {

						placeList.addItem(new Place(placesCursor.getString(0),
								placesCursor.getString(3), placesCursor
										.getString(4), placesCursor
										.getFloat(1), placesCursor.getFloat(2),
								placesCursor.getDouble(5), placesCursor
										.getString(6)));

						placesCursor.moveToNext();
					}
					placesCursor.close();
				}

			} catch (Exception e) {
				// On an error the places read so far stay in placeList and are still shown.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// placesAdapter is non-null here, because this task is only started from populateRoute
			// after the adapter was created.
			placesAdapter.setList(placeList);
			placesAdapter.notifyDataSetChanged();

			// Distances are filled in at once if a location is already known; later updates come
			// through updateLoc.
			if (currLocation != null)
				placesAdapter.updateDistance(currLocation);

			addMapItems(placeList);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View _list, int position,
			long id) {
		// position counts the header rows, so with two headers, tapping the first place gives
		// position 2 and index 0.
		startDetailActivity(placeList.getItem(
				position - list.getHeaderViewsCount()).getId(), placeList
				.getItem(position - list.getHeaderViewsCount())
				.getDistanceFormated());
	}

	/**
	 * Opens the place details, passing the place id and its formatted distance as extras.
	 */
	private void startDetailActivity(String id, String distance) {
		Intent intent = new Intent(RouteSingleActivity.this,
				DetailsActivity.class);
		intent.putExtra("POI_ID", id);
		intent.putExtra("POI_DISTANCE", distance);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// In map mode the back key returns to the list and is consumed; otherwise the default
		// handling, such as leaving the activity, applies.
		if (!(keyCode == KeyEvent.KEYCODE_BACK && getIsMapOn()))
			handled = super.onKeyDown(keyCode, event);
		else
			showListView();
		return handled;
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// The parent runs its own handling first, then the map and distances are refreshed.
		updateLoc(location);
	}

	private void checkLocationBoundaries(Location loc) {
		// Inside the scrollable area the user can be shown. The first location found outside it
		// shows the faraway dialog once, and later ones outside it only clear canShowUser.
		if (myOpenMapView.getScrollableAreaLimit()
				.contains(new GeoPoint(loc))) {
			canShowUser = true;
		} else {
			canShowUser = false;

			if (firstLoad) {
				showFarawayDialog();
				firstLoad = false;
			}
		}

	}
}
