/*
 * One end-to-end Robolectric test that walks from a contact's profile to the album list, the photo
 * grid and the image editor. It first shows that the album list finishes with a toast when the
 * contact has no Facebook id. It then links the contact to "fb1" and serves albums, photos and
 * JPEG bytes from a TestHost.Server. Each screen is built from the intent the previous one
 * started, so the extras carry through the whole chain. The test ends by checking the saved photo
 * filename and source URL, and that the pickers close on return.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookPhotosListActivityTest {

    @Test
    public void signInAlbumsPhotosAndATapCropsTheFullPhoto() throws Exception {
        long anna = ContactsStandIn.addContact(TestHost.contacts(), "Anna Nowak", null, null, null, null, "600 100 200");
        // External storage is marked mounted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // with no Facebook id stored ("none"), the album list says so and closes
        assertTrue(Robolectric.buildActivity(FacebookAlbumListActivity.class, new Intent().putExtra("id", anna)).setup().get().isFinishing());
        // The toast text is compared with the string resource, so a change to its wording does not
        // break the test.
        assertEquals(TestHost.app().getString(R.string.facebook_album_list_no_profile), ShadowToast.getTextOfLatestToast());
        Contact linked = new Contact(TestHost.app(), anna);
        // The Facebook id is saved to the contact before the profile is built, so the album list
        // finds a profile to query.
        linked.setFacebookId("fb1");
        linked.saveContact(TestHost.app());
        try (TestHost.Server graph = new TestHost.Server()) {
            System.setProperty("facebook.graph.url", graph.url());
            String u = graph.url();
            graph.put("/fb1/albums", "{\"data\":[{\"id\":\"a1\",\"name\":\"Holidays\"}]}");
            // Each photo has a small "picture" URL and a full-size "source" URL, all on the local
            // server.
            graph.put("/a1/photos", "{\"data\":[{\"picture\":\"" + u + "/t1.jpg\",\"source\":\"" + u + "/f1.jpg\"},"
                    + "{\"picture\":\"" + u + "/t2.jpg\",\"source\":\"" + u + "/f2.jpg\"}]}");
            graph.pages.put("/t1.jpg", TestHost.jpeg(60, 40));
            graph.pages.put("/t2.jpg", TestHost.jpeg(60, 40));
            // Only the second photo's full-size image is served, because the test taps only the
            // second cell.
            graph.pages.put("/f2.jpg", TestHost.jpeg(600, 400));

            ActivityController<ContactProfileActivity> profile = Robolectric.buildActivity(ContactProfileActivity.class,
                    new Intent().putExtra("id", anna)).setup();
            // Menu item 4 on the profile starts the album list. The album activity is then built
            // from that started intent so its extras arrive unchanged.
            shadowOf(profile.get()).clickMenuItem(4);
            ListActivity albums = Robolectric.buildActivity(FacebookAlbumListActivity.class,
                    shadowOf(profile.get()).getNextStartedActivity()).setup().get();
            TestHost.waitFor(() -> albums.getListAdapter().getCount() == 1);
            // After the albums load, an access token is present in the default preferences.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(albums).contains("access_token"));
            assertEquals("Holidays", albums.getListAdapter().getItem(0));

            // Passing a null view with position 0 clicks the first album, "Holidays".
            albums.getListView().performItemClick(null, 0, 0);
            ActivityController<FacebookPhotosListActivity> photos = Robolectric.buildActivity(FacebookPhotosListActivity.class,
                    shadowOf(albums).getNextStartedActivity()).setup();
            GridView grid = photos.get().findViewById(R.id.gridview);
            TestHost.waitFor(() -> grid.getAdapter().getCount() == 2);
            // Cell 1 is the second photo. Its width of 60 matches t2.jpg, so the grid shows the
            // thumbnail and not the 600-pixel source.
            ImageView cell = (ImageView) grid.getAdapter().getView(1, null, grid);
            assertEquals(60, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());

            cell.performClick();
            Intent started = shadowOf(photos.get()).getNextStartedActivity();
            // The three extras are joined into one string so a single assertion compares the id,
            // mode 0 and the "Facebook" social type.
            assertEquals(anna + " 0 Facebook", started.getLongExtra("id", 0) + " " + started.getIntExtra("mode", -1) + " "
                    + started.getStringExtra("extra_social_type"));
            Activity editor = ImageResizerActivityTest.editor(started);
            TestHost.waitFor(() -> ((ImageView) editor.findViewById(R.id.imageresizer_image)).getDrawable() != null);
            // The expected filename is the contact id, an underscore, the phone number as stored,
            // and ".jpeg".
            ImageResizerActivityTest.ok(editor, anna + "_600 100 200.jpeg");
            linked = new Contact(TestHost.app(), anna);
            // The contact keeps the full-size source URL f2.jpg, not the thumbnail it was picked
            // from.
            assertEquals(anna + "_600 100 200.jpeg " + u + "/f2.jpg", linked.getFilename() + " " + linked.getFacebookPhotoUrl());

            // Back from the editor, the pickers close down to the profile.
            photos.pause().resume();
            assertTrue(photos.get().isFinishing());
            // The profile is also paused and resumed after the pickers, but no assertion follows.
            profile.pause().resume();
        }
    }
}
