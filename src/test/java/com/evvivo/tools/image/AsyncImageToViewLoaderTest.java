package com.evvivo.tools.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Job 12: images from a URL into an ImageView or a listener, with loading strategies. */
@RunWith(RobolectricTestRunner.class)
public class AsyncImageToViewLoaderTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A 40 px red PNG file. */
    private URL png() throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.toURI().toURL();
    }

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
        List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
        ImageLoadedListener listener = new ImageLoadedListener() {
            public void imageLoaded(ImageIdentifier iid, Object loadingId, Bitmap bm) { results.add(bm); }
            public void failure(Exception e, ImageIdentifier iid, Object loadingId) { results.add(e.getMessage()); }
            public void timeOut(ImageIdentifier iid, Object loadingId) { }
        };
        // TYPE_ICON: at most 20 dp (20 px at the default density).
        AsyncImageLoader.loadimage(png(), ImageLoadingStrategy.TYPE_ICON, null, listener, activity);
        TestCity.until(() -> !results.isEmpty());
        assertEquals(20, ((Bitmap) results.get(0)).getWidth());
        URL missing = new File(activity.getCacheDir(), "missing.png").toURI().toURL();
        AsyncImageLoader.loadimage(missing, ImageLoadingStrategy.TYPE_NORMAL, null, listener, activity);
        TestCity.until(() -> results.size() == 2);
        assertTrue(((String) results.get(1)).contains("Error while loading"));
        // A URL that failed is refused at once.
        AsyncImageLoader.loadimage(missing, ImageLoadingStrategy.TYPE_NORMAL, null, listener, activity);
        assertTrue(((String) results.get(2)).contains("in List of not loadable"));
    }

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
            int loaded = markers.size();
            AsyncImageLoader.loadimage(new ImageRequestObject(png(), ImageLoadingStrategy.instance(activity, ImageLoadingStrategy.TYPE_MARKER, background), null, listener, activity));
            TestCity.until(() -> markers.size() > loaded);
        }
        assertEquals(0, Color.alpha(markers.get(0).getPixel(24, 45)));
        assertNotEquals(0, Color.alpha(markers.get(1).getPixel(24, 45)));
    }
}
