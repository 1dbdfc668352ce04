/*
 * Stacks an osmdroid map above a list and switches between a collapsed map with the list visible
 * and a full-height map with the list slid away. The map reads tiles from an MBTiles provider over
 * the app database file, and its scroll bounds and default centre come from the map-property rows.
 * Location fixes arrive by local broadcast and are checked against the scroll bounds, and the user
 * marker is drawn only when the fix lies inside them. While the list is shown, a compass mode
 * low-pass filters accelerometer and magnetometer readings and turns the map by the negated,
 * declination-corrected azimuth. Low magnetometer accuracy shows a calibration overlay. Subclasses
 * receive list clicks, map open and close, and location updates through hooks that are empty here.
 */
package com.lorrodex.kgtalking.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.activities.BaseActivity;
import com.lorrodex.kgtalking.activities.HomeActivity;
import com.lorrodex.kgtalking.activities.LocationActivity;
import com.lorrodex.kgtalking.activities.ScanActivity;
import com.lorrodex.kgtalking.activities.SearchActivity;
import com.lorrodex.kgtalking.anim.HeightResizeAnimation;
import com.lorrodex.kgtalking.db.MBTileProvider;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.ui.MapListInterface;
import com.lorrodex.kgtalking.ui.MyMapLocation;
import com.lorrodex.kgtalking.ui.MyMapView;

import java.io.File;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class MapListFragment extends Fragment implements MapListInterface,
        SensorEventListener {

    /**
     * Both are created on first use and then reused. Each slide distance is the list height at the
     * moment it was first created.
     */
    private TranslateAnimation showListAnimaton, hideListAnimaton;
    /**
     * Expand grows the map holder to the full display height, and collapse shrinks it to
     * R.dimen.list_map_height. Later uses call reset() instead of building new animations.
     */
    private HeightResizeAnimation mapColapseAnimation, mapExpandAnimation;
    protected MyMapView myOpenMapView;
    protected IMapController myMapController;
    private FrameLayout map_holder;
    protected ListView list;
    private View listProgressContainer, splash_map_spacer;
    /**
     * Last fix taken from LocationActivity on resume and on each broadcast. It stays null until a
     * fix exists, and every use checks for that.
     */
    protected Location currLocation;
    private MyMapLocation locaOverlay;
    private FrameLayout list_holder;
    private ImageButton map_location;
    private MBTileProvider tileProvider;
    private DisplayMetrics metrics;
    private boolean multiTouch;
    /**
     * map_on is true while the map is expanded and the list is hidden. canShowUser is true only
     * when the last fix lies inside the scrollable area limit. firstLoad becomes false only when a
     * fix falls outside that limit, so it stays true while the user is inside.
     */
    private boolean map_on, canShowUser = false, firstLoad = true;
    /**
     * Filled from the "center" property row and used on resume whenever the user cannot be shown.
     */
    private GeoPoint defaultCenter;
    private View list_header, places_map_spacer;
    private LocationUpdatedReceiver locationUpdatedReceiver;
    private SensorManager mSensorManager;
    private Sensor magnetometer;
    private Sensor accelerometer;
    private Sensor orientationSensor;
    /**
     * The sensor callback writes the three arrays below while holding this lock, and
     * getOrientation reads them while holding it.
     */
    private Object mSensorsSync = new Object();
    private float[] mOrientation;
    /**
     * mGravity and mGeomagneticField hold low-pass filtered readings, while mOrientation holds the
     * raw orientation-sensor values in degrees.
     */
    private float[] mGravity;
    private float[] mGeomagneticField;
    /**
     * can_rotate decides whether sensor events turn the map. compas_on tracks the same mode,
     * selects the button icon and tells onResume whether to re-register sensors.
     */
    private boolean can_rotate;
    private boolean compas_on;
    private RelativeLayout calibrate_screen;
    /**
     * How long the calibration overlay stays up before hideCalibrateRunnable hides it.
     */
    private static final long CHECK_ACCURACY_INTERVAL = 1000 * 10;
    private Handler mHandler = new Handler();
    /**
     * showCalibrateScreen posts this runnable, and hideCalibrateScreen and onPause remove it.
     */
    private Runnable hideCalibrateRunnable = new Runnable() {

        @Override
        public void run() {
            hideCalibrateScreen();
        }
    };
    /**
     * Time the calibration overlay was last shown; it limits later showings to once a minute.
     */
    private long lastTimeAccuraccyChecked = 0;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inside onViewCreated, getView() returns the same view that was passed in.
        listProgressContainer = getView().findViewById(R.id.listProgressContainer);
        list_holder = (FrameLayout) getView().findViewById(R.id.list_holder);
        list = (ListView) getView().findViewById(R.id.list);
        splash_map_spacer = getView().findViewById(R.id.splash_map_spacer);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inflated without a parent and added below as the list header. Its spacer is the tap
        // target that expands the map.
        list_header = getActivity().getLayoutInflater().inflate(R.layout.place_list_header, null);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onListItemClicked(position);
            }
        });

        places_map_spacer = list_header.findViewById(R.id.places_map_spacer);
        places_map_spacer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideListView();

            }
        });

        // The header is added as not selectable, so tapping it raises no item click. Item
        // positions still count it, so the first data row arrives as position 1.
        list.addHeaderView(list_header, null, false);

        DefaultResourceProxyImpl resProxy = new DefaultResourceProxyImpl(getActivity());
        SimpleRegisterReceiver sr = new SimpleRegisterReceiver(getActivity());
        // Tiles are read from the same database file whose path DataBaseHelper reports.
        File f = new File(DataBaseHelper.getInstance(getActivity()).getDatabasePath());
        tileProvider = new MBTileProvider(sr, f);
        // The map view is built in code with the tile size of the provider's tile source and added
        // to map_holder below.
        myOpenMapView = new MyMapView(getActivity(),
                tileProvider.getTileSource().getTileSizePixels(), resProxy, tileProvider);

        // Devices with multi-touch get pinch zoom; all others get the built-in zoom buttons.
        myOpenMapView.setBuiltInZoomControls(!multiTouch);
        myOpenMapView.setMultiTouchControls(multiTouch);
        myOpenMapView.setClickable(false);
        myOpenMapView.setMaxZoomLevel(18);

        map_holder = (FrameLayout) getView().findViewById(R.id.map_holder);
        map_location = (ImageButton) getView().findViewById(R.id.map_location);
        map_location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateToUserLocation();
            }
        });

        map_location.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                toogleRotateView(!compas_on);
                return true;
            }
        });

        map_holder.addView(myOpenMapView);
        myMapController = myOpenMapView.getController();
        // Starts at zoom 18, which is also the maximum set above.
        myMapController.setZoom(18);
        // This must run after myMapController is assigned, because it calls setCenter.
        setMapParams();
        locaOverlay = new MyMapLocation(getActivity());
        // Needs myOpenMapView and map_location assigned first. It starts north-up with sensors off
        // and the plain location icon.
        toogleRotateView(false);
        // The list starts hidden behind the progress container until a subclass calls
        // showList(true).
        showListNoAnimate(false);

        setBackListener();

    }

    private void setBackListener() {
        // The root view must be focusable and focused to receive the Back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back collapses the expanded map. Otherwise it returns false so the activity
                // handles Back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && getIsMapOn()) {
                    showListView();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every magnetometer event passes its accuracy to onAccuracyChanged, so the calibration
        // overlay follows each reading and not only accuracy changes.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            onAccuracyChanged(event.sensor, event.accuracy);
        synchronized (mSensorsSync) {
            // Unreliable readings are dropped completely, so they neither update the stored values
            // nor turn the map.
            if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        // Values are cloned so the stored arrays do not share the event's buffer.
                        // The first reading seeds the filter, because lowPass returns its input
                        // when the output is null.
                        mGravity = lowPass(event.values.clone(), mGravity);
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        mGeomagneticField = lowPass(event.values.clone(),
                                mGeomagneticField);
                        break;
                    case Sensor.TYPE_ORIENTATION:
                        mOrientation = event.values.clone();
                        break;
                }

                // The azimuth is negated so the map turns against the heading. For example, a
                // heading of 90° east sets the map orientation to -90, which brings east to the
                // top of the screen.
                if (can_rotate) {
                    float azimuth = getOrientation();
                    myOpenMapView.setMapOrientation(-azimuth);
                    if (locaOverlay != null) {
                        locaOverlay.draw(new Canvas(), myOpenMapView, false);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Below MEDIUM, meaning LOW or UNRELIABLE, the overlay is shown. MEDIUM and HIGH hide it.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                showCalibrateScreen();
            } else {
                hideCalibrateScreen();
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Camera and done visibility depend on map_on and are set in onPrepareOptionsMenu.
        // setMapOn invalidates the menu so that method runs again.
        inflater.inflate(R.menu.home, menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
        // Each item may be absent from the inflated menu, so every lookup is null-checked.
        if (mSearchMenuItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat
                    .getActionView(mSearchMenuItem);

            searchView.setQueryHint(getResources().getString(
                    R.string.search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Empty submissions are consumed without starting a search. Returning true
                    // stops the SearchView from running its default submit handling.
                    if (!query.equalsIgnoreCase("")) {
                        startSearchActivity(query);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }

        if (menu.findItem(R.id.action_camera) != null) {
            // The camera shows only while the list is visible, and done shows only while the map
            // is expanded.
            menu.findItem(R.id.action_camera).setVisible(!getIsMapOn());
        }

        if (menu.findItem(R.id.action_done) != null) {
            menu.findItem(R.id.action_done).setVisible(getIsMapOn());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_camera) {
            startScanActivity();
            return true;
        } else if (id == R.id.action_done) {
            // Done collapses the map, then falls through and returns the result of super.
            showListView();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read once here; heightPixels is the target height of the map expand animation.
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        multiTouch = getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);

        mSensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        accelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orientationSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // Registered in onCreate and unregistered in onDestroy, so broadcasts are still handled
        // while the fragment is paused.
        locationUpdatedReceiver = new LocationUpdatedReceiver();
        LocalBroadcastManager
                .getInstance(getActivity())
                .registerReceiver(
                        locationUpdatedReceiver,
                        new IntentFilter(
                                "com.lorrodex.kgtalking.location.changed"));

    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be a LocationActivity, or this cast fails.
        currLocation = ((LocationActivity) getActivity()).getLastLocation();
        if (currLocation != null) {
            // Updates canShowUser before it is used to choose between the user's position and the
            // default centre.
            checkLocationBoundaries(currLocation);
        }
        // Inside the bounds, the map centres on the user, the marker is replaced, and compass mode
        // turns on if the list is showing. Otherwise the map falls back to the stored default
        // centre.
        if (currLocation != null && canShowUser) {
            myMapController.setCenter(new GeoPoint(currLocation.getLatitude(),
                    currLocation.getLongitude()));
            removeLocationOverlay();
            addLocationItem(currLocation);
            if (!map_on)
                toogleRotateView(true);
        } else {
            if (defaultCenter != null) {
                myMapController.setCenter(defaultCenter);
                myOpenMapView.invalidate();
            }
        }
        if (mSensorManager != null) {
            // Re-registers the sensors dropped in onPause, but only if compass mode was on.
            if (compas_on) {
                mSensorManager.registerListener(this, accelerometer,
                        SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(this, magnetometer,
                        SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(this, orientationSensor,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mSensorManager != null) {
            // Removing the pending hide leaves a visible calibration overlay up until it is tapped
            // or a good accuracy reading arrives.
            mSensorManager.unregisterListener(this);
            mHandler.removeCallbacks(hideCalibrateRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                locationUpdatedReceiver);

        if (myOpenMapView != null) {
            // The map view's tile provider is cleared and detached, and then the provider held in
            // the field is detached as well.
            myOpenMapView.getTileProvider().clearTileCache();
            myOpenMapView.getTileProvider().detach();
        }
        if (tileProvider != null)
            tileProvider.detach();

    }

    @Override
    public void onListItemClicked(int position) {

    }

    @Override
    public void onMapOpened() {

    }

    @Override
    public void onMapClosed() {

    }

    @Override
    public void onLocationUpdated(Location loc) {

    }

    /**
     * Off resets the map to north-up and unregisters every sensor, including any registered in
     * onResume. On registers all three sensors at UI rate. The flags and the button icon follow
     * the mode.
     */
    private void toogleRotateView(boolean on) {
        if (!on) {
            can_rotate = false;
            myOpenMapView.setMapOrientation(0f);
            mSensorManager.unregisterListener(this);
            map_location.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_menu_mylocation));
            compas_on = false;
        } else {
            can_rotate = true;
            mSensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, orientationSensor,
                    SensorManager.SENSOR_DELAY_UI);
            map_location.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_menu_compass));
            compas_on = true;
        }

    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setMapParams() {

        try {

            // The rows hold a name in column 0 and a value in column 1. The loop reads from the
            // current row without moving to the first one, so the cursor must already be on its
            // first row.
            Cursor mapCursor = DataBaseHelper.getInstance(getActivity())
                    .getMapProperties();

            if (mapCursor != null) {
                while (!mapCursor.isAfterLast()) {
                    if (mapCursor.getString(0).equals("bounds")) {
                        // The value is ordered west,south,east,north. For example, "10,20,30,40"
                        // gives north 40, east 30, south 20 and west 10 in the BoundingBoxE6
                        // arguments.
                        String[] boundsArr = mapCursor.getString(1).split(",");
                        if (boundsArr != null && boundsArr.length == 4) {
                            myOpenMapView
                                    .setScrollableAreaLimit(new BoundingBoxE6(
                                            Double.parseDouble(boundsArr[3]),
                                            Double.parseDouble(boundsArr[2]),
                                            Double.parseDouble(boundsArr[1]),
                                            Double.parseDouble(boundsArr[0])));
                        }

                    }
                    if (mapCursor.getString(0).equals("center")) {
                        // The value is longitude first, and fields after the second are ignored.
                        // For example, "30,40" gives latitude 40 and longitude 30.
                        String[] centersArr = mapCursor.getString(1).split(",");
                        if (centersArr != null && centersArr.length >= 2) {
                            defaultCenter = new GeoPoint(Double.parseDouble(centersArr[1]),
                                    Double.parseDouble(centersArr[0]));
                            myMapController.setCenter(defaultCenter);
                            myOpenMapView.invalidate();
                        }
                    }
                    mapCursor.moveToNext();
                }
                mapCursor.close();
            }
        } catch (Exception e) {
            // A parse or cursor failure is only printed, and rows after the failing one are not
            // processed.
            e.printStackTrace();
        }
    }

    /**
     * The heading arrow and the HomeActivity full slide are enabled only while the list is shown.
     * Invalidating the menu makes the camera and done items swap.
     */
    private void setMapOn(boolean _map_on) {
        map_on = _map_on;
        if (locaOverlay != null)
            locaOverlay.setDrawAngel(!map_on);
        if (getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).setFullSlide(!map_on);
        getActivity().supportInvalidateOptionsMenu();

    }

    public boolean getIsMapOn() {
        return map_on;
    }

    /**
     * Cross-fades between the progress container and the list. Without animation, only the
     * visibility changes.
     */
    protected void showList(boolean show, boolean animate) {
        if (show) {

            if (animate) {
                listProgressContainer.startAnimation(AnimationUtils
                        .loadAnimation(getActivity(), android.R.anim.fade_out));
                list.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            }
            listProgressContainer.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        } else {

            if (animate) {
                listProgressContainer.startAnimation(AnimationUtils
                        .loadAnimation(getActivity(), android.R.anim.fade_in));
                list.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            }
            listProgressContainer.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    protected void hideListView() {

        // Compass mode is switched off first, so the expanded map is always north-up.
        toogleRotateView(false);
        // set animations here to show the map...
        if (mapExpandAnimation == null) {
            // Grows the map holder to the full display height in pixels.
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
        } else {
            mapExpandAnimation.reset();
        }

        if (hideListAnimaton == null) {
            // The slide distance is the list height at the first call and is kept for every later
            // hide.
            hideListAnimaton = new TranslateAnimation(0, 0, 0, list.getHeight());
            hideListAnimaton.setDuration(500);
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
                    // The list is set GONE only after the slide ends, so it stays visible while it
                    // moves.
                    list_holder.setVisibility(View.GONE);
                    list_holder.invalidate();
                    list.setVisibility(View.GONE);
                    list.invalidate();

                    // The location button appears only on the expanded map, and only when there is
                    // a fix inside the bounds.
                    if (currLocation != null && canShowUser)
                        map_location.setVisibility(View.VISIBLE);
                }
            });
        }
        setMapOn(true);
        onMapOpened();
        map_holder.startAnimation(mapExpandAnimation);
        list_holder.startAnimation(hideListAnimaton);
    }

    protected void showListView() {
        // set animations here to show the list...

        if (mapColapseAnimation == null) {
            // collapsed map height in pixels
            mapColapseAnimation = new HeightResizeAnimation(map_holder,
                    getResources().getDimensionPixelSize(R.dimen.list_map_height));

            mapColapseAnimation.setDuration(500);
            // The collapse starts 250 ms late, so the map shrinks only after the list has begun
            // sliding back.
            mapColapseAnimation.setStartOffset(250);
            mapColapseAnimation.setFillAfter(true);
        } else {
            mapColapseAnimation.reset();
        }

        if (showListAnimaton == null) {
            showListAnimaton = new TranslateAnimation(0, 0, list.getHeight(),
                    0);
            showListAnimaton.setDuration(500);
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
                    // Once the list is back, the map recentres on the user and compass mode turns
                    // on again.
                    if (currLocation != null && canShowUser) {
                        animateToUserLocation();
                        toogleRotateView(true);
                    }
                }
            });
        }

        setMapOn(false);
        // The list is made visible before the slide starts so it is drawn while moving in. The
        // location button hides at once.
        list_holder.setVisibility(View.VISIBLE);
        list_holder.invalidate();
        list.setVisibility(View.VISIBLE);
        list.invalidate();
        map_location.setVisibility(View.GONE);

        onMapClosed();
        list_holder.startAnimation(showListAnimaton);
        map_holder.startAnimation(mapColapseAnimation);

    }

    protected void showList(boolean show) {
        showList(show, true);
    }

    protected void showListNoAnimate(boolean show) {
        showList(show, false);
    }

    /**
     * The overlay is added to the map only once. The map recentres only while the list is shown,
     * so a user panning the expanded map is not pulled back.
     */
    private void addLocationItem(Location point) {
        if (!myOpenMapView.getOverlays().contains(locaOverlay))
            myOpenMapView.getOverlays().add(locaOverlay);
        locaOverlay.setLocation(point);
        locaOverlay.setDrawAngel(!map_on);
        locaOverlay.setDrawAccuracy(true);
        locaOverlay.draw(new Canvas(), myOpenMapView, false);
        if (!map_on)
            animateToUserLocation();
    }

    private void removeLocationOverlay() {
        // Guarded because the overlay field may still be null.
        if (locaOverlay != null)
            myOpenMapView.getOverlays().remove(locaOverlay);

    }

    private class LocationUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's contents are ignored; the location is read again from the host
            // activity.
            currLocation = ((LocationActivity) getActivity())
                    .getLastLocation();
            updateLoc(currLocation);
        }
    }

    /**
     * The marker is removed on every fix and added back only inside the bounds, so leaving the
     * area clears it. While firstLoad is still true and the list is shown, each inside fix turns
     * compass mode on.
     */
    private void updateLoc(Location loc) {
        if (loc != null) {
            currLocation = loc;
            checkLocationBoundaries(loc);
            removeLocationOverlay();
            if (canShowUser) {
                onLocationUpdated(loc);
                if (firstLoad && !map_on)
                    toogleRotateView(true);
                addLocationItem(currLocation);
            }
        }
    }

    private void animateToUserLocation() {
        if (currLocation != null) {
            // The map both animates to and is set to the user's point, then a redraw is posted.
            GeoPoint gPoint = new GeoPoint(currLocation);
            myMapController.animateTo(gPoint);
            myMapController.setCenter(gPoint);
            myOpenMapView.postInvalidate();
        }
    }

    public float getOrientation() {

        // When both filtered arrays exist, the azimuth comes from their rotation matrix. Otherwise
        // it falls back to the orientation sensor's degrees, and it stays 0 when neither is
        // available.
        float azimuth = 0;
        synchronized (mSensorsSync) {

            if (mGravity != null && mGeomagneticField != null) {
                // A 16-element array gives a 4x4 matrix, which SensorManager.getOrientation
                // accepts.
                float[] rotationMatrix = new float[16];
                float[] orientation = new float[3];

                SensorManager.getRotationMatrix(rotationMatrix, null, mGravity,
                        mGeomagneticField);
                SensorManager.getOrientation(rotationMatrix, orientation);
                // Converts radians to degrees; for example, -0.5 rad becomes about -28.6°.
                azimuth = orientation[0] * (180 / (float) Math.PI);
            } else if (mOrientation != null) {
                azimuth = mOrientation[0];
            }
        }

        if (currLocation != null) {
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) currLocation.getLatitude(),
                    (float) currLocation.getLongitude(),
                    (float) currLocation.getAltitude(),
                    System.currentTimeMillis());
            // Adds the local magnetic declination to turn magnetic north into true north. For
            // example, -28.6° with a declination of 5° gives -23.6°.
            azimuth += geomagneticField.getDeclination();

        }
        return azimuth;
    }

    /**
     * Applies exponential smoothing in place and returns the output array. For example, an output
     * of 10 and an input of 14 give 10 + 0.25 × 4 = 11.
     */
    protected float[] lowPass(float[] input, float[] output) {
        final float ALPHA = 0.25f; // if ALPHA = 1 OR 0, no filter applies.

        if (output == null)
            return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    private void checkLocationBoundaries(Location loc) {
        GeoPoint gPoint = new GeoPoint(loc);
        // The fix is tested against the scrollable limit set from the "bounds" row.
        if (myOpenMapView.getScrollableAreaLimit().contains(gPoint)) {
            canShowUser = true;
        } else {
            canShowUser = false;
            // The faraway dialog appears only for the first fix that falls outside the bounds, and
            // that fix also clears firstLoad.
            if (firstLoad) {
                showFarawayDialog();
                firstLoad = false;
            }

        }
    }

    protected void showFarawayDialog() {
        // Only hosts that extend BaseActivity show the dialog; any other host shows nothing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showFarawayDialog();
        }
    }

    /**
     * The overlay is added to the activity's main_holder on first use and hidden again after
     * CHECK_ACCURACY_INTERVAL (10 s) or on tap. After that it is shown again only once more than
     * 60 s have passed since it was last shown.
     */
    private void showCalibrateScreen() {
        if (calibrate_screen == null) {
            // On first use, the overlay is added full-size to the activity's main_holder, which
            // must be a RelativeLayout.
            calibrate_screen = (RelativeLayout) getActivity()
                    .getLayoutInflater().inflate(R.layout.calibrate_screen,
                            null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout main_holder = (RelativeLayout) getActivity()
                    .findViewById(R.id.main_holder);
            main_holder.addView(calibrate_screen, lp);
            calibrate_screen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideCalibrateScreen();
                }
            });
            lastTimeAccuraccyChecked = System.currentTimeMillis();
            calibrate_screen.setVisibility(View.VISIBLE);
            mHandler.postDelayed(hideCalibrateRunnable,
                    CHECK_ACCURACY_INTERVAL);
        } else if (calibrate_screen.getVisibility() == View.GONE
                && System.currentTimeMillis() - lastTimeAccuraccyChecked > 60000) {
            // Do not show the calibrate screen more than once per minute
            lastTimeAccuraccyChecked = System.currentTimeMillis();
            calibrate_screen.setVisibility(View.VISIBLE);
            mHandler.postDelayed(hideCalibrateRunnable,
                    CHECK_ACCURACY_INTERVAL);
        }
    }

    private void hideCalibrateScreen() {
        // Also cancels any pending timed hide, so a later showing gets a fresh 10 s timer.
        if (calibrate_screen != null) {
            calibrate_screen.setVisibility(View.GONE);

        }
        mHandler.removeCallbacks(hideCalibrateRunnable);
    }

    private void startSearchActivity(String query) {
        Intent mIntent = new Intent(getActivity(), SearchActivity.class);
        // The query is passed under the key SEARCH_TERM.
        mIntent.putExtra("SEARCH_TERM", query);
        startActivity(mIntent);
    }

    private void startScanActivity() {
        Intent mIntent = new Intent(getActivity(), ScanActivity.class);

        startActivity(mIntent);
    }

}
