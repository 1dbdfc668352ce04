/*
 * Drives the settings screen: a language list, an audio autoplay checkbox, a last-update entry
 * that checks a remote version on click, and a read-only app version. Both onResume and the user
 * route changes through onPreferenceChange. A language change that differs from the current one
 * opens DownloadActivity instead of saving the value. Clicking the update entry runs
 * CheckUpdatesTask only while no check is running. On Wi-Fi the task starts directly; otherwise a
 * confirmation dialog starts it. The task fetches a version string from a stored URL and compares
 * it with the version row in the database. If they differ, it offers a download and records the
 * check time in shared preferences.
 */
package com.lorrodex.kgtalking.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.activities.BaseActivity;
import com.lorrodex.kgtalking.activities.DownloadActivity;
import com.lorrodex.kgtalking.activities.HomeActivity;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class SettingsFragment extends PreferenceCompatFragment implements Preference.OnPreferenceChangeListener {
    private ListPreference settingLanguageList;
    private CheckBoxPreference audio_autoplay;
    private Preference lastUpdate;
    private Preference versionPreference;
    private String version;
    private PackageInfo pInfo;
    private long lastUpdateTime;
    /**
     * Set on the UI thread when a check starts and cleared when it ends or is cancelled; while it
     * is set, clicks on the update entry do nothing.
     */
    private boolean checkingUpdate = false;
    private CheckUpdatesTask checkUpdatesTask;
    /**
     * Lets the first language callback, which comes from onResume rather than the user, only set
     * the summary without starting a download.
     */
    private boolean firstTime = true;
    private String currLang;
    private String currCity = "bg";

    public static SettingsFragment newInstance(Bundle args) {
        SettingsFragment f = new SettingsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the stored values through the change listener so each preference gets its
        // summary; this first language call uses up firstTime.
        onPreferenceChange(settingLanguageList, currLang);
        onPreferenceChange(audio_autoplay, PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("settings_autoplay_key", true));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).onSectionAttached(getString(R.string.action_settings));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(checkUpdatesTask != null)
            checkUpdatesTask.cancel(true);

        // Closes the shared database helper instance when the fragment is destroyed, after
        // cancelling any running check.
        DataBaseHelper.getInstance(getActivity()).close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The language falls back to "en" when nothing is stored; the same key backs the list
        // preference.
        currLang = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("language_key", "en");
        settingLanguageList = (ListPreference) findPreference("language_key");
        settingLanguageList.setDefaultValue(currLang);
        settingLanguageList.setOnPreferenceChangeListener(this);

        audio_autoplay = (CheckBoxPreference) findPreference("settings_autoplay_key");
        audio_autoplay.setDefaultValue(PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext()).getBoolean("settings_autoplay_key", true));
        audio_autoplay.setOnPreferenceChangeListener(this);

        lastUpdate = findPreference("settings_update_key");
        try {
            // A stored value of -1 means no check has been recorded, which selects the "unknown"
            // summary below.
            lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(lastUpdate.getContext()).getLong("last_update", -1);

             if(lastUpdateTime != -1) {
                 // The summary template takes the formatted date and the formatted time of the
                 // last recorded check, in that order.
                 String updateTxt = String.format(getResources().getString(R.string.settings_updates_summary),
                         getLastUptadeDate(lastUpdateTime),
                         getLastUptadeTime(lastUpdateTime));
                 lastUpdate.setSummary(updateTxt);
             } else {
                 lastUpdate.setSummary(getResources().getString(R.string.update_unknown));
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!checkingUpdate) {
                    // Only a connected or connecting Wi-Fi network starts the check directly;
                    // otherwise the user is asked first, and confirming runs it anyway.
                    NetworkInfo mWifi = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (mWifi != null && mWifi.isConnectedOrConnecting())
                        startUpdateTask();
                    else
                        showWarningDialog();
                }
                return false;
            }
        });

        versionPreference = findPreference("settings_version_key");
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, a fixed version string is shown instead.
            version = "1.2";
            e.printStackTrace();
        }
        versionPreference.setSummary(String.format(getResources().getString(R.string.settings_app_version_summary), version));
    }

    private void startUpdateTask() {
        checkUpdatesTask = new CheckUpdatesTask();
        checkUpdatesTask.execute();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Works for both preference kinds: a language code string, or a Boolean for the checkbox.
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            // A value missing from the list's entries gives index -1 and clears the summary.
            preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            if (preference.getKey().equals("language_key")) {
                if(firstTime) {
                    firstTime = false;
                    return true;
                }
                // The comparison ignores case, so picking the current language again starts
                // nothing.
                if (preference.getKey().equals("language_key") && !currLang.equalsIgnoreCase(value.toString())) {
                    startDownloadActivity(value.toString(), currCity);
                }
                // Returning false keeps the preference framework from storing the new language
                // here.
                return false;
            }
        }

        // Every other preference, including the checkbox, is accepted and stored unchanged.
        return true;
    }

    private class CheckUpdatesTask extends AsyncTask<Void, Void, Void> {
        URL url;
        HttpURLConnection conn;
        private boolean has_updates;
        private String latest_version;
        String updateUrl;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkingUpdate = true;
            has_updates = false;
            // Runs on the UI thread before the background work, so the summary shows "checking"
            // straight away.
            lastUpdate.setSummary(getResources().getString(R.string.settings_checking));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(!isCancelled()) {
                // The update URL comes from shared preferences with an empty default.
                updateUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext()).getString("city_update_key", "");
                // No stored update URL means no network request; onPostExecute then records no
                // check time.
                if(!updateUrl.equals("")) {
                    try {
                        url = new URL(updateUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        // Each of connect and read is limited to 10 seconds; a timeout surfaces as
                        // an IOException that is printed, and latest_version stays null.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setUseCaches(false);
                        conn.setInstanceFollowRedirects(true);
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));
                        String inputLine;
                        StringBuilder sb = new StringBuilder();
                        while ((inputLine = in.readLine()) != null)
                            sb.append(inputLine);
                        // Lines are joined without separators and trimmed, so a body of "12\n"
                        // becomes "12".
                        latest_version = sb.toString().trim();
                        in.close();


                        if (latest_version != null) {
                            try {
                                Cursor latestCursor = DataBaseHelper.getInstance(getActivity()
                                        .getApplicationContext()).getLatestVersion();
                                if (latestCursor != null) {
                                    latestCursor.moveToFirst();
                                    // Column 1 of the first row holds the locally known version;
                                    // an update is flagged only if a row exists and its text
                                    // differs from the fetched string.
                                    if (latestCursor.getCount() > 0 && !latest_version.equals(latestCursor.getString(1)))
                                        has_updates = true;
                                    latestCursor.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (MalformedURLException mue) {
                        mue.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(!isCancelled() && isAdded()) {
                checkingUpdate = false;
                // No version was read (no URL, or the request failed): the check is not recorded.
                if (latest_version == null) {
                    lastUpdate.setSummary(getResources().getString(R.string.common_error));
                    return;
                }
                // Passing -1 formats the current moment, which matches the time stored just below.
                String updateTxt = String.format(getResources().getString(R.string.settings_updates_summary),
                        getLastUptadeDate(-1),
                        getLastUptadeTime(-1));
                lastUpdate.setSummary(updateTxt);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext()).edit();
                // Stored with commit(), so the next onActivityCreated reads this time as the last
                // check.
                editor.putLong("last_update", System.currentTimeMillis());
                editor.commit();
                if (has_updates)
                    showUpdateDialog();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Without this reset, a cancelled check would leave the update entry ignoring clicks.
            checkingUpdate = false;
        }
    }

    private void showWarningDialog() {
        // The dialog only appears when the host is a BaseActivity; with any other host, clicking
        // off Wi-Fi does nothing.
        if(getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).showConfirmDialog(null, getString(R.string.wifi_off),
                    getString(R.string.download_now), getString(R.string.close_text),
                    true, new ConfrimDialogFragment.ConfirmDialogListener() {
                @Override
                public void onConfirmed() {
                    startUpdateTask();
                }

                @Override
                public void onCanceled() {

                }
            }, "WIFI_WARNING_DAILGO");
    }

    private void showUpdateDialog() {
        if(getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showConfirmDialog(null, getString(R.string.update_avaible),
                    getString(R.string.download_now), getString(R.string.close_text),
                    false, new ConfrimDialogFragment.ConfirmDialogListener() {
                @Override
                public void onConfirmed() {
                    // Confirming the update re-downloads for the current language.
                    startDownloadActivity(currLang, currCity);
                }

                @Override
                public void onCanceled() {

                }
            }, "UPDATE_DIALOG");
        }
    }

    /**
     * -1 means "now". The hour is not padded and the minute is padded to two digits, so 9 hours
     * and 5 minutes gives "9:05".
     */
    private String getLastUptadeTime(long time) {
        Calendar rightNow = Calendar.getInstance();
        if(time != -1)
            rightNow.setTimeInMillis(time);

        String time_txt = rightNow.get(Calendar.HOUR_OF_DAY) +
                ":" + (rightNow.get(Calendar.MINUTE) < 10 ? "0" + rightNow.get(Calendar.MINUTE) : rightNow.get(Calendar.MINUTE));

        return time_txt;
    }

    private String getLastUptadeTime() {
        return getLastUptadeTime(-1);
    }

    /**
     * Calendar months start at zero, hence the +1; day and month are unpadded, so the third day of
     * January shows as "3.1." followed by the year.
     */
    private String getLastUptadeDate(long time) {
        Calendar rightNow = Calendar.getInstance();
        if(time != -1)
            rightNow.setTimeInMillis(time);

        String time_txt = rightNow.get(Calendar.DAY_OF_MONTH) +
                "." + (rightNow.get(Calendar.MONTH) + 1) +
                "." + rightNow.get(Calendar.YEAR);

        return time_txt;
    }

    private String getLastUptadeDate() {
        return getLastUptadeTime(-1);
    }


    private void startDownloadActivity(String lang, String city) {
        Intent i = new Intent(getActivity(), DownloadActivity.class);
        // Only the language is passed, as the FORCE_LANG extra.
        i.putExtra("FORCE_LANG", lang);
        startActivity(i);
    }
}
