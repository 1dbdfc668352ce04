/*
 * Drives DetailsActivity under Robolectric over the test city database. Each test starts from
 * TestCity.reset and a freshly installed English database, version 3. ShadowMediaPlayer is told to
 * store every created player in player[0] and to give every source 60 s of audio with no
 * preparation delay. open waits for the title because the place is read in the background;
 * narration states are then read from the shadow while buttons are clicked.
 */
package com.lorrodex.kgtalking.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrodex.kgtalking.R;
import com.lorrodex.kgtalking.TestCity;
import com.lorrodex.kgtalking.helpers.DataBaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A place's details, photos, gallery, narration, trivia and the toolbar fading in. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    /**
     * A one-slot array, so the create listener's lambda can write to it. It holds the shadow of
     * the most recently created player, so a later activity's player replaces an earlier one.
     */
    private final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];

    @Before
    public void setUp() throws Exception {
        TestCity.reset();
        TestCity.install(RuntimeEnvironment.getApplication(), "en", "3");
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        // MediaInfo(60000, 0): a 60 s duration and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static DetailsActivity open(Intent intent) throws Exception {
        final DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // The title is filled once the background load completes; until stops after 10 s either
        // way.
        TestCity.until(() -> ((TextView) d.findViewById(R.id.poi_title)).length() > 0);
        return d;
    }

    private static Intent place(String id) {
        // The id travels as a string extra matching the poi row's _id.
        return new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("POI_ID", id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void placeShowsTextPhotosGalleryTriviaAndFadingToolbar() throws Exception {
        // The distance extra is shown as given.
        final DetailsActivity d = open(place("1").putExtra("POI_DISTANCE", "91 m"));
        final ViewPager photos = (ViewPager) d.findViewById(R.id.poi_photos);
        final ViewGroup trivia = (ViewGroup) d.findViewById(R.id.trivia_holder);
        // The photos adapter and the trivia rows are filled by later loads, so the test waits for
        // both.
        TestCity.until(() -> photos.getAdapter() != null && trivia.getChildCount() > 0);
        assertEquals("Old Residence", text(d.getWindow().getDecorView(), R.id.poi_title));
        assertEquals("Built in 1819.", text(d.getWindow().getDecorView(), R.id.poi_text).trim());
        assertEquals("91 m", text(d.getWindow().getDecorView(), R.id.poi_distance));
        assertEquals(View.VISIBLE, d.findViewById(R.id.poi_distance).getVisibility());
        assertEquals("One of the oldest buildings.", text(trivia.getChildAt(0), R.id.poi_trivia));

        // Photos 1 (red) and 2 of the place, by priority, loaded from the database
        assertEquals(2, photos.getAdapter().getCount());
        // Each photo page's image view is tagged with its resource id as text.
        final ImageView first = (ImageView) photos.findViewWithTag("1");
        TestCity.until(() -> first.getDrawable() != null);
        // Pixel (5,5) of the 40 px red resource.
        assertEquals(Color.RED, ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(5, 5));

        // Tapping the second photo opens the full-screen gallery on it; the close button leaves it
        photos.setCurrentItem(1, false);
        photos.findViewWithTag("2").performClick();
        View gallery = d.findViewById(R.id.poi_gallery_holder);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // Index 1: the gallery opens on the tapped photo, not on the first.
        assertEquals(1, ((ViewPager) d.findViewById(R.id.poi_gallery)).getCurrentItem());
        assertFalse(d.getSupportActionBar().isShowing());
        d.findViewById(R.id.gallery_close_btn).performClick();
        assertEquals(View.GONE, gallery.getVisibility());
        assertTrue(d.getSupportActionBar().isShowing());

        // The toolbar starts transparent and grows opaque with the scroll over the photos' height
        View toolbar = d.findViewById(R.id.toolbar);
        assertEquals(0, toolbar.getBackground().getAlpha());
        d.findViewById(R.id.scroll_view).scrollTo(0, 60);
        int photosHeight = d.getResources().getDimensionPixelSize(R.dimen.photos_height);
        // Alpha is scroll / photosHeight × 255, truncated; with a photos height of 240 px, a 60 px
        // scroll would give 63.
        assertEquals((int) (60f / photosHeight * 255), toolbar.getBackground().getAlpha());
        // Keeps the check meaningful: with a large enough photos height, both sides of the
        // previous assertion would be 0.
        assertTrue(toolbar.getBackground().getAlpha() > 0);
    }

    @Test
    public void narrationPlaysPausesStopsAndAutoplays() throws Exception {
        DetailsActivity d = open(place("1"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.audio_controls).getVisibility());
        ImageButton play = (ImageButton) d.findViewById(R.id.playPauseBtn);
        play.performClick();
        // Playback starts after the audio is written to the cache and prepared, so the test waits
        // for STARTED.
        TestCity.until(() -> player[0].getState() == State.STARTED);
        assertEquals(State.STARTED, player[0].getState());
        assertEquals(R.drawable.av_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The narration played holds resource 4, the place's audio
        File[] narration = d.getCacheDir().listFiles((dir, name) -> name.startsWith("naration"));
        // A second, read-only connection to the app's database file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DataBaseHelper.getInstance(d).getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT data FROM resources WHERE _id = 4", null);
        c.moveToFirst();
        assertArrayEquals(c.getBlob(0), Files.readAllBytes(narration[0].toPath()));
        db.close();

        play.performClick();
        assertEquals(State.PAUSED, player[0].getState());
        assertEquals(R.drawable.av_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(State.STARTED, player[0].getState());
        d.findViewById(R.id.stopBtn).performClick();
        assertEquals(State.STOPPED, player[0].getState());
        assertEquals(R.drawable.av_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick(); // prepared again from the start
        TestCity.until(() -> player[0].getState() == State.STARTED);
        assertEquals(State.STARTED, player[0].getState());

        // With autoplay on, the narration starts without a tap
        PreferenceManager.getDefaultSharedPreferences(d).edit().putBoolean("settings_autoplay_key", true).commit();
        // The new activity creates a new player, and the listener stores it in player[0].
        open(place("1"));
        TestCity.until(() -> player[0].getState() == State.STARTED);
        assertEquals(State.STARTED, player[0].getState());
    }

    @Test
    public void stopAfterPauseStartsTheNarrationAgainFromTheBeginning() throws Exception {
        DetailsActivity d = open(place("1"));
        ImageButton play = (ImageButton) d.findViewById(R.id.playPauseBtn);
        play.performClick();
        TestCity.until(() -> player[0].getState() == State.STARTED);
        // Moves the player's position past 0 before the pause and stop.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        play.performClick();
        d.findViewById(R.id.stopBtn).performClick();
        assertEquals(State.STOPPED, player[0].getState());
        play.performClick();
        TestCity.until(() -> player[0].getState() == State.STARTED);
        assertEquals(State.STARTED, player[0].getState());
        // A raw position of 0 shows playback restarted rather than resuming where it was paused.
        assertEquals(0, player[0].getCurrentPositionRaw());
    }

    /**
     * Queues AsyncTask work after the first load, so the test chooses when it runs. The first case
     * queues the narration load started by play, and the second queues the place load of a new
     * activity with autoplay on. Each time the queued work runs only after destroy.
     */
    @Test
    public void leavingWhileThePlaceOrItsNarrationLoadsLeavesThePlayerReleased() throws Exception {
        List<Runnable> loading = new ArrayList<>();
        ActivityController<DetailsActivity> c = Robolectric.buildActivity(DetailsActivity.class, place("1")).setup();
        TestCity.until(() -> ((TextView) c.get().findViewById(R.id.poi_title)).length() > 0);
        // From here on, each AsyncTask body is added to loading instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        c.get().findViewById(R.id.playPauseBtn).performClick();
        leave(c, loading);

        // With autoplay on, the narration would start once the place has loaded
        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putBoolean("settings_autoplay_key", true).commit();
        leave(Robolectric.buildActivity(DetailsActivity.class, place("1")).setup(), loading);
    }

    /** Leaves the screen, then lets the loads it started finish, as a device would (it throws on a released player). */
    private void leave(ActivityController<DetailsActivity> c, List<Runnable> loading) {
        // ASSERT makes a call in the wrong state throw, as a device would, so a late load that
        // touches a released player fails the test.
        player[0].setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Tears the activity down in lifecycle order before any queued load has run.
        c.pause().stop().destroy();
        // Runs queued tasks oldest first, idling after each so their posted results run too;
        // anything they queue is drained by the same loop.
        while (!loading.isEmpty()) {
            loading.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
        // END is the state a player reaches once released.
        assertEquals(State.END, player[0].getState());
    }

    @Test
    public void placeWithoutPhotosAudioTriviaOrDistanceHidesThemAndNoPlaceCloses() throws Exception {
        DetailsActivity d = open(place("2"));
        TestCity.until(() -> d.findViewById(R.id.photos_wrapper).getVisibility() == View.GONE);
        assertEquals("Old Church", text(d.getWindow().getDecorView(), R.id.poi_title));
        assertEquals(View.GONE, d.findViewById(R.id.photos_wrapper).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.audio_controls).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.poi_distance).getVisibility());
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.trivia_holder)).getChildCount());

        // An intent with no POI_ID.
        DetailsActivity none = Robolectric.buildActivity(DetailsActivity.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
    }
}
