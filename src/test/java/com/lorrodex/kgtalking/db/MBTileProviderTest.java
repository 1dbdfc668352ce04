/*
 * Loads map tiles through MBTileProvider from the database that TestCity installs, and checks its
 * zoom range 13 to 15 and the overzoomed tiles past its deepest stored level. Tile requests answer
 * asynchronously. setUp gives the provider a main-looper handler that stores each reply's what
 * code in result. load() resets result, makes a request, waits for a reply and then asks again for
 * the drawable. The provider is detached after each test.
 */
package com.lorrodex.kgtalking.db;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorrodex.kgtalking.TestCity;

import microsoft.mappoint.TileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map's tiles: read from the city database, and one zoom level past its deepest tiles. */
@RunWith(RobolectricTestRunner.class)
public class MBTileProviderTest {

    private MBTileProvider provider;
    /**
     * -1 means no reply yet. It is written by the handler on the main looper and read by load().
     */
    private int result;

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The value returned by TestCity.install fills the same argument that the second test
        // fills with a File of the database path.
        provider = new MBTileProvider(new SimpleRegisterReceiver(RuntimeEnvironment.getApplication()),
                TestCity.install(RuntimeEnvironment.getApplication(), "en", "1"));
        provider.setTileRequestCompleteHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result = msg.what;
            }
        });
    }

    @After
    public void tearDown() {
        provider.detach();
    }

    /** Asks for the tile as the map view does and waits for the provider's answer. */
    private Drawable load(int zoom, int x, int y) throws Exception {
        MapTile tile = new MapTile(zoom, x, y);
        result = -1;
        // The first request may return nothing yet. The reply then comes through the handler.
        provider.getMapTile(tile);
        TestCity.until(() -> result != -1);
        // On success a second request returns the drawable that was loaded. Any other reply code
        // gives null.
        return result == MapTile.MAPTILE_SUCCESS_ID ? provider.getMapTile(tile) : null;
    }

    @Test
    public void tilesComeFromTheDatabaseAndOneZoomLevelPastIt() throws Exception {
        assertEquals(13, provider.getMinimumZoomLevel());
        assertEquals(15, provider.getMaximumZoomLevel());
        Point px = TileSystem.LatLongToPixelXY(TestCity.CENTER_LAT, TestCity.CENTER_LON, 14, null);
        // Converts the city centre to pixels at zoom 14 and then to tile indices, the tile the
        // database is expected to hold.
        Point centre = TileSystem.PixelXYToTileXY(px.x, px.y, null);
        int x = centre.x, y = centre.y;

        assertEquals(256, ((BitmapDrawable) load(14, x, y)).getBitmap().getWidth());
        // The neighbouring tile to the east is not in the database and the reply is a failure.
        assertNull(load(14, x + 1, y));

        // Zoom 15: the upper right quarter of the zoom 14 tile, enlarged to a whole tile.
        Bitmap over = ((BitmapDrawable) load(15, 2 * x + 1, 2 * y)).getBitmap();
        assertEquals(256, over.getWidth());
        // The enlarged tile is built in RGB_565.
        assertEquals(Bitmap.Config.RGB_565, over.getConfig());
        assertTrue(shadowOf(over).getDescription().contains("taken from Rect(128, 0 - 256, 128)"));
        // Column 2x+2 falls inside zoom 14 tile x+1, which is absent, so there is nothing to
        // enlarge.
        assertNull(load(15, 2 * x + 2, 2 * y));
        // Zoom 16 is two levels past the stored tiles, and no tile is served there.
        assertNull(load(16, 4 * x, 4 * y));
    }

    @Test
    public void aMapKeepsItsTilesWhenAnotherMapIsClosed() throws Exception {
        Point px = TileSystem.LatLongToPixelXY(TestCity.CENTER_LAT, TestCity.CENTER_LON, 13, null);
        Point tile = TileSystem.PixelXYToTileXY(px.x, px.y, null);
        // A route's map opens the same database and closes it when the route screen goes.
        new MBTileProvider(new SimpleRegisterReceiver(RuntimeEnvironment.getApplication()),
                new java.io.File(com.lorrodex.kgtalking.helpers.DataBaseHelper.getInstance(
                        RuntimeEnvironment.getApplication()).getDatabasePath())).detach();
        // The provider from setUp still answers after the other one is detached.
        assertNotNull(load(13, tile.x, tile.y));
    }
}
