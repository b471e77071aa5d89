/*
 * Covers the contact profile screen, whose RecyclerView lists a big-screen switch row followed by
 * one row per number and e-mail address. The first test clicks through these rows and checks the
 * value saved for the switch, the call, SMS and e-mail intents, and the menu item that opens the
 * photo cropper. The second binds a single view holder to several positions in turn, as recycling
 * does, and checks that the row then shows and acts only for the item it is currently bound to.
 * canDisplay reads the switch's stored value, returning null when the contact has no provider row.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.adapters.ContactInfoAdapter;
import com.cyvalor.screencaller.adapters.ContactInfoViewHolder;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ContactInfoItem;
import com.cyvalor.screencaller.data.ScreenCallerProvider;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactProfileActivityTest {

    @Test
    public void showsTheContactItsActionsAndTheBigScreenSwitch() {
        ContentResolver cr = TestHost.contacts();
        // The contact has one number and one e-mail address, which gives the three rows counted
        // below.
        long anna = ContactsStandIn.addContact(cr, "Anna Nowak", null, null, "anna@example.com", null, "+48600100200");
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                new Intent(TestHost.app(), ContactProfileActivity.class).putExtra("id", anna)).setup().get();
        assertEquals("Anna Nowak", ((TextView) profile.findViewById(R.id.contact_profile_name)).getText().toString());

        // Rows: the big-screen switch, the number, the e-mail.
        RecyclerView info = (RecyclerView) profile.findViewById(R.id.contact_profile_info);
        // Children exist right after setup, so the list was laid out without scrolling.
        assertEquals(3, info.getChildCount());
        CheckBox big = (CheckBox) info.getChildAt(0).findViewById(R.id.contactprofile_big_status);
        info.getChildAt(0).performClick();
        assertTrue(big.isChecked());
        // The test expects "0" while the box is checked and "1" after a second click unchecks it.
        assertEquals("0", canDisplay(cr, anna));
        info.getChildAt(0).performClick();
        assertEquals("1", canDisplay(cr, anna));

        info.getChildAt(1).findViewById(R.id.contactprofile_icon_one).performClick();
        // On a number row, the first icon dials and the second sends an SMS, both to the stored
        // number.
        assertEquals("tel:+48600100200", shadowOf(profile).getNextStartedActivity().getDataString());
        info.getChildAt(1).findViewById(R.id.contactprofile_icon_two).performClick();
        assertEquals("sms:+48600100200", shadowOf(profile).getNextStartedActivity().getDataString());
        info.getChildAt(2).findViewById(R.id.contactprofile_icon_two).performClick();
        // The e-mail action is wrapped in another intent carrying it in EXTRA_INTENT, so the
        // address is read from that inner intent.
        Intent email = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Changing the photo: the gallery through the photo cropper.
        shadowOf(profile).clickMenuItem(1);
        Intent resizer = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageResizerActivity.class.getName(), resizer.getComponent().getClassName());
        assertEquals(anna, resizer.getLongExtra("id", 0));
        assertEquals(1, resizer.getIntExtra("mode", 0));
    }

    @Test
    public void aRowBoundAgainForAnotherItemShowsAndDoesOnlyThatItem() {
        ContentResolver cr = TestHost.contacts();
        long anna = ContactsStandIn.addContact(cr, "Anna Nowak", null, null, null, null, "+48600100200");
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                new Intent(TestHost.app(), ContactProfileActivity.class).putExtra("id", anna)).setup().get();
        RecyclerView info = (RecyclerView) profile.findViewById(R.id.contact_profile_info);
        // A separate adapter over a copy of the contact's items, so holders can be bound by hand
        // without touching the activity's own list.
        ContactInfoAdapter adapter = new ContactInfoAdapter(profile, new ArrayList<ContactInfoItem>(new Contact(profile, anna).getInfo()));

        // As a RecyclerView does with a row scrolled away: the big-screen switch's row is bound
        // to the number, then back to the switch.
        ContactInfoViewHolder row = adapter.onCreateViewHolder(info, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // The lower text, which the number row shows, must become visible after rebinding.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.contactprofile_downtext).getVisibility());
        row.itemView.performClick();
        // null means no provider row was written: a click on the rebound row must not keep acting
        // as the switch.
        assertNull(canDisplay(cr, anna));

        adapter.onBindViewHolder(row, 0);
        row.itemView.findViewById(R.id.contactprofile_uptext).performClick();
        // Back on the switch, tapping its upper text must not start the number row's action.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    private static String canDisplay(ContentResolver cr, long id) {
        try (Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "can_display" }, "_id = ?", new String[] { "" + id }, null)) {
            // try-with-resources closes the cursor on both returns; a missing row gives null
            // instead of an exception.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
