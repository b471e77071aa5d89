package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.helpers.PrefHelper;
import com.cyvalor.screencaller.services.DownloadPhotosIntentService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardSocialActivityTest {

    private ContentResolver cr;
    private SharedPreferences prefs;
    private TestHost.Server plus;

    @Before
    public void setUp() throws Exception {
        cr = TestHost.contacts();
        // static, so an earlier test's photo save would close the "more" picker at once
        Constants.social_photo_choosed = false;
        // The photos are written under external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        // The same account that contact() gives every phone contact.
        PrefHelper.setContactsToDisplay("me@example.com=com.google");
        plus = new TestHost.Server();
        System.setProperty("plus.api.url", plus.url());
    }

    @After
    public void tearDown() {
        plus.close();
    }

    /** A phone contact of the chosen account with the provider row that set-up gives it. */
    private long contact(String name, String number) {
        long id = ContactsStandIn.addContact(cr, name, "me@example.com", "com.google", null, null, number);
        ContentValues row = new ContentValues();
        // The provider row reuses the contact id as _id, with can_display set to 1.
        row.put("_id", id);
        row.put("can_display", 1);
        cr.insert(ScreenCallerProvider.CONTENT_URI, row);
        return id;
    }

    /** Serves the visible people, each "id:Display Name" with a 640x940 photo, or 300x300 for "id:Name:square". */
    private void people(String... people) {
        StringBuilder items = new StringBuilder();
        for (String person : people) {
            // For example, "g4:Dan Brown:square" splits into three parts, so g4 is served a
            // 300x300 photo; a two-part entry gets 640x940.
            String[] p = person.split(":");
            plus.pages.put("/img/" + p[0] + ".jpg", p.length > 2 ? TestHost.jpeg(300, 300) : TestHost.jpeg(640, 940));
            // Each item's image URL points at its served photo, and the items are joined with
            // commas into the JSON array.
            items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"").append(p[0]).append("\",\"displayName\":\"")
                    .append(p[1]).append("\",\"image\":{\"url\":\"").append(plus.url()).append("/img/").append(p[0]).append(".jpg\"}}");
        }
        plus.put("/people/me/people/visible", "{\"items\":[" + items + "]}");
    }

    private WizardSocialActivity social(Intent intent) throws Exception {
        WizardSocialActivity step = Robolectric.buildActivity(WizardSocialActivity.class, intent).setup().get();
        ListView list = step.findViewById(android.R.id.list);
        // The step either shows a list once people load or finishes when there is nothing to
        // match, so either one ends the wait.
        TestHost.waitFor(() -> list.getAdapter() != null || step.isFinishing());
        return step;
    }

    private WizardSocialActivity wizardStep() throws Exception {
        // Mode 0 with is_google true is the wizard path; the drawer path opens mode 1.
        return social(new Intent(TestHost.app(), WizardSocialActivity.class).putExtra("mode", 0).putExtra("is_google", true));
    }

    private View row(Activity step, int position) {
        ListView list = step.findViewById(android.R.id.list);
        // The row is built fresh from the adapter, so each call sees state changed by earlier
        // clicks.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String column(long id, String column) {
        // Reads one column of the provider row whose _id is the contact id; the row must exist.
        Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { column }, "_id = ?", new String[] { "" + id }, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private void assertClosingStep(Activity step) {
        assertTrue(step.isFinishing());
        Intent next = shadowOf(step).getNextStartedActivity();
        assertEquals(WizardSimpleActivity.class.getName(), next.getComponent().getClassName());
        // The closing steps are WizardSimpleActivity in mode 3.
        assertEquals(3, next.getIntExtra("mode", 0));
    }

    @Test
    public void peopleAreLinkedPickedAndTheirPhotosSavedAtScreenSize() throws Exception {
        plus.put("/people/me", "{\"id\":\"me\",\"displayName\":\"Jan Kowalski\",\"gender\":\"male\",\"birthday\":\"1990-03-25\"}");
        people("g1:Anna Nowak", "g2:Bob Smith", "g3:Carla Diaz", "g4:Dan Brown:square");
        long anna = contact("Anna Nowak", "600100200");
        long zed = contact("Zed Quill", "600100300");

        WizardSocialActivity step = wizardStep();
        // Opening the step stores the profile's gender and birthday, as the Google step does.
        assertEquals("male", prefs.getString("USER_GENDER", ""));
        assertEquals("03/25/1990", prefs.getString("USER_BIRTHDAY", ""));
        // Anna's exact name match links her to g1 without a tap.
        assertEquals("g1", column(anna, "google_id"));
        // Three rows for two contacts: row 0 carries the next-step button, and Zed is at row 1.
        assertEquals(3, ((ListView) step.findViewById(android.R.id.list)).getAdapter().getCount());
        View zedRow = row(step, 1);
        assertEquals("Zed Quill", text(zedRow, R.id.wizard_name_text));
        // Zed has no exact match, so three candidate names are shown.
        for (int id : new int[] { R.id.wizard_fb_first_name, R.id.wizard_fb_second_name, R.id.wizard_fb_third_name }) {
            assertEquals(View.VISIBLE, zedRow.findViewById(id).getVisibility());
        }

        // A candidate tapped: its thumbnail is shown and the link saved.
        assertEquals("Bob Smith", text(zedRow, R.id.wizard_fb_second_name));
        zedRow.findViewById(R.id.wizard_fb_second_name).performClick();
        // The row is rebuilt on each poll until the tapped person's thumbnail has loaded.
        TestHost.waitFor(() -> ((ImageView) row(step, 1).findViewById(R.id.wizard_fb_thumb_photo)).getDrawable() != null);
        assertEquals("g2", column(zed, "google_id"));
        assertEquals(plus.url() + "/img/g2.jpg", column(zed, "google_photo_url"));

        // "More" picks anyone from SocialListActivity.
        row(step, 1).findViewById(R.id.wizard_fb_more).performClick();
        Intent more = shadowOf(step).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(SocialListActivity.class, more).setup().get();
        ListView people = picker.findViewById(android.R.id.list);
        // The picker lists all four served people, including Dan Brown, who is not among the three
        // candidates.
        TestHost.waitFor(() -> people.getAdapter().getCount() == 4);
        for (int i = 0; i < 4; i++) {
            View pickRow = people.getAdapter().getView(i, null, people);
            if (text(pickRow, R.id.fb_friend_name).contains("Dan Brown")) {
                pickRow.performClick();
            }
        }
        // Hands the picker's result code and intent to the step, as if returned to it as an
        // activity result.
        shadowOf(step).receiveResult(more, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("g4", column(zed, "google_id"));
        assertEquals(plus.url() + "/img/g4.jpg", column(zed, "google_photo_url"));

        row(step, 0).findViewById(R.id.wizard_step_next_step).performClick();
        assertClosingStep(step);
        Intent download = shadowOf(step).getNextStartedService();
        ArrayList<Contact> linked = download.getParcelableArrayListExtra("extra_list");
        // Both linked contacts, Anna and Zed, are sent to the photo download service.
        assertEquals(2, linked.size());
        // Runs the service on that intent in the test thread, so the photos exist for the check
        // below.
        Robolectric.buildIntentService(DownloadPhotosIntentService.class, download).create().handleIntent();

        DisplayMetrics screen = TestHost.app().getResources().getDisplayMetrics();
        for (long contact : new long[] { anna, zed }) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            byte[] photo = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                    ".BIG_CALLER_ID/Photos/" + column(contact, "photo_filepath")).toPath());
            BitmapFactory.decodeByteArray(photo, 0, photo.length, size);
            // Each saved photo must be at least the screen size and no more than 5 pixels over it
            // in each direction, although the served photos were 640x940 and 300x300.
            assertTrue(size.outWidth + "x" + size.outHeight, size.outWidth >= screen.widthPixels && size.outWidth <= screen.widthPixels + 5
                    && size.outHeight >= screen.heightPixels && size.outHeight <= screen.heightPixels + 5);
        }
    }

    @Test
    public void drawerPhotoSyncRunsTheSocialStepAlone() throws Exception {
        people("g1:Anna Nowak");
        contact("Anna Nowak", "600100200");
        PrefHelper.setIsFirstRun(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drains the services that home started at launch.
        while (shadowOf(home).getNextStartedService() != null) {
        }
        home.findViewById(R.id.settings_RL_connect_FB).performClick();
        // Picks the first item of the dialog the connect button opens; that opens a second dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sync).clickOnItem(0);
        // The first sync option is stored as "ALL".
        assertEquals("ALL", prefs.getString("FB_sync_opt", ""));

        WizardSocialActivity step = social(shadowOf(home).getNextStartedActivity());
        // The drawer path opens the social step in mode 1.
        assertEquals(1, step.getIntent().getIntExtra("mode", 0));
        View header = row(step, 0);
        // In mode 1 the localizator view is hidden.
        assertEquals(View.GONE, header.findViewById(R.id.wizard_localizator).getVisibility());
        header.findViewById(R.id.wizard_step_next_step).performClick();
        assertTrue(step.isFinishing());
        // Run alone, the step finishes without starting the closing steps, but it does start a
        // service.
        assertNull(shadowOf(step).getNextStartedActivity());
        assertNotNull(shadowOf(step).getNextStartedService());
    }

    @Test
    public void failedOrEmptyPeopleLoadGoesOnToTheClosingSteps() throws Exception {
        contact("Anna Nowak", "600100200");
        // With the server closed the people load fails, and the step still moves on to the closing
        // steps.
        plus.close();
        assertClosingStep(wizardStep());

        plus = new TestHost.Server();
        System.setProperty("plus.api.url", plus.url());
        // A new server that serves an empty people list.
        people();
        assertClosingStep(wizardStep());
        // The latest toast is the friend-list error text.
        assertEquals(TestHost.app().getString(R.string.error_while_getting_friend_lists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void namesAreComparedLetterByLetter() throws Exception {
        people("g1:Al Wu", "g2:Bob Smith", "g3:Carla Diaz", "g4:Ed Kot");
        long jo = contact("Jo Li", "600100200");
        contact("Zed Kota", "600100300");

        WizardSocialActivity step = wizardStep();
        // "Jo Li" matches no served name, so no Google id is stored for that contact.
        assertNull(column(jo, "google_id"));
        View zedRow = row(step, 2);
        assertEquals("Zed Kota", text(zedRow, R.id.wizard_name_text));
        // Zed Kota's row offers "Ed Kot" as its first candidate, even though the names are not
        // equal.
        assertEquals("Ed Kot", text(zedRow, R.id.wizard_fb_first_name));
        // The step stays open while there is still a contact to match.
        assertFalse(step.isFinishing());
    }
}
