/*
 * Exercises LocalDatabase's uploads table under Robolectric. It inserts seven rows, reads one page
 * ordered by start time, updates one row's status and deletes another by path. It then reads the
 * results back through fresh instances.
 */
package co.dravilor.app;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /**
     * This column order fixes the cursor indexes used below: index 0 is status and index 3 is
     * path.
     */
    private static final String[] FIELDS = { LocalDatabase.TABLE_UPLOADS_STATUS, LocalDatabase.TABLE_UPLOADS_TARGET,
            LocalDatabase.TABLE_UPLOADS_THUMB, LocalDatabase.TABLE_UPLOADS_PATH, LocalDatabase.TABLE_UPLOADS_STARTED };

    @Test
    public void pagesUploadsNewestFirstAndUpdatesAndDeletesByPath() {
        for (int i = 1; i <= 7; i++) {
            new LocalDatabase(RuntimeEnvironment.getApplication()).insert(LocalDatabase.TABLE_UPLOADS, FIELDS,
                    new String[] { "uploading", "public", "thumb" + i, "/video" + i, "2026-12-0" + i });
        }
        LocalDatabase db = new LocalDatabase(RuntimeEnvironment.getApplication());
        // Newest first, the rows run from video7 down to video1; the expected values mean two rows
        // after skipping five, which leaves video2 and then video1.
        Cursor page2 = db.selectLimit(LocalDatabase.TABLE_UPLOADS, FIELDS, LocalDatabase.TABLE_UPLOADS_STARTED, 2, 5);
        assertEquals(2, page2.getCount());
        // The cursor is read without being moved, so the test expects selectLimit to return it
        // already positioned on its first row.
        assertEquals("/video2", page2.getString(3));
        page2.close();

        db.update(LocalDatabase.TABLE_UPLOADS, new String[] { LocalDatabase.TABLE_UPLOADS_STATUS },
                new String[] { "stopped" }, LocalDatabase.TABLE_UPLOADS_PATH, "/video7");
        new LocalDatabase(RuntimeEnvironment.getApplication()).delete(LocalDatabase.TABLE_UPLOADS,
                LocalDatabase.TABLE_UPLOADS_PATH, "/video1");

        db = new LocalDatabase(RuntimeEnvironment.getApplication());
        Cursor stopped = db.fetch(LocalDatabase.TABLE_UPLOADS, FIELDS, LocalDatabase.TABLE_UPLOADS_PATH, "/video7");
        assertEquals("stopped", stopped.getString(0));
        stopped.close();
        Cursor deleted = db.fetch(LocalDatabase.TABLE_UPLOADS, FIELDS, LocalDatabase.TABLE_UPLOADS_PATH, "/video1");
        assertFalse(deleted.getCount() > 0);
        deleted.close();
    }
}
