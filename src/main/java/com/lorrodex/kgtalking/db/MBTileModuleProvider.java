/*
 * Loads map tiles for osmdroid from an MBTileSource on a loader thread and never uses the network.
 * The reported maximum zoom is one level above the source's, and for tiles the archive lacks, the
 * loader crops a quarter of the parent tile at that extra level or, above zoom 14, the matching
 * part of the zoom 14 tile, and scales it up to a full tile. setTileSource switches only to
 * another MBTileSource, and all reads go through the shared tileSource field.
 */
package com.lorrodex.kgtalking.db;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * .mbtiles files
 */
public class MBTileModuleProvider extends MapTileFileStorageProviderBase {

    private static final Logger logger = LoggerFactory.getLogger(MBTileModuleProvider.class);

    /**
     * Replaced only through setTileSource and read by every TileLoader the base class runs.
     */
    protected MBTileSource tileSource;

    public MBTileModuleProvider(IRegisterReceiver receiverRegistrar, File pFile, MBTileSource tileSource) {
        super(receiverRegistrar, 8, 40);
        this.tileSource = tileSource;
    }

    @Override
    protected String getName() {
        return "MBTiles File Archive Provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "mbtilesarchive";
    }

    //returns MBTileModuleProvider.TileLoader
    @Override
    protected Runnable getTileLoader() {
        // Returns a new loader on each call; loaders keep no state of their own and read tiles
        // through the outer tileSource.
        return new TileLoader();
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    @Override
    public int getMinimumZoomLevel() {
        return tileSource.getMinimumZoomLevel();
    }

    @Override
    // sets to 1 higher zoom than theoretical max
    public int getMaximumZoomLevel() {
        // An archive whose maximum is 16 reports 17, so the map can zoom one step further;
        // loadTile synthesizes those tiles from zoom 16.
        return tileSource.getMaximumZoomLevel()+1;
    }

    @Override
    public void setTileSource(final ITileSource tileSource) {
        // A source of any other type is ignored, and the current MBTileSource stays in use.
        if (tileSource instanceof MBTileSource) {
            this.tileSource = ((MBTileSource) tileSource);
        }
    }

    private class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        public Drawable loadTile(final MapTileRequestState pState) {
            // Returns null at once when storage is unavailable, so no read is attempted.
            if (!getSdCardAvailable())
                return null;

            final MapTile pTile = pState.getMapTile();
            InputStream inputStream = null;

            try {
                // The exact tile is tried first; the fallbacks below run only when the source has
                // no data for it.
                inputStream = tileSource.getInputStream(pTile);
                if (inputStream != null) {
                    return tileSource.getDrawable(inputStream);
                }else {
	            	// if not found zoom level up to theoretical zoom max, substitute with theoretical max
	            	if (pTile.getZoomLevel() == getMaximumZoomLevel()) {
	            		// Reduce zoom level
	            		MapTile newTile = new MapTile(pTile.getZoomLevel()-1, pTile.getX()/2, pTile.getY()/2);
	            		// The parent tile is one zoom level lower with halved coordinates, so tile
	            		// (17, 5, 7) maps to (16, 2, 3).
	            		inputStream = tileSource.getInputStream(newTile);
	            		if (inputStream != null) {
	            			Drawable drawable = tileSource.getDrawable(inputStream);
	            			if (drawable instanceof BitmapDrawable) {
	            				Rect mSrcRect = new Rect();
	            				Rect mDestRect = new Rect();

	            				// Tiles are assumed to be 256 pixels square; a source with another
	            				// tile size would be cropped at the wrong offsets.
	            				final int mTileSize = 256;
	            				final int mTileSizeHalf = mTileSize/2;

	            				final Bitmap oldBitmap = ((BitmapDrawable) drawable).getBitmap();

	            				// The odd or even column and row pick the quarter: x 5 and y 7
	            				// give xx 128 and yy 128, so source rect (128,128,256,256) is
	            				// stretched to (0,0,256,256).
	            				final int xx = (pTile.getX() % 2) * mTileSizeHalf;
	            				final int yy = (pTile.getY() % 2) * mTileSizeHalf;
	            				mSrcRect.set(xx, yy, xx + mTileSizeHalf, yy + mTileSizeHalf);
	            				mDestRect.set(0, 0, mTileSize, mTileSize);

	            				// RGB_565 has no alpha channel, so any transparency in the source
	            				// tile is lost in the scaled copy.
	            				Bitmap bitmap = Bitmap.createBitmap(mTileSize, mTileSize, Bitmap.Config.RGB_565);
	            				Canvas canvas = new Canvas(bitmap);
	            				canvas.drawBitmap(oldBitmap, mSrcRect, mDestRect, null);

	            				drawable = new ExpirableBitmapDrawable(bitmap);
	            				return drawable;
	            			}else {
	            				// A drawable that is not a BitmapDrawable cannot be cropped, so it
	            				// is returned whole and unscaled.
	            				return drawable;
	            			}
	            		}
	            	}
	            	// beyond zoom 14, scale up the matching part of the zoom 14 tile
	            	if (pTile.getZoomLevel() > 14) {
	            		// When the one-level fallback above finds nothing, tiles at the extra zoom
	            		// level also reach this branch.
	            		final int diffZoom = pTile.getZoomLevel()-14;
	            		// At zoom 16, diffZoom is 2 and the factor is 4, so tile (16, 9, 6) maps
	            		// to zoom 14 tile (2, 1).
	            		MapTile newTile = new MapTile(14, pTile.getX()/(1<<diffZoom), pTile.getY()/(1<<diffZoom));
	            		inputStream = tileSource.getInputStream(newTile);
	            		if (inputStream != null) {
	            			Drawable drawable = tileSource.getDrawable(inputStream);
	            			if (drawable instanceof BitmapDrawable) {
	            				Rect mSrcRect = new Rect();
	            				Rect mDestRect = new Rect();

	            				final int mTileSize = 256;
	            				final int mTileSizePart = mTileSize/(1<<diffZoom);

	            				final Bitmap oldBitmap = ((BitmapDrawable) drawable).getBitmap();

	            				// For that tile the part size is 256/4 = 64, xx = (9 % 4) * 64 =
	            				// 64 and yy = (6 % 4) * 64 = 128, giving source rect
	            				// (64,128,128,192).
	            				final int xx = (pTile.getX() % (1<<diffZoom)) * mTileSizePart;
	            				final int yy = (pTile.getY() % (1<<diffZoom)) * mTileSizePart;
	            				mSrcRect.set(xx, yy, xx + mTileSizePart, yy + mTileSizePart);
	            				mDestRect.set(0, 0, mTileSize, mTileSize);

	            				Bitmap bitmap = Bitmap.createBitmap(mTileSize, mTileSize, Bitmap.Config.RGB_565);
	            				Canvas canvas = new Canvas(bitmap);
	            				canvas.drawBitmap(oldBitmap, mSrcRect, mDestRect, null);

	            				drawable = new ExpirableBitmapDrawable(bitmap);
	            				return drawable;
	            			}else {
	            				return drawable;
	            			}
	            		}
	            	}
                }
            } catch (final Throwable e) {
                // Any failure, including an out-of-memory error, is logged and ends in the null
                // return below instead of leaving the loader thread.
                logger.error("Error loading tile", e);
            } finally {
                if (inputStream != null) {
                    // Runs after the return expressions above are evaluated, so a stream that was
                    // decoded is closed only once getDrawable has read it.
                    StreamUtils.closeStream(inputStream);
                }
            }
            // Null tells the provider chain that this module has no tile for the request.
            return null;
    	}
    }
}
