/*
 * Checks DataBaseHelper against city databases that TestCity installs under Robolectric. The first
 * test writes random blobs straight into the resources table. It reads them back through a helper
 * subclass that records every chunk cursor, so it can check afterwards that all of them were
 * closed. The second test expects createDataBase to fail with IOException when there is nothing to
 * put in place.
 */
package com.lorrodex.kgtalking.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrodex.kgtalking.TestCity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** Narration is read from the database in 1 MB chunks (a row over 2 MB cannot be read at once). */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Before
    public void setUp() throws Exception {
        // TestCity.reset runs before each test, so each test starts from the state that test sets
        // up itself.
        TestCity.reset();
    }

    @Test
    public void audioIsReadWholeAcrossChunkBoundaries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = TestCity.install(context, "en", "3");
        // 2,500,001 bytes fills two 1 MB chunks and ends partway into a third, so chunk boundaries
        // and a short tail are both read; the second blob is 1,000,000 bytes.
        int[] sizes = { 2500001, 1000000 };
        byte[][] blobs = new byte[sizes.length][];
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < sizes.length; i++) {
            blobs[i] = new byte[sizes[i]];
            // Seeding Random with the index makes each blob's content fixed and different from the
            // other's, so reading one id's data under the other id would fail the comparison.
            new Random(i).nextBytes(blobs[i]);
            db.execSQL("INSERT INTO resources VALUES (?, 1, 1, 0, ?)", new Object[] { 10 + i, blobs[i] });
        }
        db.close();
        final List<Cursor> chunks = new ArrayList<>();
        // The override only sees chunks because getAudioArray fetches each one through this public
        // method; every cursor handed out is kept so its closing can be checked after the reads.
        DataBaseHelper helper = new DataBaseHelper(context) {
            @Override
            public Cursor getAudioChunk(String id, int offset) {
                Cursor c = super.getAudioChunk(id, offset);
                chunks.add(c);
                return c;
            }
        };
        for (int i = 0; i < sizes.length; i++)
            assertArrayEquals("size " + sizes[i], blobs[i], helper.getAudioArray(String.valueOf(10 + i)));
        // each chunk's cursor, holding up to 1 MB, is given back once read
        assertFalse(chunks.isEmpty());
        for (Cursor c : chunks)
            assertTrue(c.isClosed());
        helper.close();
    }

    @Test
    public void aMissingDownloadIsReportedAndLeavesNoEmptyDatabase() throws Exception {
        DataBaseHelper helper = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
        TestCity.install(RuntimeEnvironment.getApplication(), "en", "1");
        try {
            helper.createDataBase();
            fail("there is no db.temp to put in place");
        } catch (IOException expected) {
        }
        // Nothing may exist at the helper's database path after the failure, so a later open
        // cannot find an empty database there.
        assertFalse(new File(helper.getDatabasePath()).exists());
    }
}
