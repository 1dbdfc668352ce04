package com.lorrodex.kgtalking.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.ui.CustomViewPager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Language, connectivity and download steps, import of db.temp, settings, Home. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's folder on external storage, where the tests look for db.temp and db.sqlite.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
    /**
     * Null until serve runs, so tearDown only stops a server that was started.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        dir.mkdirs(); // MainActivity.initCache makes it before this step
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees port 8765 for the next test's serve.
        if (server != null)
            server.stop(0);
    }

    private static DownloadActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and first step
        // are in place when this returns.
        return Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
    }

    /** The server that data.txt names. */
    private void serve(String path, HttpHandler handler) throws Exception {
        // A backlog of 0 uses the system default; create fails if an earlier server still holds
        // the port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // Only this path is handled, and the server answers any other path with 404, which the
        // second test relies on.
        server.createContext(path, handler);
        server.start();
    }

    private static void space(int mb) {
        // ShadowStatFs counts in 4096-byte blocks, so 256 blocks make 1 MB: space(21) registers
        // 5376 total, free and available blocks, which is 21 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the Wi-Fi entry with one that is connected and available only when on is true;
        // the connectivity text and the mobile button follow it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    private static String text(DownloadActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int step(DownloadActivity a) {
        return ((CustomViewPager) a.findViewById(R.id.splashpager)).getCurrentItem();
    }

    private static void back(DownloadActivity a) {
        // Down then up, as a real key press, so handlers that act on either event see it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void languageWifiDownloadImportOpensHome() throws Exception {
        // Writes a small English city database with TestCity and keeps its bytes as the body the
        // server sends.
        final byte[] city = Files.readAllBytes(TestCity.write(new File(app.getCacheDir(), "served"), "en", "1").toPath());
        // delete succeeds only on an empty folder, which setUp has just made, so the download has
        // to create the folder again.
        assertTrue(dir.delete()); // the first download makes the app's folder if it is gone
        serve("/en/kg.sqlite", ex -> {
            // The declared length equals the body, so the client knows the full size before any
            // data arrives.
            ex.sendResponseHeaders(200, city.length);
            ex.getResponseBody().write(city);
            ex.close();
        });
        space(100);
        wifi(true);
        // A null intent has no FORCE_LANG extra, so the activity opens at the language step.
        final DownloadActivity a = start(null);
        assertEquals(0, step(a));
        a.findViewById(R.id.lang_en).performClick();
        assertEquals(1, step(a));
        assertEquals(app.getString(R.string.home_wifi_on), text(a, R.id.connectivity_text));
        // With Wi-Fi connected the mobile-data button is hidden, so the plain download button is
        // used.
        assertEquals(View.GONE, a.findViewById(R.id.download_btn_mobile).getVisibility());

        // Taken before the click so last_update can be checked as no earlier than the download's
        // start.
        long before = System.currentTimeMillis();
        a.findViewById(R.id.download_btn).performClick();
        assertEquals(2, step(a));
        // The activity finishes once it has imported the city and started Home; the progress text
        // is checked after that.
        TestCity.until(() -> a.isFinishing());
        TestCity.until(() -> text(a, R.id.progress_percent).equals(app.getString(R.string.download_complete)));

        assertEquals(3, ((ViewPager) a.findViewById(R.id.info_pager)).getAdapter().getCount());
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.downloadProgress);
        // The bar counts whole kilobytes: its max is the byte length divided by 1024, rounded
        // down.
        assertEquals(city.length / 1024, bar.getMax());
        // The temporary download is gone after import.
        assertFalse(new File(dir, "db.temp").exists());
        // The imported city has three places.
        assertEquals(3, DataBaseHelper.getInstance(app).getPlaces().getCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("en", prefs.getString("language_key", null));
        assertEquals("kg", prefs.getString("city_key", null));
        // The download and update URLs are the server address plus the language folder.
        assertEquals("http://127.0.0.1:8765/en/kg.sqlite", prefs.getString("city_download_key", null));
        assertEquals("http://127.0.0.1:8765/en/version.txt", prefs.getString("city_update_key", null));
        assertTrue(prefs.getLong("last_update", 0) >= before);
        // Home is the activity launched once import is done.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void shortSpaceAlertsAndFailedDownloadsReturnToConnectivityStep() throws Exception {
        final DownloadActivity a = start(null);
        a.findViewById(R.id.lang_en).performClick();
        // the city's size is 1 MB and 20 MB more must be free
        space(21);
        // With 21 MB free the space check passes, so the click moves to the download step.
        a.findViewById(R.id.download_btn_mobile).performClick();
        assertEquals(2, step(a));
        // nothing listens on the port: back with the error toast
        TestCity.until(() -> step(a) == 1);
        assertEquals(1, step(a));
        // The failure shows the download_error toast.
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());

        // the server is up but has no kg.sqlite: 404
        serve("/en/version.txt", ex -> {
            // Serving only version.txt keeps the server up while kg.sqlite is answered with 404.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        // Clears the toast count, so the wait below counts only this attempt's toast.
        ShadowToast.reset();
        a.findViewById(R.id.download_btn_mobile).performClick();
        TestCity.until(() -> step(a) == 1 && ShadowToast.shownToastCount() == 1);
        assertEquals(1, step(a));
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        // The 404 is reported as "file not found" in the progress text.
        assertEquals("file not found", text(a, R.id.progress_percent));
        // A failed download leaves no database behind.
        assertFalse(new File(dir, "db.sqlite").exists());

        // 20 MB is one short of the 21 MB needed for a 1 MB city, so the space check fails.
        space(20);
        a.findViewById(R.id.download_btn_mobile).performClick();
        // Runs the posted dialog transaction before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        // The click stays at the connectivity step instead of downloading.
        assertEquals(1, step(a));
        // The alert is a support DialogFragment found by its tag.
        DialogFragment alert = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NO_SPACE_DIALOG");
        AlertDialog dialog = (AlertDialog) alert.getDialog();
        assertEquals(app.getString(R.string.no_space), shadowOf(dialog).getMessage().toString());
        // The positive button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCity.until(() -> a.isFinishing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void forcedLanguageSkipsLanguageStepAndBackLeaves() throws Exception {
        wifi(false);
        // FORCE_LANG picks Serbian and skips the language step.
        DownloadActivity a = start(new Intent(app, DownloadActivity.class).putExtra("FORCE_LANG", "sr"));
        assertEquals(1, step(a));
        // The city URL uses the sr folder of the same server.
        assertEquals("http://127.0.0.1:8765/sr/kg.sqlite", a.getCurrentCity().getUrl());
        // The text comes in Serbian, so the forced language also decides which strings are shown.
        assertEquals("Niste povezani na Wi-Fi. Vodič kroz grad možete preuzeti preko mobilne mreže.", text(a, R.id.connectivity_text));
        // Wi-Fi is off, so the mobile-data button is offered.
        assertEquals(View.VISIBLE, a.findViewById(R.id.download_btn_mobile).getVisibility());
        // The city's size in MB, split over two lines.
        assertEquals("1\nMB", text(a, R.id.download_mobile_size));
        // With a forced language there is no language step to go back to, so back leaves the
        // activity.
        back(a);
        assertTrue(a.isFinishing());

        // without it, back steps from the connectivity step to the language step; no Wi-Fi hardware here
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        DownloadActivity b = start(null);
        b.findViewById(R.id.lang_en).performClick();
        // A missing Wi-Fi entry still gives home_wifi_off rather than a failure.
        assertEquals(app.getString(R.string.home_wifi_off), text(b, R.id.connectivity_text));
        back(b);
        // Back returns to the language step and the activity stays open.
        assertEquals(0, step(b));
        assertFalse(b.isFinishing());
    }

    @Test
    public void failedImportReturnsToConnectivityStepWithoutCrash() throws Exception {
        final byte[] city = Files.readAllBytes(TestCity.write(new File(app.getCacheDir(), "served"), "en", "1").toPath());
        serve("/en/kg.sqlite", ex -> {
            ex.sendResponseHeaders(200, city.length);
            ex.getResponseBody().write(city);
            ex.close();
        });
        assertTrue(new File(dir, "db.sqlite/photos").mkdirs()); // a folder in the way of the database
        space(100);
        // Holds a throwable that reaches the default handler from any thread.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Swapped in so a crash on a background thread is recorded instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        try {
            final DownloadActivity a = start(null);
            a.findViewById(R.id.lang_en).performClick();
            a.findViewById(R.id.download_btn_mobile).performClick();
            // Waits for the return to the connectivity step together with a single toast.
            TestCity.until(() -> step(a) == 1 && ShadowToast.shownToastCount() == 1);
            assertEquals(1, step(a));
            // The progress text shows download_error, and the next lines check that no Home is
            // started.
            assertEquals(app.getString(R.string.download_error), text(a, R.id.progress_percent));
            assertFalse(a.isFinishing());
            assertNull(shadowOf(a).getNextStartedActivity());
            // A short pause lets a late failure on a background thread reach the handler before it
            // is checked.
            Thread.sleep(100);
            assertNull(crash.get());
        } finally {
            // Restored in finally so later tests run with the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void progressInKilobytesMegabytesAndPercentThenCancel() throws Exception {
        // Starts with no permits, so the handler stops after each chunk until the test releases
        // one.
        final Semaphore go = new Semaphore(0);
        serve("/en/kg.sqlite", ex -> {
            // Declares 2048 KB, 2.0 MB, as the length that the progress texts divide by.
            ex.sendResponseHeaders(200, 2048 * 1024);
            OutputStream out = ex.getResponseBody();
            try {
                // 512 + 1024 + 512 = 2048 KB, matching the declared length.
                for (int kb : new int[] { 512, 1024, 512 }) {
                    out.write(new byte[kb * 1024]);
                    out.flush();
                    // Waits at most 20 s for a permit, so a test that never releases cannot hold
                    // the server thread forever.
                    go.tryAcquire(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set before the exchange is closed.
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        space(100);
        final DownloadActivity a = start(null);
        a.findViewById(R.id.lang_en).performClick();
        a.findViewById(R.id.download_btn_mobile).performClick();
        // After the first chunk: 512 KB of 2048 KB, which is 25%.
        TestCity.until(() -> text(a, R.id.progress_detail).equals("512 KB/2.0 MB"));
        assertEquals("512 KB/2.0 MB", text(a, R.id.progress_detail));
        assertEquals("25%", text(a, R.id.progress_percent));
        // Lets the second chunk go: 512 + 1024 = 1536 KB, shown as 1.5 MB and 75%.
        go.release();
        TestCity.until(() -> text(a, R.id.progress_detail).equals("1.5 MB/2.0 MB"));
        assertEquals("75%", text(a, R.id.progress_percent));

        // Cancel returns to the connectivity step and resets the bar to zero.
        a.findViewById(R.id.cancel_download_btn).performClick();
        TestCity.until(() -> step(a) == 1);
        assertEquals(app.getString(R.string.download_canceled), text(a, R.id.progress_percent));
        assertEquals(0, ((ProgressBar) a.findViewById(R.id.downloadProgress)).getProgress());
        // Two permits let the handler pass its remaining waits and finish.
        go.release(2);
        final File temp = new File(dir, "db.temp");
        // Cancel removes the partial db.temp, and no database is produced.
        TestCity.until(() -> !temp.exists());
        assertFalse(temp.exists());
        assertFalse(new File(dir, "db.sqlite").exists());
        // The activity stays open after a cancel.
        assertFalse(a.isFinishing());
    }
}
