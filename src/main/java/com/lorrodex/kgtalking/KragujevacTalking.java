/*
 * An Application subclass that records its own instance when it is created and keeps process-wide
 * static state: intent action names, preference keys, debug flags, the current language string and
 * the most recent location. Other code reads and writes the location through the static getter and
 * setter, so every caller in the process shares one value, which stays null until the first set.
 */
package com.lorrodex.kgtalking;

import android.app.Application;
import android.location.Location;

public class KragujevacTalking extends Application {

    public static final String APP_VERSION = "1.2";

    public static final String DB_NAME = "kg.sqlite";

    //Intents
    public static final String LOCATION_CHANGED_INTENT = "com.lorrodex.kgtalking.location.changed";
    public static final String LANGUAGE_CHANGE_INTENT = "com.lorrodex.kgtalking.lang.change";
    public static final String START_DOWNLOAD_INTENT = "com.lorrodex.kgtalking.start.wodnoad";

    public static final String ACTION_CANCEL_DOWNLOAD = "cancel_download";
    public static final String ACTION_START_DOWNLOAD = "start_download";

    //Preference keys
    public static final String SETTINGS_LANGUAGE_KEY = "language_key";
    public static final String SETTINGS_CITY_KEY = "city_key";
    public static final String SETTINGS_CITY_UPDATE_URL = "city_update_key";
    public static final String SETTINGS_CITY_DOWNLOAD_URL = "city_download_key";
    public static final String SETTINGS_AUTOPLAY_KEY = "settings_autoplay_key";
    public static final String SETTINGS_LAST_UPDATE = "last_update";

    public static final String PREFERENCE_KEY_VERSION = "settings_version_key";
    public static final String PREFERENCE_KEY_UPDATE = "settings_update_key";
    public static final String PREFERENCE_KEY_ABOUT = "settings_about_key";

    //Flags
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_TOAST = false;

    public static String lang;

    private static KragujevacTalking app;

    private static Location lastKnownLocation;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stores the instance so getApp can return it; until onCreate runs, app stays null.
        app = this;
    }

    public KragujevacTalking getApp() {
        return app;
    }

    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * Replaces the shared value without any check, so passing null clears it.
     */
    public static void setLastKnownLocation(Location location) {
        lastKnownLocation = location;
    }

}
