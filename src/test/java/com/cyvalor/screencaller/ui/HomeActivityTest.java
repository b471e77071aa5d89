package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.PrefHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.cyvalor.screencaller.services.InCallService;
import com.google.android.gms.ads.AdView;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The content resolver from TestHost, shared by setUp, the helpers and the tests.
     */
    private ContentResolver cr;
    /**
     * Anna's contact id, the first tile and the row that several tests edit.
     */
    private long anna;

    @Before
    public void setUp() {
        cr = TestHost.contacts();
        anna = ContactsStandIn.addContact(cr, "Anna Nowak", "anna@example.com", "com.google", null, null, "+48600100200");
        // Bob has two numbers, so calling him brings up a chooser, and item 1 is "221234567".
        ContactsStandIn.addContact(cr, "Bob Smith", "anna@example.com", "com.google", null, null, "600100300", "221234567");
        ContactsStandIn.addContact(cr, "Carla Diaz", null, null, null, null, "600100400");
        // A later run: the wizard has cleared the first-run flag and stored the chosen accounts.
        PrefHelper.setIsFirstRun(false);
        PrefHelper.setUpdateFunction(false);
        // The value is in the form email=account type; only contacts under this account are
        // listed.
        PrefHelper.setContactsToDisplay("anna@example.com=com.google");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private HomeActivity start() throws InterruptedException {
        // setup runs create, start and resume. The helper then returns once at least one tile is
        // bound, since the grid fills asynchronously.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestHost.waitFor(() -> tiles(home).size() > 0);
        return home;
    }

    private static RecyclerView list(HomeActivity home) {
        return (RecyclerView) home.findViewById(R.id.contactlist_view);
    }

    /**
     * Reads only the children currently laid out, not the adapter's count, which is enough for
     * these few contacts.
     */
    private static List<String> tiles(HomeActivity home) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(home).getChildCount(); i++) {
            names.add(((TextView) list(home).getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
        }
        return names;
    }

    /** The options menu the window built through onCreateOptionsMenu. */
    private static Menu menu(HomeActivity home) throws Exception {
        java.lang.reflect.Field field = HomeActivity.class.getDeclaredField("menu");
        field.setAccessible(true);
        return (Menu) field.get(home);
    }

    private static void click(HomeActivity home, int drawerEntry) {
        home.findViewById(drawerEntry).performClick();
    }

    /**
     * Indexes into the items of whichever AlertDialog was shown last.
     */
    private static void chooseItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /**
     * Idling the main looper lets work posted by the button's handler run before the caller
     * asserts.
     */
    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String canDisplay(long id) {
        return column(id, "can_display");
    }

    /**
     * Queries one column of the provider row with this _id and returns it as text, or null when no
     * row exists.
     */
    private String column(long id, String column) {
        try (Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { column }, "_id = ?", new String[] { "" + id }, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Inserts a provider row with can_display "0", Facebook id "fb1", Google id "g1" and photo
     * type "Google". The sync and backup tests check these values survive.
     */
    private void linkedRow(long id) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("can_display", "0");
        row.put("facebook_id", "fb1");
        row.put("google_id", "g1");
        row.put("social_photo_type", "Google");
        cr.insert(ScreenCallerProvider.CONTENT_URI, row);
    }

    @Test
    public void showsTheChosenAccountsContactsFilteredBySearch() throws Exception {
        HomeActivity home = start();
        // Carla is absent because her contact has no account matching the stored one.
        assertEquals(List.of("Anna Nowak", "Bob Smith"), tiles(home));

        ((SearchView) menu(home).findItem(R.id.action_search).getActionView()).setQuery("smi", false);
        TestHost.waitFor(() -> tiles(home).size() == 1);
        assertEquals(List.of("Bob Smith"), tiles(home));
    }

    @Test
    public void freeVersionKeepsOneBannerOverResumes() throws Exception {
        // The controller is kept so the screen can be paused and resumed. The ad frame must still
        // hold one child afterwards, not one per resume.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // back from another screen
        controller.pause().resume();
        assertEquals(1, ((FrameLayout) controller.get().findViewById(R.id.main_ads)).getChildCount());
    }

    @Test
    public void columnChoiceChangesTheLayoutAndSurvivesARestart() throws Exception {
        HomeActivity home = start();
        // Three columns at first: tiles without a call view, side by side.
        assertNull(list(home).getChildAt(0).findViewById(R.id.contact_call));
        // Navigation item 0 switches to the layout whose tiles carry a call view.
        home.getActionBar().setSelectedNavigationItem(0);
        TestHost.waitFor(() -> list(home).getChildAt(0).findViewById(R.id.contact_call) != null);

        // A new activity reads the stored column choice, so its tiles have call views and item 0
        // is still selected.
        HomeActivity again = start();
        assertTrue(list(again).getChildAt(0).findViewById(R.id.contact_call) != null);
        assertEquals(0, again.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void tileOpensTheProfileAndTheCallViewCalls() throws Exception {
        // List type 0 is stored before start, so the tiles already have the call views clicked
        // below.
        PrefHelper.setListType(0);
        HomeActivity home = start();
        list(home).getChildAt(0).findViewById(R.id.contact_layout).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(anna, profile.getLongExtra("id", 0));

        list(home).getChildAt(0).findViewById(R.id.contact_call).performClick();
        // Anna has a single number, so her call view starts the call intent directly with no
        // chooser.
        assertEquals("tel:+48600100200", shadowOf(home).getNextStartedActivity().getDataString());
        list(home).getChildAt(1).findViewById(R.id.contact_call).performClick();
        // Bob's two numbers bring up a chooser; item 1 is his second number, and the result is an
        // ACTION_CALL intent.
        chooseItem(1);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:221234567", call.getDataString());
    }

    @Test
    public void menuEntries() throws Exception {
        // A row for Anna with can_display "1" is inserted before start, so the enable and disable
        // items have a row to change.
        ContentValues row = new ContentValues();
        row.put("_id", anna);
        row.put("can_display", "1");
        cr.insert(ScreenCallerProvider.CONTENT_URI, row);
        HomeActivity home = start();
        Menu menu = menu(home);

        menu.performIdentifierAction(R.id.add_new_contact, 0);
        Intent insert = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Contacts.People.CONTENT_URI, insert.getData());

        // Enabling for all stores "0" in can_display and disabling stores "1". After disabling,
        // CAN_DISPLAY_COUNT reads 0.
        menu.performIdentifierAction(R.id.enable_for_all, 0);
        assertEquals("0", canDisplay(anna));
        menu.performIdentifierAction(R.id.disable_for_all, 0);
        assertEquals("1", canDisplay(anna));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(home).getInt(Constants.CAN_DISPLAY_COUNT, -1));

        // The unknown-caller setting starts off false, and the menu item turns it on.
        assertFalse(PrefHelper.showUnknownCaller());
        menu.performIdentifierAction(R.id.enable_unknown_photo, 0);
        assertTrue(PrefHelper.showUnknownCaller());

        // The free version's unlock item.
        menu.performIdentifierAction(0, 0);
        assertEquals(PaypalDialogActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerEntries() throws Exception {
        HomeActivity home = start();
        // The two arrays are parallel: tapping entries[i] must start screens[i].
        int[] entries = { R.id.settings_RL_customization, R.id.settings_RL_display_settings, R.id.settings_RL_credits };
        Class<?>[] screens = { CustomizationListActivity.class, BasicSettingsActivity.class, CreditsActivity.class };
        for (int i = 0; i < entries.length; i++) {
            click(home, entries[i]);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        click(home, R.id.settings_RL_help);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://app-help.example/big-how-to-use-it-faq/", help.getDataString());
        click(home, R.id.settings_RL_facebook);
        assertEquals("http://www.facebook.com/pages/sample-page", shadowOf(home).getNextStartedActivity().getDataString());

        // With no active network, the help entry starts nothing and shows the no-internet toast
        // instead.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(home, R.id.settings_RL_help);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.common_no_internet_connection), ShadowToast.getTextOfLatestToast());

        // Item 0 in the first dialog and item 1 in the next start the social wizard in mode 1 with
        // is_google set. The same path stores the sync option "ALLWITHOUTPHOTO".
        click(home, R.id.settings_RL_connect_FB);
        chooseItem(0);
        chooseItem(1);
        Intent social = shadowOf(home).getNextStartedActivity();
        assertEquals(WizardSocialActivity.class.getName(), social.getComponent().getClassName());
        assertEquals(1, social.getIntExtra("mode", 0));
        assertTrue(social.getBooleanExtra("is_google", false));
        assertEquals("ALLWITHOUTPHOTO", PreferenceManager.getDefaultSharedPreferences(home).getString("FB_sync_opt", ""));
    }

    @Test
    public void backLeavesOrShowsTheRatePromptWhenDue() throws Exception {
        HomeActivity home = start();
        // An install time four days in the past makes the rate prompt due, so back shows a dialog
        // instead of finishing.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putLong(Constants.TIME_INSTALLED, System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With the rate flag cleared, a fresh activity finishes on back.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean(Constants.IS_RATE_TO_BE_SHOWN, false).commit();
        HomeActivity other = start();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void firstRunOpensTheWizardLaterRunsStartTheServiceAndTheUpdateOnce() throws Exception {
        // On a first run the wizard is started and no service is started.
        PrefHelper.setIsFirstRun(true);
        HomeActivity first = start();
        Intent wizard = shadowOf(first).getNextStartedActivity();
        assertEquals(WizardSimpleActivity.class.getName(), wizard.getComponent().getClassName());
        assertNull(shadowOf(TestHost.app()).getNextStartedService());

        PrefHelper.setIsFirstRun(false);
        // With the update flag set, a later run starts InCallService. It writes
        // "incoming_call_screen_state" in the background and then clears the flag, so the update
        // runs once.
        PrefHelper.setUpdateFunction(true);
        HomeActivity later = start();
        assertNull(shadowOf(later).getNextStartedActivity());
        assertEquals(InCallService.class.getName(), shadowOf(TestHost.app()).getNextStartedService().getComponent().getClassName());
        TestHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(later).contains("incoming_call_screen_state"));
        assertFalse(PrefHelper.isUpdateFunction());
    }

    @Test
    public void freeVersionShowsABannerAndTheUnlockItemFullVersionNeither() throws Exception {
        // The free version shows an AdView in the ad frame and a menu item with id 0. After
        // setFullVersionEnabled, a new activity has neither.
        HomeActivity free = start();
        FrameLayout ads = (FrameLayout) free.findViewById(R.id.main_ads);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertTrue(menu(free).findItem(0) != null);

        PrefHelper.setFullVersionEnabled(true);
        HomeActivity full = start();
        assertEquals(View.GONE, full.findViewById(R.id.main_ads).getVisibility());
        assertNull(menu(full).findItem(0));
    }

    @Test
    public void defaultCallerPhotoIsChangedOrResetAfterAConfirmation() throws Exception {
        HomeActivity home = start();
        // The wizard sets the styles up.
        ThemesHelper.setUpStyles(home);
        // With no custom default image, the default_photo item opens the resizer in mode 1 with id
        // 0 and "default" set.
        menu(home).performIdentifierAction(R.id.default_photo, 0);
        Intent resizer = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageResizerActivity.class.getName(), resizer.getComponent().getClassName());
        assertEquals(1, resizer.getIntExtra("mode", 0));
        assertEquals(0, resizer.getLongExtra("id", -1));
        assertTrue(resizer.getBooleanExtra("default", false));

        RuntimeExceptionDao<Button, Integer> dao = CallerViewDataHelper.getHelper(home).getButtonDao();
        // Finds the chosen button of type "defaultCaller" in the ORMLite table and gives it an
        // image name. The same menu item then asks for confirmation instead of opening the
        // resizer.
        Button chosen = dao.queryForFirst(dao.queryBuilder().where().eq("button_type", "defaultCaller").and().eq("is_chosen", "true").prepare());
        chosen.setImageName("mine.jpeg");
        dao.update(chosen);
        menu(home).performIdentifierAction(R.id.default_photo, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        positive();
        // Confirming clears the stored image name to an empty string.
        assertEquals("", dao.queryForId(chosen.getId()).getImageName());
    }

    @Test
    public void addressBookSyncSavesTheAddressBookPhotoAndKeepsTheSocialLinks() throws Exception {
        // Dora has a 60 by 80 address-book photo and a linked row, and only her account is
        // displayed.
        long dora = ContactsStandIn.addContact(cr, "Dora Lee", "dora@example.com", "com.google", null, TestHost.jpeg(60, 80), "600100500");
        linkedRow(dora);
        PrefHelper.setContactsToDisplay("dora@example.com=com.google");
        HomeActivity home = start();
        // Item 1, the confirmation and then item 0 start the address-book sync.
        click(home, R.id.settings_RL_connect_FB);
        chooseItem(1);
        positive();
        chooseItem(0);
        // The provider holds the text "null" in photo_filepath until the sync saves a photo, so
        // the test waits for that text to change.
        TestHost.waitFor(() -> !"null".equals(column(dora, "photo_filepath")));
        // The photo file must be non-empty under .BIG_CALLER_ID/Photos, and the Facebook and
        // Google links and can_display "0" must be kept.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".BIG_CALLER_ID/Photos/" + column(dora, "photo_filepath")).length() > 0);
        assertEquals("fb1", column(dora, "facebook_id"));
        assertEquals("g1", column(dora, "google_id"));
        assertEquals("0", canDisplay(dora));
    }

    @Test
    public void backupExportThenImportRestoresPhotoAndSettings() throws Exception {
        // Anna's linked row is given a 40 by 40 photo of Google type and saved, which writes a
        // file whose name the contact reports.
        linkedRow(anna);
        Contact.setContext(TestHost.app());
        Contact stored = new Contact(TestHost.app(), anna);
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        stored.setPhoto(new WeakReference<>(photo), SocialTypeEnum.Google);
        stored.saveContact(TestHost.app());
        File file = new File(Environment.getExternalStorageDirectory(), ".BIG_CALLER_ID/Photos/" + stored.getFilename());
        HomeActivity home = start();

        click(home, R.id.settings_RL_backup);
        // Backup item 1 exports. After the finish toast, the test deletes every provider row and
        // the photo file so the import must rebuild both.
        chooseItem(1);
        TestHost.waitFor(() -> home.getString(R.string.backup_finished).equals(ShadowToast.getTextOfLatestToast()));
        cr.delete(ScreenCallerProvider.CONTENT_URI, null, null);
        assertTrue(file.delete());

        click(home, R.id.settings_RL_backup);
        // Item 0 imports. The file named in the restored row must exist again, with the social
        // links and can_display restored.
        chooseItem(0);
        TestHost.waitFor(() -> home.getString(R.string.backup_data_retrived).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(file.getParent(), column(anna, "photo_filepath")).length() > 0);
        assertEquals("fb1", column(anna, "facebook_id"));
        assertEquals("Google", column(anna, "social_photo_type"));
        assertEquals("0", canDisplay(anna));
    }

    @Test
    public void aContactAddedThroughTheMenuIsListedOnReturn() throws Exception {
        // The controller is kept so the screen can be paused while a contact is added.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TestHost.waitFor(() -> tiles(home).size() == 2);
        menu(home).performIdentifierAction(R.id.add_new_contact, 0);
        controller.pause();
        // Dora is added under the displayed account while the screen is paused. Resuming must
        // reload, so three tiles appear.
        ContactsStandIn.addContact(cr, "Dora Lee", "anna@example.com", "com.google", null, null, "600100500");
        controller.resume();
        TestHost.waitFor(() -> tiles(home).size() == 3);
    }

    @Test
    public void threeColumnsAtTheNaturalRotationUseTheSmallTiles() throws Exception {
        // With list type 1, the first tile's height is noted. Choosing navigation item 2 must give
        // a smaller height.
        PrefHelper.setListType(1);
        HomeActivity home = start();
        int big = list(home).getChildAt(0).getLayoutParams().height;
        home.getActionBar().setSelectedNavigationItem(2);
        TestHost.waitFor(() -> list(home).getChildAt(0).getLayoutParams().height < big);
    }

    @Test
    public void familyFirstNamesAreSortedByFamilyName() throws Exception {
        ContactsStandIn.addContact(cr, "Zoe Adams", "anna@example.com", "com.google", null, null, "600100500");
        // The "family" ordering shows the family name first and sorts by it: Adams, Nowak, Smith.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("caller_field_ordering", "family").commit();
        HomeActivity home = start();
        TestHost.waitFor(() -> tiles(home).size() == 3);
        assertEquals(List.of("Adams Zoe", "Nowak Anna", "Smith Bob"), tiles(home));
    }
}
