/*
 * Checks how a screen, here HomeActivity, listens to the GPS and network providers through
 * ShadowLocationManager, keeps the best fix and publishes it. An accepted fix is stored as
 * KragujevacTalking.getLastKnownLocation and announced by a local broadcast. setUp registers a
 * receiver that counts these broadcasts, so the count tells how many fixes were taken. The tests
 * cover registration across pause and resume, the rules that choose between fixes, and the dialogs
 * shown when providers are off.
 */
package com.lorrodex.kgtalking.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrodex.kgtalking.KragujevacTalking;
import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The location fixes of the screens (here the Home screen), their choice and the provider dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /**
     * Short names for the two providers the screen asks for.
     */
    private static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
    private ShadowLocationManager locations;
    /**
     * Broadcasts counted so far; JUnit makes a new test instance per method, so the count starts
     * at zero.
     */
    private int broadcasts;

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        Context app = RuntimeEnvironment.getApplication();
        TestCity.install(app, "en", "1");
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Counts every location-changed broadcast sent through the app's LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("com.lorrodex.kgtalking.location.changed"));
    }

    private void providers(boolean gps, boolean network) {
        // Set before each activity is built, since the dialogs and listeners below come straight
        // out of setup.
        locations.setProviderEnabled(GPS, gps);
        locations.setProviderEnabled(NET, network);
    }

    @Test
    public void fixesFromTheProvidersArePublishedWhileTheScreenIsShown() throws Exception {
        providers(true, true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // With both providers on, no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The activity itself is the listener for both providers.
        assertTrue(locations.getLocationUpdateListeners(GPS).contains(home));
        assertTrue(locations.getLocationUpdateListeners(NET).contains(home));

        // Arguments, as in the table below: latitude, longitude, accuracy in m, time in ms and
        // provider.
        Location fix = TestCity.location(44.0139, 20.9171, 15, 1000000, GPS);
        // simulateLocation hands the fix to the registered listeners; idling the looper delivers
        // the broadcast.
        locations.simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // One fix, one broadcast.
        assertEquals(1, broadcasts);
        Location published = KragujevacTalking.getLastKnownLocation();
        assertEquals(fix.getLatitude(), published.getLatitude(), 1e-9);
        // The published fix is the same object the activity keeps as its last location.
        assertSame(published, home.getLastLocation());

        // Pausing removes the activity from the listeners.
        controller.pause();
        assertFalse(locations.getLocationUpdateListeners().contains(home));
        // A fix after pause reaches no one: the count stays at 1 and the stored fix is unchanged.
        locations.simulateLocation(TestCity.location(44.02, 20.92, 5, 2000000, GPS));
        ShadowLooper.idleMainLooper();
        assertEquals(1, broadcasts);
        assertSame(published, KragujevacTalking.getLastKnownLocation());
        controller.resume();
        // Resuming registers again.
        assertTrue(locations.getLocationUpdateListeners(GPS).contains(home));
    }

    @Test
    public void theBestFixIsKept() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Base time in ms; each row's seconds are added to it.
        long t = 1000000;
        // Each row is judged against the fix kept from the rows before it: GPS +25 s at 301 m is
        // compared with GPS +20 s at 100 m, 201 m worse, so it is refused.
        Object[][] fixes = {
                // provider, seconds after t, accuracy in m, accepted
                { GPS, 0, 50, true }, // the first fix
                { NET, 10, 40, true }, // more accurate
                { GPS, 5, 10, true }, // a little older but more accurate
                { NET, 20, 100, false }, // newer but less accurate, from another provider
                { GPS, 20, 100, true }, // newer, less accurate but not by 200 m, same provider
                { GPS, 25, 301, false }, // newer, same provider, but over 200 m less accurate
                { NET, -20, 1, false }, // more than 30 s older: worse whatever its accuracy
                { NET, 51, 5000, true }, // more than 30 s newer: better whatever its accuracy
                { NET, 81, 5300, false }, // exactly 30 s newer, same provider, 300 m less accurate
                { NET, 81.001, 5300, true }, // just over 30 s newer
        };
        // Running count of accepted rows, which must equal the broadcast count after each row.
        int accepted = 0;
        for (Object[] f : fixes) {
            // Seconds are scaled to milliseconds and truncated to a long: +51 s gives t + 51000.
            Location fix = TestCity.location(44.0139, 20.9171, ((Number) f[2]).floatValue(),
                    t + (long) (((Number) f[1]).doubleValue() * 1000), (String) f[0]);
            // The fix kept before this row, which a refused fix must leave in place.
            Location before = KragujevacTalking.getLastKnownLocation();
            // Calls the listener method directly, so no provider has to deliver the fix.
            home.onLocationChanged(fix);
            ShadowLooper.idleMainLooper();
            boolean taken = (Boolean) f[3];
            String what = f[0] + " +" + f[1] + " s, " + f[2] + " m";
            // An identity check: an accepted fix is stored as the same object, and a refused one
            // leaves the earlier fix.
            assertSame(what, taken ? fix : before, KragujevacTalking.getLastKnownLocation());
            // Each accepted row adds one broadcast, and a refused row adds none.
            assertEquals(what, taken ? ++accepted : accepted, broadcasts);
        }
        // The cast picks the single-Location overload; a null fix is ignored and sends no
        // broadcast.
        home.onLocationChanged((Location) null);
        assertEquals(accepted, broadcasts);
    }

    @Test
    public void providerDialogs() throws Exception {
        // Both providers off: only the settings dialog, no updates asked for.
        providers(false, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // getLatestAlertDialog returns the last dialog Robolectric recorded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.enable_location_service), shadowOf(dialog).getMessage().toString());
        // No provider is on, so no listener is registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // The positive button opens the system location settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // GPS off: the GPS dialog; "ignore" is remembered, so the next screen does not ask again.
        providers(false, true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.gps_service), shadowOf(dialog).getMessage().toString());
        // The network provider is still used while GPS is off.
        assertTrue(locations.getLocationUpdateListeners(NET).contains(home));
        // The neutral button is the "ignore" choice: it closes the dialog and saves dont_show_gps.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(home.getSharedPreferences().getBoolean("dont_show_gps", false));
        // A third screen with GPS still off shows no new dialog, so the latest one is still the
        // dialog above.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
