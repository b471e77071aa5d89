/*
 * Runs FacebookConectionService against a local HTTP server from TestHost, whose address is handed
 * over through the facebook.graph.url system property. Each test builds one phone contact, its
 * provider row and a friend of the same name, then syncedRow starts the service and waits for it
 * to finish. The friend's profile photo must end up saved on external storage, the row must gain
 * the file path, friend id, photo URL and flags, and FB_synchro_on must be false. Both row layouts
 * are covered: the one with placeholder columns and the one with only _id and can_display.
 */
package com.cyvalor.screencaller.Background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.Varibles;
import com.cyvalor.screencaller.data.ScreenCallerProvider;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookConectionServiceTest {

    private ContentResolver cr;
    private SharedPreferences prefs;
    private TestHost.Server graph;

    @Before
    public void setUp() throws Exception {
        cr = TestHost.contacts();
        // External storage is reported mounted because the sync writes the photo file there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        graph = new TestHost.Server();
        System.setProperty("facebook.graph.url", graph.url());
        // What the old settings screen stores before it starts the sync.
        prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        prefs.edit().putString("access_token", "token").putString("FB_sync_opt", "ALL").commit();
        // The screen size is set to 480 by 800, the same size as the only image the server offers.
        Varibles.screen_width = 480;
        Varibles.screen_heigth = 800;
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so it is closed after every test.
        graph.close();
    }

    /** A phone contact, its provider row (as the old screens write it, or as the current ones do) and a friend of that name. */
    private long contactAndFriend(String name, String number, String friendId, boolean oldRow) {
        long id = ContactsStandIn.addContact(cr, name, null, null, null, null, number);
        ContentValues row = new ContentValues();
        row.put("_id", id);
        // Without oldRow the row holds only _id and can_display; the other columns must be created
        // by the sync.
        row.put("can_display", "false");
        if (oldRow) {
            row.put("facebook_id", "none");
            row.put("facebook_photo_url", "none");
            row.put("photo_facebook", "false");
            row.put("photo_manual", "false");
            row.put("connect_with_fb", "false");
        }
        cr.insert(ScreenCallerProvider.CONTENT_URI, row);
        // The friend list holds one friend with exactly the contact's name, and the assertions
        // expect that friend's id in facebook_id.
        graph.put("/me/friends", "{\"data\":[{\"id\":\"" + friendId + "\",\"name\":\"" + name + "\"}]}");
        // Of the two albums only p1, of type "profile", has a photos route; w1 has none.
        graph.put("/" + friendId + "/albums", "{\"data\":[{\"id\":\"w1\",\"type\":\"wall\",\"name\":\"Wall\"},"
                + "{\"id\":\"p1\",\"type\":\"profile\",\"name\":\"Profile Pictures\"}]}");
        // The photo at position "2" has no images, and the one at position "1" has a single 480 by
        // 800 image whose source is this server's /img/1.jpg, the URL the assertions expect.
        graph.put("/p1/photos", "{\"data\":[{\"position\":\"2\",\"images\":[]},{\"position\":\"1\",\"images\":"
                + "[{\"height\":800,\"width\":480,\"source\":\"" + graph.url() + "/img/1.jpg\"}]}]}");
        graph.pages.put("/img/1.jpg", TestHost.jpeg(480, 800));
        return id;
    }

    private String syncedRow(long id) throws Exception {
        Robolectric.buildService(FacebookConectionService.class).create().startCommand(0, 1);
        // The service does its work without blocking startCommand, so the test polls until
        // last_facebook_sync is written before it reads the row.
        TestHost.waitFor(() -> prefs.contains("last_facebook_sync"));
        Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "photo_filepath", "facebook_id", "facebook_photo_url",
                "social_photo_type", "connect_with_fb", "photo_facebook" }, "_id = " + id, null, null);
        c.moveToFirst();
        StringBuilder row = new StringBuilder();
        // Values are joined with spaces in the queried column order, so one string compares all
        // six columns.
        for (int i = 0; i < c.getColumnCount(); i++) {
            row.append(c.getString(i)).append(' ');
        }
        c.close();
        return row.toString().trim();
    }

    @Test
    public void syncAllSavesTheLinkedFriendsProfilePhoto() throws Exception {
        long anna = contactAndFriend("Anna Nowak", "+48 600 100 200", "100", true);

        // The file name is the contact id, "_" and the number without its "+", so id 3 with "+48
        // 600 100 200" gives "3_48 600 100 200.jpeg".
        assertEquals(anna + "_48 600 100 200.jpeg 100 " + graph.url() + "/img/1.jpg Facebook true true", syncedRow(anna));
        // The photo must exist and be non-empty under .BIG_CALLER_ID/Photos on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".BIG_CALLER_ID/Photos/" + anna + "_48 600 100 200.jpeg").length() > 0);
        // The default is true, so a missing key also fails the check.
        assertFalse(prefs.getBoolean("FB_synchro_on", true));
    }

    @Test
    public void rowOfTheCurrentScreensIsSyncedAndTheFlagCleared() throws Exception {
        long jan = contactAndFriend("Jan Kowalski", "600 200 300", "200", false);

        assertEquals(jan + "_600 200 300.jpeg 200 " + graph.url() + "/img/1.jpg Facebook true true", syncedRow(jan));
        assertFalse(prefs.getBoolean("FB_synchro_on", true));
    }
}
