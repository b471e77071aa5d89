/*
 * Checks the tutorial screens. The list tutorial closes on its OK button. On the first settings
 * visit, the settings tutorial is started; it starts the Android notice and clears the first-visit
 * flag. Each started intent is taken from the Robolectric shadow and used to build the next
 * activity, so the chain follows the app's own intents.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void listTutorialClosesOnOk() {
        Intent intent = new Intent(TestHost.app(), TutorialActivity.class).putExtra("tutorial", "list");
        Activity a = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        a.findViewById(R.id.tutorial_list_bt_ok).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstSettingsVisitShowsTheSettingsTutorialAndTheNoticeOnce() {
        TestHost.contacts();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only activities started after it.
        Intent tutorial = shadowOf(settings).getNextStartedActivity();
        assertEquals(TutorialSettingsActivity.class.getName(), tutorial.getComponent().getClassName());

        Activity t = Robolectric.buildActivity(TutorialSettingsActivity.class, tutorial).setup().get();
        Intent notice = shadowOf(t).getNextStartedActivity();
        assertEquals(AndroidNoticeActivity.class.getName(), notice.getComponent().getClassName());
        // The flag reads false against a default of true, so it was written while the tutorial was
        // being set up.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(t).getBoolean("first_settings_screen_launch", true));
        t.findViewById(R.id.tutorial_settings_bt_ok).performClick();
        assertTrue(t.isFinishing());

        Activity n = Robolectric.buildActivity(AndroidNoticeActivity.class, notice).setup().get();
        n.findViewById(R.id.android_notice_button).performClick();
        assertTrue(n.isFinishing());
        Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }
}
