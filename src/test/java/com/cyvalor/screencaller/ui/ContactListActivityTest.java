/*
 * Drives the contact list screen over six contacts, each with a provider row whose can_display is
 * "false". setUp stores the preferences the screen reads, adds the contacts in NAMES order and
 * keeps their ids in ids, so position i + 2 in the list is contact i. The helpers build one row
 * view at a time from the adapter, click its checkbox and read the stored can_display back. The
 * tests cover opening rows, the search box, and the limit of five shown contacts that the free
 * version enforces and the full version lifts.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.ScreenCallerProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    private static final String[] NAMES = { "Anna", "Bogdan", "Celina", "Dorota", "Ewa", "Filip" };
    private ContentResolver cr;
    private SharedPreferences prefs;
    /**
     * Parallel to NAMES: ids[i] is the contact created from NAMES[i].
     */
    private final long[] ids = new long[NAMES.length];

    @Before
    public void setUp() {
        cr = TestHost.contacts();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        // The display preference holds account=type pairs; only contacts of the listed account are
        // expected in the list.
        prefs.edit().putBoolean("first_list_screen_launch", false)
                .putString(Constants.CONTACTS_TO_DISPLAY, "me@example.com=com.google").commit();
        for (int i = 0; i < NAMES.length; i++) {
            // Numbers differ only in the last digit, 600 100 200 to 600 100 205.
            ids[i] = ContactsStandIn.addContact(cr, NAMES[i] + " Nowak", "me@example.com", "com.google", null, null, "600 100 20" + i);
            ContentValues row = new ContentValues();
            row.put("_id", ids[i]);
            row.put("can_display", "false");
            cr.insert(ScreenCallerProvider.CONTENT_URI, row);
        }
    }

    private View row(ContactListActivity a, int position) {
        ListView list = a.getListView();
        // A new view is made for each call (null convertView), so a click acts on a fresh row and
        // not on a view the list keeps.
        return list.getAdapter().getView(position, null, list);
    }

    private String name(View row) {
        return ((TextView) row.findViewById(R.id.contact_lastname)).getText().toString();
    }

    private CheckBox box(ContactListActivity a, int position) {
        // The returned box reflects the state after the click, which is what the limit assertions
        // read.
        CheckBox box = row(a, position).findViewById(R.id.contact_showbutton);
        box.performClick();
        return box;
    }

    private String canDisplay(long id) {
        Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "can_display" }, "_id = ?", new String[] { "" + id }, null);
        // Expects a row for the id; the result of moveToFirst is not checked.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void listsTheCallerImageRowsThenContactsOpensThemSavesTheSwitchAndSearches() throws Exception {
        ContactListActivity a = Robolectric.setupActivity(ContactListActivity.class);

        // Eight rows: the unknown-caller and default caller-image rows at positions 0 and 1, then
        // the six contacts.
        assertEquals(8, a.getListView().getAdapter().getCount());
        assertEquals(a.getString(R.string.listview_unknown_caller_image), name(row(a, 0)));
        assertEquals(a.getString(R.string.listview_default_caller_image), name(row(a, 1)));
        assertEquals("Anna Nowak", name(row(a, 2)));
        row(a, 2).performClick();
        assertEquals(ids[0], shadowOf(a).getNextStartedActivity().getLongExtra("id", 0));
        row(a, 1).performClick();
        // The first dialog item leads to the image resizer for the default picture, with mode 1
        // and social type "None".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent resizer = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageResizerActivity.class.getName(), resizer.getComponent().getClassName());
        assertEquals(1, resizer.getIntExtra("mode", 0));
        assertEquals("None", resizer.getStringExtra("extra_social_type"));
        assertTrue(resizer.getBooleanExtra("default", false));
        box(a, 2);
        assertEquals("true", canDisplay(ids[0]));
        ((EditText) a.findViewById(R.id.contactlist_searchbox)).setText("LINA");
        // Filtering runs off the test thread, so the test polls until one row is left; the match
        // is case-insensitive and the image rows drop out, leaving the match at position 0.
        TestHost.waitFor(() -> a.getListView().getAdapter().getCount() == 1);
        assertEquals("Celina Nowak", name(row(a, 0)));
    }

    @Test
    public void freeVersionOpensTheUnlockScreenForTheSixthContactAndTheUnknownCallerUntilSelectNone() {
        ContactListActivity a = Robolectric.setupActivity(ContactListActivity.class);
        // Positions 2 to 6 are the first five contacts, which is exactly the free limit, so no
        // activity is started.
        for (int i = 2; i < 7; i++) box(a, i);
        assertEquals(5, prefs.getInt("can_display_count", 0));
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // Position 7 is the sixth contact: its box stays unchecked, the unlock screen opens and
        // can_display stays "false".
        assertFalse(box(a, 7).isChecked());
        assertEquals(PaypalDialogActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("false", canDisplay(ids[5]));
        // The unknown-caller row counts against the same limit and is refused the same way, which
        // also stores false for showing unknown callers.
        assertFalse(box(a, 0).isChecked());
        assertEquals(PaypalDialogActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean(Constants.SHOW_UNKNOWN_CALLER, true));
        // Clearing every selection resets the count, so the sixth contact can now be ticked.
        shadowOf(a).clickMenuItem(R.id.list_select_none);
        assertEquals(true, box(a, 7).isChecked());
    }

    @Test
    public void fullVersionLiftsTheLimitOfFive() {
        prefs.edit().putBoolean(Constants.FULL_VERSION, true).commit();
        ContactListActivity a = Robolectric.setupActivity(ContactListActivity.class);
        // Six contacts, positions 2 to 7, one more than the free limit.
        for (int i = 2; i < 8; i++) box(a, i);
        assertEquals("true", canDisplay(ids[5]));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
