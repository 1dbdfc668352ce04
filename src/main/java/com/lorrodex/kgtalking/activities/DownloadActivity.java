/*
 * Runs a three-page setup flow (language, connectivity, download) in a pager that cannot be
 * swiped, so pages change only through the show methods and the back key. The chosen language is
 * applied to the app locale and selects the current city, which is the first entry of the city
 * list for that language. Moving to the download page first checks free external space and then
 * sends a local broadcast carrying "start_download". Stepping back from that page sends
 * "cancel_download" instead. setLastUpdate saves the language and city settings with a timestamp
 * and then opens the home screen.
 */
package com.lorrodex.kgtalking.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.db.AvailableSpaceHandler;
import com.lorrodex.kgtalking.fragments.AlertDialogFragment;
import com.lorrodex.kgtalking.fragments.HomeConnectivityFragment;
import com.lorrodex.kgtalking.fragments.HomeDownloadFragment;
import com.lorrodex.kgtalking.fragments.HomeLanguageFragment;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.models.ApplicationData;
import com.lorrodex.kgtalking.models.City;
import com.lorrodex.kgtalking.ui.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadActivity extends BaseActivity {

	/**
	 * Language passed in the "FORCE_LANG" extra; it is null when the activity was started without
	 * that extra.
	 */
	private String forceLang;
	private String languageToLoad;
	private City currCity;
	private SplashPagerAdapter splashPagerAdapter;
	private CustomViewPager splashpager;
	private SharedPreferences preferences;
	private String downloadUrl;
	/**
	 * Set only when a forced language was given; while it is true, the back key never steps the
	 * pager back.
	 */
	private boolean forceDownoad = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A failed extras lookup leaves forceLang null, so the flow falls back to the saved
		// language.
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				forceLang = bundle.getString("FORCE_LANG");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (forceLang != null) {
			languageToLoad = forceLang;
			setLanguage(forceLang);
		} else {
			// Uses the saved language, or "en" when none has been saved yet.
			setLanguage(preferences.getString("language_key", "en"));
		}

		// Picks the first city for the current language; an empty list makes get(0) throw here.
		List<City> cityList = ApplicationData.getInstance(this).getCityList(languageToLoad);
		currCity = cityList.get(0);
		setContentView(R.layout.activity_download);

        splashpager = (CustomViewPager) findViewById(R.id.splashpager);
		splashpager.setPagingEnabled(false);
		// A limit of 3 covers all three pages, so none of them is destroyed while the user moves
		// between them.
		splashpager.setOffscreenPageLimit(3);

        splashPagerAdapter = new SplashPagerAdapter(this, splashpager);
		// The order in which tabs are added fixes the page indices (0 language, 1 connectivity, 2
		// download), and the show methods and onKeyDown depend on them.
		splashPagerAdapter.addTab(HomeLanguageFragment.class, new Bundle());
		splashPagerAdapter.addTab(HomeConnectivityFragment.class, new Bundle());
		splashPagerAdapter.addTab(HomeDownloadFragment.class, new Bundle());

		// A forced language jumps straight to the connectivity page without animation and locks
		// the back key.
		if (forceLang != null) {
			forceDownoad = true;
			showConnectivityFragmentInstant();
		}

	}

	@Override
	public String getLanguageToLoad() {
		return languageToLoad;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void showConnectivityFragment() {
		splashpager.setCurrentItem(1);
	}

	public void showConnectivityFragmentInstant() {
		splashpager.setCurrentItem(1, false);
	}

	public void showDownloadFragment() {
		// The download needs more free space than the city size plus a 20 MB margin. For example,
		// a city size of "150" needs at least 170 MB free; with less, a dialog appears and
		// confirming it finishes the activity. A size that is not an integer throws
		// NumberFormatException.
		if (AvailableSpaceHandler.getExternalAvailableSpaceInMB() < Integer.parseInt(getCurrentCity().getSize()) + 20) {
			showAlertDialog(null, getString(R.string.no_space), false, new AlertDialogFragment.AlertDialogListener() {
				@Override
				public void onConfirmed() {
					finish();
				}
			}, "NO_SPACE_DIALOG");
		} else {
			splashpager.setCurrentItem(2);
			// The cancel broadcast in onKeyDown uses this same action string.
			Intent intent = new Intent("com.lorrodex.kgtalking.start.wodnoad");
			intent.putExtra("DOWNLOAD_EXTRA", "start_download");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DataBaseHelper.getInstance(this).close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && !forceDownoad) {
			// This counts the pager's child views, not the adapter's pages.
			int itemCount = splashpager.getChildCount();
			// Back goes one page back. On page 0 the key falls through to the default handling.
			if (itemCount > 1 && splashpager.getCurrentItem() > 0) {
				used = true;
				// Leaving the download page first broadcasts "cancel_download".
				if (splashpager.getCurrentItem() == 2) {
					Intent intent = new Intent("com.lorrodex.kgtalking.start.wodnoad");
					intent.putExtra("DOWNLOAD_EXTRA", "cancel_download");
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
				splashpager.setCurrentItem(splashpager.getCurrentItem() - 1);
			}
		}
		return used ? true : super.onKeyDown(keyCode, event);
	}

	public void startHomeActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void setLanguage(String lang) {
		languageToLoad = lang;
		updateLanguage();
	}

	public City getCurrentCity() {
		return currCity;
	}

	/**
	 * commit writes synchronously, so the values are stored before the home screen starts.
	 */
	public void setLastUpdate() {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("language_key", languageToLoad);
		edit.putString("city_key", currCity.getShort_name());
		edit.putString("city_download_key", currCity.getUrl());
		edit.putString("city_update_key", currCity.getVersion_url());
		edit.putLong("last_update", System.currentTimeMillis());
		edit.commit();
		startHomeActivity();
	}

    /**
     * Builds a fresh Configuration holding only the new locale, applies it to the base context's
     * resources, then picks the first city for the language and calls onConfigurationChanged.
     */
    private void updateLanguage() {
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        currCity = ApplicationData.getInstance(this).getCityList(languageToLoad).get(0);
        onConfigurationChanged(config);
    }

    /**
     * Creates each page from its stored class name and arguments through Fragment.instantiate, and
     * attaches itself to the pager in its constructor.
     */
    private static class SplashPagerAdapter extends FragmentPagerAdapter {

        private final Context mContext;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final ViewPager mViewPager;

        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }

        }

        public SplashPagerAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mViewPager = pager;
            mViewPager.setAdapter(this);
        }

        public void addTab(Class<? extends Fragment> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);
            // Tells the pager the page count has changed.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }
    }

}
