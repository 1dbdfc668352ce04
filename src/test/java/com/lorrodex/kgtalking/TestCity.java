/*
 * Builds the SQLite database that tests treat as a downloaded city, and empties the app's static
 * state between tests. Tests call reset first, then install or write to place the file, usually at
 * the app's own database path. until runs the main looper while background loads complete. The
 * png, wav and location helpers make the fixtures that the database rows and the tests use.
 */
package com.lorrodex.kgtalking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import com.lorrodex.kgtalking.db.MBTileSource;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;
import com.lorrodex.kgtalking.models.ApplicationData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

/**
 * Test helper: a small city database in the layout the city server sends (MBTiles metadata and
 * tiles plus the app's tables), and a reset of the app's process-wide singletons between tests.
 */
public final class TestCity {

    /**
     * The map centre: it goes into the metadata as lon,lat and picks the one tile stored for each
     * zoom.
     */
    public static final double CENTER_LAT = 44.0135, CENTER_LON = 20.9175;

    private TestCity() { }

    /** Clears what the app keeps for the life of the process, as a new process would. */
    public static void reset() throws Exception {
        // The old database helper is closed before its field is cleared. After that the tile
        // source is closed and the last location forgotten, so nothing from an earlier test stays
        // reachable through these statics.
        clear(DataBaseHelper.class, "mInstance");
        clear(ApplicationData.class, "instance");
        // its receivers would otherwise include the screens of earlier tests (a second download)
        clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        MBTileSource.close();
        KragujevacTalking.setLastKnownLocation(null);
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        // getDeclaredField finds only a field declared on that class and throws
        // NoSuchFieldException for an unknown name; setAccessible allows writing private statics.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        // Only a DataBaseHelper is closed; any other old value is just dropped.
        if (old instanceof DataBaseHelper)
            ((DataBaseHelper) old).close();
        f.set(null, null);
    }

    /** Writes the database where the app keeps it (db.sqlite) and returns the file. */
    public static File install(Context context, String lang, String version) {
        // The path comes from the app's own helper, so the test database lands where the app will
        // open it.
        return write(new File(DataBaseHelper.getInstance(context).getDatabasePath()), lang, version);
    }

    /**
     * Three places (1 and 2 in the centre, 3 about 2 km west), photos for 1 and 3, narration
     * for 1, two routes, trivia for place 1, tiles for zoom 13 and 14 around the centre.
     */
    public static File write(File file, String lang, String version) {
        file.getParentFile().mkdirs();
        // Deleting first lets every CREATE TABLE below succeed; an existing file would make them
        // fail on tables already there.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("CREATE TABLE poi (_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, latitude REAL, longitude REAL, altitude REAL)");
        db.execSQL("CREATE TABLE resources (_id INTEGER PRIMARY KEY, poi_id INTEGER, type INTEGER, priority INTEGER, data BLOB)");
        db.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY, name TEXT, desc TEXT, coordinates TEXT, pois TEXT)");
        db.execSQL("CREATE TABLE info (_id INTEGER PRIMARY KEY, title TEXT, description TEXT)");
        db.execSQL("CREATE TABLE poi_info (_id INTEGER PRIMARY KEY, poi_id INTEGER, text TEXT)");
        // Name/value rows. bounds lists west,south,east,north, center is lon,lat, and version and
        // language come from the caller.
        String[][] meta = { { "name", "Kragujevac" }, { "format", "png" }, { "bounds", "20.88,43.99,20.95,44.04" },
                { "center", CENTER_LON + "," + CENTER_LAT }, { "minzoom", "13" }, { "maxzoom", "14" },
                { "version", version }, { "language", lang }, { "about", "Test city" } };
        for (String[] m : meta)
            db.execSQL("INSERT INTO metadata VALUES (?, ?)", m);
        // One light grey 256 px tile, reused for both zooms.
        byte[] tile = png(256, Color.LTGRAY);
        for (int z = 13; z <= 14; z++) {
            int n = 1 << z;
            // Web-map tile numbering: x from longitude, and y from the Mercator projection of
            // latitude counted from the top. At zoom 13, n = 8192, x = 200.9175 / 360 × 8192 ≈
            // 4571.99, which truncates to 4571, and y ≈ 2978.36, which truncates to 2978.
            int x = (int) ((CENTER_LON + 180) / 360 * n);
            double r = Math.toRadians(CENTER_LAT);
            int y = (int) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
            // The row is flipped to n-1-y because MBTiles counts rows from the bottom; at zoom 13
            // that stores row 8191 - 2978 = 5213.
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[] { z, x, n - 1 - y, tile });
        }
        // Only "en" selects English names; any other language gets the local names, while the
        // descriptions stay the same.
        boolean en = "en".equals(lang);
        db.execSQL("INSERT INTO poi VALUES (1, ?, ?, 44.0139, 20.9171, 185)",
                new Object[] { en ? "Old Residence" : "Stari konak", "<p>Built in <b>1819</b>.</p>" });
        db.execSQL("INSERT INTO poi VALUES (2, ?, ?, 44.0144, 20.9162, 186)",
                new Object[] { en ? "Old Church" : "Stara crkva", "<p>Built in 1818.</p>" });
        db.execSQL("INSERT INTO poi VALUES (3, ?, ?, 44.0240, 20.8945, 205)",
                new Object[] { en ? "Memorial Park" : "Spomen-park", "<p>A park.</p>" });
        // Columns are id, place, type, priority and data. Place 1 gets type 0 rows red (priority
        // 1) and green (priority 2), and place 3 gets blue. Row 4, type 1, is place 1's narration.
        db.execSQL("INSERT INTO resources VALUES (1, 1, 0, 1, ?)", new Object[] { png(40, Color.RED) });
        db.execSQL("INSERT INTO resources VALUES (2, 1, 0, 2, ?)", new Object[] { png(40, Color.GREEN) });
        db.execSQL("INSERT INTO resources VALUES (3, 3, 0, 1, ?)", new Object[] { png(40, Color.BLUE) });
        db.execSQL("INSERT INTO resources VALUES (4, 1, 1, 0, ?)", new Object[] { wav() });
        // Coordinates are space-separated lon,lat,alt triples, and pois is a comma list of place
        // ids; place 3 appears only on the second route.
        db.execSQL("INSERT INTO routes VALUES (1, 'Old town walk', 'Centre', '20.9171,44.0139,0 20.9162,44.0144,0', '1,2')");
        db.execSQL("INSERT INTO routes VALUES (2, 'Park path', 'West', '20.9162,44.0144,0 20.9,44.02,0 20.8945,44.024,0', '2,3')");
        db.execSQL("INSERT INTO info VALUES (1, 'Tourist office', 'In the centre.')");
        db.execSQL("INSERT INTO poi_info VALUES (1, 1, 'One of the oldest buildings.')");
        db.close();
        return file;
    }

    /** Runs the main looper, letting background threads work, until the condition holds (10 s at most). */
    public static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline: the loop returns once it passes even if the condition never held,
        // leaving the caller's assertions to fail.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs posted main-thread work before each check, so callbacks from finished
            // background loads are visible to it.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (condition.call() || System.currentTimeMillis() > end)
                return;
            // Sleeping leaves time to loader threads between checks.
            Thread.sleep(20);
        }
    }

    /**
     * Builds a fix as a provider would report it, with accuracy in metres and time in
     * milliseconds.
     */
    public static Location location(double lat, double lon, float accuracy, long time, String provider) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    /**
     * A square PNG of one colour, lossless at quality 100.
     */
    static byte[] png(int size, int color) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A short silent 8 kHz mono WAV. */
    static byte[] wav() {
        // 800 16-bit samples at 8000 Hz make 0.1 s and 1600 data bytes; the buffer starts zeroed,
        // so every sample is silence.
        int samples = 800, data = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // 44-byte little-endian RIFF/WAVE header: RIFF size 36 + data, then a 16-byte fmt chunk.
        // It holds PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2
        // and 16 bits, followed by the data chunk's size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }
}
