/*
 * Walks the simple wizard's steps against a prepared contacts provider and a local HTTP server,
 * whose address is handed to the app through the "plus.api.url" system property. The step helpers
 * build a WizardSimpleActivity from an intent after checking that the intent targets that class.
 * nextOf taps the next-step button and returns the activity it started, so a test chains steps by
 * feeding one result into the next. The tests cover the first run from home, choosing an account
 * to display, the Google step storing profile fields, and skipping through modes 3 and 4 back
 * home.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.helpers.PrefHelper;
import com.cyvalor.screencaller.services.InCallService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class WizardSimpleActivityTest {

    private ContentResolver cr;
    private SharedPreferences prefs;
    /**
     * A new server for each test, closed again in tearDown.
     */
    private TestHost.Server plus;

    @Before
    public void setUp() throws Exception {
        cr = TestHost.contacts();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        plus = new TestHost.Server();
        // Set for every test so the app's calls reach this test's server.
        System.setProperty("plus.api.url", plus.url());
    }

    @After
    public void tearDown() {
        plus.close();
    }

    private WizardSimpleActivity step(Intent intent) {
        // Fails when the previous step started some other activity, instead of building the wrong
        // one.
        assertEquals(WizardSimpleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WizardSimpleActivity.class, intent).setup().get();
    }

    private WizardSimpleActivity step(int mode) {
        return step(new Intent(TestHost.app(), WizardSimpleActivity.class).putExtra("mode", mode));
    }

    private Intent nextOf(WizardSimpleActivity step) {
        step.findViewById(R.id.wizard_step_next_step).performClick();
        // Null when the click started no activity, which is what the closing steps assert.
        return shadowOf(step).getNextStartedActivity();
    }

    @Test
    public void firstRunSetsTheAppUp() throws Exception {
        long anna = ContactsStandIn.addContact(cr, "Anna Nowak", null, null, null, null, "600100200");
        // This contact has no phone number, unlike Anna.
        ContactsStandIn.addContact(cr, "No Number", null, null, null, null);
        // two photos without a contact and Anna's: whatever the folder's order, each is looked at
        File orphan = new File(Environment.getExternalStorageDirectory(), ".BIG_CALLER_ID/Photos/999_600999999.jpeg");
        File orphan2 = new File(orphan.getParentFile(), "998_600999998.jpeg");
        orphan.getParentFile().mkdirs();
        assertTrue(orphan.createNewFile() && orphan2.createNewFile());
        // The file name starts with Anna's contact id and her number, so this photo belongs to her
        // and should be kept.
        assertTrue(new File(orphan.getParentFile(), anna + "_600100200.jpeg").createNewFile());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WizardSimpleActivity wizard = step(shadowOf(home).getNextStartedActivity());
        // First-run set-up is awaited by polling until the wizard has started a service.
        TestHost.waitFor(() -> shadowOf(wizard).peekNextStartedService() != null);

        assertEquals(InCallService.class.getName(), shadowOf(wizard).getNextStartedService().getComponent().getClassName());
        assertFalse(PrefHelper.isFirstRun());
        Cursor rows = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "_id", "can_display", "photo_filepath" }, null, null, null);
        // Only Anna gets a provider row; the contact without a number gets none.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // Joins id, can_display and photo file into one string: for an id of 5 it expects "5 1
        // 5_600100200.jpeg".
        assertEquals(anna + " 1 " + anna + "_600100200.jpeg", rows.getLong(0) + " " + rows.getString(1) + " " + rows.getString(2));
        rows.close();
        Cursor styles = CallerViewDataHelper.getHelper(wizard).getReadableDatabase().rawQuery(
                "SELECT COUNT(DISTINCT style_name), COUNT(DISTINCT CASE WHEN is_chosen = 'true' THEN style_name END) FROM buttons", null);
        styles.moveToFirst();
        // Four styles are installed and exactly one of them is chosen.
        assertEquals("4 1", styles.getInt(0) + " " + styles.getInt(1));
        styles.close();
        // Both photos with no matching contact are deleted.
        assertFalse(orphan.exists() || orphan2.exists());
    }

    @Test
    public void chosenAccountIsStoredAndListedAtHome() throws Exception {
        long anna = ContactsStandIn.addContact(cr, "Anna Nowak", "anna@example.com", "com.google", null, null, "600100200");
        ContactsStandIn.addContact(cr, "Bob Smith", "bob@work.example", "com.example.work", null, null, "600100300");
        // Not the first run, so home reopens the wizard at the account step with exit_after_step
        // set.
        PrefHelper.setIsFirstRun(false);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent reopened = shadowOf(home).getNextStartedActivity();
        assertTrue(reopened.getBooleanExtra("exit_after_step", false));
        WizardSimpleActivity wizard = step(reopened);
        View next = wizard.findViewById(R.id.wizard_step_next_step);
        // Next stays disabled until an account is chosen.
        assertFalse(next.isEnabled());

        ListView accounts = wizard.findViewById(R.id.wizard_step_contacts_display);
        // Finds the row for Anna's account by its lower text and taps its status toggle; Bob's
        // account is left unchosen.
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            View row = accounts.getAdapter().getView(i, null, accounts);
            if (((TextView) row.findViewById(R.id.contact_type_downtext)).getText().toString().equals("anna@example.com")) {
                row.findViewById(R.id.contact_type_status).performClick();
            }
        }
        assertTrue(next.isEnabled());
        // The choice is stored as "email=account type" at the end of the preference string.
        assertTrue(prefs.getString("contacts_to_display", "").endsWith("anna@example.com=com.google"));
        // With exit_after_step set, next starts no further step and finishes the wizard.
        assertEquals(null, nextOf(wizard));
        assertTrue(wizard.isFinishing());

        HomeActivity later = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = later.findViewById(R.id.contactlist_view);
        // The home list fills asynchronously; it settles on one row, for the one contact of the
        // chosen account.
        TestHost.waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getChildCount());
        // A later home visit no longer reopens the wizard.
        assertEquals(null, shadowOf(later).getNextStartedActivity());
    }

    @Test
    public void googleStepStoresGenderAndBirthdayThenOpensTheSocialStep() throws Exception {
        plus.put("/people/me", "{\"id\":\"me\",\"displayName\":\"Jan Kowalski\",\"gender\":\"male\",\"birthday\":\"1990-03-25\"}");
        // Mode 1 opens the Google step directly.
        WizardSimpleActivity wizard = step(1);
        wizard.findViewById(R.id.wizard_second_gp_button).performClick();
        TestHost.waitFor(() -> wizard.findViewById(R.id.wizard_second_gp_linked).getVisibility() == View.VISIBLE);

        assertEquals("male", prefs.getString("USER_GENDER", ""));
        // The birthday 1990-03-25 from the profile is stored as month/day/year, 03/25/1990.
        assertEquals("03/25/1990", prefs.getString("USER_BIRTHDAY", ""));
        Intent social = nextOf(wizard);
        assertEquals(WizardSocialActivity.class.getName(), social.getComponent().getClassName());
        // The social step is told it follows the Google link.
        assertTrue(social.getBooleanExtra("is_google", false));
    }

    @Test
    public void skipRunsTheClosingStepsBackHome() {
        WizardSimpleActivity google = step(1);
        WizardSimpleActivity third = step(nextOf(google));
        // Skipping the Google step leads to mode 3, and the step after that to mode 4.
        assertEquals(3, third.getIntent().getIntExtra("mode", 0));
        WizardSimpleActivity fourth = step(nextOf(third));
        assertEquals(4, fourth.getIntent().getIntExtra("mode", 0));
        // Cleared first, so the check below shows that the last step set it.
        HomeActivity.listReload = false;
        assertEquals(null, nextOf(fourth));
        assertTrue(fourth.isFinishing());
        assertTrue(HomeActivity.listReload);
    }
}
