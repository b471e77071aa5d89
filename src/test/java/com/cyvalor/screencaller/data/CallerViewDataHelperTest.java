/*
 * Checks that CallerViewDataHelper creates its tables and that CallerViewHelper and
 * CallerViewTempHelper read and change button rows through its DAOs. Each test first clears the
 * cached helper, so getHelper opens a helper on that test's own fresh database.
 */
package com.cyvalor.screencaller.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallerViewDataHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshHelper() {
        // OpenHelperManager keeps its helper in a static field, which outlives each test's database.
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void createsItsFourTables() {
        // sqlite_master lists every table, and the IN list restricts the query to these four, so
        // extra tables such as Android's metadata do not matter. ORDER BY uses byte order:
        // "buttons" sorts before its extension "buttonsTemp", and "style_features" sorts before
        // "styles" because '_' (0x5F) is below 's' (0x73).
        Cursor c = CallerViewDataHelper.getHelper(context).getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name IN"
                        + " ('buttons', 'buttonsTemp', 'styles', 'style_features') ORDER BY name", null);
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) {
            names.append(c.getString(0)).append(' ');
        }
        c.close();
        assertEquals("buttons buttonsTemp style_features styles", names.toString().trim());
    }

    @Test
    public void chosenStyleGivesItsNameAndPackage() throws Exception {
        CallerViewDataHelper helper = CallerViewDataHelper.getHelper(context);
        // Before this test adds rows, the reported package is the app's own.
        assertEquals("com.cyvalor.screencaller", CallerViewHelper.getChoosenPackageName(context));
        CallerViewHelper.insertButton(1, 2, 3, 4, "Bold", "com.cyvalor.screencaller", CallerViewHelper.ANSWER, 0, "false", helper.getButtonDao());
        CallerViewHelper.insertButton(1, 2, 3, 4, "Snow", "com.cyvalor.christmastheme", CallerViewHelper.ANSWER, 0, "false", helper.getButtonDao());
        // The style is picked by name, so the name and package read back both come from the "Snow"
        // row.
        CallerViewHelper.setStyleChosen("Snow", helper.getButtonDao());
        assertEquals("Snow", CallerViewHelper.getChosenStyleName(context));
        assertEquals("com.cyvalor.christmastheme", CallerViewHelper.getChoosenPackageName(context));
    }

    @Test
    public void setNoSliderChangesOnlySliders() throws Exception {
        RuntimeExceptionDao<ButtonTemp, Integer> dao = CallerViewDataHelper.getHelper(context).getButtonTempDao();
        CallerViewTempHelper.insertButton(0, 0, 0, 0, "Bold", "p", "answer", 0, "true", "", 0, 0, "", CallerViewHelper.BEHOVIOR_SLIDER, dao);
        CallerViewTempHelper.insertButton(0, 0, 0, 0, "Bold", "p", "call", 0, "true", "", 0, 0, "", CallerViewHelper.BEHOVIOR_CLICK, dao);
        // A click-behaviour row yields false, so the method only reports true when it changed a
        // slider row.
        assertFalse(CallerViewTempHelper.setNoSlider("Bold", "call", dao));
        assertTrue(CallerViewTempHelper.setNoSlider("Bold", "answer", dao));
        // The repeat yields false, which shows the first call left the answer row no longer a
        // slider.
        assertFalse(CallerViewTempHelper.setNoSlider("Bold", "answer", dao));
    }
}
