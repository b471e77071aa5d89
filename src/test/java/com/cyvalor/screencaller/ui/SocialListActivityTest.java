/*
 * Robolectric tests of the Google people picker against a local server, whose address is passed
 * through the "plus.api.url" system property. The server lists two people and one page, and only
 * the first person's image can be downloaded. `picker` opens the picker from Anna's profile menu
 * and waits for two rows. The tests cover searching, linking a person and cropping their image,
 * the second person's image link, and reconnecting without duplicate rows.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Contact;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class SocialListActivityTest {

    private TestHost.Server plus;
    private long anna;

    @Before
    public void setUp() throws Exception {
        anna = ContactsStandIn.addContact(TestHost.contacts(), "Anna Nowak", null, null, null, null, "+48 600 100 200");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        plus = new TestHost.Server();
        // The property is set before any activity starts, so the picker's requests reach this
        // server.
        System.setProperty("plus.api.url", plus.url());
        plus.put("/people/me", "{\"id\":\"me\",\"displayName\":\"Me Myself\"}");
        // The list has an entry whose objectType is "page", and the picker is expected to show
        // only the two people.
        plus.put("/people/me/people/visible", "{\"items\":[{\"id\":\"g1\",\"displayName\":\"Anna Nowak\",\"image\":{\"url\":\""
                + plus.url() + "/img/g1.jpg\"}},{\"id\":\"g2\",\"displayName\":\"Cher\",\"image\":{\"url\":\"" + plus.url()
                + "/img/g2.jpg\"}},{\"id\":\"p1\",\"displayName\":\"A Page\",\"objectType\":\"page\"}]}");
        // Only g1's image is served; g2's address is only passed on, never downloaded.
        plus.pages.put("/img/g1.jpg", TestHost.jpeg(120, 160));
    }

    @After
    public void tearDown() {
        // Closes the server opened in setUp after each test.
        plus.close();
    }

    /** The Google picker as the contact's profile starts it, once the people are shown. */
    private ActivityController<SocialListActivity> picker() throws Exception {
        Activity profile = Robolectric.buildActivity(ContactProfileActivity.class, new Intent().putExtra("id", anna)).setup().get();
        // Menu item 3 of the contact profile starts the Google picker.
        shadowOf(profile).clickMenuItem(3);
        ActivityController<SocialListActivity> picker = Robolectric.buildActivity(SocialListActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup();
        // Polls until both people are in the adapter.
        TestHost.waitFor(() -> picker.get().getListAdapter().getCount() == 2);
        return picker;
    }

    private static View row(SocialListActivity picker, int position) {
        // A null convertView makes the adapter build a fresh row to read.
        return picker.getListAdapter().getView(position, null, picker.getListView());
    }

    private static String shown(SocialListActivity picker) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
            names.add(((TextView) row(picker, i).findViewById(R.id.fb_friend_name)).getText().toString());
        }
        // List.toString joins the names with ", ", so "[Anna Nowak,  Cher]" means the single-word
        // name is shown with a leading space.
        return names.toString();
    }

    @Test
    public void peopleAreSearchedAndATapLinksThePersonAndCropsTheirImage() throws Exception {
        SocialListActivity picker = picker().get();
        assertEquals("[Anna Nowak,  Cher]", shown(picker));
        ((EditText) picker.findViewById(R.id.FBfriend_searchbox)).setText("NOW");
        TestHost.waitFor(() -> picker.getListAdapter().getCount() == 1);
        assertEquals("[Anna Nowak]", shown(picker));

        row(picker, 0).performClick();
        // The tap stores the person's id "g1" on the contact.
        assertEquals("g1", new Contact(TestHost.app(), anna).getGoogleId());
        Intent started = shadowOf(picker).getNextStartedActivity();
        // One string checks the editor class, the contact id, the image address and the "Google"
        // social type together.
        assertEquals(ImageResizerActivity.class.getName() + " " + anna + " " + plus.url() + "/img/g1.jpg Google",
                started.getComponent().getClassName() + " " + started.getLongExtra("id", 0) + " "
                        + started.getStringExtra("extra_url") + " " + started.getStringExtra("extra_social_type"));
        Activity editor = ImageResizerActivityTest.editor(started);
        // Polls until the downloaded image is shown, before OK is pressed.
        TestHost.waitFor(() -> ((ImageView) editor.findViewById(R.id.imageresizer_image)).getDrawable() != null);
        ImageResizerActivityTest.ok(editor, anna + "_48 600 100 200.jpeg");
        Contact linked = new Contact(TestHost.app(), anna);
        // After saving, the contact holds the cropped file's name and the image address.
        assertEquals(anna + "_48 600 100 200.jpeg " + plus.url() + "/img/g1.jpg", linked.getFilename() + " " + linked.getGooglePhotoUrl());
    }

    @Test
    public void singleWordNameGivesItsImageToTheEditor() throws Exception {
        SocialListActivity picker = picker().get();
        row(picker, 1).performClick();
        // Cher's row passes her image address to the editor.
        assertEquals(plus.url() + "/img/g2.jpg", shadowOf(picker).getNextStartedActivity().getStringExtra("extra_url"));
    }

    @Test
    public void reconnectingDoesNotRepeatThePeople() throws Exception {
        ActivityController<SocialListActivity> picker = picker();
        picker.pause().stop().restart().start().resume();
        // Two requests for the people list show that the restart fetched it again.
        TestHost.waitFor(() -> plus.hits.getOrDefault("/people/me/people/visible", 0) == 2);
        TestHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the second fetch the list still has two entries, not four.
        assertEquals("[Anna Nowak,  Cher]", shown(picker.get()));
    }
}
