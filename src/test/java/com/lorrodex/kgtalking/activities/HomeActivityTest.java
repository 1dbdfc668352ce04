/*
 * Starts HomeActivity over a city installed by TestCity and works its navigation drawer. Each test
 * picks rows with performItemClick and idles the main looper so the fragment change and title
 * update run before anything is checked. The fragment in R.id.container and the action bar title
 * must follow the chosen row. The drawer must be locked closed while the Landmarks map is
 * expanded, and unlocked again once back collapses the map.
 */
package com.lorrodex.kgtalking.activities;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.lorrodex.kgtalking.fragments.LandmarksFragment;
import com.lorrodex.kgtalking.fragments.RoutesFragment;
import com.lorrodex.kgtalking.fragments.SettingsFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

/** The navigation drawer, section titles and the drawer lock while the map is expanded. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Built fresh in setUp for each test.
     */
    private HomeActivity home;
    private ListView drawer;

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        TestCity.install(RuntimeEnvironment.getApplication(), "en", "1");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The drawer here is the ListView of sections, not the DrawerLayout; lock modes are read
        // for this view below.
        drawer = (ListView) home.findViewById(R.id.navigation_drawer);
        // Runs the work posted during setup, such as the first section's transaction.
        ShadowLooper.idleMainLooper();
    }

    private Fragment section() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void choose(int position) {
        // Passes the row view, its position and its adapter id, as a tap on that row would.
        drawer.performItemClick(drawer.getChildAt(position), position, drawer.getItemIdAtPosition(position));
        // The fragment change is posted, so the looper must run before section() sees it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerShowsTheSectionsAndTheirTitles() throws Exception {
        // Three rows, one per section.
        assertEquals(3, drawer.getChildCount());
        String[] titles = { "Landmarks", "Routes", "Settings" };
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], ((TextView) drawer.getChildAt(i).findViewById(R.id.section_title)).getText().toString());
        // Landmarks is shown first without any choice.
        assertTrue(section() instanceof LandmarksFragment);
        assertEquals("Landmarks", home.getActionBar().getTitle().toString());

        // Each choice replaces the container's fragment and the action bar title together.
        choose(1);
        assertTrue(section() instanceof RoutesFragment);
        assertEquals("Routes", home.getActionBar().getTitle().toString());
        choose(2);
        assertTrue(section() instanceof SettingsFragment);
        assertEquals("Settings", home.getActionBar().getTitle().toString());
        choose(0);
        assertTrue(section() instanceof LandmarksFragment);
        assertEquals("Landmarks", home.getActionBar().getTitle().toString());
    }

    @Test
    public void drawerIsLockedWhileTheMapIsExpanded() throws Exception {
        final LandmarksFragment landmarks = (LandmarksFragment) section();
        // Waits for the places list, so the map spacer below belongs to a loaded list.
        TestCity.until(() -> landmarks.getView().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(drawer));

        // A click on the spacer above the list expands the map.
        home.findViewById(R.id.places_map_spacer).performClick();
        // Advances the main looper clock by 600 ms so any work the click delayed has run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(landmarks.getIsMapOn());
        // While the map is expanded the drawer is locked closed and the list is hidden.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(drawer));
        assertEquals(View.GONE, home.findViewById(R.id.list_holder).getVisibility());

        // a volume key leaves the map expanded; back collapses it
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // 800 ms is more than the 600 ms the expansion needed, so a delayed collapse would have
        // run by now.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        // The volume key did not collapse the map.
        assertTrue(landmarks.getIsMapOn());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        // Back collapses the map instead of leaving Home.
        assertFalse(landmarks.getIsMapOn());
        assertFalse(home.isFinishing());
        // Collapsing unlocks the drawer and shows the list again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(drawer));
        assertEquals(View.VISIBLE, home.findViewById(R.id.list_holder).getVisibility());
    }
}
