/*
 * Runs MainActivity, the launcher screen, and checks where it goes after its 2 s splash. With no
 * city database it opens DownloadActivity at the language step. With a readable database it opens
 * Home and stores the database's language and city. With an unreadable one it deletes the file,
 * then opens DownloadActivity. startAndWait advances the main looper clock in two steps to show
 * that nothing starts before 2 s.
 */
package com.lorrodex.kgtalking.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.ui.CustomViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The splash, then the database check after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
    }

    private Intent startAndWait() throws Exception {
        final Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At 1900 ms nothing has been started yet.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Another 100 ms reaches 2 s, after which the splash starts the next screen and finishes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TestCity.until(() -> splash.isFinishing());
        // The intent the splash launched; each test checks its target.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensTheLanguageStep() throws Exception {
        // Resolves the launcher intent within the app's package to confirm MainActivity is the
        // entry point.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name);
        Intent next = startAndWait();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        // The intent carries no forced language, so the download opens at step 0 with the language
        // buttons.
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        CustomViewPager pager = (CustomViewPager) download.findViewById(R.id.splashpager);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(download.findViewById(R.id.lang_en));
    }

    @Test
    public void readableDatabaseOpensHomeWithItsLanguage() throws Exception {
        // Installs a Serbian city database.
        TestCity.install(RuntimeEnvironment.getApplication(), "sr", "3");
        Intent next = startAndWait();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The preferences are filled from the installed database.
        assertEquals("sr", prefs.getString("language_key", null));
        assertEquals("kg", prefs.getString("city_key", null));
        assertEquals("http://127.0.0.1:8765/sr/version.txt", prefs.getString("city_update_key", null));
    }

    @Test
    public void unreadableDatabaseIsDeletedAndDownloadOpens() throws Exception {
        // The path where the helper expects its database.
        File db = new File(DataBaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabasePath());
        db.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(db)) {
            // Plain text in place of a SQLite database.
            out.write("not a database, just some text that is long enough".getBytes());
        }
        Intent next = startAndWait();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        // The unreadable file is deleted before the download screen opens.
        assertFalse(db.exists());
    }
}
