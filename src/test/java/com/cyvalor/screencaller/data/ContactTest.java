/*
 * Exercises Contact against ContactsStandIn plus the app's own ScreenCallerProvider rows. It
 * covers building a contact by id or by phone number, saving the app's fields and reading them
 * back, and listing account contact ids and accounts. Each test starts with three contacts: Anna
 * and Piotr on one Google account, and Ewa with no account.
 */
package com.cyvalor.screencaller.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.PrefHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();
    private long anna, piotr, local;

    @Before
    public void contacts() {
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        // The account name holds an apostrophe, so every selection Contact builds from it has to
        // cope with a quote inside SQL text. Anna has two numbers, a mobile and a landline.
        anna = ContactsStandIn.addContact(cr, "Anna Maria Nowak", "o'neil@example.com", "com.google", null, null,
                "+48 600 100 200", "22 555 01 01");
        piotr = ContactsStandIn.addContact(cr, "Piotr", "o'neil@example.com", "com.google", null, null, "601 000 111");
        local = ContactsStandIn.addContact(cr, "Ewa Local", null, null, null, null, "700 700 700");
    }

    @Test
    public void builtByIdWithTheAppsRow() {
        ContentValues row = new ContentValues();
        row.put("_id", anna);
        row.put("can_display", "1");
        row.put("facebook_id", "fb1");
        // The app's own row for Anna, keyed by her contact id, carries the display flag and a
        // Facebook id.
        cr.insert(ScreenCallerProvider.CONTENT_URI, row);

        Contact contact = new Contact(context, anna);
        // The last word of "Anna Maria Nowak" becomes the family name and the rest the first name.
        assertEquals("Anna Maria", contact.getFirstName());
        assertEquals("Nowak", contact.getFamilyName());
        assertEquals("Anna Maria Nowak", contact.getDisplayName());
        assertEquals(2, contact.getNumber().size());
        assertEquals("Mobile", contact.getNumberTypeList().get(0));
        assertEquals("fb1", contact.getFacebookId());
        // With no photo path stored, the filename comes back as the four-letter text "null".
        assertEquals("null", contact.getFilename());
        // The stored flag is read inverted: "1" gives false here, and "0" gives true below.
        assertFalse(contact.canDisplay());
    }

    @Test
    public void foundByNumberSavedAndReadBack() {
        // The bare digits 600100200 find the contact saved as "+48 600 100 200", so spacing and
        // the country prefix are ignored when matching.
        Contact caller = new Contact(context, "600100200");
        assertEquals(anna, caller.getId());
        assertEquals("Anna Maria Nowak", caller.getDisplayName());
        assertEquals("Mobile: ", caller.getNumberType());

        caller.setCanDisplay("0");
        caller.setFilename("1_600100200.jpeg");
        caller.setSocialPhotoType(SocialTypeEnum.Google);
        // saveContact writes the app's fields for this contact id, which the new Contact built by
        // id then reads.
        caller.saveContact(context);
        Contact stored = new Contact(context, anna);
        assertTrue(stored.canDisplay());
        assertEquals("1_600100200.jpeg", stored.getFilename());
        assertEquals(SocialTypeEnum.Google, stored.getSocialPhotoType());

        stored.setCanDisplay("1");
        stored.saveContact(context);
        assertFalse(new Contact(context, "+48600100200").canDisplay());
        // A number no contact has gives id 0 instead of failing.
        assertEquals(0, new Contact(context, "123").getId());
    }

    @Test
    public void accountIdsFollowContactsToDisplay() {
        // The preference names one account as name=type, and the result is its contact ids joined
        // by commas.
        PrefHelper.setContactsToDisplay("o'neil@example.com=com.google");
        assertEquals(anna + "," + piotr, Contact.getAccountIdsToDisplay(context, false));

        long later = ContactsStandIn.addContact(cr, "New One", "o'neil@example.com", "com.google", null, null, "1");
        // With false, the ids computed before are returned again, leaving out the contact added
        // since; true makes it look them up afresh.
        assertEquals(anna + "," + piotr, Contact.getAccountIdsToDisplay(context, false));
        assertEquals(anna + "," + piotr + "," + later, Contact.getAccountIdsToDisplay(context, true));

        // "null=null" selects the contacts with no account, which leaves only Ewa.
        PrefHelper.setContactsToDisplay("null=null");
        assertEquals(String.valueOf(local), Contact.getAccountIdsToDisplay(context, false));
    }

    @Test
    public void accountsAreListedOnceEvenWithoutAName() {
        // two contacts of an account that has a type but no name, after the others
        ContactsStandIn.addContact(cr, "Sim One", null, "com.android.sim", null, null, "1");
        ContactsStandIn.addContact(cr, "Sim Two", null, "com.android.sim", null, null, "2");
        ArrayList<String> names = new ArrayList<String>(), types = new ArrayList<String>();
        // Fills the two lists in parallel, one entry per account. The nameless sim account appears
        // once, as the text "null", although it has two contacts.
        Contact.GetAccountTypes(context, names, types);
        assertEquals(Arrays.asList("o'neil@example.com", "null"), names);
        assertEquals(Arrays.asList("com.google", "com.android.sim"), types);
    }
}
