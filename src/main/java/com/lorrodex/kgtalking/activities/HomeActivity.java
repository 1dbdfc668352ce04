package com.lorrodex.kgtalking.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.adapters.NavigationAdapter;
import com.lorrodex.kgtalking.fragments.LandmarksFragment;
import com.lorrodex.kgtalking.fragments.RoutesFragment;
import com.lorrodex.kgtalking.fragments.SettingsFragment;

/**
 * Main window: a navigation drawer whose rows 0, 1 and 2 show the landmarks, routes and settings
 * sections in the content frame. Landmarks is shown first.
 */
public class HomeActivity extends LocationActivity {

	private DrawerLayout drawerLayout;
	private ListView navigationDrawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationDrawer = (ListView) findViewById(R.id.navigation_drawer);
		navigationDrawer.setAdapter(new NavigationAdapter(this));
		navigationDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectSection(position);
			}
		});

		// A recreated activity gets its section back from the fragment manager.
		if (savedInstanceState == null) {
			selectSection(0);
		}
	}

	private void selectSection(int position) {
		Fragment fragment;
		// Any position other than 1 or 2 shows landmarks.
		switch (position) {
		case 1:
			fragment = RoutesFragment.newInstance(new Bundle());
			break;
		case 2:
			fragment = SettingsFragment.newInstance(new Bundle());
			break;
		default:
			fragment = LandmarksFragment.newInstance(new Bundle());
			break;
		}
		// Not added to the back stack, so Back leaves the activity instead of returning to the
		// previous section.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		// Keeps the drawer's highlight in step, including the first section on start.
		navigationDrawer.setItemChecked(position, true);
		drawerLayout.closeDrawer(navigationDrawer);
	}

	/**
	 * Called by the section fragments with their title.
	 */
	public void onSectionAttached(String title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * false (map expanded) locks the drawer closed, so a swipe on the map moves the map; true (list
	 * mode) unlocks it.
	 */
	public void setFullSlide(boolean fullSlide) {
		// Locked closed, the drawer ignores edge swipes, so they reach the map.
		drawerLayout.setDrawerLockMode(fullSlide ? DrawerLayout.LOCK_MODE_UNLOCKED
				: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
}
