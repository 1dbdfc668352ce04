/*
 * Exercises three SdkUtil helpers on a Robolectric activity: unzipArchive, inlineArchitectScript
 * and playVideo. The unzip test builds an archive with an XML entry, an entry that names the
 * parent folder, a folder entry, and a file inside that folder. It checks where each entry lands,
 * that the archive is deleted and no longer open, and that a second call on the missing archive
 * returns null. The other two tests check the rewritten Jsoup page and the Intent the activity was
 * asked to start.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.tools.activities.MediaPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Unzip, architect.js inlining and video playback. */
@RunWith(RobolectricTestRunner.class)
public class SdkUtilTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void unzipReturnsTheXmlEntryAndWritesEntriesUnderTheirFolders() throws Exception {
        File zip = new File(activity.getCacheDir(), "world.zip");
        // "../escaped.txt" points one level above wherever entries are extracted, and "models/" is
        // a folder entry with no content.
        String[][] entries = { { "tracker.xml", "<tracker/>" }, { "../escaped.txt", "out" }, { "models/", "" }, { "models/statue.wt3", "wt3" } };
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String[] e : entries) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes("UTF-8"));
            }
        }
        String zipPath = zip.getCanonicalPath();
        File xml = new File(SdkUtil.unzipArchive(zip.getPath(), activity));
        assertEquals("tracker.xml", xml.getName());
        assertEquals("<tracker/>", new String(Files.readAllBytes(xml.toPath()), "UTF-8"));
        // The XML's folder sits directly in the SDK cache folder, so the archive is unpacked into
        // its own subfolder there.
        assertEquals(SdkUtil.getSdkCacheDir(activity).getCanonicalFile(), xml.getParentFile().getParentFile().getCanonicalFile());
        assertEquals("wt3", new String(Files.readAllBytes(new File(xml.getParentFile(), "models/statue.wt3").toPath()), "UTF-8"));
        // The escaped entry must not appear beside that subfolder, where its ../ path would put
        // it.
        assertFalse(new File(xml.getParentFile().getParentFile(), "escaped.txt").exists());
        assertFalse(zip.exists());
        // The archive is closed, not kept open by the process after it is deleted.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each /proc/self/fd entry links to what an open descriptor refers to, and none
                // may point at the archive; a descriptor that closes between listing and reading
                // throws IOException, which is skipped.
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(zipPath));
            } catch (IOException closedMeanwhile) {
            }
        }
        // The archive was deleted, so a second unzip of the same path returns null.
        assertNull(SdkUtil.unzipArchive(zip.getPath(), activity));
    }

    @Test
    public void architectJsIsInlinedIntoTheWorldPage() {
        Document page = Jsoup.parse("<html><head><script src=\"architect://architect.js\"></script></head></html>");
        assertTrue(SdkUtil.inlineArchitectScript(page, activity));
        assertTrue(page.select("script").first().data().contains("AR.context"));
        assertTrue(page.select("script[src]").isEmpty());
        // A page without that script gives false.
        assertFalse(SdkUtil.inlineArchitectScript(Jsoup.parse("<script src=\"world.js\"></script>"), activity));
    }

    @Test
    public void playVideoOpensTheMediaPlayerWithTheVideo() {
        SdkUtil.playVideo(activity, new VideoObject(12, "file:///android_asset/intro.mp4"), 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent targets MediaPlayerActivity, with the video's URI in mediaUri and the third
        // argument, the play count, in mediaPlayTimes.
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/intro.mp4", intent.getStringExtra("mediaUri"));
        assertEquals(2, intent.getIntExtra("mediaPlayTimes", 0));
    }
}
