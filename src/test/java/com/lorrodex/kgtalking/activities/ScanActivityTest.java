/*
 * Runs ScanActivity under Robolectric on the test city database with shadowed sensors, then checks
 * what it hands to the embedded WebView and how it reacts to in-page URLs, new locations and
 * compass accuracy. setUp installs the city and declares a camera for every test. build() also
 * registers a compass and an accelerometer, so only the test that skips it meets a device without
 * them. The WebView is taken as the last child of the architect view, and its shadow gives back
 * the last page loaded and the last JavaScript evaluated.
 */
package com.lorrodex.kgtalking.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrodex.kgtalking.KragujevacTalking;
import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The AR scan screen on ArchitectView. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow is shared by build() and compass(): sensors added here are the ones the activity
     * can find, and events sent here reach whatever listeners it registered.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    /**
     * Kept in a field so compass() sends its events from the same sensor object that build()
     * registered.
     */
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        TestCity.install(app, "en", "3");
        // Because the camera is always present, the last test differs from the others only by the
        // sensors that build() adds.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** A device with a compass and an accelerometer is supported. */
    private ActivityController<ScanActivity> build() {
        sensors.addSensor(magnetic);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildActivity(ScanActivity.class);
    }

    private ScanActivity start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // screen is live when the test begins.
        return build().setup().get();
    }

    private void compass(int accuracy) {
        // The field values only make the event complete; the calibration test reads the effect of
        // the accuracy alone.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[] { 0, 20, -40 }).setAccuracy(accuracy).build());
    }

    @Test
    public void nearestPlacesReachTheWorldAndItsUrlsDriveTheScreen() throws Exception {
        // Last known fix in the park: place 3 is the nearest and must come first.
        KragujevacTalking.setLastKnownLocation(TestCity.location(44.0240, 20.8945, 10, System.currentTimeMillis(), "gps"));
        ScanActivity scan = start();
        ViewGroup architect = (ViewGroup) scan.findViewById(R.id.architectView);
        WebView web = (WebView) architect.getChildAt(architect.getChildCount() - 1);
        ShadowWebView shadowWeb = shadowOf(web);
        // The page is not loaded during setup() itself, so the test waits for loadDataWithBaseURL
        // before reading it.
        TestCity.until(() -> shadowWeb.getLastLoadDataWithBaseURL() != null);
        String page = shadowWeb.getLastLoadDataWithBaseURL().baseUrl;
        assertEquals("file:///android_asset/template.html", page);

        // Robolectric loads no page: telling the client it has finished is the host's part.
        WebViewClient client = shadowWeb.getWebViewClient();
        client.onPageFinished(web, page);
        String js = shadowWeb.getLastEvaluatedJavascript();
        // Cuts the argument out of a call of the form newData('…');. The 9 is the length of
        // "newData('", and lastIndexOf finds the closing quote even when the data holds "');"
        // earlier.
        String literal = js.substring(js.indexOf("newData('") + 9, js.lastIndexOf("');"));
        // Undoes the string escaping before parsing: \' becomes ' and then \\ becomes \, so for
        // example it\'s reads as it's.
        JSONArray pois = new JSONObject(literal.replace("\\'", "'").replace("\\\\", "\\")).getJSONArray("pois");
        assertEquals("Memorial Park", pois.getJSONObject(0).getString("name"));

        View splash = scan.findViewById(R.id.contentSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Returning true means the WebView does not load the architectsdk URL itself. The activity
        // acts on it instead, here by hiding the splash.
        assertTrue(client.shouldOverrideUrlLoading(web, "architectsdk://contentloaded"));
        assertEquals(View.GONE, splash.getVisibility());
        // The id in the query string reaches DetailsActivity unchanged as its POI_ID extra.
        assertTrue(client.shouldOverrideUrlLoading(web, "architectsdk://showpoidetail?id=2"));
        Intent details = shadowOf(scan).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2", details.getStringExtra("POI_ID"));

        // A new fix within 100 m of place 1 takes that place's altitude.
        scan.onLocationChanged(TestCity.location(44.0140, 20.9171, 5, System.currentTimeMillis() + 60000, "gps"));
        // The call's arguments run latitude, longitude, altitude, accuracy. The accuracy 5 given
        // to the location appears as 5.0, and 185.0 is place 1's stored altitude.
        assertEquals("AR.context.onLocationChanged(44.014,20.9171,185.0,5.0);", shadowWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void fixesWhileManyPlacesLoadSortNoHalfFilledList() throws Exception {
        // Opens the helper's database file directly so rows can be added before the activity reads
        // them.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.getInstance(app).getDatabasePath(), null, 0);
        // The recursive CTE counts i from 4 to 10000, which gives 9997 extra places. Their
        // latitudes are 44 + i/1e6, so i = 4 gives 44.000004, and the rows are spread out but all
        // far from the city's own places.
        db.execSQL("WITH RECURSIVE n(i) AS (SELECT 4 UNION ALL SELECT i + 1 FROM n WHERE i < 10000) "
                + "INSERT INTO poi SELECT i, 'Place ' || i, '', 44 + i / 1e6, 20.9, 200 FROM n");
        db.close();
        // The places start loading in onPostCreate
        ScanActivity scan = build().create().start().postCreate(null).get();
        ViewGroup architect = (ViewGroup) scan.findViewById(R.id.architectView);
        ShadowWebView web = shadowOf((WebView) architect.getChildAt(architect.getChildCount() - 1));
        long t = System.currentTimeMillis(), end = t + 10000;
        // Fixes, each sorting the places by distance, until the loaded places reach the world
        for (int i = 1; web.getLastLoadDataWithBaseURL() == null && System.currentTimeMillis() < end; i++) {
            scan.onLocationChanged(TestCity.location(44.0139, 20.9171, 5, t + i * 60000L, "gps"));
            ShadowLooper.idleMainLooper();
        }
        // Fails if no page was loaded within the deadline.
        assertNotNull(web.getLastLoadDataWithBaseURL());
    }

    @Test
    public void calibrationOverlayFollowsCompassAccuracyOncePerInterval() {
        ViewGroup holder = (ViewGroup) start().findViewById(R.id.main_holder);
        // Counted before any event, so the overlay that appears is the child at this index.
        int views = holder.getChildCount();
        compass(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        View overlay = holder.getChildAt(views);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A click on the overlay hides it straight away.
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Low again at once is not checked until the interval has passed.
        compass(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(View.GONE, overlay.getVisibility());
        // Advances the main looper's clock by 10 s. After that the interval has passed and the
        // next low reading is checked again.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // UNRELIABLE shows the overlay just as LOW does.
        compass(SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // It hides itself after 10 s.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void deviceWithoutTheSensorsGetsTheToastAndCloses() {
        // Built without build(), so no compass or accelerometer is registered.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals(app.getString(R.string.phone_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
        // The activity finishes before its layout with the architect view is in place.
        assertNull(scan.findViewById(R.id.architectView));
    }
}
