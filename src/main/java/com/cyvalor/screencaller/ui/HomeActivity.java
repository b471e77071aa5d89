/*
 * Shows the device contacts that have a phone number and belong to the chosen accounts, in a
 * RecyclerView fed by a CursorLoader that the search box filters. The stored list type picks a
 * one-column list, a two-column grid or a three-column grid. onCreate checks whether the key
 * application is installed, updates the full-version flags and the provider's can_display column
 * to match, then starts either the first-run wizard or the update task and the in-call service.
 * Other screens set the static listReload and profileId flags, and refreshList reads them to
 * choose between restarting the loader and only redrawing. The drawer and overflow menu lead to
 * customization, backup, photo sync and caller-photo changes.
 */
package com.cyvalor.screencaller.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.adapters.ContactsAdapter;
import com.cyvalor.screencaller.adapters.ItemDecorationAlbumColumns;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.ConnectionHelper;
import com.cyvalor.screencaller.helpers.ContactListHelper;
import com.cyvalor.screencaller.helpers.PrefHelper;
import com.cyvalor.screencaller.helpers.RateBoxHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.cyvalor.screencaller.services.InCallService;

import hugo.weaving.DebugLog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * HomeActivity
 * <p>
 * Main view for application - shows list with all contacts and menu for external activities
 *
 */
public class HomeActivity extends ActionBarBaseActivity implements ActionBar.OnNavigationListener, SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Variable telling about necessary option to reload list with contact
     */
    public static boolean listReload = false;
    /**
     * Variable define edited contact id
     */
    public static long profileId = 0;
    /**
     * Layout of the contact list: 0 is a one-column list, 1 a two-column grid and 2 a three-column
     * grid. onCreate overwrites it from PrefHelper, and onNavigationItemSelected changes it and
     * saves it back.
     */
    static int listType = 2;
    /**
     * Dropdown adapter for the action bar list navigation. It is only created in
     * onCreateOptionsMenu, so updateActionOverflow calls it inside a try block.
     */
    ActionBarArrayAdapter list;
    /**
     * Display rotation, read once in onCreate. refreshContactView uses it to choose small or big
     * tiles for the three-column grid.
     */
    int rotation;
    RecyclerView contactRecyclerView;
    ContactsAdapter contactsAdapter;
    /**
     * Spaces the items. refreshContactView keeps its grid size equal to the span count of the
     * layout manager it installs.
     */
    ItemDecorationAlbumColumns itemDecorator;
    /**
     * "New" badge on the customization drawer row, shown or hidden in setupNavigationDrawer from
     * the new_style_220 preference.
     */
    ImageView newIcon;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Options menu, stored in onCreateOptionsMenu. Until then, the menu lookups in
     * updateActionOverflow throw and their try blocks catch the exceptions.
     */
    private Menu menu;
    // The search query string
    private String mSearchString = "";
    // To define which search string to use as a selection argument.
    private String[] mSelectionArgs = { mSearchString };

    /**
     * True until the first onNavigationItemSelected call. That call only restores the saved
     * listType selection, which itself triggers a second call, so the saved choice is not
     * overwritten by position 0.
     */
    private boolean synthetic = true;

    /**
     * Search action item. onBackPressed collapses it before any other back handling.
     */
    private MenuItem searchViewItem;

    @Override
    public int getLayoutId() {
        // Layout resource that the base activity uses for this screen.
        return R.layout.activity_home;
    }

    /**
     * Set activity resources
     *
     * @param savedInstanceState
     */
    @DebugLog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with the divider dimension and a grid size of 1. refreshContactView sets the real
        // grid size once listType is known.
        itemDecorator = new ItemDecorationAlbumColumns((int) getResources().getDimension(R.dimen.divider), 1);
        contactRecyclerView = (RecyclerView)findViewById(R.id.contactlist_view);
        contactRecyclerView.addItemDecoration(itemDecorator);
        contactRecyclerView.setHasFixedSize(true);
        // The boolean is true when the caller_field_ordering preference is "family".
        // onCreateLoader reads the same preference to decide the sort order, so the two stay in
        // step.
        contactsAdapter = new ContactsAdapter(this, prefs.getString("caller_field_ordering", "first").equals("family"));
        contactRecyclerView.setAdapter(contactsAdapter);

        // Must be read before refreshContactView at the end of onCreate, which depends on it.
        rotation = getWindowManager().getDefaultDisplay().getRotation();

        // The full version was granted through the key application, but that application no longer
        // passes the signature check. The flags are revoked and the disable-for-all value "1" is
        // written.
        if ((PrefHelper.isFullVersion()) && (PrefHelper.isFromGoogleKey())) {
            if (!isKeyApplicationInstalled()) {
                PrefHelper.setFullVersionEnabled(false);
                PrefHelper.setUnknownCallerEnabled(false);
                PrefHelper.setIsFromGoogleKey(false);

                ContentValues values = new ContentValues();
                values.put("can_display", "1");
                // A null selection updates every row of the provider. The value "1" is the same
                // one the disable_for_all menu item writes.
                getContentResolver().update(ScreenCallerProvider.CONTENT_URI, values, null, null);
                Toast.makeText(HomeActivity.this, getString(R.string.no_google_key_application), Toast.LENGTH_LONG).show();
            }
        } else {
            //if signatures match - the key application is installed
            if (isKeyApplicationInstalled()) {
                // This branch runs whenever the full version is not marked as coming from the key,
                // including when the full version came from another route. A matching key
                // application turns on all three flags and writes the enable-for-all value "0".
                PrefHelper.setFullVersionEnabled(true);
                PrefHelper.setUnknownCallerEnabled(true);
                PrefHelper.setIsFromGoogleKey(true);

                ContentValues values = new ContentValues();
                values.put("can_display", "0");
                getContentResolver().update(ScreenCallerProvider.CONTENT_URI, values, null, null);
                Toast.makeText(HomeActivity.this, getString(R.string.paypal_successful_verification), Toast.LENGTH_LONG).show();
            }
        }

        //show wizard at first run
        if (PrefHelper.isFirstRun()) {
            // A first run only launches the wizard in mode 0. The update task and the service
            // start are skipped until a later launch.
            PrefHelper.setIsFirstRunVerify(true);
            PrefHelper.setUpdateFunction(false);
            Intent newAct = new Intent(HomeActivity.this, WizardSimpleActivity.class);
            newAct.putExtra("mode", 0);
            startActivity(newAct);
        } else {
            //if update action needed
            if (PrefHelper.isUpdateFunction()) {
                // The flag is cleared before the task starts, so the resource refresh runs once
                // per flagged launch.
                PrefHelper.setUpdateFunction(false);
                //refresh resources
                UpdateTask task = new UpdateTask(this);
                task.execute();

            }

            //is application service set? - if not set service
            if (!Constants.isMyServiceRunning("com.cyvalor.screencaller.services.InCallService", this)) {
                Intent startServiceIntent = new Intent(HomeActivity.this, InCallService.class);
                startService(startServiceIntent);
            }
        }

        // Loaded before refreshContactView, which switches on it.
        listType = PrefHelper.getListType();

        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer toggle draws the home-as-up icon and later takes home-button presses in
        // onOptionsItemSelected.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0);
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Uses listType (read above) and rotation to pick the row layout and the layout manager
        // before any data arrives.
        refreshContactView();

        setupNavigationDrawer();

        // Loader id 0 is the only loader. onQueryTextChange, refreshList and onResume restart this
        // same id.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * checkSignatures returns SIGNATURE_MATCH only when the named package is installed and signed
     * with the same certificates as this app. A missing package yields a different result, so this
     * returns false.
     */
    private boolean isKeyApplicationInstalled() {
        return getPackageManager().checkSignatures(getPackageName(), "com.cyvalor.screencallerkey")
                == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Gives each drawer row a click listener and sets the customization badge. Called once from
     * onCreate after the layout exists.
     */
    private void setupNavigationDrawer() {
        findViewById(R.id.settings_RL_customization).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // opens new activity - CustomizationListActivity
                Intent intent = new Intent(HomeActivity.this, CustomizationListActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.settings_RL_display_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // opens new activity - BasicSettingsActivity
                Intent intent = new Intent(HomeActivity.this, BasicSettingsActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.settings_RL_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //opens browser with Facebook page
                if (ConnectionHelper.HaveNetworkConnection(HomeActivity.this)) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://www.facebook.com/pages/sample-page"));
                        startActivity(i);
                    } catch (Exception e) {
                        // A failure to start a viewer, for example when no browser is installed,
                        // is only printed.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.common_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.settings_RL_credits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // opens new credits activity
                Intent intent = new Intent(HomeActivity.this, CreditsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_RL_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //opens browser with help page
                if (ConnectionHelper.HaveNetworkConnection(HomeActivity.this)) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://app-help.example/big-how-to-use-it-faq/"));
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.common_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.settings_RL_connect_FB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 starts the Google photo sync and index 1 the contact-list photo sync.
                // The order of this array must match the indices checked below.
                final CharSequence[] items = {
                        getString(R.string.settings_synchronize_photos_gp),
                        getString(R.string.settings_synchronize_photos_contact_list)

                };
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle(getString(R.string.settings_synchronizing_contacts));
                builder.setItems(items, (d, item) -> {
                    if (item == 0) {
                        syncSocial(HomeActivity.this, SocialTypeEnum.Google);
                    }
                    if (item == 1) {
                        syncContactList(HomeActivity.this);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        findViewById(R.id.settings_RL_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items = {
                        getString(R.string.settings_import_from_sd_card),
                        getString(R.string.settings_export_to_sd_card)

                };
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle(getString(R.string.settings_backup));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            // Import and export run as tasks from ContactListHelper with this
                            // activity as their context.
                            new ContactListHelper.BackupFromSD(HomeActivity.this).execute();
                        }
                        if (item == 1) {
                            new ContactListHelper.BackupToSD(HomeActivity.this).execute();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        newIcon = (ImageView) findViewById(R.id.settings_customization_new_icon);
        // The preference defaults to true, so the badge stays visible until something stores false
        // for new_style_220.
        if (!prefs.getBoolean("new_style_220", true)) {
            newIcon.setVisibility(View.GONE);
        } else {
            newIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the drawer toggle consumes the item. Otherwise it becomes whatever the
        // superclass returns.
        boolean handled = true;

        // The toggle takes the home or drawer button. The empty branch makes sure the menu switch
        // and super are skipped for it.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
        } else {
            switch (item.getItemId()) {

                case R.id.add_new_contact:
                    // performs add contact action
                    Intent addContactIntent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
                    startActivity(addContactIntent);
                    listReload = true;
                    break;
                case R.id.default_photo:
                case R.id.unknown_photo:
                    // performs action for changing default and unknown caller photo
                    boolean isDefault = (item.getItemId() == R.id.default_photo);
                    try {
                        RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(HomeActivity.this).getButtonDao();
                        String styleName = CallerViewHelper.getChosenStyleName(HomeActivity.this);
                        // Takes the chosen button of that type. If none exists, nothing happens
                        // and the menu item does nothing.
                        Button button = buttonDao.queryForFirst(buttonDao.queryBuilder().where().eq("button_type", isDefault ? "defaultCaller" : "unknownCaller").and().eq("is_chosen", "true").prepare());

                        if (button != null) {
                            //check if a changed photo exists - if not - open photo selection
                            if (button.getImageName().equals("")) {
                                Intent inte = new Intent(this, ImageResizerActivity.class);
                                inte.putExtra("id", (long) 0);
                                inte.putExtra("mode", 1);
                                inte.putExtra("styleName", styleName);
                                inte.putExtra("default", isDefault);
                                inte.putExtra("extra_social_type", SocialTypeEnum.None.toString());
                                startActivity(inte);
                            } else {
                                //if already exists changed photo - only cancelation asked, if positive - reset photo
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(getString(R.string.customization_reset_to_default)).setCancelable(false).setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // The reset query matches style_name instead of
                                            // is_chosen, so it clears the button of this type in
                                            // the current style. A null result throws, and the
                                            // catch below prints it.
                                            Button button = buttonDao.queryForFirst(buttonDao.queryBuilder().where().eq("button_type", isDefault ? "defaultCaller" : "unknownCaller").and().eq("style_name", styleName).prepare());
                                            button.setImageName("");
                                            buttonDao.update(button);
                                            listReload = true;
                                            // After the reset, the list redraws and the menu title
                                            // switches back from the reset text to the set text.
                                            refreshList();
                                            updateActionOverflow();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }).setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.enable_unknown_photo:
                    //option show or not unknown caller
                    MenuItem tempItem = menu.findItem(R.id.enable_unknown_photo);
                    // Flips the checkbox and saves its new state. updateActionOverflow later sets
                    // the check mark from the show_unknown_caller preference.
                    tempItem.setChecked(!tempItem.isChecked());
                    PrefHelper.setShowUnknownCaller(tempItem.isChecked());
                    break;
                case R.id.enable_for_all:
                    // Writes "0" into can_display for every provider row, then forces a full
                    // reload so each row shows the new state.
                    ContentValues values = new ContentValues();
                    values.put("can_display", "0");
                    getContentResolver().update(ScreenCallerProvider.CONTENT_URI, values, null, null);

                    listReload = true;
                    refreshList();
                    break;
                case R.id.disable_for_all:
                    // if disable for all - mark this in DB and reload list of contacts
                    values = new ContentValues();
                    values.put("can_display", "1");
                    PrefHelper.setCanDisplay(0);
                    getContentResolver().update(ScreenCallerProvider.CONTENT_URI, values, null, null);

                    listReload = true;
                    refreshList();
                    break;

                default:
                    break;
            }
            // Every item the toggle did not take also reaches the superclass, and its result is
            // returned.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs first, so flags set by other screens (listReload, profileId) are applied when
        // returning here.
        refreshList();
        try {
            // Keeps the soft keyboard hidden when the screen comes back, even though the search
            // view can hold focus. Any failure is ignored.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
        }


        // A new AdView is added on every resume while in the free version, in place of the one
        // an earlier resume added, so the main_ads layout holds one view.
        if (!PrefHelper.isFullVersion()) {

            try {

                //google ads
                AdView adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId("YOUR_AD_UNIT_ID");
                FrameLayout layout = (FrameLayout) findViewById(R.id.main_ads);
                layout.setVisibility(View.VISIBLE);
                layout.removeAllViews();
                layout.addView(adView);
                AdRequest.Builder request = new AdRequest.Builder();
                // Gender targeting is set only when a value is stored. Any non-empty value other
                // than "male" is sent as female.
                if (!prefs.getString("USER_GENDER", "").equals("")) {
                    request.setGender(prefs.getString("USER_GENDER", "").equals("male") ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE);
                }
                if (!prefs.getString("USER_BIRTHDAY", "").equals("")) {
                    // The birthday must match MM/dd/yyyy. A value that fails to parse is silently
                    // left out of the request.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
                    try {
                        DateTime dt = formatter.parseDateTime(prefs.getString("USER_BIRTHDAY", ""));
                        request.setBirthday(dt.toDate());
                    } catch (Exception e) {
                    }
                }
                adView.loadAd(request.build());
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

        } else {
            // The full version hides the ad container entirely instead of leaving an empty frame.
            findViewById(R.id.main_ads).setVisibility(View.GONE);
        }

        //if run application and no contacts to display - show wizard
        if (!PrefHelper.isFirstRun() && (prefs.getString("contacts_to_display", "").equals(""))) {
            Intent intent = new Intent(HomeActivity.this, WizardSimpleActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("exit_after_step", true);
            startActivity(intent);
        }

        // Runs on every resume, so menu titles follow photo changes made in other activities.
        updateActionOverflow();

        if (contactsAdapter.getItemCount() == 0) {
            //reload contacts if the list is empty
            getSupportLoaderManager().restartLoader(0, null, this);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each session started here is ended in onStop, so sessions follow the time the activity
        // is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search. If the rate box is shown it takes the press, and
        // only otherwise does the activity close.
        if (searchViewItem != null && MenuItemCompat.isActionViewExpanded(searchViewItem)) {
            MenuItemCompat.collapseActionView(searchViewItem);
        } else {
            if (!RateBoxHelper.showIfPossible(this)) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Update menu items depending on the state (reset photo, unknown caller, unlock)
     */
    private void updateActionOverflow() {
        // set display text of default button depending on state
        RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(this).getButtonDao();
        try {
            // A failure here, including a null menu before onCreateOptionsMenu, is swallowed so
            // the other sections still run.
            Button button = buttonDao.queryForFirst(buttonDao.queryBuilder().where().eq("button_type", "defaultCaller").and().eq("is_chosen", "true").prepare());
            if (button != null) {
                MenuItem tempItem = menu.findItem(R.id.default_photo);
                if (button.getImageName().equals("")) {
                    tempItem.setTitle(getString(R.string.contact_list_default_caller));
                } else {
                    tempItem.setTitle(getString(R.string.contact_list_default_caller_reset));
                }
            }
        } catch (Exception e) {
        }
        // set display text of unknown button depending on state
        try {
            Button button = buttonDao.queryForFirst(buttonDao.queryBuilder().where().eq("button_type", "unknownCaller").and().eq("is_chosen", "true").prepare());
            if (button != null) {
                MenuItem tempItem = menu.findItem(R.id.unknown_photo);

                if (button.getImageName().equals("")) {
                    tempItem.setTitle(getString(R.string.contact_list_unknown_caller));
                } else {
                    tempItem.setTitle(getString(R.string.contact_list_unknown_caller_reset));
                }
            }
        } catch (Exception e) {
        }

        // enable/disable display of unknown caller
        try {
            MenuItem tempItem = menu.findItem(R.id.enable_unknown_photo);
            // The check mark comes from the show_unknown_caller preference, defaulting to
            // unchecked.
            tempItem.setChecked(prefs.getBoolean("show_unknown_caller", false));
        } catch (Exception e) {
        }

        // unlock item (only displayed for free version)
        try {
            // The unlock item uses id 0. Removing it before adding keeps at most one copy however
            // often this runs, and removes it once the full version is active.
            menu.removeItem(0);
            if (!PrefHelper.isFullVersion()) {
                menu.add(0, 0, 0, getString(R.string.action_bar_unlock)).setIcon(R.drawable.ic_unlock).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        } catch (Exception e) {
        }

        try {
            // Redraws the dropdown header, which shows the free or pro app name depending on the
            // current version.
            list.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Redraw list with contacts (full reload or only change profile of one element)
     */
    @DebugLog
    public void refreshList() {
        // Guards calls that run before onCreate has built the adapter.
        if (contactsAdapter == null) {
            return;
        }
        // A full redraw is done when flagged or when the list is empty, and both markers are
        // cleared. When flagged it asks again which contacts the chosen accounts hold, so contacts
        // added meanwhile are listed. A nonzero profileId alone redraws without clearing it.
        if (listReload || (contactsAdapter.getItemCount() == 0)) {
            if (listReload) {
                Contact.getAccountIdsToDisplay(this, true);
                getSupportLoaderManager().restartLoader(0, null, this);
            }
            listReload = false;
            profileId = 0;
            // Redraws at once with the current cursor. When the loader was restarted,
            // onLoadFinished later swaps in the new cursor and redraws again.
            contactsAdapter.notifyDataSetChanged();
        } else if (profileId != 0) {
            // profileId is not reset here, so every later refreshList redraws again until a full
            // reload clears it.
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks whether to sync all contacts or only those without a photo. It stores the answer as
     * FB_sync_opt ("ALL" or "ALLWITHOUTPHOTO") and opens WizardSocialActivity in mode 1, with
     * flags for the chosen network.
     */
    final void syncSocial(final Activity activity, final SocialTypeEnum social) {
        final CharSequence[] items = {
                activity.getString(R.string.settings_all),
                activity.getString(R.string.settings_all_without_photo)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.settings_synchronizing_contacts));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // commit writes synchronously, so the option is stored before the wizard is
                    // started below.
                    prefs.edit().putString("FB_sync_opt", "ALL").commit();
                }
                if (item == 1) {
                    prefs.edit().putString("FB_sync_opt", "ALLWITHOUTPHOTO").commit();
                }

                Intent newAct = new Intent(activity, WizardSocialActivity.class);
                newAct.putExtra("mode", 1);
                newAct.putExtra("is_facebook", social == SocialTypeEnum.Facebook);
                newAct.putExtra("is_google", social == SocialTypeEnum.Google);
                activity.startActivity(newAct);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows an explanatory note first. Proceed opens the all / without-photo choice, and the
     * chosen index goes to SyncContactListTask as its option. Cancel ends the flow without
     * syncing.
     */
    public void syncContactList(final Activity activity) {
        final CharSequence[] items = {
                activity.getString(R.string.settings_all),
                activity.getString(R.string.settings_all_without_photo)
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.settings_synchronizing_contacts));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                new SyncContactListTask(activity, item).execute();
            }
        });
        AlertDialog.Builder note = new AlertDialog.Builder(activity);
        note.setMessage(activity.getString(R.string.settings_synchronize_photos_contact_list_note)).setCancelable(false).setPositiveButton(activity.getString(R.string.common_proceed), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                builder.create().show();
            }
        }).setNegativeButton(activity.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        note.create().show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each text change, so a submit needs no action and is
        // reported as handled.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke restarts the loader. onCreateLoader wraps the text in % signs, so typing
        // "an" filters with LIKE "%an%", which matches a name such as "Diana".
        mSearchString = newText;
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_list_menu, menu);

        // Get search menu item manager. It will help with expanding it later on.
        searchViewItem = menu.findItem(R.id.action_search);
        // The action view of the search item is the support SearchView. This activity receives its
        // query callbacks.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchViewItem);
        searchView.setQueryHint(getString(R.string.contactlist_hint));
        searchView.setOnQueryTextListener(this);

        Context context = getSupportActionBar().getThemedContext();
        // Installing these callbacks makes the action bar call onNavigationItemSelected. The
        // synthetic flag handles that first call.
        list = new ActionBarArrayAdapter(context, getResources().getStringArray(R.array.list_display));
        list.setDropDownViewResource(R.layout.spinner_dropdown_item);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(list, this);
        // The menu is stored before updateActionOverflow so that method can look up the items.
        this.menu = menu;
        updateActionOverflow();
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        if (synthetic) {
            synthetic = false;
            // Selecting the saved position fires this callback again, with synthetic now false.
            // That second call saves listType and redraws the list.
            getSupportActionBar().setSelectedNavigationItem(listType);
        } else {
            // Positions 0 to 2 map directly to listType. Any other position leaves it unchanged,
            // but it is still saved and redrawn.
            switch (itemPosition) {
                case 0:
                    listType = 0;
                    break;
                case 1:
                    listType = 1;
                    break;
                case 2:
                    listType = 2;
                    break;
            }
            PrefHelper.setListType(listType);
            refreshContactView();
        }

        return true;
    }

    /**
     * Sets the row layout, the decoration grid size and a matching layout manager for listType. It
     * then sets the adapter again so the rows are bound with the new layout.
     */
    public void refreshContactView() {
        /*
         * Drawing list item.
         * 0 for one column
         * 1 for two columns
         * 2 for three columns
         */

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        switch (listType) {
            case 1:
                contactsAdapter.setLayoutResource(R.layout.row_contact_tile_big);
                // Two big tiles per row. The decorator grid size equals the span count so spacing
                // is computed per column.
                itemDecorator.setGridSize(2);
                contactRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                contactRecyclerView.setAdapter(contactsAdapter);

                break;
            case 2:
                // Small tiles at the display's natural rotation (0), big ones when it is turned.
                if (rotation == Surface.ROTATION_0) {
                    // At the natural rotation the three columns use small tiles. At any other
                    // rotation they use big tiles.
                    contactsAdapter.setLayoutResource(R.layout.row_contact_tile_small);
                } else {
                    contactsAdapter.setLayoutResource(R.layout.row_contact_tile_big);
                }
                itemDecorator.setGridSize(3);
                contactRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
                contactRecyclerView.setAdapter(contactsAdapter);
                break;
            default:
                // Any value other than 1 or 2 falls here and gives a single-column list of small
                // rows.
                contactsAdapter.setLayoutResource(R.layout.row_contact_small);
                itemDecorator.setGridSize(1);
                contactRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                contactRecyclerView.setAdapter(contactsAdapter);
                break;
        }
    }

    @DebugLog
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the LIKE pattern from the latest search text. An empty search gives "%%", which
        // matches every name.
        mSelectionArgs[0] = "%" + mSearchString + "%";
        return new CursorLoader(
                this,
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                },
                "has_phone_number=1 AND _id IN ( " + Contact.getAccountIdsToDisplay(this, false) + " ) AND display_name LIKE ?",
                mSelectionArgs,
                prefs.getString("caller_field_ordering", "first").equals("family") ? null : ContactsContract.Contacts.DISPLAY_NAME);
    }

    @DebugLog
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The new cursor replaces the adapter's one and the list redraws. onLoaderReset clears it
        // when the loader drops its data.
        contactsAdapter.setCursor(cursor);
        contactsAdapter.notifyDataSetChanged();
    }

    @DebugLog
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        contactsAdapter.setCursor(null);
    }

    /**
     * Class to display correct items in the dropdown list menu
     */
    class ActionBarArrayAdapter extends ArrayAdapter<String> {
        private Context mContext;

        public ActionBarArrayAdapter(Context context, String[] items) {
            super(context, 0, items);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled view is reused. A new spinner_item view is inflated only when there
                // is none.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.spinner_item, parent, false);
            }

            if (!PrefHelper.isFullVersion())
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(R.string.app_name);
            else
                ((TextView) convertView.findViewById(android.R.id.text1)).setText(R.string.app_name_pro);

            return convertView;
        }
    }

    /**
     * ASYNC TASK - sync photos of contacts
     */
    public class SyncContactListTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private Activity activity;
        private int option;

        public SyncContactListTask(Activity activity, int option) {
            this.activity = activity;
            this.option = option;
            // The dialog is built on the calling activity, so that activity's window shows the
            // progress while the task runs.
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(activity.getString(R.string.settings_synchronizing_info));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            try {
                dialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        @SuppressLint ("NewApi")
        protected Void doInBackground(Void... urls) {

            // Loads every contact for the list, using the shared preferences for the selection.
            ArrayList<Contact> contacts = ContactListHelper.GetAllContactsForList(activity, prefs);
            //for all contacts (if other param, syncronize only these without photo)
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            for (Contact contact : contacts) {
                // With option 0, every contact is processed. With option 1, only contacts without
                // a stored photo file are processed.
                if ((option != 1 || contact == null || contact.getFilename() == null || contact.getFilename().equals("null"))) {
                    // get and decode photo
                    Uri uri = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
                    InputStream stream;
                    // From API 14 the overload that asks for the high-resolution photo is used.
                    // Older systems use the thumbnail form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        stream = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri, true);
                    } else {
                        stream = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);
                    }
                    // A contact without a photo gives a null stream, the decoded bitmap is null,
                    // and that contact is skipped below.
                    Bitmap bm = BitmapFactory.decodeStream(stream);
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                    // scaling
                    if (bm != null) {

                        // The larger of the two ratios is used so the scaled photo covers the
                        // screen in both directions. For a 1080x1920 screen and a 480x480 photo,
                        // the ratios are 4.0 and 2.25, so scale is 4.0.
                        float scale_heigth = (float) height / (float) bm.getHeight();
                        float scale_width = (float) width / (float) bm.getWidth();
                        float scale = scale_width;
                        if (scale_heigth > scale_width) {
                            scale = scale_heigth;
                        }
                        try {

                            // asigning photo to contact
                            java.lang.ref.WeakReference<Bitmap> bm_temp = new java.lang.ref.WeakReference<>(Bitmap.createScaledBitmap(bm, (int) ((float) bm.getWidth() * scale) + 5, (int) ((float) bm.getHeight() * scale) + 5, true));
                            // Crops a screen-sized area, centered horizontally and starting at the
                            // top. In the example, the x offset is (1925-1080)/2 = 422, and a
                            // 1080x1920 area is taken.
                            contact.setPhoto(new java.lang.ref.WeakReference<>(Bitmap.createBitmap(bm_temp.get(), (bm_temp.get().getWidth() - width) / 2, 0, width, height)), SocialTypeEnum.None);
                            // Each contact is saved as soon as its photo is set. A failure in
                            // scaling, cropping or saving skips only that contact.
                            contact.saveContact(activity);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Dismissing fails if the activity window is already gone, so the exception is
                // ignored.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * ASYNC TASK - refresh resources in whole application (styles, buttons, backround image)
     */
    private class UpdateTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private Activity activity;

        public UpdateTask(Activity activity) {
            this.activity = activity;
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.home_setting_updating));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... urls) {
            // The resets run off the main thread while the undismissable progress dialog blocks
            // the screen.
            ThemesHelper.resetResources(activity);
            ThemesHelper.addWhiteIcs(activity);

            if (PrefHelper.getApplicationState()) {
                // A true application state turns on both the incoming and outgoing call screens,
                // and a false state turns both off.
                prefs.edit().putBoolean("incoming_call_screen_state", true).commit();
                prefs.edit().putBoolean("outgoing_call_screen_state", true).commit();
            } else {
                prefs.edit().putBoolean("incoming_call_screen_state", false).commit();
                prefs.edit().putBoolean("outgoing_call_screen_state", false).commit();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Setting listReload before refreshList makes the loader restart, so the list reflects
            // the refreshed resources.
            listReload = true;
            refreshList();
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
