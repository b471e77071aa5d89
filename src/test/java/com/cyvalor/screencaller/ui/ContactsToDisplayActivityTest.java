/*
 * Checks the screen that picks which accounts' contacts are shown. Two contacts are added under
 * two accounts, and the preference lists only the first as account=type. The test expects each
 * list row's box to be ticked only for a listed account, expects ticking the second to append it
 * to the preference, and expects the button to finish the screen. The stored contact ids are read
 * only after the controller pauses and stops the activity.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactsToDisplayActivityTest {

    @Test
    public void tickingAnAccountAddsItsContactsToTheOnesShown() {
        ContentResolver cr = TestHost.contacts();
        long anna = ContactsStandIn.addContact(cr, "Anna Nowak", "me@example.com", "com.google", null, null, "600 100 200");
        long jan = ContactsStandIn.addContact(cr, "Jan Kowalski", "work@example.com", "com.exchange", null, null, "600 100 300");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        prefs.edit().putString(Constants.CONTACTS_TO_DISPLAY, "me@example.com=com.google").commit();
        ActivityController<ContactsToDisplayActivity> controller = Robolectric.buildActivity(ContactsToDisplayActivity.class).setup();

        ListView list = controller.get().findViewById(R.id.contacts_to_display_list);
        // One row per account, not per contact.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            CheckBox box = row.findViewById(R.id.contact_type_status);
            // Rows are told apart by their lower text, so the check does not depend on row order.
            boolean work = "work@example.com".equals(((TextView) row.findViewById(R.id.contact_type_downtext)).getText().toString());
            // A box is ticked only for an account already in the preference.
            assertEquals(!work, box.isChecked());
            if (work) box.performClick();
        }
        // A newly ticked account is appended after a comma, keeping the existing entry first.
        assertEquals("me@example.com=com.google,work@example.com=com.exchange", prefs.getString(Constants.CONTACTS_TO_DISPLAY, ""));
        controller.get().findViewById(R.id.contacts_to_display_button).performClick();
        assertTrue(controller.get().isFinishing());
        // The activity is moved through pause and stop before the ids are read.
        controller.pause().stop();
        // Both contact ids, comma-separated in the order the contacts were added.
        assertEquals(anna + "," + jan, prefs.getString(Constants.QUERIED_IDS, ""));
    }
}
