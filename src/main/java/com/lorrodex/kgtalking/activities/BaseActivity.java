package com.lorrodex.kgtalking.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.fragments.AlertDialogFragment;
import com.lorrodex.kgtalking.fragments.ConfrimDialogFragment;

import java.util.Locale;

/**
 * Base of the app's activities: applies the language to the resources before the content is
 * built, gives the default preferences and shows the app's dialogs.
 */
public class BaseActivity extends ActionBarActivity {

	/**
	 * Set in onCreate before super.onCreate. It is null before that.
	 */
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate, so fragments restored there already read the language's strings.
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		applyLanguage(getLanguageToLoad());
		super.onCreate(savedInstanceState);
	}

	/**
	 * The saved language, "en" when none is saved. A null result leaves the resources as they are.
	 */
	public String getLanguageToLoad() {
		return getSharedPreferences().getString("language_key", "en");
	}

	/**
	 * An overload beside Context.getSharedPreferences(String, int), not an override.
	 */
	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	/**
	 * Private, so DownloadActivity's own setLanguage is never called from here.
	 */
	private void applyLanguage(String lang) {
		if (lang != null) {
			// For example, "de". setDefault changes the default locale for the whole process.
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// Updates the base context's resources, so this activity's getString returns the
			// chosen language.
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	/**
	 * One OK button; the listener, if any, hears it.
	 */
	public void showAlertDialog(String title, String message, boolean cancelable,
			AlertDialogFragment.AlertDialogListener listener, String tag) {
		// The button text is the platform's OK, in the applied language.
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, message,
				getString(android.R.string.ok), cancelable);
		dialog.setAlertDialogListener(listener);
		// The tag lets a caller find the dialog in the fragment manager.
		dialog.show(getSupportFragmentManager(), tag);
	}

	public void showConfirmDialog(String title, String message, String positiveText, String negativeText,
			boolean cancelable, ConfrimDialogFragment.ConfirmDialogListener listener, String tag) {
		ConfrimDialogFragment dialog = ConfrimDialogFragment.newInstance(title, message, positiveText,
				negativeText, cancelable);
		dialog.setConfirmDialogListener(listener);
		dialog.show(getSupportFragmentManager(), tag);
	}

	/**
	 * Tells the user that their location lies outside the city's map.
	 */
	public void showFarawayDialog() {
		// Cancelable, with no listener.
		showAlertDialog(null, getString(R.string.faraway_text), true, null, "FARAWAY_DIALOG");
	}
}
