/*
 * Checks FileResourceCache, which copies a file: URL into the folder given to setCacheDirectory
 * and reports the copy's path, or an error, to a ResourceCallback. Callbacks append to a
 * synchronized list because a copy may finish on another thread, and TestCity.until waits on that
 * list. The tests show that a stored copy or a remembered failure is reported before load returns.
 * They also show that setting a folder again keeps stored copies but drops remembered failures.
 */
package unnamed;

import com.lorrodex.kgtalking.TestCity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** A URL downloaded into the cache folder, the local path reported to the callback. */
@RunWith(RobolectricTestRunner.class)
public class FileResourceCacheTest {

    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final ResourceCache.ResourceCallback callback = new ResourceCache.ResourceCallback() {
        public void onLoaded(String localUrl) { results.add(localUrl); }
        public void onError() { results.add("error"); }
    };
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private final File source = new File(dir, "model.wt3");
    /**
     * A file: URI, so the test controls the download by writing or deleting source.
     */
    private final String url = source.toURI().toString();
    private final FileResourceCache cache = new FileResourceCache(RuntimeEnvironment.getApplication());

    /**
     * Reads the file named by the result at the given index as UTF-8 text; a result of "error"
     * names no such file and makes the read throw.
     */
    private String read(int result) throws Exception {
        return new String(Files.readAllBytes(new File(results.get(result)).toPath()), "UTF-8");
    }

    @Test
    public void resourceIsCachedOnceAndReportedAsLocalFile() throws Exception {
        Files.write(source.toPath(), "model".getBytes("UTF-8"));
        File folder = new File(dir, "resources");
        folder.mkdirs();
        cache.setCacheDirectory(folder);
        cache.load(1, url, callback);
        TestCity.until(() -> !results.isEmpty());
        assertEquals(folder, new File(results.get(0)).getParentFile());
        assertEquals("model", read(0));
        // Later loads get the same copy at once.
        source.delete();
        cache.load(2, url, callback);
        assertEquals(results.get(0), results.get(1));
        // Setting the same folder again keeps what it holds.
        cache.setCacheDirectory(folder);
        cache.load(3, url, callback);
        assertEquals(results.get(0), results.get(2));
        // A new folder loads it again and tells only the new load.
        Files.write(source.toPath(), "model".getBytes("UTF-8"));
        File other = new File(dir, "other");
        other.mkdirs();
        // A new folder holds no copy yet, so source is written again above and this load copies it
        // anew.
        cache.setCacheDirectory(other);
        cache.load(4, url, new ResourceCache.ResourceCallback() {
            public void onLoaded(String localUrl) { results.add("again"); }
            public void onError() { results.add("error"); }
        });
        TestCity.until(() -> results.size() > 3);
        // Index 3 must come from this load's own callback; the first callback added nothing for
        // it.
        assertEquals("again", results.get(3));
    }

    @Test
    public void urlsThatDifferOnlyAfterNonAsciiLettersGetTheirOwnFiles() {
        // The hash must tell these URLs apart even though they differ only after the Cyrillic
        // letters.
        assertNotEquals(CacheFileNames.md5("file:///Крагујевац/a.wt3"), CacheFileNames.md5("file:///Крагујевац/b.wt3"));
    }

    @Test
    public void failedUrlFailsAtOnceUntilTheCacheFolderIsSetAgain() throws Exception {
        // source has not been written in this test, so the first load fails.
        cache.setCacheDirectory(dir);
        cache.load(1, url, callback);
        TestCity.until(() -> !results.isEmpty());
        assertEquals(List.of("error"), results);
        Files.write(source.toPath(), "late".getBytes("UTF-8"));
        cache.load(2, url, callback);
        // The file now exists, yet the second error is recorded with no wait, because the failure
        // was remembered for the URL.
        assertEquals(List.of("error", "error"), results);
        cache.setCacheDirectory(dir);
        // Setting the folder again, even the same one, drops the remembered failure, so this load
        // copies the new content.
        cache.load(3, url, callback);
        TestCity.until(() -> results.size() > 2);
        assertEquals("late", read(2));
    }
}
