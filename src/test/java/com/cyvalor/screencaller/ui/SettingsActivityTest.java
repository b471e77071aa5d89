/*
 * Robolectric tests of the settings screen. They check that the unlock row is hidden in the full
 * version, that rows open their screens, switch the app off, share by SMS and write a backup. A
 * further test checks that the sync progress dialog closes when the sync service finishes before
 * the dialog's background task runs. setUp mounts storage for the backup and marks the first
 * settings launch as done.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.cyvalor.screencaller.Background.FacebookConectionService;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.contacts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        // Every test starts with the first-launch flag already false.
        prefs.edit().putBoolean("first_settings_screen_launch", false).commit();
    }

    @Test
    public void fullVersionHidesTheUnlockRow() {
        prefs.edit().putBoolean(Constants.FULL_VERSION, true).commit();
        assertEquals(View.GONE, Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.settings_unlock_view).getVisibility());
    }

    /**
     * Clicks a row and returns the class of the next started activity; if nothing was started, the
     * call on null throws.
     */
    private String opened(SettingsActivity a, int row) {
        a.findViewById(row).performClick();
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreensSwitchTheAppOffShareAndBackUp() throws Exception {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);

        assertEquals(PaypalDialogActivity.class.getName(), opened(a, R.id.settings_unlock_view));
        assertEquals(CustomizationListActivity.class.getName(), opened(a, R.id.settings_RL_customization));
        assertEquals(BasicSettingsActivity.class.getName(), opened(a, R.id.settings_RL_display_settings));
        a.findViewById(R.id.settings_RL_app_status).performClick();
        // The default true means the check passes only if the click stored false.
        assertFalse(prefs.getBoolean("application_state", true));
        a.findViewById(R.id.settings_RL_share).performClick();
        // Item 1 of the share dialog leads to an SMS intent carrying the share text as "sms_body".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(a.getString(R.string.share_sms_body), shadowOf(a).getNextStartedActivity().getStringExtra("sms_body"));
        a.findViewById(R.id.settings_RL_backup).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Polls until the backup zip exists on external storage with some content.
        TestHost.waitFor(() -> new File(Environment.getExternalStorageDirectory(), "BIGbackup.zip").length() > 0);
    }

    @Test
    public void syncDialogClosesWhenTheSyncServiceEndsBeforeTheDialogsTaskRuns() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test decides when the dialog's task
        // executes.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // A stored token with an expiry of 0 lets the Facebook row offer a sync.
        prefs.edit().putString("access_token", "token").putLong("access_expires", 0).commit();
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);

        a.findViewById(R.id.settings_RL_connect_FB).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(FacebookConectionService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        // The service finds nothing to sync and ends first; then the dialog's task runs.
        Robolectric.buildService(FacebookConectionService.class).create().startCommand(0, 1);
        // The sync is treated as finished once "last_facebook_sync" is stored.
        TestHost.waitFor(() -> prefs.contains("last_facebook_sync"));
        Thread task = new Thread(tasks.get(0));
        // A daemon thread cannot keep the JVM alive if the task never returns.
        task.setDaemon(true);
        task.start();
        // Passes once the task has closed the progress dialog.
        TestHost.waitFor(() -> !progress.isShowing());
    }
}
