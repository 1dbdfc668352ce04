/*
 * Tests the settings that Home's drawer opens against a local HTTP server that serves the city's
 * version text. setUp starts the server on a free port, points the city_update_key preference at
 * it and sets the language to English. The handler counts requests and replies with served, which
 * each test sets first. wifi() sets the Wi-Fi state that decides whether a warning comes before
 * the check. openSettings() opens the settings section, and click(), summary() and dialog() then
 * work on its preference list and its dialog fragments.
 */
package com.lorrodex.kgtalking.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.lorrodex.kgtalking.activities.DownloadActivity;
import com.lorrodex.kgtalking.activities.HomeActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings in Home's drawer: update check against the city's version file, language change, summaries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic. served is
     * volatile for the same reason.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String served;
    private HttpServer server;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        TestCity.install(app, "en", "1");
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/en/version.txt", ex -> {
            requests.incrementAndGet();
            byte[] body = served.getBytes();
            // The length is sent up front so the client reads exactly the body's bytes.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // commit() writes at once, so Home sees these values when it starts.
        prefs.edit().putString("language_key", "en")
                .putString("city_update_key", "http://127.0.0.1:" + server.getAddress().getPort() + "/en/version.txt").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are state, type, subtype, available and connected, so off gives a Wi-Fi
        // network that is available but not connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /** Home, then the drawer's third row; returns the preference list. */
    private ListView openSettings() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.navigation_drawer);
        // Row 2 of the drawer opens the settings.
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        // support-v4 wraps the fragment's view in a frame
        return (ListView) ((ViewGroup) home.getSupportFragmentManager().findFragmentById(R.id.container).getView()).getChildAt(0);
    }

    /** Rows: 0 language, 1 autoplay, 2 update check, 3 version. The main looper is left to the caller. */
    private static void click(ListView list, int row) {
        // No row view is passed. The click still reaches the preference at that position.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
    }

    private static String summary(ListView list, int row) {
        CharSequence s = ((android.preference.Preference) list.getItemAtPosition(row)).getSummary();
        return s == null ? null : s.toString();
    }

    private AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    @Test
    public void sameVersionOnWifiRecordsTheCheckWithoutDialog() throws Exception {
        Calendar earlier = Calendar.getInstance();
        earlier.set(2021, Calendar.MARCH, 3, 9, 5);
        prefs.edit().putLong("last_update", earlier.getTimeInMillis()).commit();
        // The version is served with surrounding whitespace. The check treats it as the installed
        // version, so the whitespace does not count.
        served = " 1\n";
        wifi(true);
        ListView list = openSettings();
        // Day and month are written without leading zeros, and hours too, while minutes keep two
        // digits.
        assertEquals("Last update: 3.3.2021 at 9:05", summary(list, 2));
        assertEquals("Version 1.2", summary(list, 3));

        long before = System.currentTimeMillis();
        click(list, 2);
        // The summary changes to the checking text as soon as the row is clicked.
        assertEquals(app.getString(R.string.settings_checking), summary(list, 2));
        // The check runs off the main thread. The test waits until it stores a time no earlier
        // than the click.
        TestCity.until(() -> prefs.getLong("last_update", 0) >= before);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getLong("last_update", 0) >= before);
        Calendar now = Calendar.getInstance();
        // The summary now shows today's date in the same d.m.yyyy form.
        assertTrue(summary(list, 2).startsWith("Last update: " + now.get(Calendar.DAY_OF_MONTH) + "."
                + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR) + " at "));
        // Exactly one request, and with the same version no dialog or download follows.
        assertEquals(1, requests.get());
        assertNull(dialog("UPDATE_DIALOG"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void offWifiWarnsThenNewVersionOffersTheDownload() throws Exception {
        served = "2";
        wifi(false);
        ListView list = openSettings();
        click(list, 2);
        ShadowLooper.idleMainLooper();
        // The tag is used as written.
        AlertDialog warning = dialog("WIFI_WARNING_DAILGO");
        assertEquals(app.getString(R.string.wifi_off), shadowOf(warning).getMessage().toString());
        // Without Wi-Fi, nothing is requested until the user agrees.
        assertEquals(0, requests.get());

        // Agreeing starts the request. Version 2 differs from the installed one, so the update
        // dialog follows.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCity.until(() -> dialog("UPDATE_DIALOG") != null);
        AlertDialog update = dialog("UPDATE_DIALOG");
        assertEquals(app.getString(R.string.update_avaible), shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // The download is forced to the current language.
        assertEquals("en", download.getStringExtra("FORCE_LANG"));
    }

    @Test
    public void languageChangeRerunsTheDownloadInThatLanguage() throws Exception {
        ListView list = openSettings();
        // Without a last_update value the summary shows the unknown text.
        assertEquals(app.getString(R.string.update_unknown), summary(list, 2));
        assertEquals("English", summary(list, 0));

        click(list, 0);
        ShadowLooper.idleMainLooper();
        // Item 0 is English, the current language, so nothing is started.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(home).getNextStartedActivity());

        click(list, 0);
        ShadowLooper.idleMainLooper();
        // Choosing item 1 starts the download in Serbian, given as "sr".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("sr", download.getStringExtra("FORCE_LANG"));
        // the download saves the language once it is done
        assertEquals("en", prefs.getString("language_key", null));
    }
}
