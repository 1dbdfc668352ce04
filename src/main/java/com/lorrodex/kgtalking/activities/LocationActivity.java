/*
 * Tracks the device location while the activity is in the foreground. On resume it registers for
 * updates from whichever of GPS and network are enabled, and on pause it removes them. Each
 * incoming fix is weighed against the current best by age, accuracy and provider. An accepted fix
 * is stored, handed to KragujevacTalking.setLastKnownLocation and announced through the local
 * broadcast "com.lorrodex.kgtalking.location.changed". Dialogs offer the system location settings
 * when both providers are off, or when only GPS is off and the user has not chosen to ignore it.
 */
package com.lorrodex.kgtalking.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrodex.kgtalking.KragujevacTalking;
import com.lorrodex.kgtalking.R;

public class LocationActivity extends BaseActivity implements LocationListener {

    /**
     * Updates are requested with no minimum time and this minimum distance in metres.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * This value is not the request interval. It is the 30-second window in isBetterLocation,
     * compared against differences of Location.getTime in milliseconds.
     */
    private static final long MIN_TIME_BW_UPDATES = 30000;

    /**
     * Holds whichever provider dialog was shown last, so that resume and stop can dismiss it.
     */
    private Dialog locationProvidersDialog;

    /**
     * Null until the first fix is accepted; getLastLocation relies on that to fall back to the
     * providers' cached fixes.
     */
    private Location currentBestLocation;
    private LocationManager locationManager;
    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initLocationUpdates();
    }

    private void initLocationUpdates() {
        // A dialog still shown from an earlier resume is dismissed before another can replace it.
        if (locationProvidersDialog != null) {
            locationProvidersDialog.dismiss();
        }
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        // With both providers off, only the error dialog is shown and nothing is registered.
        if (!isGPSEnabled && !isNetworkEnabled) {
            showProvidersErrorDialog();
        } else {
            if (isGPSEnabled) {
                // Registration repeats on every resume, and onPause removes it again.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            } else if (!getSharedPreferences().getBoolean("dont_show_gps", false)) {
                showGpsProviderDialog();
            }
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
        }
    }

    private void showProvidersErrorDialog() {
        locationProvidersDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.enable_location_service)
                .setCancelable(false)
                .setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the system location settings; on return, onResume checks the
                        // providers again.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.close_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        locationProvidersDialog.show();
    }

    private void showGpsProviderDialog() {
        locationProvidersDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.gps_service)
                .setCancelable(false)
                .setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNeutralButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing the flag means later resumes skip this dialog.
                        if (getSharedPreferences() != null) {
                            SharedPreferences.Editor edit = getSharedPreferences().edit();
                            edit.putBoolean("dont_show_gps", true);
                            edit.commit();
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.close_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        locationProvidersDialog.show();
    }

    /**
     * For an enabled provider, this registers for updates and returns its cached last fix. It
     * returns null if the provider is disabled or has no cached fix.
     */
    private Location requestUpdatesFromProvider(final String provider, final String errorMsg) {
        Location location = null;
        if (locationManager.isProviderEnabled(provider)) {
            locationManager.requestLocationUpdates(provider, 0, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            location = locationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    public Location getLastLocation() {
        // Prefers a fix accepted through updates. Otherwise it queries both providers, which also
        // registers this activity for their updates.
        return currentBestLocation == null ? getLastBestLocation() : currentBestLocation;
    }

    private Location getLastBestLocation() {
        // Picks the newer of the last known GPS and network fixes.
        Location bestResult = requestUpdatesFromProvider(
                LocationManager.GPS_PROVIDER,
                "GPS provider error");
        Location lNetwork = requestUpdatesFromProvider(
                LocationManager.NETWORK_PROVIDER,
                "Network provider error");
        // A missing fix counts as time 0, so the other provider wins, and a tie keeps GPS. For
        // example, GPS null with network time 5000 gives 0 < 5000, so network is chosen; if both
        // are null the result is null.
        long lGPSLocationTime = 0;
        if (null != bestResult) {
            lGPSLocationTime = bestResult.getTime();
        }

        long lNetLocationTime = 0;

        if (null != lNetwork) {
            lNetLocationTime = lNetwork.getTime();
        }

        if (lGPSLocationTime < lNetLocationTime) {
            bestResult = lNetwork;
        }

        return bestResult;
    }

    protected void stopLocationUpdates() {
        // This removes every registration made for this listener, for all providers.
        locationManager.removeUpdates(this);
    }

    private void makeUseOfNewLocation(Location location) {
        if (isBetterLocation(location, currentBestLocation)) {
           setBetterLocation(location);
        }
    }

    /**
     * The field is set before the broadcast is sent, so anything reacting to the broadcast sees
     * the new fix.
     */
    protected void setBetterLocation(Location loc) {
        currentBestLocation = loc;
        KragujevacTalking.setLastKnownLocation(currentBestLocation);
        Intent intent = new Intent("com.lorrodex.kgtalking.location.changed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;

        if(currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // For example, a new fix at 100000 ms against a current one at 60000 ms gives a delta
            // of 40000. That is above 30000, so the new fix is taken regardless of accuracy.
            boolean isSignificantlyNewer = timeDelta > MIN_TIME_BW_UPDATES;
            boolean isSignificantlyOlder = timeDelta < -MIN_TIME_BW_UPDATES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than thirty seconds since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
            // If the new location is more than thirty seconds older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // Accuracy is a radius in metres, so a positive delta means a worse fix, and the
                // cast drops fractions. For example, a new fix at 50 m against a current one at 20
                // m gives a delta of 30: it is less accurate but not by more than 200, so it is
                // accepted only if newer and from the same provider.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                }
            }
        }
        // Anything that meets none of the branches above, such as an older fix that is not more
        // accurate, is rejected.
        return isBetter;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // The comparison is null-safe, and two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No provider dialog stays shown once the activity is no longer visible.
        if (locationProvidersDialog != null) {
            locationProvidersDialog.dismiss();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null locations are ignored.
        if (null != location) {
            makeUseOfNewLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Registers for a provider as soon as it is enabled, with the same parameters as
        // initLocationUpdates.
        locationManager.requestLocationUpdates(provider, 0, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
