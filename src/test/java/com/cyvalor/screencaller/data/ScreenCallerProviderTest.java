/*
 * Drives ScreenCallerProvider directly through the ContentResolver with the raw selection strings
 * callers pass. It checks insert, query, update (with and without a selection) and
 * delete-by-exclusion on its table keyed by _id. It also checks that a duplicate id is refused.
 */
package com.cyvalor.screencaller.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenCallerProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private void insert(long id, String canDisplay) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("can_display", canDisplay);
        cr.insert(ScreenCallerProvider.CONTENT_URI, values);
    }

    /**
     * Each row is written as its id followed directly by its can_display text, so id 2 with "1"
     * reads "21". Sorting by _id keeps the order fixed.
     */
    private String ids(String selection) {
        Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, null, selection, null, "_id");
        StringBuilder ids = new StringBuilder();
        while (c.moveToNext()) {
            ids.append(c.getLong(c.getColumnIndex("_id"))).append(c.getString(c.getColumnIndex("can_display"))).append(' ');
        }
        c.close();
        return ids.toString().trim();
    }

    @Test
    public void wizardRowsAreFoundByTheCallersSelections() {
        insert(1, "1");
        insert(2, "1");
        insert(3, "1");
        ContentValues photo = new ContentValues();
        photo.put("photo_filepath", "3_600.jpeg");
        assertEquals(1, cr.update(ScreenCallerProvider.CONTENT_URI, photo, "_id='3'", null));

        assertEquals("21", ids("_id = '2'"));
        // Rows 1 and 2 match photo_filepath = 'null', so a row without a photo holds that text;
        // row 3, given a path above, is left out.
        assertEquals("11 21", ids("photo_filepath = 'null' AND _id IN ( 1,2,3 )"));
        assertEquals("31", ids("_id IN ( 3 )"));
    }

    @Test
    public void updateWithoutSelectionReachesEveryRowAndDeleteKeepsTheListed() {
        insert(1, "1");
        insert(2, "1");
        ContentValues all = new ContentValues();
        all.put("can_display", "0");
        assertEquals(2, cr.update(ScreenCallerProvider.CONTENT_URI, all, null, null));
        // A selection matching no row updates nothing and returns 0.
        assertEquals(0, cr.update(ScreenCallerProvider.CONTENT_URI, all, "_id='9'", null));

        // Only row 2 lies outside the list, so one row is deleted, and row 1 remains with the "0"
        // set above.
        assertEquals(1, cr.delete(ScreenCallerProvider.CONTENT_URI, "_id NOT IN ( '1' )", null));
        assertEquals("10", ids(null));
    }

    @Test
    public void secondInsertOfAnIdKeepsTheFirstRow() {
        insert(5, "0");
        ContentValues again = new ContentValues();
        again.put("_id", 5);
        again.put("can_display", "1");
        // A second insert with an existing _id returns null, and the row stored first keeps its
        // "0".
        assertNull(cr.insert(ScreenCallerProvider.CONTENT_URI, again));
        assertEquals("50", ids("_id = 5"));
    }
}
