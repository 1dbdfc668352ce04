/*
 * Static helpers for rendering a text label into a shared 256x256 bitmap and copying out its
 * pixels, downloading a URL or bundled asset into the SDK cache directory, reading the bundled
 * architect.js and inlining it into a parsed HTML document, unpacking zip archives into the cache,
 * launching video playback and reporting screen orientation. getSdkCacheDir creates its directory
 * on demand and is where downloadResource and unzipArchive write. The only shared mutable state is
 * a soft-referenced bitmap, reused across renderTextToBuffer calls under the class lock.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.architect.ArchitectWebView;
import com.evvivo.architect.StyleOptionsFont;
import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.tools.activities.MediaPlayerActivity;
import com.evvivo.tools.image.ImageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;

public class SdkUtil {

    public static final String POIS_LIST_IMAGES = "PoisListImages";

    private static final String ARCHITECT_JS_NAME = "architect.js";

    /**
     * Subdirectory names under the app cache directory used by getSdkCacheDir and
     * getSdkCoreCacheDir.
     */
    private static final String SDK_CACHE_DIR_NAME = "evvivo-sdk";
    private static final String SDK_CORE_CACHE_DIR_NAME = "evvivo-sdk-core";

    /**
     * Starts empty, so the first render allocates the bitmap; the garbage collector may clear it
     * under memory pressure, and the next render then allocates a new one.
     */
    private static SoftReference<Bitmap> bitmapCache = new SoftReference<Bitmap>(null);

    SdkUtil() {
    }

    /**
     * Returns the text height in the upper 16 bits and its width in the lower 16. For example,
     * height 70 and width 200 give (70<<16)+200 = 4587720, and a null style gives 0. The buffer
     * must hold 256*256*4 = 262144 bytes for the ARGB_8888 pixel copy.
     */
    public static int renderTextToBuffer(String text, StyleOptionsFont style, ByteBuffer buffer) {
        if (style == null) {
            return 0;
        }

        Paint paint = new Paint();
        paint.setColor(style.getFontColor());
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(100F);
        switch (style.getFontStyle()) {
            case Typeface.BOLD:
                paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
            case Typeface.ITALIC:
                paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                paint.setTextSkewX(-0.25f);
                break;
        }

        // Scales the width measured at size 100 to 256 pixels, capped at 60. Example: 800 pixels
        // at size 100 gives 25600/800 = 32. Empty text measures 0, the float division gives
        // infinity, and the size becomes 60.
        int estimatedSize = (int)Math.min(60, 256*100 / paint.measureText(text));
        paint.setTextSize(estimatedSize);
        int measureText = (int) paint.measureText(text);
        // Shrinks one point at a time until the text fits in 256 pixels or the size reaches 0.
        while (estimatedSize > 0 && measureText > 256) {
            paint.setTextSize(--estimatedSize);
            measureText = (int) paint.measureText(text);
        }

        // The ascent is negative, so the line height is -ascent plus descent, each rounded up.
        int height = (int) Math.ceil(-paint.ascent()) + (int) Math.ceil(paint.descent());

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(style.getBackgroundColor());
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        // The cached bitmap is shared across calls, so it is cleared, drawn and copied under one
        // lock.
        synchronized (SdkUtil.class) {
        	Bitmap bitmap = bitmapCache.get();
        	Canvas canvas = null;
        	if (bitmap != null) {
        		canvas = new Canvas(bitmap);
        		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        	} else {
        		bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
	        	bitmapCache = new SoftReference<Bitmap>(bitmap);
        	}
        	canvas.setDensity(0); //prevent Canvas from scaling the bitmap
        	canvas.drawRect(canvas.getClipBounds(), backgroundPaint);
        	// A baseline at ceil(-ascent) puts the tops of the glyphs at row 0.
        	canvas.drawText(text, 0, (int) Math.ceil(-paint.ascent()), paint);
        	bitmap.copyPixelsToBuffer(buffer);
        }        

        return (height << 16) + measureText;
    }

    /**
     * Returns the path of a new file in the SDK cache, or null for a malformed URL or any I/O
     * error.
     */
    public static String downloadResource (final long requestId, final String url, final ArchitectWebView.AsyncFileLoaderListener listener, final Activity activity) {
    	URL nUrl;
		try {
			nUrl = new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
		
		URLConnection urlConnection = null;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
    	try {
    		if (nUrl.toString().contains("/android_asset/") 
    				&& ImageUtil.isLocalFile(nUrl)) {
    		
	    		String fileToLoad = nUrl.toString();
	    		if(fileToLoad.contains("/android_asset/")) {
	    			int assetsFolderStart = fileToLoad.indexOf("/android_asset/")+"/android_asset/".length();
	    			fileToLoad = fileToLoad.substring(assetsFolderStart);
	    		}
	    		inputStream = activity.getAssets().open(fileToLoad);
    		} else {
		    	urlConnection = nUrl.openConnection();
	    		// Only the connect timeout is set, at 10000 ms.
	    		urlConnection.setConnectTimeout(10000);
	    		urlConnection.setUseCaches(false);
	    		inputStream = urlConnection.getInputStream();
    		}
    		
    		// The timestamp gives repeated downloads of the same URL distinct file names.
    		File outFile = new File(SdkUtil.getSdkCacheDir(activity), FileNameUtil.toFileName(nUrl.getFile()+"_"+System.currentTimeMillis()));
    		fileOutputStream = new FileOutputStream(outFile);
    		byte[] buffer = new byte[1024];
    		int bufferLength = 0;
    		while ( (bufferLength = inputStream.read(buffer)) != -1 )
    		{
    			fileOutputStream.write(buffer, 0, bufferLength);
    		}
    		fileOutputStream.close();
    		inputStream.close();
    		
    		return outFile.getPath();
    		
    	} catch (IOException e) {
    		Log.e("EvvivoSDK", "Error while trying to load tracker file, "+e.getMessage());
    		return null;
    	} finally {
    		// Closes the streams again in case an exception skipped the closes above; errors on
    		// closing are ignored.
    		try {
    			if (fileOutputStream != null) fileOutputStream.close();
    			if (inputStream != null) inputStream.close();
    		} catch (IOException e) {
    		}
    		if (urlConnection instanceof HttpURLConnection) {
	    		((HttpURLConnection)urlConnection).disconnect();
    		}
    	}
    }
    
    /**
     * Looks for the classpath resource first and falls back to a file at the filesystem root; any
     * failure returns null.
     */
    public static String readArchitectJs(Context context) {
		String result = null;
		
		try {			
			// read file contents
			final InputStream architectJsIS = context.getClass().getResourceAsStream("/"+ARCHITECT_JS_NAME);
			final BufferedReader reader;
			if (architectJsIS != null) {
				reader = new BufferedReader(new InputStreamReader(architectJsIS));
			} else {
				reader = new BufferedReader(new FileReader(new File("/"+ARCHITECT_JS_NAME)));
			}

			result = readAll(reader);
		} catch (Exception e) {
		}
		
		return result;
	}
    
    /**
     * Appends "\n" after every line, so the result ends with a newline and CRLF line endings
     * become LF; closes the reader.
     */
    private static String readAll(BufferedReader reader) throws IOException {
    	String line;
    	StringBuilder sb = new StringBuilder();
    	while ((line = reader.readLine()) != null) {
    		sb.append(line).append("\n");
    	}
    	reader.close();    	
    	
    	return sb.toString();
    }

    /**
     * I/O errors are swallowed, so a missing asset gives an empty string and a failure mid-read
     * returns what was read so far.
     */
    public static String readAssetText(String fileName, Context context) {
		InputStream inputStream = null;
		StringBuffer buffer = new StringBuffer();
		try {
			inputStream = context.getResources().getAssets().open(fileName);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			
			String line = reader.readLine();
			while (line != null) {
				buffer.append(line).append("\n");
				line = reader.readLine();
			}			
		} catch (IOException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		return buffer.toString();
	}    

	/**
	 * The intent is built and started on the UI thread; MediaPlayerActivity reads these extra
	 * names.
	 */
	public static void playVideo(final Activity activity, final VideoObject video, final int playTimes) {
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
                Intent i = new Intent(activity, MediaPlayerActivity.class);
                i.putExtra("mediaId", video.getId());
                i.putExtra("mediaUri", video.getUri());
                i.putExtra("mediatype", "video");
                i.putExtra("mediaPlayTimes", playTimes);
                activity.startActivity(i);
			}
			
		});
	}
	
	public static boolean isBigEndian() {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}
    
    public static boolean inlineArchitectScript(Document document, Context ctx) {
		for (Element scriptTag : document.getElementsByTag("script")) {
			String javascriptResource = scriptTag.attributes().get("src");
			String architectJsUrl = "architect://"+ARCHITECT_JS_NAME;
			if (javascriptResource != null && javascriptResource.equals(architectJsUrl)) {
				final String asset = SdkUtil.readArchitectJs(ctx);
				if (asset == null) {
					return false;
				}
				scriptTag.replaceWith(
						new Element(Tag.valueOf("script"), "")
						.attr("type", "text/javascript")
						.appendChild(new DataNode(asset, "")));
				
				return true;
			}
		}
		
		return false;
	}
    
    /**
     * Uses the same classpath lookup as readArchitectJs, without the file fallback; returns null
     * if the resource is absent.
     */
    public static InputStream openArchitectJsStream(Context context) {
		return context.getClass().getResourceAsStream("/"+ARCHITECT_JS_NAME);
	}
    
    /**
     * Extracts into a new timestamped directory in the SDK cache and deletes the archive
     * afterwards. Returns the path of the last .xml entry in enumeration order, or null if there
     * is none or an IOException occurs.
     */
    public static String unzipArchive(String zipFile, Context ctx) {
    	String location = null;
    	ZipFile zipfile = null;
    	try  {
    		File outFileDir = new File(SdkUtil.getSdkCacheDir(ctx), FileNameUtil.toFileName(zipFile+"_"+System.currentTimeMillis()));
    		if (!outFileDir.exists()) {
    			outFileDir.mkdir();
    		}
    		String outDirPath = outFileDir.getAbsolutePath();
    		
    		
             zipfile = new ZipFile(zipFile);    
             for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
                 ZipEntry entry = e.nextElement();
                 InputStream zipStream = zipfile.getInputStream(entry);

                 String currentEntry = entry.getName();

                 File destFile = new File(outFileDir, currentEntry);
                 // Entries whose canonical path falls outside the output directory, such as ../x,
                 // are skipped.
                 if (!isInsideDir(outFileDir, destFile)) {
                	 zipStream.close();
                	 continue;
                 }
                 // Hidden entries are skipped; their stream is closed with the archive.
                 if (destFile.isHidden()) {
                	 continue;
                 }
                 
                 File destinationParent = new File(outDirPath);	// output directory
                 if (!destinationParent.exists()) destinationParent.mkdirs();	// create necessary folder
                 
                 // A folder entry is made, not written as a file.
                 if (entry.isDirectory()) {
                	 destFile.mkdirs();
                	 zipStream.close();
                	 continue;
                 }

                 // A later .xml entry overwrites an earlier one's path.
                 if (destFile.getAbsolutePath().endsWith(".xml")) {
	                 location = destFile.getAbsolutePath();
                 }
                   
                 // Entries in folders are written under their folders, which are made first.
                 File outFile = new File(outDirPath, currentEntry);
                 outFile.getParentFile().mkdirs();
                 FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                 byte[] buffer = new byte[1024];
                 int bufferLength = 0;
                 while ( (bufferLength = zipStream.read(buffer)) != -1 )
                     fileOutputStream.write(buffer, 0, bufferLength);
                 zipStream.close();
                 fileOutputStream.close();
             }
             // Reached only when every entry was processed without an IOException.
             new File(zipFile).delete();
             
         } catch (IOException e) {
        	 Log.e("EvvivoSDK", "Error while unzipping, "+e.getMessage());
        	 location = null;
         } finally {
        	 if (zipfile != null) {
        		 try {
        			 zipfile.close();
        		 } catch (IOException e) {
        		 }
        	 }
         }
         return location;
    }

	/**
	 * Canonical paths resolve .. and links. The trailing separator keeps /cache/out2/f from
	 * counting as inside /cache/out.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	static File getCacheDir(Context ctx) {		
		return ctx.getCacheDir();
	}
	   
    /**
     * @return directory where sdk core data is cached, created if missing
     */
    public static File getSdkCoreCacheDir(Context ctx) {
    	// If mkdirs fails without throwing, the path is still returned; only an exception falls
    	// back to the app cache directory.
    	File dir = null;
		try {

    		dir = new File(getCacheDir(ctx), SDK_CORE_CACHE_DIR_NAME);
	    	if (!dir.exists()) {
	    		dir.mkdirs();
	    	}
    	} catch (Exception e){
    		dir = ctx.getCacheDir();
    	}
    	
    	return dir;
    }
    
    /**
     * Same fallback as getSdkCoreCacheDir, using the SDK cache directory name.
     */
    public static File getSdkCacheDir(Context ctx) {
    	File dir = null;
		try {
			dir = new File(getCacheDir(ctx), SDK_CACHE_DIR_NAME);
	    	if (!dir.exists()) {
	    		dir.mkdirs();
	    	}
    	} catch (Exception e){
    		dir = ctx.getCacheDir();
    	}
    	return dir;
    }
    
    /**
     * With ^ binding after >, this returns true when exactly one of two holds: the rotation is 90
     * or 270, or the width exceeds the height. So it reports whether the unrotated screen is wider
     * than tall. Example: 1080x1920 at ROTATION_0 gives false, and 1920x1080 at ROTATION_90 gives
     * true^true = false.
     */
    public static boolean isDeviceLandscape(Context context) {

    	WindowManager manager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
    	Display display = manager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        int rotation = display.getRotation();
        display.getMetrics(metrics);
        
        boolean portrait = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        
        return portrait ^ metrics.widthPixels > metrics.heightPixels;
    }
}
