package com.evvivo.tools.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A Util which provides help for loading images from different sources and loading and resizing images in the same
 * step.
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     * Is used for loading assets as inputstream<br>
     * ASSETS_BASE + assetName
     */
    public static final String ASSETS_BASE = "/android_asset/";

    /**
     * Resize modes, used in combination with a min and max size of a bitmap to choose how the new size is determined
     */
    public static final int RESIZE_MODE_MAX_SIZE = 1;
    public static final int RESIZE_MODE_MIN_SIZE = 2;
    public static final int RESIZE_MODE_MIN_CHANGE = 3;
    public static final int RESIZE_MODE_NONE = -1;

    /**
     * Defines the timeout for connecting to an url
     */
    private static final int CONNECT_TIMEOUT = 6000; // millis
    /**
     * no file which has an greater size then this is processed to the next step
     */
    private static final int MAX_DOWNLOAD_SIZE = 200 * 10000;

    /**
     * time in millis after which an url in <code>urlsNotLoadable</code> may be loaded again
     */
    private static long retryNotAvailableMillis = 20000;

    /**
     * Holder which controls the caching of loaded bitmaps.
     * @see ImageCacher
     */
    public static ImageCacher imageCacher = new ImageCacher();

    public static Map<URL, Long> urlsNotLoadable = Collections.synchronizedMap(new HashMap<URL, Long>());

    /**
     * used for copy inputtstream to outputstetams and hold a temporary buffer of the chunks which are current processed
     */
    private static byte[] copyBuffer = new byte[16 * 1024];

    /**
     * Precondition: the url must already be in urlsNotLoadable, because unboxing a missing entry
     * throws NullPointerException. Once the retry window has passed the entry is removed, so the
     * next failure starts a fresh window of retryNotAvailableMillis.
     */
    static boolean canRetryUrl(URL url) {
        Long time = urlsNotLoadable.get(url);
        if (System.currentTimeMillis() > (time + retryNotAvailableMillis)) {
            urlsNotLoadable.remove(url);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Will be called in the {@link #loadBitmapFromURL(Context, URL)} method to load a file from the assets
     *
     * @param aContext the context the just come in handing
     * @param urlString the url string which points to the file which should be loaded
     * @return the bytearray which reprensent the bytes in the file
     * @throws IOException if the file doesnt exists (anymore)
     */
    private static byte[] loadAssetBytes(Context aContext, String urlString) throws IOException {
        String assetName = urlString;
        if (assetName.contains(ASSETS_BASE)) {
            assetName = assetName.substring(assetName.indexOf(ASSETS_BASE) + ASSETS_BASE.length());
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream(8 * 1024);
        InputStream is = aContext.getAssets().open(assetName);
        int read;
        // copyBuffer is one static buffer shared by every asset load and by the byte-array decode.
        // Each use must hold its lock, or concurrent reads would overwrite each other's chunks.
        synchronized (copyBuffer) {
            while ((read = is.read(ImageUtil.copyBuffer)) != -1) {
                os.write(copyBuffer, 0, read);
            }
        }
        is.close();
        return os.toByteArray();

    }
    
    /**
     * Returns {width, height} for a Bitmap, a Drawable (intrinsic size) or encoded image bytes
     * (bounds only, no pixel decode). Min values below 0 count as 0, and max values of 0 or below
     * count as unbounded. Example: a 64x48 source with max 32x32, MAX_SIZE mode and aspect kept
     * gives min(0.5, 0.667) = 0.5, so the result is 32x24.
     */
    private static int[] computeResizedSize(Object aBitmapOrDrawable, int aResizeMinWidth, int aResizeMinHeight,
                                      int aResizeMaxWidth, int aResizeMaxHeight, boolean aIsKeepingAspact,
                                      int aResizeMode) {
        // getting the bitmap width and height
        int bWidth = 0;
        int bHeight = 0;
        if (aBitmapOrDrawable instanceof Bitmap) {
            bWidth = ((Bitmap) aBitmapOrDrawable).getWidth();
            bHeight = ((Bitmap) aBitmapOrDrawable).getHeight();
        } else if (aBitmapOrDrawable instanceof Drawable) {
            bWidth = ((Drawable) aBitmapOrDrawable).getIntrinsicWidth();
            bHeight = ((Drawable) aBitmapOrDrawable).getIntrinsicHeight();
        } else if (aBitmapOrDrawable instanceof byte[]) {
            final BitmapFactory.Options op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray((byte[]) aBitmapOrDrawable, 0, ((byte[]) aBitmapOrDrawable).length, op);
            bWidth = op.outWidth;
            bHeight = op.outHeight;
        } else {
            throw new IllegalArgumentException(
                    "The parameter 'bitmapOrDrawable' for the Funktion ImageUtil.resize has to be a Bitmap or a Drawable");
        }

        // computing the new width and height
        float multiplierWidth = 1;
        float multiplierHeight = 1;
        if (aResizeMode == RESIZE_MODE_NONE) {
            multiplierWidth = multiplierHeight = 1;
        } else {
            if (aResizeMinWidth < 0) {
                aResizeMinWidth = 0;
            }
            if (aResizeMinHeight < 0) {
                aResizeMinHeight = 0;
            }
            if (aResizeMaxWidth <= 0) {
                aResizeMaxWidth = Integer.MAX_VALUE;
            }
            if (aResizeMaxHeight <= 0) {
                aResizeMaxHeight = Integer.MAX_VALUE;
            }
            // A zero source width or height (undecodable bytes, or a Drawable without intrinsic
            // size) makes these divisions yield Infinity or NaN instead of throwing.
            float minWidthMultiplier = aResizeMinWidth / (bWidth * 1.0f);
            float minHeightMultiplier = aResizeMinHeight / (bHeight * 1.0f);
            float multiplierMin = Math.max(minWidthMultiplier, minHeightMultiplier);

            float maxWidthMultiplier = aResizeMaxWidth / (bWidth * 1.0f);
            float maxHeightMultiplier = aResizeMaxHeight / (bHeight * 1.0f);
            float multiplierMax = Math.min(maxWidthMultiplier, maxHeightMultiplier);
            // MIN_CHANGE keeps the original size whenever it already lies inside both the min and
            // the max bounds.
            if (aResizeMode == RESIZE_MODE_MIN_CHANGE && multiplierMin <= 1 && multiplierMax >= 1) {
                multiplierWidth = multiplierHeight = 1;
            } else {
                // Per axis, a min factor above the max factor means no size can satisfy both
                // bounds. With aspect kept, the same holds when the overall min factor exceeds the
                // overall max factor.
                if (((multiplierMin > multiplierMax) && aIsKeepingAspact) || minWidthMultiplier > maxWidthMultiplier || minHeightMultiplier > maxHeightMultiplier) {
                    throw new IllegalArgumentException("The Given Bitmap(" + bWidth + ", " + bHeight
                            + ") cant be resized to be conform with min(" + aResizeMinWidth + ", " + aResizeMinHeight
                            + ") and max(" + aResizeMaxWidth + "," + aResizeMaxHeight + ") and keepAspactRatio: " + aIsKeepingAspact);
                }
                switch (aResizeMode) {
                    case RESIZE_MODE_MAX_SIZE:
                        if (aIsKeepingAspact) {
                            multiplierHeight = multiplierWidth = multiplierMax;
                        } else {
                            // An unbounded side keeps its size.
                            multiplierWidth = aResizeMaxWidth < Integer.MAX_VALUE ? maxWidthMultiplier : 1;
                            multiplierHeight = aResizeMaxHeight < Integer.MAX_VALUE ? maxHeightMultiplier : 1;
                        }
                        break;
                    case RESIZE_MODE_MIN_SIZE:
                        if (aIsKeepingAspact) {
                            multiplierHeight = multiplierWidth = multiplierMin;
                        } else {
                            multiplierWidth = aResizeMinWidth > 0 ? minWidthMultiplier : 1;
                            multiplierHeight = aResizeMinHeight > 0 ? minHeightMultiplier : 1;
                        }
                        break;
                    case RESIZE_MODE_MIN_CHANGE:
                        if (aIsKeepingAspact) {
                            // Grows just enough to reach the min bound when the image is too
                            // small; otherwise shrinks to the max bound.
                            multiplierHeight = multiplierWidth = multiplierMin > 1 ? multiplierMin : multiplierMax;
                        } else {
                            // Each side grows to its min, shrinks to its max or keeps its size.
                            multiplierWidth = minWidthMultiplier > 1 ? minWidthMultiplier : Math.min(maxWidthMultiplier, 1);
                            multiplierHeight = minHeightMultiplier > 1 ? minHeightMultiplier : Math.min(maxHeightMultiplier, 1);
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "The parameter 'mode' ("
                                        + aResizeMode
                                        + ") for the Funktion ImageUtil.resize has to be one of the ImageUtil.RESIZE_MODE... statics");
                }
            }
        }

        // calculate the new size
        int newWidth = (int) (multiplierWidth * bWidth);
        int newHeight = (int) (multiplierHeight * bHeight);
        
        return new int[] { newWidth, newHeight };
    }

    /**
     * Convenient method for clearing the cash of all loaded urls images. This does not include all Drawables which are
     * loaded via {@link #getBitmapFromResource(Context, String)}
     *
     * @see #imageCacher
     * @see #urlsNotLoadable
     */
    public static void clearImageCache() {
        // The lock is taken on the map object that is about to be replaced. Callers that locked
        // the old map are not excluded from using the new one.
        synchronized (urlsNotLoadable) {
            urlsNotLoadable = Collections.synchronizedMap(new HashMap<URL, Long>());
            if (imageCacher != null) {
                imageCacher.clearCach();
            }
            imageCacher = new ImageCacher();
        }
    }

    /**
     * Converts dp to pixel
     *
     * @param aContext the context the just come in handing
     * @param aDp      the amount dp which should be transformed
     * @return the amount of pixel which are represented by the dp
     */
    public static int dpToPixel(Context aContext, int aDp) {
        float scale = aContext.getResources().getDisplayMetrics().density;
        return (int) (aDp * scale);
    }

    /**
     * Loads a {@link Bitmap Bitmap} from a resource
     *
     * @param aRes        the resource manager
     * @param aResourceId the resource id
     * @param aScaleDown  true if the image should be scaled depending on the density of the device
     * @return the loaded bitmap of null if it couldn't be loaded
     * @see BitmapFactory.Options
     */
    public static Bitmap getBitmapById(Resources aRes, int aResourceId, boolean aScaleDown) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = aScaleDown;
        return BitmapFactory.decodeResource(aRes, aResourceId, options);
    }

    /**
     * Loads a {@link Drawable} from a string resource<br>
     * eq R.drawable.map as String:<br>
     * ui:drawable/map
     *
     * @param aContext          resource context
     * @param aResourceUrlString the resource url
     * @return the loaded drawable as {@link Bitmap} or null if it couldn't be loaded
     */
    public static Bitmap getBitmapFromResource(Context aContext, String aResourceUrlString) {
        // The text before the first ':' is treated as the package name that owns the resource. The
        // whole string is then passed to getIdentifier, which resolves "package:type/name" form.
        String appname = aResourceUrlString.split(":")[0];
        int id = 0;
        PackageManager manager = aContext.getPackageManager();
        try {
            Resources resources = manager.getResourcesForApplication(appname);
            id = resources.getIdentifier(aResourceUrlString, null, null);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // The cast assumes the resolved drawable is a BitmapDrawable. Any other drawable type
        // throws ClassCastException. A name that resolves to no resource gives null.
        Drawable drawable = manager.getDrawable(appname, id, null);
        return drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Loads a bitmap from a URI
     *
     * @param aContext   the context the just come in handing
     * @param aUrlString the url which points to the data where the bitmap can be loaded from (local file, url or content)
     * @return the bitmap if it was loaded successfully otherwise null
     */
    public static Bitmap getBitmapFromUri(Context aContext, String aUrlString) {
        Bitmap iconBitmap = null;
        Uri aUri = Uri.parse(aUrlString);
        try {
            // Only the exact schemes "http" and "https" go through a direct connection. Every other
            // uri is handed to the content resolver.
            if (aUri == null || aUri.getScheme() == null || !(aUri.getScheme().equals("http") || aUri.getScheme().equals("https"))) {
                iconBitmap = MediaStore.Images.Media.getBitmap(aContext.getContentResolver(), aUri);
            } else {
                InputStream inputStream = null;
                URLConnection conn = null;
                try {
                    URL url = new URL(aUrlString);
                    {
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        inputStream = conn.getInputStream();
                        iconBitmap = BitmapFactory.decodeStream(inputStream);
                    }
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (conn != null) {
                        try {
                            if (conn instanceof HttpURLConnection) {
                                ((HttpURLConnection) conn).disconnect();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        // Load failures reported as IOException end up here as a null result.
        return iconBitmap;
    }

    /**
     * Adds a icon which lays on an external resource on top and in the middle if the source of the icon is not null.
     *
     * @param aBitmap      The <code>Bitmap</code> onto which the icon will be added. This is also returned.
     * @param aUriOfDrawable The string representation of the uri which points to the drawable which should be used as an icon for the marker
     * @param showDebugIcon not used
     * @param aContext     The calling context.
     * @param aParam4DisplayNameStrategy not used
     * @return The <code>Bitmap</code> with or without the icon on top of it.
     */
    public static Bitmap getMarkerFromExternalResource(Bitmap aBitmap, String aUriOfDrawable, boolean showDebugIcon, Context aContext, Object aParam4DisplayNameStrategy) {
        // add the icon centered on top
        final Bitmap icon = getBitmapFromResource(aContext, aUriOfDrawable);
        if (icon != null) {
            // If the icon is larger than the base bitmap, the offsets are negative and the icon is
            // clipped on every side.
            int xPos = (aBitmap.getWidth() - icon.getWidth()) / 2;
            int yPos = (aBitmap.getHeight() - icon.getHeight()) / 2;
            Canvas canvas = new Canvas(aBitmap);
            // Density 0 turns off density scaling, so the icon is drawn at its raw pixel size.
            canvas.setDensity(0);
            canvas.drawBitmap(icon, xPos, yPos, new Paint());
        }

        return aBitmap;
    }

    /**
     * Indicates if the url(uri) has a host
     *
     * @param aUrl the url which should be checked
     * @return true if the url has a non-empty host otherwise false
     */
    public static boolean hasHost(URL aUrl) {
        String host = aUrl.getHost();
        return (host != null && !"".equals(host));
    }

    /**
     * Indicates if the url(uri) points to a local file
     *
     * @param aUrl the url which should be checked
     * @return true if it is accessible by file otherwise don't
     */
    public static boolean isLocalFile(URL aUrl) {
        return "file".equalsIgnoreCase(aUrl.getProtocol()) && !hasHost(aUrl);
    }

    /**
     * Loads a bytes array representation of an url. This could be of any type of data not only bitmap. Will return null
     * if it couldn't be loaded or the file exceed a certan limit (2MB)
     *
     * @param aContext      the context the just come in handing
     * @param aCurrentImage the url which points to the data
     * @return the bytes which are loaded if they could be loaded otherwise null
     */
    public static byte[] loadBitmapFromURL(Context aContext, URL aCurrentImage) {
        URLConnection urlConnection = null;
        byte[] loadedBytes = null;
        try {
            // Asset urls must use the file protocol with no host. Only these are read from the
            // APK; all other urls are opened as connections.
            if (aCurrentImage.toString().contains(ASSETS_BASE) && isLocalFile(aCurrentImage)) {
                loadedBytes = loadAssetBytes(aContext, aCurrentImage.toString());
            } else {
                urlConnection = aCurrentImage.openConnection();
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setUseCaches(false);

                // getContentLength returns -1 when the length is unknown. That passes this check,
                // so a response without a length is downloaded with no size limit.
                int fileLength = urlConnection.getContentLength();
                if (fileLength <= MAX_DOWNLOAD_SIZE) {
                    // An unknown length (-1) starts with a buffer of the default size.
                    ByteArrayOutputStream os = fileLength < 0 ? new ByteArrayOutputStream() : new ByteArrayOutputStream(fileLength);
                    InputStream is = urlConnection.getInputStream();
                    int read = 0;
                    // A buffer of its own, so a slow server holds up no other load or decode.
                    final byte[] buffer = new byte[16 * 1024];
                    while ((read = is.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                    is.close();
                    loadedBytes = os.toByteArray();
                } else {
                    throw new IOException("File exceeded max filesize");
                }
            }
        } catch (OutOfMemoryError oome) {
        } catch (Exception e) {
        } finally {
            if (urlConnection != null && urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }
        return loadedBytes;
    }

    public static void logCacheStatus() {
        imageCacher.logCacheStatus();
    }

    /**
     * Resizes a non null bitmap to be conform to the parameter values (give or take some rounding errors). If the parameters are fulfilled the
     * given bitmap is returned.
     *
     * @param aBitmap       the bitmap witch needs to be resize
     * @param aResizeMinWidth       the desired min width (0 or smaller - does not affect the width)
     * @param aResizeMinHeight       the desired min height (0 or smaller - does not affect the height)
     * @param aResizeMaxWidth       the desired max width (0 or smaller - does not affect the width)
     * @param aResizeMaxHeight       the desired max height (0 or smaller - does not affect the height)
     * @param aIsKeepingAspact       indicates if the aspact ratio should be kept while the resizing is done (can be used in combination with every mode)
     * @param aResizeMode       the resize rule mode which should be used to choose which rule should be used to determine the width and height of the new bitmap.
     * @return the resized bitmap or null if the given bitmap is null
     * @see Bitmap
     */
    public static Bitmap resize(Bitmap aBitmap, int aResizeMinWidth, int aResizeMinHeight, int aResizeMaxWidth, int aResizeMaxHeight,
                                boolean aIsKeepingAspact, int aResizeMode) {
        if (aBitmap == null) {
            return null;
        }
        int[] newSize = computeResizedSize(aBitmap, aResizeMinWidth, aResizeMinHeight, aResizeMaxWidth, aResizeMaxHeight, aIsKeepingAspact, aResizeMode);
        int newWidth = newSize[0];
        int newHeight = newSize[1];

        // only resize if its needed
        if(newWidth != aBitmap.getWidth() || newHeight != aBitmap.getHeight()){
             // Passing a null config keeps the source bitmap's own config.
             aBitmap = ImageUtil.resize(aBitmap, null, newWidth, newHeight);
        }
        return aBitmap;
    }

    /**
     * Scale a bitmap to the spezific with and height.
     *
     * @param aBitmap the starting bitmap which should be resized
     * @param aConfig the config of the new bitmap (null to use the config of the given bitmap)
     * @param aWidth  the witdh which the new bitmap should have
     * @param aHeight the height which the new bitmap should have aHeight
     * @return the scaled bitmap or null if it couldn't be created
     */
    public static Bitmap resize(Bitmap aBitmap, Bitmap.Config aConfig, int aWidth, int aHeight) {
        Bitmap newBitmap = null;
        // If the width or height is 0 or below, or the source has no config, the result is null.
        if (aBitmap != null && aWidth > 0 && aHeight > 0) {
            if (aConfig == null) {
                aConfig = aBitmap.getConfig();
            }
            if (aConfig != null) {
                newBitmap = Bitmap.createScaledBitmap(aBitmap, aWidth, aHeight, true);
                if (newBitmap != null) {
                    // The scaled bitmap is copied into a mutable bitmap with the requested config.
                    // That costs a second allocation.
                    newBitmap = newBitmap.copy(aConfig, true);
                }
            }
        }
        return newBitmap;
    }

    /**
     * Creates a Bitmap from the given Drawable and scales it to the given dimensions at Drawing
     *
     * @param aDrawable The drawable to draw
     * @param aConfig   The desired config (could be null, to set automatic config)
     * @param aResizeMinWidth the desired min width
     * @param aResizeMinHeight the desired min height
     * @param aResizeMaxWidth the desired max width
     * @param aResizeMaxHeight the desired max height
     * @param aIsKeepingAspact indicates if the aspact ratio should be kept
     * @param aResizeMode one of the RESIZE_MODE constants
     * @return A Bitmap which looks like the drawable but has the desired scale
     */
    public static Bitmap resize(Drawable aDrawable, Bitmap.Config aConfig, int aResizeMinWidth, int aResizeMinHeight,
                                int aResizeMaxWidth, int aResizeMaxHeight, boolean aIsKeepingAspact, int aResizeMode) {
        int[] newSize = computeResizedSize(aDrawable, aResizeMinWidth, aResizeMinHeight, aResizeMaxWidth, aResizeMaxHeight, aIsKeepingAspact, aResizeMode);
        int newWidth = newSize[0];
        int newHeight = newSize[1];

        // a PaintDrawable takes the new size as its intrinsic size
        if (aDrawable instanceof PaintDrawable) {
            PaintDrawable paintDrawable = (PaintDrawable) aDrawable;
            paintDrawable.setIntrinsicWidth(newWidth);
            paintDrawable.setIntrinsicHeight(newHeight);
        }

        Bitmap.Config config;
        // Translucent drawables get ARGB_8888 so alpha is kept. Opaque drawables use the smaller
        // RGB_565.
        if (aConfig == null)
            config = aDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        else
            config = aConfig;

        Bitmap mutableBitmap = Bitmap.createBitmap(newWidth, newHeight, config);
        Canvas drawCanvas = new Canvas(mutableBitmap);
        // Clears the dither flag on every paint used to draw into this canvas.
        drawCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

        Rect bounds = new Rect();
        // The caller's bounds are saved first and restored after drawing, so the shared drawable
        // is left as it was.
        bounds.set(aDrawable.getBounds());
        aDrawable.setBounds(0, 0, newWidth, newHeight);
        aDrawable.draw(drawCanvas);

        aDrawable.setBounds(bounds);

        return mutableBitmap;
    }

    /**
     * Creates a Bitmap from the given byte array
     *
     * @param aBytes The byte[] to decode
     * @param aConfig   The desired config (could be null, to set automatic config)
     * @param aResizeMinWidth the desired min width
     * @param aResizeMinHeight the desired min height
     * @param aResizeMaxWidth the desired max width
     * @param aResizeMaxHeight the desired max height
     * @param aIsKeepingAspact indicates if the aspact ratio should be kept
     * @param aResizeMode one of the RESIZE_MODE constants
     * @param aDefaultDensity the target density used for decoding
     * @return the decoded and scaled bitmap or null if the bytes are empty or couldn't be decoded
     */
    public static Bitmap resize(final byte[] aBytes, Bitmap.Config aConfig, int aResizeMinWidth, int aResizeMinHeight,
                                       int aResizeMaxWidth, int aResizeMaxHeight, boolean aIsKeepingAspact, int aResizeMode,
                                final int aDefaultDensity) {
        if (aBytes == null || aBytes.length == 0)
            return null;

        int[] newSize = computeResizedSize(aBytes, aResizeMinWidth, aResizeMinHeight, aResizeMaxWidth, aResizeMaxHeight, aIsKeepingAspact, aResizeMode);
        int newWidth = newSize[0];
        int newHeight = newSize[1];

        Bitmap bitmap = null;

        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(aBytes, 0, aBytes.length, op);

        // resize bitmap
        if ((op.outWidth * newHeight) > ((op.outHeight * newWidth))) {
            // set the density to fit to the newHeight
            op.inDensity = op.outHeight * aDefaultDensity / newHeight;
            op.inTargetDensity = aDefaultDensity;
        } else {
            // set the density to fit to the newWidth
            op.inDensity = op.outWidth * aDefaultDensity / newWidth;
            op.inTargetDensity = aDefaultDensity;
        }
        op.inScaled = true;
        op.inInputShareable = true;
        op.inPurgeable = true;
        op.inJustDecodeBounds = false;
        op.inPreferredConfig = aConfig;
        // inTempStorage uses the shared copyBuffer, so the decode must stay inside the copyBuffer
        // lock.
        op.inTempStorage = copyBuffer;
        synchronized (copyBuffer) {
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(aBytes), null, op);
        }

        if (bitmap != null) {
            if (aConfig != null) {
                if (bitmap.getConfig() != aConfig) {
                    // The decoder may ignore inPreferredConfig. The copy enforces the requested
                    // config.
                    bitmap = bitmap.copy(aConfig, true);
                }
            }
        }

        return bitmap;
    }

    /**
     * Sets the time in millis how long a file that is not found should not be loaded again
     *
     * @param millis the amount of millis
     */
    public static void setRetryNotAvailablePic(long millis) {
        retryNotAvailableMillis = millis;
    }
}
