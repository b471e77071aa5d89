package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
                .putString("access_token", "token").putLong("access_expires", 0).commit();
        try (TestHost.Server graph = new TestHost.Server()) {
            System.setProperty("facebook.graph.url", graph.url());
            graph.put("/me/friends", "{\"data\":[{\"id\":\"2\",\"name\":\"zofia\"},{\"id\":\"1\",\"name\":\"Adam\"}]}");
            ActivityController<FacebookListActivity> controller = Robolectric.buildActivity(FacebookListActivity.class,
                    new Intent(TestHost.app(), FacebookListActivity.class).putExtra("id", id)).setup();
            FacebookListActivity a = controller.get();
            ListView list = a.getListView();
            TestHost.waitFor(() -> list.getAdapter().getCount() == 2);

            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Adam", ((TextView) row.findViewById(R.id.fb_friend_name)).getText().toString());
            row.findViewById(R.id.fb_friend_layout).performClick();
            assertEquals("1", new Contact(a, id).getFacebookId());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent resizer = shadowOf(a).getNextStartedActivity();
            assertEquals(ImageResizerActivity.class.getName(), resizer.getComponent().getClassName());
            assertEquals(id, resizer.getLongExtra("id", 0));
            assertEquals("none", resizer.getStringExtra("extra_url"));
            assertEquals("Facebook", resizer.getStringExtra("extra_social_type"));

            Constants.social_photo_choosed = true;
            controller.pause().resume();
            assertTrue(a.isFinishing());
        }
    }
}
