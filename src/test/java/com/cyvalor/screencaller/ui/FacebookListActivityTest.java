/*
 * Robolectric tests for the Facebook friend picker. Each test seeds a contact and a saved access
 * token in the default preferences. Each then points the "facebook.graph.url" system property at a
 * local HTTP server and launches the activity with the contact's id as the "id" extra. Friends
 * load in the background, so both tests poll the list adapter with TestHost.waitFor before
 * touching rows. The first test follows a pick through to the resizer screen, and the second holds
 * back a reload's answer with a latch.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Contact;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookListActivityTest {

    @Test
    public void pickingAFriendLinksTheContactOpensItsProfilePictureAndClosesAfterwards() throws Exception {
        ContentResolver cr = TestHost.contacts();
        long id = ContactsStandIn.addContact(cr, "Anna Nowak", null, null, null, null, "600 100 200");
        // A token with an expiry of 0 is committed before the activity starts; the second test
        // seeds the same two values.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("access_token", "token").putLong("access_expires", 0).commit();
        try (TestHost.Server graph = new TestHost.Server()) {
            // The property is set inside the try block, so it names this server's URL for as long
            // as the server is open.
            System.setProperty("facebook.graph.url", graph.url());
            graph.put("/me/friends", "{\"data\":[{\"id\":\"2\",\"name\":\"zofia\"},{\"id\":\"1\",\"name\":\"Adam\"}]}");
            ActivityController<FacebookListActivity> controller = Robolectric.buildActivity(FacebookListActivity.class,
                    new Intent(TestHost.app(), FacebookListActivity.class).putExtra("id", id)).setup();
            FacebookListActivity a = controller.get();
            ListView list = a.getListView();
            // Waits until both friends from the response are in the adapter, since they arrive
            // asynchronously.
            TestHost.waitFor(() -> list.getAdapter().getCount() == 2);

            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Adam", ((TextView) row.findViewById(R.id.fb_friend_name)).getText().toString());
            // Clicking a row's layout stores that friend's id on the contact. Adam's id "1" is
            // then read back through a fresh Contact rather than through the activity.
            row.findViewById(R.id.fb_friend_layout).performClick();
            assertEquals("1", new Contact(a, id).getFacebookId());
            // The click also opens a dialog, and its first item leads to the resizer intent
            // checked below.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent resizer = shadowOf(a).getNextStartedActivity();
            assertEquals(ImageResizerActivity.class.getName(), resizer.getComponent().getClassName());
            assertEquals(id, resizer.getLongExtra("id", 0));
            assertEquals("none", resizer.getStringExtra("extra_url"));
            assertEquals("Facebook", resizer.getStringExtra("extra_social_type"));

            // The static flag is set as if a photo had been chosen in the resizer; the pause and
            // resume that follow must then make the activity finish.
            Constants.social_photo_choosed = true;
            controller.pause().resume();
            assertTrue(a.isFinishing());
        }
    }

    /** A reload (as after the login's activity result) keeps the shown friends until the new list has arrived. */
    @Test
    public void reloadKeepsTheShownFriendsUntilTheNewListArrives() throws Exception {
        long id = ContactsStandIn.addContact(TestHost.contacts(), "Anna Nowak", null, null, null, null, "600 100 200");
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("access_token", "token").putLong("access_expires", 0).commit();
        // Counts requests to /me/friends so the test can tell when the reload has reached the
        // server.
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/me/friends", exchange -> {
            String friends = "{\"id\":\"2\",\"name\":\"zofia\"},{\"id\":\"1\",\"name\":\"Adam\"}";
            // The first request gets two friends at once. Any later request waits on the latch and
            // then adds a third friend, "Ewa".
            if (asked.incrementAndGet() > 1) {
                try {
                    // An interrupt is swallowed here, so the handler still answers with three
                    // friends.
                    answer.await();
                } catch (InterruptedException e) {
                }
                friends += ",{\"id\":\"3\",\"name\":\"Ewa\"}";
            }
            byte[] body = ("{\"data\":[" + friends + "]}").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, and closing the body stream in
            // try-with-resources completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        graph.start();
        try {
            System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort());
            FacebookListActivity a = Robolectric.buildActivity(FacebookListActivity.class,
                    new Intent(TestHost.app(), FacebookListActivity.class).putExtra("id", id)).setup().get();
            ListView list = a.getListView();
            TestHost.waitFor(() -> list.getAdapter().getCount() == 2);

            // Calling onActivityResult with RESULT_OK starts the reload the javadoc describes.
            a.onActivityResult(0, Activity.RESULT_OK, null);
            // Once the count reaches 2, the reload request is blocked in the handler. The
            // assertion after it therefore sees the list while the new data is still pending.
            TestHost.waitFor(() -> asked.get() == 2);
            assertEquals(2, list.getAdapter().getCount());
            answer.countDown();
            TestHost.waitFor(() -> list.getAdapter().getCount() == 3);
            // Position 1 holds "Ewa" because the sorted order is Adam, Ewa, zofia.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("Ewa", ((TextView) row.findViewById(R.id.fb_friend_name)).getText().toString());
            assertFalse(a.isFinishing());
        } finally {
            // Counting down again in finally unblocks a handler still waiting if an assertion
            // failed, so stop does not hang on it.
            answer.countDown();
            // A delay of 0 stops the server without waiting for open exchanges.
            graph.stop(0);
        }
    }
}
