/*
 * Exercises the image loaders against real sources: a PNG file in the activity's cache directory,
 * and a local HTTP server whose /slow path stops mid-body until the test releases it. Tests start
 * loads through AsyncImageToViewLoader, AsyncImageLoader or ImageUtil. Results arrive on other
 * threads, so the tests wait for them with TestCity.until and collect listener results in
 * synchronized lists. Two latches order the slow request against the test: slowReached opens once
 * the first bytes are out, and slowReleased lets the rest follow. Each server test counts
 * slowReleased down in its finally, so no handler stays blocked.
 */
package com.evvivo.tools.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Images from a URL into an ImageView or a listener, with loading strategies. */
@RunWith(RobolectricTestRunner.class)
public class AsyncImageToViewLoaderTest {

    /**
     * Built through the full create-start-resume setup, it is the Context every load here gets,
     * and its cache directory holds the test files. JUnit makes a new instance for each test
     * method, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 40 px red PNG file. */
    private URL png() throws Exception {
        // Every call rewrites the same red.png, so the returned file URL names a 40x40 red image,
        // compressed losslessly at quality 100.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toURL();
    }

    /**
     * Small 8x8 PNGs kept as bytes, so the server can send them and the first test can compare the
     * loader's output byte for byte.
     */
    private final byte[] bluePng = pngBytes(Color.BLUE), redPng = pngBytes(Color.RED);
    /**
     * Each latch opens once: slowReached when the /slow handler has flushed its first bytes,
     * slowReleased when the test lets it send the rest.
     */
    private final CountDownLatch slowReached = new CountDownLatch(1), slowReleased = new CountDownLatch(1);
    /**
     * One pool runs both the server's exchanges and the test's background loads. A cached pool
     * adds threads as needed, so a stalled /slow exchange does not occupy the thread /fast needs.
     * Each server test shuts it down.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();

    /**
     * Same encoding as png(), but in memory, so the field initialisers can call it without a file.
     */
    private static byte[] pngBytes(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves both PNGs without a content length: /fast the red at once, /slow the blue once released. */
    private HttpServer serve() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through
        // getAddress(); backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            // A length of 0 makes the server send the body chunked with no Content-Length header,
            // so the client finds the end only when the stream closes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().equals("/slow")) {
                    // Sends just the first 8 bytes and flushes them, so the client is partway
                    // through reading an incomplete image when slowReached opens.
                    out.write(bluePng, 0, 8);
                    out.flush();
                    slowReached.countDown();
                    // Waits at most 10 s, and an interrupt is ignored; either way the remaining
                    // bytes are then written, so the body ends complete.
                    try { slowReleased.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                    out.write(bluePng, 8, bluePng.length - 8);
                } else {
                    out.write(redPng);
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * Passes only if a response without a length loads on one thread while another thread's read
     * from the same server is stuck. The 5 s limit on get turns a blocked fast load into a
     * TimeoutException.
     */
    @Test
    public void responsesWithoutLengthLoadWhileAnotherServerStalls() throws Exception {
        HttpServer server = serve();
        try {
            URL slow = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/slow");
            URL fast = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/fast");
            // The result is discarded; this load exists only to hold the slow path open.
            threads.submit(() -> ImageUtil.loadBitmapFromURL(activity, slow));
            // Waits until the slow load is receiving its partial body; the extra 100 ms gives it
            // time to block in its read.
            slowReached.await(10, TimeUnit.SECONDS);
            Thread.sleep(100);
            // The fast load must return exactly the red bytes that were served.
            assertArrayEquals(redPng, threads.submit(() -> ImageUtil.loadBitmapFromURL(activity, fast)).get(5, TimeUnit.SECONDS));
        } finally {
            // Releasing the latch before stopping lets the blocked handler finish; stop(0) then
            // closes without waiting for exchanges.
            slowReleased.countDown();
            server.stop(0);
            threads.shutdown();
        }
    }

    /**
     * The view asks first for /slow and then for /fast, and the red image arrives while /slow is
     * still held. Once the slow load has completed as blue, the view must still show red, so a
     * late result for the older request does not replace the newer one.
     */
    @Test
    public void aLateEarlierLoadLeavesTheViewToTheNewerOne() throws Exception {
        HttpServer server = serve();
        try {
            URL slow = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/slow");
            ImageView view = new ImageView(activity);
            AsyncImageToViewLoader.loadImage(view, activity, slow);
            AsyncImageToViewLoader.loadImage(view, activity, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/fast"));
            // until gives up after 10 s without failing; the assertions below catch a load that
            // never came.
            TestCity.until(() -> view.getDrawable() != null);
            // Waits, as a second requester of the slow image, for its late end.
            List<Bitmap> slowLoaded = Collections.synchronizedList(new ArrayList<Bitmap>());
            AsyncImageLoader.loadimage(slow, ImageLoadingStrategy.TYPE_NORMAL, null, new ImageLoadedListener() {
                public void imageLoaded(ImageIdentifier iid, Object loadingId, Bitmap bm) { slowLoaded.add(bm); }
                public void failure(Exception e, ImageIdentifier iid, Object loadingId) { }
                public void timeOut(ImageIdentifier iid, Object loadingId) { }
            }, activity);
            // Only now does /slow finish, after the view already shows the newer image.
            slowReleased.countDown();
            TestCity.until(() -> !slowLoaded.isEmpty());
            // Pixel (1,1) lies inside the 8x8 image; blue shows the stalled body was decoded
            // whole.
            assertEquals(Color.BLUE, slowLoaded.get(0).getPixel(1, 1));
            assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1));
        } finally {
            slowReleased.countDown();
            server.stop(0);
            threads.shutdown();
        }
    }

    @Test
    public void resizeBoundsEachSideAloneAndMissingResourcesGiveNull() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Without aspect each mode brings the height to 30; the width meets its bounds and stays 40.
        for (int[] c : new int[][] { { 0, 0, 0, 30, ImageUtil.RESIZE_MODE_MAX_SIZE }, { 0, 30, 0, 0, ImageUtil.RESIZE_MODE_MIN_SIZE },
                { 0, 30, 60, 0, ImageUtil.RESIZE_MODE_MIN_CHANGE } }) {
            // Each row of c gives resize's four size arguments in call order, and index 4 gives
            // the mode; aspect is passed as false in every case.
            Bitmap r = ImageUtil.resize(b, c[0], c[1], c[2], c[3], false, c[4]);
            assertEquals("40x30", r.getWidth() + "x" + r.getHeight());
        }
        // A resource name the package does not define yields null rather than an exception.
        assertNull(ImageUtil.getBitmapFromResource(activity, activity.getPackageName() + ":drawable/no_such_image"));
    }

    /**
     * Loads the 40 px red file into a new view. A width of 40 shows that a plain view load does
     * not scale it, and the centre pixel (20,20) shows the decoded colour.
     */
    @Test
    public void imageFileIsLoadedIntoTheView() throws Exception {
        ImageView view = new ImageView(activity);
        AsyncImageToViewLoader.loadImage(view, activity, png());
        TestCity.until(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(20, 20));
    }

    @Test
    public void iconsAreScaledAndUnreadableUrlsRefused() throws Exception {
        // Synchronized because callbacks can come from loader threads; bitmaps and failure
        // messages share the list in the order they arrive.
        List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        ImageLoadedListener listener = new ImageLoadedListener() {
            public void imageLoaded(ImageIdentifier iid, Object loadingId, Bitmap bm) { results.add(bm); }
            public void failure(Exception e, ImageIdentifier iid, Object loadingId) { results.add(e.getMessage()); }
            public void timeOut(ImageIdentifier iid, Object loadingId) { }
        };
        // TYPE_ICON: at most 20 dp (20 px at the default density).
        AsyncImageLoader.loadimage(png(), ImageLoadingStrategy.TYPE_ICON, null, listener, activity);
        TestCity.until(() -> !results.isEmpty());
        // The 40 px source scaled to the icon bound gives 20.
        assertEquals(20, ((Bitmap) results.get(0)).getWidth());
        // A file that is never written, so the load must fail.
        URL missing = new File(activity.getCacheDir(), "missing.png").toURI().toURL();
        AsyncImageLoader.loadimage(missing, ImageLoadingStrategy.TYPE_NORMAL, null, listener, activity);
        TestCity.until(() -> results.size() == 2);
        assertTrue(((String) results.get(1)).contains("Error while loading"));
        // A URL that failed is refused at once.
        AsyncImageLoader.loadimage(missing, ImageLoadingStrategy.TYPE_NORMAL, null, listener, activity);
        // Read without waiting: the refusal reaches the listener on the calling thread before
        // loadimage returns.
        assertTrue(((String) results.get(2)).contains("in List of not loadable"));
    }

    /**
     * Loads the same red file as a marker over each of two background resources. The two results
     * must differ at (24,45), so markers over different backgrounds are not served from one cache
     * entry.
     */
    @Test
    public void markersWithOtherBackgroundsAreCachedApart() throws Exception {
        List<Bitmap> markers = Collections.synchronizedList(new ArrayList<Bitmap>());
        ImageLoadedListener listener = new ImageLoadedListener() {
            public void imageLoaded(ImageIdentifier iid, Object loadingId, Bitmap bm) { markers.add(bm); }
            public void failure(Exception e, ImageIdentifier iid, Object loadingId) { }
            public void timeOut(ImageIdentifier iid, Object loadingId) { }
        };
        // The icon covers the middle; below it the background shows: clear in the first, blue in the second.
        for (int background : new int[] { R.drawable.ic_maps_indicator_current_position, R.drawable.map_angel }) {
            // Counted on each pass, so the wait ends on this pass's result and not an earlier one.
            int loaded = markers.size();
            AsyncImageLoader.loadimage(new ImageRequestObject(png(), ImageLoadingStrategy.instance(activity, ImageLoadingStrategy.TYPE_MARKER, background), null, listener, activity));
            TestCity.until(() -> markers.size() > loaded);
        }
        assertEquals(0, Color.alpha(markers.get(0).getPixel(24, 45)));
        assertNotEquals(0, Color.alpha(markers.get(1).getPixel(24, 45)));
    }
}
