/*
 * Plays sounds through MediaAudioPlayer on Robolectric's shadow MediaPlayer. It checks which
 * SoundListener events arrive, in what order, and that players are given back after they finish,
 * stop or fail. setUp registers the bell URL as a sound of 1000 ms with no preparation delay and
 * records every MediaPlayer created. It also builds a listener that turns each callback into a
 * short string. Loading runs off the test thread, so events is synchronized and TestCity.until
 * waits on it, while ShadowLooper moves the main looper's clock to let playback complete.
 */
package unnamed;

import android.app.Activity;
import android.media.MediaPlayer;

import com.lorrodex.kgtalking.TestCity;

import java.util.ArrayList;
import java.util.Collections;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sounds through MediaAudioPlayer and its SoundListener. */
@RunWith(RobolectricTestRunner.class)
public class MediaAudioPlayerTest {

    /**
     * A .invalid host never resolves, so no network is reached; the shadow serves the registered
     * media info for this URL.
     */
    private static final String BELL = "https://sounds.invalid/bell.mp3";
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by the create listener in creation order, so players.get(0) is the player made for
     * the first sound.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
    private Activity activity;
    private MediaAudioPlayer audio;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BELL), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = new MediaAudioPlayer(activity, new SoundListener() {
            public void onSoundStartsPlaying(String url, int id, int playsRemaining) { events.add("start " + id + " " + playsRemaining); }
            public void onSoundFinishedPlaying(String url, int id, int slot) { events.add("finished " + id); }
            public void onSoundFinishedLoading(String url) { events.add("loaded"); }
            public void onSoundError(String url, int id, String message) { events.add("error " + id); }
        });
    }

    @Test
    public void soundPlaysAndStops() throws Exception {
        int id = audio.play(BELL);
        TestCity.until(() -> events.contains("start " + id + " 0"));
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        audio.stop(id);
        assertEquals(State.STOPPED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void soundPlayedThreeTimesPlaysThreeTimesAndErrorsReachTheListener() throws Exception {
        int times = audio.playTimes(BELL, 3);
        // After the first of three plays starts, two plays remain.
        TestCity.until(() -> events.contains("start " + times + " 2"));
        // Waits for the player's lock, which the worker holds until its listeners are set.
        audio.resumeSound(times);
        // Each one-second step lets the 1000 ms sound complete once, so three steps give three
        // completions.
        for (int play = 0; play < 3; play++)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int missing = audio.play("https://sounds.invalid/missing.mp3");
        TestCity.until(() -> events.contains("error " + missing));
        // The expected order is three starts counting 2, 1, 0, one finished event after the last
        // play, then the unregistered sound's error.
        assertEquals(List.of("start " + times + " 2", "start " + times + " 1", "start " + times + " 0",
                "finished " + times, "error " + missing), events);
    }

    @Test
    public void finishedAndStoppedSoundsGiveTheirPlayersBack() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < 15; i++)
            ids.add(audio.play(BELL));
        // Waiting for 15 start events ensures every sound is playing before any is stopped.
        TestCity.until(() -> events.size() == 15);
        // Five are stopped, the other ten finish; then all 15 players are free again.
        for (int id : ids.subList(0, 5))
            audio.stop(id);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // 15 starts plus 10 finished events: the five stopped sounds add no event.
        assertEquals(25, events.size());
        for (int i = 0; i < 15; i++)
            audio.play(BELL);
        TestCity.until(() -> events.size() == 40);
        // Any error in this second round of 15 would mean a stopped or finished player was not
        // returned for reuse.
        assertFalse(events.toString(), events.toString().contains("error"));
    }

    @Test
    public void soundsThatFailToLoadGiveTheirPlayersBack() throws Exception {
        for (int i = 0; i < 15; i++)
            audio.play("https://sounds.invalid/missing.mp3");
        // Each failing load produces exactly one event.
        TestCity.until(() -> events.size() == 15);
        int id = audio.play(BELL);
        TestCity.until(() -> events.size() == 16);
        // The 16th event must be the bell's start, so the 15 failed loads left a player free.
        assertEquals("start " + id + " 0", events.get(15));
    }

    @Test
    public void soundsArePausedAndStoppedWhileAnotherLoads() throws Exception {
        int id = audio.play(BELL);
        TestCity.until(() -> events.contains("start " + id + " 0"));
        CountDownLatch loading = new CountDownLatch(1), answered = new CountDownLatch(1);
        AtomicBoolean waitedForUs = new AtomicBoolean();
        // The slow sound's server answers only after the pause and the stop have returned.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            loading.countDown();
            try {
                // await returns false on timeout, so waitedForUs becomes true only if pause and
                // stop did not return until the load gave up waiting.
                waitedForUs.set(!answered.await(2, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        int slow = audio.play("https://sounds.invalid/slow.mp3");
        // Waits until the slow load is blocked inside the provider, so pause and stop run while it
        // is unfinished.
        loading.await();
        audio.pauseSound(id);
        // The pause has taken effect by the time pauseSound returns.
        assertEquals(State.PAUSED, shadowOf(players.get(0)).getState());
        audio.stop(id);
        answered.countDown();
        TestCity.until(() -> events.contains("start " + slow + " 0"));
        assertFalse(waitedForUs.get());
    }

    @Test
    public void soundsPreloadedAtOnceKeepTheirOwnFiles() throws Exception {
        File dir = new File(activity.getCacheDir(), "sounds");
        dir.mkdirs();
        for (int i = 0; i < 17; i++) {
            // Seventeen files with different one-byte contents, each preloaded as a file: URL
            // right after it is written.
            File sound = new File(dir, i + ".mp3");
            Files.write(sound.toPath(), new byte[] { (byte) i });
            audio.preload(sound.toURI().toString());
            // The first one loads what the others need, so that they start together.
            if (i == 0)
                TestCity.until(() -> events.size() == 1);
        }
        TestCity.until(() -> events.size() == 17);
        // One .tmp file per preload in the SDK cache folder shows that no two preloads were
        // written to the same temporary file.
        assertEquals(17, SdkUtil.getSdkCacheDir(activity).list((d, name) -> name.endsWith(".tmp")).length);
    }
}
