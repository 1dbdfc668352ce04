/*
 * Follows a search from Home's action bar into SearchActivity. A submitted query starts
 * SearchActivity with the term in the SEARCH_TERM extra, and the activity then lists the matching
 * places with distances from the user's location. An empty query starts nothing, and an intent
 * without a term makes SearchActivity show the common error toast and finish. Both tests install
 * the test city in setUp.
 */
package com.lorrodex.kgtalking.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The search action on the Landmarks screen, then SearchActivity's results. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        TestCity.install(RuntimeEnvironment.getApplication(), "en", "3");
    }

    private static SearchView searchView(HomeActivity home) {
        // Runs pending main-looper work first so the options menu exists before the search item is
        // read.
        ShadowLooper.idleMainLooper();
        return (SearchView) shadowOf(home).getOptionsMenu().findItem(R.id.action_search).getActionView();
    }

    private static String row(ListView list, int i) {
        View v = list.getChildAt(i);
        // Joins id, title and distance with spaces, for example "2 Old Church 0 m".
        return ((TextView) v.findViewById(R.id.place_id)).getText() + " " + ((TextView) v.findViewById(R.id.place_title)).getText()
                + " " + ((TextView) v.findViewById(R.id.place_distance)).getText();
    }

    @Test
    public void submittedQueryListsMatchingPlacesNearestFirst() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Sent through the shadow LocationManager before the query, so the result distances are
        // measured from this point.
        shadowOf(lm).simulateLocation(TestCity.location(44.0144, 20.9162, 10, System.currentTimeMillis(), LocationManager.GPS_PROVIDER));
        // Passing true submits the query as the keyboard's search key does.
        searchView(home).setQuery("Old", true);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Old", next.getStringExtra("SEARCH_TERM"));

        // Built from the captured intent, so it receives the same SEARCH_TERM.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.list);
        TestCity.until(() -> list.getAdapter() != null);
        // After the adapter appears, one more second of main-looper time lets the progress view be
        // hidden.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, search.findViewById(R.id.listProgressContainer).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("2 places found for", ((TextView) search.findViewById(R.id.search_result)).getText().toString());
        assertEquals("Old", ((TextView) search.findViewById(R.id.search_term)).getText().toString());
        // There are three children but two results. The places sit at children 1 and 2, so child 0
        // is not a result row.
        assertEquals(3, list.getChildCount());
        assertEquals("2 Old Church 0 m", row(list, 1));
        // Old Residence is 91 m from the location and comes after the Old Church at 0 m.
        assertEquals("1 Old Residence 91 m", row(list, 2));
    }

    @Test
    public void emptyQueryIsIgnoredAndMissingTermClosesWithAnError() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        searchView(home).setQuery("", true);
        // Nothing is started for an empty query.
        assertNull(shadowOf(home).getNextStartedActivity());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        assertTrue(search.isFinishing());
        assertEquals(search.getString(R.string.common_error), ShadowToast.getTextOfLatestToast());
    }
}
