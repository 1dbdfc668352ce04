/*
 * Drives Home's Landmarks section on the test city database. It checks that places are listed by
 * distance with thumbnails, that list rows and map markers open DetailsActivity, that the expanded
 * map gets its tiles from the database, that a location outside the map is reported once and not
 * drawn, and that a recreated view does not list or mark places twice. start() builds Home and
 * waits until the list is visible. row() and thumb() skip header rows so that index i counts
 * places. Locations come from the shadow LocationManager, either as a last known location or as a
 * simulated update.
 */
package com.lorrodex.kgtalking.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.lorrodex.kgtalking.activities.DetailsActivity;
import com.lorrodex.kgtalking.activities.HomeActivity;
import com.lorrodex.kgtalking.ui.MyMapLocation;
import com.lorrodex.kgtalking.ui.MyMapView;

import java.util.concurrent.TimeUnit;

import microsoft.mappoint.TileSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The landmarks list and map of the Home screen, on the test city database. */
@RunWith(RobolectricTestRunner.class)
public class LandmarksFragmentTest {

    private HomeActivity home;
    /**
     * Set by start(view). The list is looked up again whenever a new view is created.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        TestCity.install(RuntimeEnvironment.getApplication(), "en", "1");
        // External storage is declared mounted for every test before Home is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void start() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        start(home.findViewById(R.id.container));
    }

    /** Waits for the list in the view to be filled. */
    private void start(View view) throws Exception {
        list = (ListView) view.findViewById(R.id.list);
        // Waits until the list is shown, which happens once the places have loaded.
        TestCity.until(() -> list.getVisibility() == View.VISIBLE);
    }

    private String row(int i, int id) {
        // Offsets by the header rows, so row(0, …) is the first place.
        return ((TextView) list.getChildAt(i + list.getHeaderViewsCount()).findViewById(id)).getText().toString();
    }

    private Bitmap thumb(int i) {
        return ((BitmapDrawable) ((ImageView) list.getChildAt(i + list.getHeaderViewsCount()).findViewById(R.id.place_thumb)).getDrawable()).getBitmap();
    }

    private static <T> T overlay(MyMapView map, Class<T> type) {
        // Returns the first overlay of the type, or null if the map has none.
        for (Overlay o : map.getOverlays())
            if (type.isInstance(o))
                return type.cast(o);
        return null;
    }

    /** A finger tap on the marker of the item, as the user makes it on the expanded map. */
    private void tap(MyMapView map, OverlayItem item) {
        // The map is drawn once into a throwaway bitmap of its own size before its projection is
        // read.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toMapPixels(item.getPoint(), null);
        Point origin = map.getProjection().fromMapPixels(0, 0, null);
        // Turns the marker's map pixels into view coordinates by subtracting the map pixel of the
        // view's top-left corner. y is then raised by half the marker's height.
        float x = p.x - origin.x, y = p.y - origin.y - item.getMarker(0).getBounds().height() / 2;
        // Fails early if the marker lies outside the view, since a touch there would hit nothing.
        assertTrue("marker on screen", x > 0 && x < map.getWidth() && y > 0 && y < map.getHeight());
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Press and release are 50 ms apart. The looper then runs for 400 ms so any delayed tap
        // handling can happen.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void placesAreListedByDistanceAndTheirMarkersOpenDetails() throws Exception {
        // The last fix that the location services know: next to the Old Church (place 2).
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                TestCity.location(44.0146, 20.9160, 30, System.currentTimeMillis(), LocationManager.GPS_PROVIDER));
        start();
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // Sorted by distance from that location: 27 m, 118 m and then 2.0 km.
        String[][] rows = { { "2", "Old Church", "27 m" }, { "1", "Old Residence", "118 m" }, { "3", "Memorial Park", "2.0 km" } };
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i][0], row(i, R.id.place_id));
            assertEquals(rows[i][1], row(i, R.id.place_title));
            // Commas become dots so a locale with a decimal comma still matches "2.0 km".
            assertEquals(rows[i][2], row(i, R.id.place_distance).replace(',', '.'));
        }
        // Thumbnails arrive after the list. Places 1 and 3 have one, and the first row, place 2,
        // stays without.
        TestCity.until(() -> thumb(1) != null && thumb(2) != null);
        assertTrue(thumb(0) == null && thumb(1) != null && thumb(2) != null);

        // Position 2 opens place 1, the second place in the list, which agrees with one header row
        // before the places.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("POI_ID"));

        // On the expanded map the user taps the marker of the Old Church, then its bubble's button.
        home.findViewById(R.id.places_map_spacer).performClick();
        // The spacer click expands the map, and 600 ms of looper time lets it finish.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        MyMapView map = (MyMapView) ((ViewGroup) home.findViewById(R.id.map_holder)).getChildAt(0);
        // The map's tiles come from the city database.
        Point px = TileSystem.LatLongToPixelXY(TestCity.CENTER_LAT, TestCity.CENTER_LON, 14, null);
        // Dividing the pixel position by the 256-pixel tile size gives the zoom 14 tile under the
        // city centre.
        MapTile tile = new MapTile(14, px.x / 256, px.y / 256);
        TestCity.until(() -> map.getTileProvider().getMapTile(tile) != null);
        assertNotNull(map.getTileProvider().getMapTile(tile));
        ItemizedOverlayWithBubble<?> markers = overlay(map, ItemizedOverlayWithBubble.class);
        // One marker for each of the three places.
        assertEquals(3, markers.size());
        tap(map, markers.getItem(0));
        assertEquals("Old Church", ((TextView) map.findViewById(R.id.bubble_title)).getText().toString());
        map.findViewById(R.id.bubble_moreinfo).performClick();
        details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2", details.getStringExtra("POI_ID"));
        // The distance shown in the list is passed on with the id.
        assertEquals("27 m", details.getStringExtra("POI_DISTANCE"));
    }

    @Test
    public void aFixOutsideTheMapTellsTheUserOnceAndShowsNoPosition() throws Exception {
        start();
        assertEquals("1", row(0, R.id.place_id));
        // Without any location the list falls back to place 1 first and leaves the distance blank.
        assertEquals("", row(0, R.id.place_distance));
        MyMapView map = (MyMapView) ((ViewGroup) home.findViewById(R.id.map_holder)).getChildAt(0);

        // Belgrade, outside the city's map bounds, from the GPS the Home screen listens to.
        shadowOf(locationManager()).simulateLocation(TestCity.location(44.8176, 20.4569, 20, System.currentTimeMillis(), LocationManager.GPS_PROVIDER));
        ShadowLooper.idleMainLooper();
        DialogFragment faraway = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("FARAWAY_DIALOG");
        // The dialog is added under the FARAWAY_DIALOG tag.
        assertTrue(faraway.getDialog().isShowing());
        assertEquals(home.getString(R.string.faraway_text), shadowOf((AlertDialog) faraway.getDialog()).getMessage().toString());
        // No position marker is drawn for a location outside the map.
        assertNull(overlay(map, MyMapLocation.class));
        faraway.dismiss();
        ShadowLooper.idleMainLooper();

        // A second distant location a minute later does not bring the dialog back.
        shadowOf(locationManager()).simulateLocation(TestCity.location(44.80, 20.45, 20, System.currentTimeMillis() + 60000, LocationManager.GPS_PROVIDER));
        ShadowLooper.idleMainLooper();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("FARAWAY_DIALOG"));

        // Back in the city: the position is drawn and the map follows it.
        shadowOf(locationManager()).simulateLocation(TestCity.location(44.0139, 20.9171, 20, System.currentTimeMillis() + 120000, LocationManager.GPS_PROVIDER));
        ShadowLooper.idleMainLooper();
        assertNotNull(overlay(map, MyMapLocation.class));
        // The map is centred on the new location to within 0.0001 degrees.
        assertEquals(44.0139, map.getMapCenter().getLatitudeE6() / 1e6, 0.0001);
    }

    @Test
    public void placesListedAndMarkedOnceWhenTheirViewIsCreatedAgain() throws Exception {
        start();
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment landmarks = fm.findFragmentById(R.id.container);
        // as when the section comes back from the back stack
        fm.beginTransaction().detach(landmarks).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(landmarks).commit();
        fm.executePendingTransactions();
        // Waits on the new view's list rather than the old one.
        start(landmarks.getView());
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
        MyMapView map = (MyMapView) ((ViewGroup) landmarks.getView().findViewById(R.id.map_holder)).getChildAt(0);
        // Still three markers, not six, after the view is built again.
        assertEquals(3, overlay(map, ItemizedOverlayWithBubble.class).size());
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
