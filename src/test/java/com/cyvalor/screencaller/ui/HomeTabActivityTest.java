/*
 * Robolectric tests for the tabbed home screen. The first test launches on a first run and checks
 * the three tabs and the contact import. The import adds only contacts that have a number and
 * matches a leftover photo file to Anna as a manual photo. It also deletes photo files that match
 * no contact and starts ContentObserverService. The second test marks the first run as done and
 * checks that the observer service is started only when the ActivityManager does not already list
 * it as running.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.Background.ContentObserverService;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.ScreenCallerProvider;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeTabActivityTest {

    private ContentResolver cr;

    @Before
    public void setUp() {
        cr = TestHost.contacts();
    }

    /**
     * Counts every provider row and closes the cursor before returning.
     */
    private int rows() {
        Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Takes the next started service intent off the application's queue, or returns null when none
     * is waiting.
     */
    private Intent startedService() {
        return shadowOf(TestHost.app()).getNextStartedService();
    }

    /**
     * Finds the tab whose tag is the given title string and returns the class name of its content
     * intent.
     */
    private String tab(HomeTabActivity a, int title) {
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(a.getTabHost()).getSpecByTag(a.getString(title)));
        return spec.getContentAsIntent().getComponent().getClassName();
    }

    @Test
    public void firstRunShowsTheThreeTabsAddsTheContactsAndStartsTheObserver() throws Exception {
        long anna = ContactsStandIn.addContact(cr, "Anna Nowak", null, null, null, null, "600 100 200");
        // A contact with no number is not imported, so rows() settles at 1.
        ContactsStandIn.addContact(cr, "No Number", null, null, null, null);
        File photos = new File(Environment.getExternalStorageDirectory(), ".BIG_CALLER_ID/Photos");
        photos.mkdirs();
        // The file name is Anna's id, an underscore, her number and ".jpeg", so the import can
        // match it to her.
        new File(photos, anna + "_600 100 200.jpeg").createNewFile();
        // with two photos without a contact, some order of the folder skips one file if the loop does
        File orphan = new File(photos, "999_600999999.jpeg"), orphan2 = new File(photos, "998_600999998.jpeg");
        orphan.createNewFile();
        orphan2.createNewFile();
        HomeTabActivity a = Robolectric.setupActivity(HomeTabActivity.class);

        assertEquals(SettingsActivity.class.getName(), tab(a, R.string.home_tab_title_general));
        assertEquals(ContactListActivity.class.getName(), tab(a, R.string.home_tab_title_contacts));
        assertEquals(CreditsActivity.class.getName(), tab(a, R.string.home_tab_title_about));
        // Only Anna gets a provider row.
        TestHost.waitFor(() -> rows() == 1);
        // the photo left from an earlier install is matched to Anna and counts as set by hand
        TestHost.waitFor(() -> {
            Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "photo_manual" }, "_id = ?", new String[] { String.valueOf(anna) }, null);
            boolean manual = c.moveToFirst() && "true".equals(c.getString(0));
            c.close();
            return manual;
        });
        // Both orphan files must be deleted, not just the first one the loop meets.
        TestHost.waitFor(() -> !orphan.exists() && !orphan2.exists());
        // Peeking leaves the intent queued, so the next line can still take it.
        TestHost.waitFor(() -> shadowOf(TestHost.app()).peekNextStartedService() != null);
        assertEquals(ContentObserverService.class.getName(), startedService().getComponent().getClassName());
    }

    @Test
    public void laterLaunchStartsTheObserverOnlyWhenItIsNotRunning() {
        // Marks the first run as done.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("first_run", false).commit();
        Robolectric.setupActivity(HomeTabActivity.class);
        assertEquals(ContentObserverService.class.getName(), startedService().getComponent().getClassName());

        // Lists the observer as running through the shadow ActivityManager, so the second launch
        // must start no service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(TestHost.app(), ContentObserverService.class);
        ActivityManager am = (ActivityManager) TestHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        Robolectric.setupActivity(HomeTabActivity.class);
        assertEquals(null, startedService());
    }
}
