/*
 * Shows places in a camera-based augmented reality view. Places are read from the database, sorted
 * by distance from the last known location, and up to 30 of them are sent as JSON into the
 * ArchitectView. The view's location is updated as better fixes arrive. onCreate builds the view,
 * onPostCreate registers the URL listener and starts the background load, and the load's
 * completion calls loadWorld, which passes the data to JavaScript. A Handler and two runnables
 * sample the magnetic sensor's accuracy on a timed cycle and show a calibration overlay while it
 * is below medium.
 */
package com.lorrodex.kgtalking.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorrodex.kgtalking.KragujevacTalking;
import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.helpers.DistanceComparator;
import com.lorrodex.kgtalking.models.Place;
import com.lorrodex.kgtalking.models.PlaceList;
import com.evvivo.architect.ArchitectView;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends LocationActivity implements ArchitectView.ArchitectUrlListener, SensorEventListener{

	private static final long CULLING_DISTANCE = 1000;
	/**
	 * Delay in milliseconds for Handler.postDelayed: how long the calibration overlay stays up,
	 * and the pause before the next accuracy sample is allowed.
	 */
	private static final long CHECK_ACCURACY_INTERVAL = 10000;
	
	private ArchitectView architectView;
	private DisplayMetrics metrics;
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private LoadPlacesTask loadPlacesTask;
	/**
	 * Opened and closed by LoadPlacesTask on its background thread.
	 */
	private Cursor placesCursor;
	/**
	 * Places given to the view; filled on the UI thread from the task's result and re-sorted by
	 * distance on each location update.
	 */
	private PlaceList placeList; 
	/**
	 * Seeded from the app's last known fix in onCreate and replaced in setBetterLocation; used to
	 * sort places once they finish loading.
	 */
	private Location currLocation;
	private SensorManager mSensorManager;
	private Sensor magneticSensor;
	/**
	 * Inflated on first use by showCalibrateScreen; null until accuracy first drops below medium.
	 */
	private RelativeLayout calibrate_screen;
	private RelativeLayout main_holder;
	private Handler mHandler;
	private ImageView gallery_close_btn;
	
	//API key Evvivo sdk
	private String apiKey = "YOUR_EVVIVO_LICENSE_KEY";

	/**
	 * Sets canCheckSensor so that the next onSensorChanged evaluates accuracy once.
	 */
	private Runnable checkCalibrateRunnable;
	
	/**
	 * Hides the overlay once it has been shown for CHECK_ACCURACY_INTERVAL.
	 */
	private Runnable hideCalibrateRunnable;
	/**
	 * Gate that lets onSensorChanged check accuracy once per cycle; cleared after each check and
	 * set again by onResume or checkCalibrateRunnable.
	 */
	private boolean canCheckSensor = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hides the status bar so the camera view fills the screen.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// On an unsupported device the activity finishes without creating the view, so
		// architectView and mSensorManager stay null; the null checks in the lifecycle methods
		// below depend on this.
		if ( !ArchitectView.isDeviceSupported( this ) ) {
			Toast.makeText(this, getResources().getString(R.string.phone_not_supported), Toast.LENGTH_LONG).show();
			finish();
		} else {
	
		setContentView(R.layout.activity_camera);
		
		main_holder = (RelativeLayout) findViewById(R.id.main_holder);
		
		this.metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		/* pass config-key to the view */
		this.architectView = (ArchitectView) this.findViewById(R.id.architectView);
		final ArchitectView.ArchitectConfig config = new ArchitectView.ArchitectConfig( this.apiKey );
		this.architectView.onCreate(config);
		// Created empty so updateLocation can run before the places have loaded.
		placeList = new PlaceList();
		
		gallery_close_btn = (ImageView) findViewById(R.id.gallery_close_btn);
		gallery_close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The splash stays until the view reports contentloaded in urlWasInvoked.
		showContentNoAnimate(false);
		
	
		// May be null if no fix exists yet; onResume and LoadPlacesTask check for that.
		currLocation = KragujevacTalking.getLastKnownLocation();
		
		mHandler = new Handler();
		
		checkCalibrateRunnable = new Runnable() {
			
			@Override
			public void run() {
				canCheckSensor = true;
			}
		};
		
		hideCalibrateRunnable = new Runnable() {
			
			@Override
			public void run() {
				hideCalibrateScreen();
			}
		};
		}
	}
	
	/**
	 * The home (up) item finishes the activity; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){

	    boolean ret = false;

	    switch (item.getItemId()){
	    	case android.R.id.home:
	            finish();
	            ret = true;
	            break;
	        default:
	            ret = super.onOptionsItemSelected(item);
	            break;
	    }

	    return ret;

	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if ( this.architectView != null ) {

			this.architectView.onPostCreate();

			this.architectView.registerUrlListener(this);
			
			// Starts the background read; loadWorld runs when the read finishes.
			loadPlaces();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( this.architectView != null ) {

			try {
				this.architectView.onResume();
				
				// Pushes the stored location to the view again after a resume.
				if (currLocation != null)
					updateLocation(currLocation);
			}
			catch (Exception ex) {

				// A failure while resuming the view or setting the location is only printed.
				ex.printStackTrace();
				
			}
		}
		
		if (mSensorManager != null) {
			mSensorManager.registerListener(this, magneticSensor,
					SensorManager.SENSOR_DELAY_UI);
			// Lets the first sensor event after resuming check accuracy at once.
			canCheckSensor = true;
		}
	}
	
	/**
	 * Re-sorts places by distance from loc, then passes loc to the view. If the nearest place is
	 * under 100 metres away, its altitude replaces the fix's: a fix 40 m from the nearest place
	 * gets that place's altitude, while one 150 m away keeps its own.
	 */
	private void updateLocation (Location loc) {
		
		if ( architectView != null ) {
			if (placeList != null) {
				placeList.updateDistances(loc);
				Collections.sort(placeList.getList(), new DistanceComparator());
			}
			try {
				float[] results = new float[3];
				// distanceBetween writes the distance in metres to results[0].
				Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), 
						placeList.getItem(0).getLatitude(), placeList.getItem(0).getLongitude(), results);
				
				if (results[0] <100) 
					architectView.setLocation( loc.getLatitude(), loc.getLongitude(), placeList.getItem(0).getAltitude(), loc.getAccuracy() );
				else
					architectView.setLocation( loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy() );			
			}
			catch (Exception e) {
				// Any exception above, for example from reading the nearest place, falls back to
				// the fix's own altitude.
				architectView.setLocation( loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy() );
			}
		}
	}
	
	@Override
	protected void setBetterLocation(final Location location) {
		// After the superclass handles the fix, it is stored for the place load and sent to the
		// view.
		super.setBetterLocation(location);
		currLocation = location;
		updateLocation(location);
	}

	@Override
	protected void onPause() {

		if ( this.architectView != null ) {
			this.architectView.onPause();
		}
		
		// Stops sensor events and drops pending calibration runnables so none fire while paused;
		// onResume registers the listener again.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mHandler.removeCallbacks(checkCalibrateRunnable);
			mHandler.removeCallbacks(hideCalibrateRunnable);
		}
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
	
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A cancelled AsyncTask does not run onPostExecute, so loadWorld is never called on a
		// destroyed view.
		if (loadPlacesTask != null)
			loadPlacesTask.cancel(true);
		
		if ( this.architectView != null ) {

			this.architectView.onDestroy();
		}
		DataBaseHelper.getInstance(this).close();
	}
	
	@Override
	public void onLowMemory() {
		if ( this.architectView != null ) {
			this.architectView.onLowMemory();
		}
		super.onLowMemory();
	}
	
	//detekcija url-a za novi klik na placove ili kada se uradi load sveta
	@Override
	public boolean urlWasInvoked(String url) {
		        // A showpoidetail URL with a non-empty id parameter opens the details screen and
		        // returns true. For example, ?id=42 starts DetailsActivity with POI_ID "42". If id
		        // appears more than once, the last value wins; a missing or empty id falls
		        // through.
		        if (url.contains("showpoidetail")) {
			        List<NameValuePair> list = URLEncodedUtils.parse(URI.create(url), "UTF-8");
			        String id = "";
			        for (NameValuePair nvp : list) {
			        	if (nvp.getName().equals("id"))
			        		id = nvp.getValue();
			        }
			        if (!id.equalsIgnoreCase("")) {
			        	Intent intent = new Intent(this, DetailsActivity.class);
						intent.putExtra("POI_ID", id);
						startActivity(intent);
						return true;
			        }
		        }
		        
		        // Hides the splash with animation, and false is still returned, as for any other
		        // URL.
		        if (url.contains("contentloaded")) {
		        	showContent(true);
		        }
		return false;
	}
	
	//load poi-ja na mapu
	private void loadWorld (PlaceList placeList) throws IOException {

		// load startup-html
		architectView.load( "template.html" );
		
		// limit number of displayable POIs 
		architectView.setCullingDistance(CULLING_DISTANCE);
		
		// The root object carries labels, scaling factor, device performance, metric units and the
		// first 30 entries of placeList. When a location was known the list is already sorted, so
		// these are the 30 nearest.
		try {
			JSONObject root = new JSONObject();
			JSONObject translations = new JSONObject();
			translations.put("distance", "Distance"); 
			translations.put("more", "More");
			translations.put("readmore", getResources().getString(R.string.read_more));
			translations.put("poidetails", "Place Details");
			translations.put("ft", "ft");
			translations.put("m", "m");
			translations.put("km", "km");
			translations.put("mi", "mi");
			translations.put("close", "Cancel");
			root.put("translations", translations);
			
			root.put("scalingFactor", getScalingFactor());
			
			root.put("devicePerformance", getResources().getString(R.string.device_performance));
			
			root.put("metric", "METER");
			
			JSONArray poiArray = new JSONArray();

			// Stops at 30 or at the list's size, whichever comes first.
			for(int currentPlaceNr = 0; currentPlaceNr < placeList.getItemCount() && currentPlaceNr <30; currentPlaceNr++ ){
			    JSONObject jsonObject = placeList.getItem(currentPlaceNr).toWKTJSONObject();
			    poiArray.put(jsonObject);

			}
			
			root.put("pois", poiArray);
			String jsonStr = root.toString().trim();

			// escape for a single-quoted JavaScript string literal
			jsonStr = jsonStr.replace("\\", "\\\\").replace("'", "\\'");

			// Hands the JSON to the template's newData function as a single-quoted string
			// argument.
			architectView.callJavascript("newData('"+jsonStr+"');");
		
		} catch (JSONException e) {
			// JSON or JavaScript call failures are only printed, and the view then gets no places.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadPlaces () {
		
		// A new task on each call; the field keeps the latest one so onDestroy can cancel it.
		loadPlacesTask = new LoadPlacesTask();
		loadPlacesTask.execute();
		
	}
	
	//Faktor skaliranja izgleda u architectview-u
	private double getScalingFactor() {
		// Fixed value sent to the view as scalingFactor in loadWorld.
		return 1.8f;
	}
	
	/**
	 * Reads every place off the UI thread, then on the UI thread merges them into placeList, sorts
	 * them if a location is known, and loads the world.
	 */
	private class LoadPlacesTask extends AsyncTask<Void, Void, Void> {

		private PlaceList loaded = new PlaceList();

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				// Runs off the UI thread and fills the task's own list, which onPostExecute then
				// hands to placeList on the UI thread, so a location fix never sorts a list that
				// is still being filled. Column 0 is the id, 3 and 4 are the two strings, 1 and 2
				// the floats, and 5 the double.
				placesCursor = DataBaseHelper.getInstance(ScanActivity.this).getPlaces();
				if (placesCursor != null) {
					// Reads without moving to the first row, so this relies on getPlaces returning
					// a cursor already positioned there; the loop ends after the last row.
					while (!placesCursor.isAfterLast()) { 
						loaded.addItem(new Place(
											placesCursor.getString(0),
											placesCursor.getString(3),
											placesCursor.getString(4),
											placesCursor.getFloat(1), 
											placesCursor.getFloat(2), 
											placesCursor.getDouble(5)));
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
			
			if (!isCancelled()) {
				if (placeList != null) {
					try {
						placeList.addAll(loaded);
						if (currLocation != null) {
							placeList.updateDistances(currLocation);
							Collections.sort(placeList.getList(), new DistanceComparator());
						}
						// The only call to loadWorld, made once the places exist.
						loadWorld(placeList);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		// Also called from onSensorChanged with each sampled event's accuracy. Below medium shows
		// the overlay unless the activity is finishing; medium or high hides it, which also
		// schedules the next check.
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			
			if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && !isFinishing()) {
				showCalibrateScreen();
			} else {
				hideCalibrateScreen();
			}

		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Checks the accuracy of a single event, then closes the gate until checkCalibrateRunnable
		// or onResume opens it again, so the overlay logic runs once per cycle rather than for
		// every event.
		if (canCheckSensor) {
			onAccuracyChanged(event.sensor, event.accuracy);
			canCheckSensor = false;
		}
	}
	
	private void showCalibrateScreen() {
		
		if (calibrate_screen == null) {
			// Created on first use and added over the whole screen.
			calibrate_screen = (RelativeLayout) getLayoutInflater().inflate(R.layout.calibrate_screen, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Added to main_holder over the whole screen; a tap hides it early.
			main_holder.addView(calibrate_screen, lp);
			calibrate_screen.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideCalibrateScreen();
					
				}
			});
		}
		// The hide timer is posted only when the overlay goes from gone to visible; while it is
		// visible, repeated calls do nothing.
		if (calibrate_screen.getVisibility() == View.GONE) {
			calibrate_screen.setVisibility(View.VISIBLE);
			// Keeps sampling off while the overlay is up.
			mHandler.removeCallbacks(checkCalibrateRunnable);
			mHandler.postDelayed(hideCalibrateRunnable, CHECK_ACCURACY_INTERVAL);
		}
		
	}
	
	private void hideCalibrateScreen() {
		
		if (calibrate_screen != null) {
			calibrate_screen.setVisibility(View.GONE);
		}
		// Removing both runnables before posting leaves exactly one pending check. Each good
		// reading hides again and posts another, so accuracy is sampled about every 10000 ms.
		mHandler.removeCallbacks(hideCalibrateRunnable);
		mHandler.removeCallbacks(checkCalibrateRunnable);
		mHandler.postDelayed(checkCalibrateRunnable, CHECK_ACCURACY_INTERVAL);
	}
	
	// back splash screen
	private void showContent (final boolean showContent, final boolean animate) {
		
		// With showContent true the splash is hidden; with false it is shown; animate adds an
		// alpha animation on it.
		final View progressContainer = findViewById(R.id.contentSplash);
		
		if (showContent) {
			if (animate) {
				//some animations 
				ObjectAnimator.ofFloat(progressContainer, "alpha", new float[]{ 1f, 0f, 1f }).start();
			}
			progressContainer.setVisibility(View.GONE);

		} else {
			progressContainer.setVisibility(View.VISIBLE);
			if (animate) {
				//some animations
				ObjectAnimator.ofFloat(progressContainer, "alpha", new float[]{ 0f, 1f, 1f }).start();
			}
		}
	}
	
	private void showContent (final boolean showContent) {
		showContent (showContent, true);
	}
	
	private void showContentNoAnimate (final boolean showContent) {
		showContent (showContent, false);
	}
	
}
