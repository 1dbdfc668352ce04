/*
 * Splash screen that waits two seconds and then checks for the downloaded database. If the
 * database is absent, or opening it as an MBTiles tile provider throws an SQLite error, the file
 * is deleted and the download activity opens. Otherwise a background task reads the language from
 * the database, saves the matching city settings and opens the home screen. On create it also
 * makes an app folder on external storage with a .nomedia file, and on resume it reports app
 * activation through AppEventsLogger.
 */
package com.lorrodex.kgtalking.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.db.MBTileProvider;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.models.ApplicationData;
import com.lorrodex.kgtalking.models.City;

import java.io.File;
import java.io.IOException;

import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MainActivity extends FragmentActivity {
	
	private LoadTask loadTask;
	private SharedPreferences prefs;
	/**
	 * Created on the UI thread, so the posted runnable also runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	
	private Runnable startRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// A missing database sends the user to the download flow.
			if (DataBaseHelper.getInstance(getApplicationContext())
					.checkDataBase()) {
				
				File d = new File(DataBaseHelper.getInstance(
						MainActivity.this).getDatabasePath());
				try {
					// Opening the file as a tile provider serves as a readability probe; the
					// provider is detached again at once. The corrupt-database catch must precede
					// the SQLiteException catch, its superclass.
					new MBTileProvider(new SimpleRegisterReceiver(
							MainActivity.this), d).detach();
				} catch (SQLiteDatabaseCorruptException ex) {
					// delete database file on disk
					d.delete();
					startDownloadActivity();
					return;
				} catch (SQLiteException ex) {
					// delete database file on disk
					d.delete();
					startDownloadActivity();
					return;
				}

				loadLang();
			} else
				startDownloadActivity();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		initCache();

		// The two-second delay is cancelled in onDestroy, so the check does not fire after the
		// activity is gone.
		mHandler.postDelayed(startRunnable, 2000L);

	}
	
    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.fb_app_id));
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(startRunnable);
		if (loadTask != null)
			loadTask.cancel(true);
	}

	/**
	 * Starting main app window.
	 */
	private void startHomeActivity() {
		Intent i = new Intent(MainActivity.this, HomeActivity.class);
		startActivity(i);
		finish();
		// The transition is overridden after finish so that it applies to this switch.
		overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
	}

	private void startDownloadActivity() {
		Intent i = new Intent(MainActivity.this, DownloadActivity.class);
		startActivity(i);
		finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
	}

	private void initCache() {
		String outPath = Environment.getExternalStorageDirectory() + "/"
				+ getPackageName();
		File dir = new File(outPath);
		// mkdirs returns true only when it creates the folder now, so .nomedia is written only on
		// that first creation. An existing folder without the file is left as it is.
		if (dir.mkdirs()) {
			File nomediaFile = new File(outPath, ".nomedia");
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				Log.e("Cache error", "Failed creating .nomedia file");
			}
		}
	}

	private void loadLang() {
		// Cancels any earlier task, so only the latest one can open the home screen.
		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = new LoadTask();
		loadTask.execute();
	}

	/**
	 * Reads the language stored in the downloaded database and saves the
	 * matching city settings before opening the main window.
	 */
	private class LoadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... urls) {
			if (isCancelled())
				return null;
			else {
				try {
					Cursor langCursor = DataBaseHelper.getInstance(MainActivity.this).getDbLang();
					if (langCursor != null) {
						try {
							// Reads the language from column 1 of the cursor as returned, and
							// closes the cursor in every case. Any exception gives null.
							return langCursor.getString(1);
						} finally {
							langCursor.close();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String lang) {
			super.onPostExecute(lang);

			if (isCancelled())
				return;
			else {
				// With no language found, the preferences are left as they are and the home screen
				// still opens.
				if (lang != null) {
					City currCity = ApplicationData.getInstance(MainActivity.this).getCityList(lang).get(0);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("language_key", lang);
					edit.putString("city_key", currCity.getShort_name());
					edit.putString("city_download_key", currCity.getUrl());
					edit.putString("city_update_key", currCity.getVersion_url());
					// commit writes synchronously, so the settings are stored before the home
					// screen starts.
					edit.commit();
				}
				startHomeActivity();
			}
		}
	}
}
