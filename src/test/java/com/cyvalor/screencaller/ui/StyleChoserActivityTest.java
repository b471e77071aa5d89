/*
 * Drives the style chooser for one element, end to end, under Robolectric. The contacts provider
 * and the installed styles are prepared first, and an extra style with no logo is added. The
 * chooser is then opened for the "callerField" element of the "Minimalistic" style. The test fills
 * the list and taps the "Bold" row, then reads the stored button back through the ORM DAO to check
 * that the picked font was copied and that the chooser closes.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyleChoserActivityTest {

    @Test
    public void aPickedLookIsCopiedOntoTheElement() throws Exception {
        // The contacts provider is prepared before any activity is built, including the
        // customization list that installs the styles.
        TestHost.contacts();
        ThemesHelper.setUpStyles(Robolectric.setupActivity(CustomizationListActivity.class));
        // A style whose package has no logo drawable is stored with logo id 0 (InstallStyleService): listed without a picture.
        CallerViewHelper.insertButton(0, 0, 0, 0, "Plain", "com.cyvalor.screencaller", "callerField", 0, "false",
                CallerViewDataHelper.getHelper(TestHost.app()).getButtonDao());
        Intent intent = new Intent(TestHost.app(), StyleChoserActivity.class)
                .putExtra("styleName", "Minimalistic").putExtra("buttonType", "callerField");
        // setup() takes the activity through create, start and resume, so its list adapter exists
        // before the list is read.
        StyleChoserActivity choser = Robolectric.buildActivity(StyleChoserActivity.class, intent).setup().get();

        ListView list = choser.getListView();
        shadowOf(list).populateItems();
        // The count of four includes the "Plain" row inserted above.
        assertEquals(4, list.getChildCount());
        TextView bold = (TextView) list.getChildAt(1).findViewById(R.id.style_choser_style_name);
        assertEquals("Bold", bold.getText().toString());
        // Row 1 has a logo, so its image view carries a background.
        assertTrue(((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.style_choser_image)).getBackground() != null);
        list.getChildAt(1).findViewById(R.id.style_choser_layout).performClick();

        RuntimeExceptionDao<Button, Integer> buttons = CallerViewDataHelper.getHelper(choser).getButtonDao();
        // Looks the element up by style name and button type; the click must have written the
        // picked style's font onto this row.
        Button field = buttons.queryForFirst(buttons.queryBuilder().where().eq("style_name", "Minimalistic").and()
                .eq("button_type", "callerField").prepare());
        assertEquals("fonts/Bold.ttf", field.getFont());
        assertTrue(choser.isFinishing());
    }
}
