package com.lorrodex.kgtalking.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * Tile source over the "tiles" table (zoom_level, tile_column, tile_row, tile_data) of an
 * .mbtiles file. The open database is shared (static), so close() closes it for every source; a
 * source still in use opens the file again on its next tile.
 */
public class MBTileSource extends BitmapTileSourceBase {

    /**
     * Shared by every source and opened lazily by open().
     */
    protected static SQLiteDatabase database;
    private static File databaseFile;

    // MBTiles tiles are 256 px square
    private static final int TILE_SIZE = 256;

    protected MBTileSource(int minZoom, int maxZoom, String ending) {
        super("MBTiles", ResourceProxy.string.unknown, minZoom, maxZoom, TILE_SIZE, ending);
    }

    /**
     * Opens the file read-only and takes the zoom range from the tiles it holds.
     */
    public static MBTileSource createFromFile(File file) {
        // Closes the previous file first, so open() opens the new one.
        close();
        databaseFile = file;

        int minZoom = 0;
        int maxZoom = 0;
        // An aggregate always returns one row. With no tiles, both values are NULL.
        Cursor c = open().rawQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles", null);
        if (c.moveToFirst()) {
            minZoom = c.getInt(0);
            maxZoom = c.getInt(1);
        }
        c.close();

        // All sources get the ending ".png".
        return new MBTileSource(minZoom, maxZoom, ".png");
    }

    /**
     * The tile's image bytes, or null when the file has no such tile. MBTiles counts rows from
     * the bottom (TMS), so row = 2^zoom - 1 - y.
     */
    public InputStream getInputStream(MapTile pTile) {
        InputStream ret = null;
        final String[] args = {
                Integer.toString(pTile.getZoomLevel()),
                Integer.toString(pTile.getX()),
                Integer.toString((1 << pTile.getZoomLevel()) - 1 - pTile.getY())
        };
        Cursor c = open().query("tiles", new String[] { "tile_data" },
                "zoom_level = ? AND tile_column = ? AND tile_row = ?", args, null, null, null);
        if (c.moveToFirst()) {
            ret = new ByteArrayInputStream(c.getBlob(0));
        }
        c.close();
        return ret;
    }

    /**
     * Synchronized so two threads never open the file twice. createFromFile must have set
     * databaseFile first.
     */
    private static synchronized SQLiteDatabase open() {
        if (database == null) {
            database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        }
        return database;
    }

    public static synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        // Cleared even if already closed, so the next open() reopens the file.
        database = null;
    }
}
