package com.cyvalor.screencaller.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.adapters.ContactInfoAdapter;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ContactInfoItem;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.PhotoHelper;

import java.util.ArrayList;

/**
 * Profile of one contact (extra "id"): its big photo, name and info rows (display switch,
 * numbers, emails, addresses). The options menu changes the photo from the gallery, the address
 * book, the Google profile or a Facebook album.
 */
public class ContactProfileActivity extends Activity {
    private static final int MENU_GALLERY = 1;
    private static final int MENU_ADDRESS_BOOK = 2;
    private static final int MENU_GOOGLE = 3;
    private static final int MENU_FACEBOOK_ALBUMS = 4;

    long id;
    ImageView photo;
    TextView name;
    RecyclerView infoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_profile);
        // Without the extra the id is 0.
        id = getIntent().getLongExtra(Constants.EXTRA_ID, 0);

        photo = (ImageView) findViewById(R.id.contact_profile_photo);
        name = (TextView) findViewById(R.id.contact_profile_name);
        infoList = (RecyclerView) findViewById(R.id.contact_profile_info);
        // A RecyclerView lays out no rows until it has a layout manager.
        infoList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Loads the contact again on every return, so a photo saved by the pickers shows at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The pickers close themselves while this flag is set; the chain ends here.
        Constants.social_photo_choosed = false;

        // A new Contact is built on every resume, so changes made by the pickers are read again.
        Contact contact = new Contact(this, id);
        name.setText(contact.getDisplayName());
        PhotoHelper.loadPhoto(photo, this, "People://" + id, true, null);
        // getInfo reads through the static context.
        Contact.setContext(getApplicationContext());
        // getInfo's result is copied into a new list that only the adapter holds.
        infoList.setAdapter(new ContactInfoAdapter(this, new ArrayList<ContactInfoItem>(contact.getInfo())));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fourth argument fixes the display order; the item ids are the MENU_ constants.
        menu.add(0, MENU_GALLERY, 0, R.string.contact_profile_photo_gallery);
        menu.add(0, MENU_ADDRESS_BOOK, 1, R.string.contact_profile_photo_address_book);
        menu.add(0, MENU_GOOGLE, 2, R.string.contact_profile_photo_google);
        menu.add(0, MENU_FACEBOOK_ALBUMS, 3, R.string.contact_profile_photo_facebook_albums);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case MENU_GALLERY:
            case MENU_ADDRESS_BOOK:
                // Mode 1 crops a local picture: the gallery picker, or the address-book photo
                // when the url is "contactlist".
                intent = new Intent(this, ImageResizerActivity.class);
                intent.putExtra(Constants.EXTRA_MODE, 1);
                if (item.getItemId() == MENU_ADDRESS_BOOK) {
                    intent.putExtra(Constants.EXTRA_URL, "contactlist");
                }
                // The social type is passed by its enum name as a string.
                intent.putExtra(Constants.EXTRA_SOCIAL_TYPE, SocialTypeEnum.None.toString());
                break;
            case MENU_GOOGLE:
                // Mode 0: picking a person links the Google id and downloads the photo.
                intent = new Intent(this, SocialListActivity.class);
                intent.putExtra(Constants.EXTRA_MODE, 0);
                intent.putExtra(Constants.EXTRA_SOCIAL_TYPE, SocialTypeEnum.Google.toString());
                break;
            case MENU_FACEBOOK_ALBUMS:
                // The album list gets no mode or social type, only the contact id added below.
                intent = new Intent(this, FacebookAlbumListActivity.class);
                break;
            default:
                // Items this screen did not add go to the default handling.
                return super.onOptionsItemSelected(item);
        }
        // Every picker reached from this menu receives the contact id.
        intent.putExtra(Constants.EXTRA_ID, id);
        startActivity(intent);
        return true;
    }
}
