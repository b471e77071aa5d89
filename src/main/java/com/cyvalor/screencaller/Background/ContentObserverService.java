/*
 * Keeps the app's own contact table, reached through ScreenCallerProvider, in step with the
 * phone's contacts. onCreate registers an observer on the raw contacts URI, including its
 * descendants. Each change notification runs UpdateContactList, which inserts default rows for
 * phone contacts that have a number and are not yet stored, then deletes stored rows whose ids no
 * longer exist in the phone. onDestroy unregisters the same observer instance, so the field must
 * still hold it at that point.
 */
package com.cyvalor.screencaller.Background;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.Varibles;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;

import java.util.ArrayList;

public class ContentObserverService extends IntentService {


	/**
	 * Set in onCreate and read in onDestroy to unregister it.
	 */
	ContactsObserver contentObserver;

    public ContentObserverService() {
        super("ContentObserverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contentObserver = new ContactsObserver();
        this.getApplicationContext().getContentResolver()
                .registerContentObserver(
                        ContactsContract.RawContacts.CONTENT_URI, true,
                        contentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentObserver != null) {
            this.getApplicationContext().getContentResolver()
                    .unregisterContentObserver(contentObserver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning START_STICKY without calling super means intents are not queued to
        // onHandleIntent. The service only stays alive so the observer remains registered.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inner class to the service, that extends contentObserver.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver() {
            // A null Handler means onChange is called directly on the thread that delivers the
            // notification, so the whole database sync runs there.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            UpdateContactList();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    private void UpdateContactList() {
	
    	Log.i(Varibles.LOG_NAME, "Starting update proccess because contact list changed");
		
		ContentResolver cr = getContentResolver();
		// Ids of phone contacts that have no row in the app table yet, collected before any insert
		// happens.
		ArrayList<Contact> addable = new ArrayList<Contact>();
		
		String updatable = "";
		
		SharedPreferences prefs 	= PreferenceManager.getDefaultSharedPreferences(this);
		
		Log.i(Varibles.LOG_NAME, "Getting application contacts");
		Cursor cursor 	= cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "_id" } , null, null, null);

		while(cursor.moveToNext()){
			
			updatable += "'" + cursor.getString(cursor.getColumnIndex("_id")) + "',";
		}
		
		cursor.deactivate();
		cursor.close();
		
		// An empty result stays an empty string, because only lists with at least one quoted id
		// are longer than 2 characters.
		if(updatable.length() > 2)
			updatable = updatable.substring(0, updatable.length() - 1);
		
		Log.i(Varibles.LOG_NAME, "Application contact ids: " + updatable);
		
		Log.i(Varibles.LOG_NAME, "Getting phone contacts to update");
		// Selects visible phone contacts that have a number and whose _ID is not already a row in
		// the app table.
		cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0 AND " + ContactsContract.Contacts._ID +" NOT IN ( " + updatable + " ) AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + ">0", null, null);
		/***
		 * taking contact list
		 */
		if(cursor.getCount() > 0) {
			
			while (cursor.moveToNext()) {
	
				Contact contact = new Contact(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
				
				Log.i(Varibles.LOG_NAME, "Contact ID to update: " + contact.getId());
				
				addable.add(contact);
			}
		}
		cursor.deactivate();
		cursor.close();
		
		Log.i(Varibles.LOG_NAME, "Adding default varibles for contacts");
		for(int i = 0; i < addable.size(); i++) {

			ContentValues content 	= new ContentValues();

			// The app row reuses the phone contact _ID as its own _id. The final NOT IN delete
			// relies on both tables sharing these keys.
			content.put("_id", addable.get(i).getId());

			// The defaults are stored as text markers such as "null", "false" and "none", not as
			// SQL nulls or numbers, so readers must compare strings.
			content.put("photo_filepath", "null");

			content.put("photo_facebook",	"false");

			// can_display starts "true" only when the full-version preference is set, and it
			// defaults to "false" when the preference is absent.
			if(prefs.getBoolean(Constants.FULL_VERSION , false))
				content.put("can_display", "true");
			else
				content.put("can_display", "false");

			content.put("photo_manual"	, 	"false");

			content.put("connect_with_fb", "false");

			content.put("facebook_id"	, 	"none");

			content.put("facebook_photo_url"	, 	"none");

			this.getContentResolver().insert(ScreenCallerProvider.CONTENT_URI, content);

		}
		
		updatable = "";
		// This second pass takes every phone contact without filters, so app rows stay as long as
		// their contact exists, even if it has no number.
		cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }  , null, null, null);
		
		if(cursor.getCount() > 0) {
			
			while(cursor.moveToNext()) {
			
				updatable = updatable + "'" + cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)) + "',";
			}
		}
		
		cursor.deactivate();
		cursor.close();
		
		if(updatable.length() > 2) {
			updatable = updatable.substring(0, updatable.length() - 1);
		}
		
		Log.i(Varibles.LOG_NAME, "Deleting contacts from application which are not in phone.");
		Log.i(Varibles.LOG_NAME, "Contacts Ids in phone: " + updatable );
		// Removes app rows whose _id is not among the current phone contact ids. The return value
		// is the number of rows removed.
		int deleted = cr.delete(ScreenCallerProvider.CONTENT_URI, "_id NOT IN ( " + updatable + " )", null);
		Log.i(Varibles.LOG_NAME, "Rows Deleted: " + deleted);
	}    
}
