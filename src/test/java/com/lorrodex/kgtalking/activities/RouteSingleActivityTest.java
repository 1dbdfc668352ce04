/*
 * Opens Routes from Home's drawer over a TestCity install, picks a route and checks
 * RouteSingleActivity's list, its osmdroid map overlays and the link on to DetailsActivity. The
 * route id goes from the list click to the new activity as the ROUTE_ID extra, and a place id goes
 * on as POI_ID. Map content is read from the MyMapView's overlays, and the path's points from a
 * private osmdroid field by reflection. A second test detaches and attaches the routes fragment to
 * check the list is not filled twice.
 */
package com.lorrodex.kgtalking.activities;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.lorrodex.kgtalking.ui.MyMapView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The routes list in Home's drawer, then a route's path, numbered places and details. */
@RunWith(RobolectricTestRunner.class)
public class RouteSingleActivityTest {

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        TestCity.install(RuntimeEnvironment.getApplication(), "en", "3");
    }

    /**
     * Reads the text of a row's TextView by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Home with the Routes section chosen from the drawer. */
    private static HomeActivity openRoutes() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer);
        // Row 1 is Routes; its position and id are both 1.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        // Runs the posted fragment transaction so Routes is in the container.
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void routeFromTheListShowsItsPathAndNumberedPlaces() throws Exception {
        HomeActivity home = openRoutes();
        // The routes list inside the container fragment, not the drawer.
        final ListView routes = (ListView) home.findViewById(R.id.container).findViewById(R.id.list);
        TestCity.until(() -> routes.getVisibility() == View.VISIBLE);
        // One more second of looper time, so work posted after the list appears has run before the
        // rows are counted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, routes.getChildCount());
        assertEquals("Old town walk", text(routes.getChildAt(0), R.id.route_title));
        assertEquals("Park path", text(routes.getChildAt(1), R.id.route_title));
        // Tapping the second row opens that route, whose id is 2.
        routes.performItemClick(routes.getChildAt(1), 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RouteSingleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("ROUTE_ID"));

        final RouteSingleActivity r = Robolectric.buildActivity(RouteSingleActivity.class, next).setup().get();
        final ListView list = (ListView) r.findViewById(R.id.list);
        // The map is the first child of map_holder.
        final MyMapView map = (MyMapView) ((ViewGroup) r.findViewById(R.id.map_holder)).getChildAt(0);
        // Two overlays: the path first, then the markers.
        TestCity.until(() -> map.getOverlays().size() == 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The progress container is hidden once loading is done.
        assertEquals(View.GONE, r.findViewById(R.id.listProgressContainer).getVisibility());
        // Rows: the map spacer, the route's name, then its places 2 and 3 numbered from 1
        assertEquals(4, list.getChildCount());
        assertEquals("Park path", text(list.getChildAt(1), R.id.place_title));
        // Places are numbered from 1 in route order, not by their database ids.
        assertEquals("1 Old Church", text(list.getChildAt(2), R.id.place_id) + " " + text(list.getChildAt(2), R.id.place_title));
        assertEquals("2 Memorial Park", text(list.getChildAt(3), R.id.place_id) + " " + text(list.getChildAt(3), R.id.place_title));

        // The path joins the route's way points in order (osmdroid keeps them as latE6, lonE6)
        PathOverlay path = (PathOverlay) map.getOverlays().get(0);
        // mPoints is private in PathOverlay, so it is read by reflection.
        Field points = PathOverlay.class.getDeclaredField("mPoints");
        points.setAccessible(true);
        // Each point holds latitude and longitude times 10^6, so 44014400 is latitude 44.0144; the
        // list keeps the route's order.
        assertEquals(Arrays.asList(new Point(44014400, 20916200), new Point(44020000, 20900000), new Point(44024000, 20894500)),
                points.get(path));
        @SuppressWarnings("unchecked")
        ItemizedOverlayWithBubble<ExtendedOverlayItem> markers = (ItemizedOverlayWithBubble<ExtendedOverlayItem>) map.getOverlays().get(1);
        // One marker per place, in route order.
        assertEquals(2, markers.size());
        assertEquals("Old Church", markers.getItem(0).getTitle());
        assertEquals("Memorial Park", markers.getItem(1).getTitle());
        // Each a numbered pin (MarkerHelper's 32 x 42 dp), not osmdroid's default marker
        int pinHeight = (int) (42 * r.getResources().getDisplayMetrics().density);
        assertEquals(pinHeight, ((BitmapDrawable) markers.getItem(0).getMarker(0)).getBitmap().getHeight());
        assertEquals(pinHeight, ((BitmapDrawable) markers.getItem(1).getMarker(0)).getBitmap().getHeight());

        // Row 3 is the second place, Memorial Park, whose POI id is 3.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent details = shadowOf(r).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("3", details.getStringExtra("POI_ID"));
    }

    @Test
    public void routesListedOnceWhenTheirViewIsCreatedAgain() throws Exception {
        HomeActivity home = openRoutes();
        FragmentManager fm = home.getSupportFragmentManager();
        Fragment routes = fm.findFragmentById(R.id.container);
        // Waits for the list so the fragment's view exists before it is detached.
        TestCity.until(() -> routes.getView().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        // as when the section comes back from the back stack
        fm.beginTransaction().detach(routes).commit();
        // Runs the detach now, destroying the fragment's view.
        fm.executePendingTransactions();
        fm.beginTransaction().attach(routes).commit();
        // Attach builds a new view, the case that could add the routes a second time.
        fm.executePendingTransactions();
        // The list of the new view, not the one found before.
        final ListView list = (ListView) routes.getView().findViewById(R.id.list);
        TestCity.until(() -> list.getVisibility() == View.VISIBLE);
        // Still two routes, so the new view does not repeat them.
        assertEquals(2, list.getAdapter().getCount());
    }
}
