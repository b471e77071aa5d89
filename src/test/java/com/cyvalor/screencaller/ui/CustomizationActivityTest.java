/*
 * Drives the style editor: dragging call-screen elements, hiding one and adding it back, and
 * saving on leaving. setUp prepares the styles through a list activity and takes the button table,
 * which row reads to check what was stored. touch, drag and back send real touch events and dialog
 * clicks, idling the main looper after each, so layout and posted work finish before the next
 * step. Positions are checked both on views and in the saved rows.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomizationActivityTest {

    private RuntimeExceptionDao<Button, Integer> buttons;

    @Before
    public void setUp() {
        TestHost.contacts();
        // Styles are set up before any editor opens, since each test looks up the Bold or White
        // ICS style by name.
        ThemesHelper.setUpStyles(Robolectric.setupActivity(CustomizationListActivity.class));
        buttons = CallerViewDataHelper.getHelper(TestHost.app()).getButtonDao();
    }

    private CustomizationActivity editor(String style, String pkg) {
        Intent intent = new Intent(TestHost.app(), CustomizationActivity.class)
                .putExtra("styleName", style).putExtra("packageName", pkg);
        return Robolectric.buildActivity(CustomizationActivity.class, intent).setup().get();
    }

    private Button row(String style, String type) throws Exception {
        // First row for the style and element type; null if there is none.
        return buttons.queryForFirst(buttons.queryBuilder().where().eq("style_name", style).and().eq("button_type", type).prepare());
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and event times are the same instant, with no meta state; the coordinates are local
        // to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        // Idling after each event lets frames and posted work run before the next event.
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the view, then drags it by dx, dy in one move and lets go; frames are drawn between events. */
    private static void drag(View v, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        v.performLongClick();
        touch(v, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy);
        touch(v, MotionEvent.ACTION_UP, 5 + dx, 5 + dy);
    }

    private static void back(CustomizationActivity editor, int button) {
        editor.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDragIsSavedIntoTheStyleOnlyByYes() throws Exception {
        CustomizationActivity editor = editor("Bold", "com.cyvalor.screencaller");
        drag(editor.findViewById(R.id.incoming_RL_speaker), 0, 50);
        // The neutral answer leaves the stored top at 80, the speaker's starting top.
        back(editor, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(80, row("Bold", "speaker").getTop());

        // the saved rows may carry another package than the intent's
        editor = editor("Bold", "com.cyvalor.christmastheme");
        drag(editor.findViewById(R.id.incoming_RL_speaker), 0, 50);
        back(editor, DialogInterface.BUTTON_POSITIVE);
        // The same 50-pixel drag saved with the positive answer is expected to store a top of 100,
        // and the editor then finishes.
        assertEquals(100, row("Bold", "speaker").getTop());
        assertEquals(true, editor.isFinishing());
    }

    @Test
    public void anAddedElementShowsAgainOnAFreeSpot() {
        Intent intent = new Intent(TestHost.app(), CustomizationActivity.class)
                .putExtra("styleName", "Bold").putExtra("packageName", "com.cyvalor.screencaller");
        ActivityController<CustomizationActivity> controller = Robolectric.buildActivity(CustomizationActivity.class, intent).setup();
        CustomizationActivity editor = controller.get();
        View speaker = editor.findViewById(R.id.incoming_RL_speaker);
        speaker.performClick();
        // The first item of the element's dialog hides it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(View.GONE, speaker.getVisibility());
        // the caller field (190-288 high) is dragged over the hidden speaker's spot (20,80 - 76,136)
        drag(editor.findViewById(R.id.incoming_RL_middle), 0, -110);

        editor.findViewById(R.id.incoming_base_RL).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Adding an element goes through the button list, started for a result.
        Intent forList = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The editor is paused while the list is shown, as it would be when another activity
        // covers it.
        controller.pause();
        ButtonListActivity list = Robolectric.buildActivity(ButtonListActivity.class, forList).setup().get();
        shadowOf(list.getListView()).populateItems();
        shadowOf(list.getListView()).performItemClick(0);
        // The list's result is handed back to the editor before it resumes.
        shadowOf(editor).receiveResult(forList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, speaker.getVisibility());
        // The speaker comes back at 40,200 and not on its old spot, which the caller field now
        // covers.
        assertEquals("40,200", speaker.getLeft() + "," + speaker.getTop());
    }

    @Test
    public void leftAndUpDragsStepAsFarAsRightAndDown() {
        View speaker = editor("Bold", "com.cyvalor.screencaller").findViewById(R.id.incoming_RL_speaker);
        drag(speaker, 150, 0);
        // Starting from left 20, a 150-pixel drag to the right is expected to leave the speaker at
        // 120.
        assertEquals(120, speaker.getLeft());
        drag(speaker, -60, 0);
        // A 60-pixel drag back left is expected to take it from 120 to 100.
        assertEquals(100, speaker.getLeft());
        drag(speaker, 0, -60);
        // A 60-pixel drag up is expected to take it from top 80 to 60.
        assertEquals(60, speaker.getTop());
    }

    @Test
    public void theIcsSliderKeepsItsWidthWhenPressedAgain() {
        ThemesHelper.addWhiteIcs(Robolectric.setupActivity(CustomizationListActivity.class));
        View slider = editor("White ICS", "com.cyvalor.screencaller").findViewById(R.id.ics_slider_root);
        for (int press = 0; press < 2; press++) {
            touch(slider, MotionEvent.ACTION_DOWN, 5, 5);
            touch(slider, MotionEvent.ACTION_UP, 5, 5);
            // 200 ms on the main looper lets delayed work from each press finish before the next
            // press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // After two presses the slider still spans 0 to 320.
        assertEquals("0-320", slider.getLeft() + "-" + slider.getRight());
    }

    @Test
    public void setButtonPositionKeepsASliderAtAScreenEdge() throws Exception {
        CustomizationActivity editor = editor("Bold", "com.cyvalor.screencaller");
        View answer = editor.findViewById(R.id.incoming_RL_call_buts_answer);
        drag(answer, -60, 0);
        // A drag of 60 to the left ends at 0, the screen's left edge.
        assertEquals(0, answer.getLeft());
        answer.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 in the element's dialog opens a second dialog, where item 2 is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(editor).clickMenuItem(R.id.set_button_position);
        back(editor, DialogInterface.BUTTON_POSITIVE);
        // The saved answer row is expected to hold behavior 2.
        assertEquals(2, row("Bold", "answer").getBehavior());
    }
}
