/*
 * Hosts the app's three tabs and, before building them, runs one-time setup steps keyed on boolean
 * flags in the default shared preferences. On a first launch a background task copies the IDs of
 * visible contacts that have phone numbers into the app's own provider with default column values.
 * It then matches photo files on external storage to those contacts and deletes the files it
 * cannot match. ContentObserverService is started when that task ends, or directly on later
 * launches when it is not running. Style resources are set up on a fresh install, or reset once
 * where update_function_159 is still unset, each on its own background task.
 */
package com.cyvalor.screencaller.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.TabHost;

import com.cyvalor.screencaller.Background.ContentObserverService;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.cyvalor.screencaller.Varibles;

import java.io.File;
import java.util.ArrayList;

/**
 * Class launches when user start the application. Here is handled start of 
 * background service ContentObserverService and preparing listener 
 * for changes in the Contacts database.
 *
 */
public class HomeTabActivity extends TabActivity {
	
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.hometab);
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
		// first_run defaults to true, so a missing key counts as a first launch. It is committed
		// as false right after the task starts, not when it finishes, so any later launch takes
		// the else branch even if setup was interrupted.
		if(prefs.getBoolean("first_run", true)){
    		// FirstRun starts ContentObserverService itself in onPostExecute, so on a first launch
    		// the service starts only after the provider has been filled.
    		new FirstRun(this).execute();
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("first_run", false);
    		editor.commit();
    	}
    	else if(!Varibles.isMyServiceRunning("com.cyvalor.screencaller.Background.ContentObserverService", this)){ // Check is ContentObserverService is running. If not then start it
    		Intent startServiceIntent = new Intent(this,ContentObserverService.class);
            startService(startServiceIntent);
    	}
		
    	// A fresh install also marks update_function_159 as done, so the reset branch never runs
    	// on top of a new setup. The reset runs once, only on installs where set_up_styles is
    	// already false but update_function_159 was never written.
    	if(prefs.getBoolean("set_up_styles", true)){
    		new SetUpStylesTask(this).execute();
    		prefs.edit().putBoolean("set_up_styles", false).commit();
    		prefs.edit().putBoolean("update_function_159", false).commit();
    	}
    	else if(prefs.getBoolean("update_function_159", true)){
    		new ResetUpStylesTask(this).execute();
    		if(prefs.getBoolean(Constants.FULL_VERSION, false))prefs.edit().putBoolean("show_unknown_caller", true).commit();
    		prefs.edit().putBoolean("update_function_159", false).commit();
    	}
    	
    	// Cleared on every launch so that a flag left true by an interrupted sync does not make
    	// SettingsActivity ignore the Facebook row or skip updating its label.
    	prefs.edit().putBoolean("FB_synchro_on", false).commit();
	    
	    Resources res = getResources(); // Resource object to get Drawables
	    TabHost tabHost = getTabHost();  // The activity TabHost
	    TabHost.TabSpec spec;  // Resusable TabSpec for each tab
	    Intent intent;  // Reusable Intent for each tab

	    // First tab
	    intent = new Intent().setClass(this, SettingsActivity.class);
	    // Each tab hosts a whole activity through its Intent, and the same localized string serves
	    // as both the tab tag and the label.
	    spec = tabHost.newTabSpec(getString(R.string.home_tab_title_general)).setIndicator(getString(R.string.home_tab_title_general),
	                      res.getDrawable(R.drawable.ic_settings))
	                  .setContent(intent);
	    tabHost.addTab(spec);

	    // Second tab
	    intent = new Intent().setClass(this, ContactListActivity.class);
	    spec = tabHost.newTabSpec(getString(R.string.home_tab_title_contacts)).setIndicator(getString(R.string.home_tab_title_contacts),
	                      res.getDrawable(R.drawable.ic_contacts))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	    
	    // Third tab
	    intent = new Intent().setClass(this, CreditsActivity.class);
	    spec = tabHost.newTabSpec(getString(R.string.home_tab_title_about)).setIndicator(getString(R.string.home_tab_title_about),
	                      res.getDrawable(R.drawable.ic_about))
	                  .setContent(intent);
	    tabHost.addTab(spec);
	}
	
	
	/***
	 * 
	 * Populating database. Methods used below to fill application's database.
	 */
	
	private void PopulateContactList(){
   	    
		// Runs on FirstRun's background thread, so the provider queries and file deletes below
		// stay off the main thread.
		Log.i("BIG_CALLER_ID", "Populating contact list for first time!");
   		ArrayList<Contact> list = new ArrayList<Contact>();
   		
   		//Get data about Contacts
   		
   		ContentResolver cr = getContentResolver();
		// Contacts are kept only if they have at least one phone number and belong to a visible
		// group. An empty result leaves the list empty, and no rows are inserted.
		Cursor mainCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID,ContactsContract.Contacts.LOOKUP_KEY}, ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0 AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + ">0", null, null);
		
		if (mainCursor.getCount() > 0) {
		    while (mainCursor.moveToNext()) {
		        long contact_id = mainCursor.getLong(mainCursor.getColumnIndex(ContactsContract.Contacts._ID));
		        Contact contact = new Contact(contact_id);
		        list.add(contact);
		    }
		}
		
		Log.i("BIG_CALLER_ID", "Synchronizing: " + list.size() + " Contacts");

		mainCursor.close();
		
		//Populate database with contacts
		
		Log.i("BIG_CALLER_ID", "Adding default varibles for contacts");
		// Every contact gets one row whose defaults are strings ("false", "none", and the text
		// "null" for the path), not SQL nulls. An insert that throws is logged and skipped, so one
		// bad row does not stop the rest.
		for(int i=0;i<list.size();i++){
			ContentValues values = new ContentValues();
			values.put("_id", list.get(i).getId());
			values.put("photo_filepath", "null");
			values.put("photo_facebook", "false");
			values.put("can_display", "false");
			values.put("photo_manual", "false");
			values.put("connect_with_fb", "false");
			values.put("facebook_id", "none");
			values.put("facebook_photo_url", "none");
			try{
				getContentResolver().insert(ScreenCallerProvider.CONTENT_URI, values);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		list.clear();
		
		// After populating the database Application check in application's data directory for pictures. If it finds then matches pictures with contacts
		// If program find contact for the picture it make it as manual photo, otherwise the picture is deleted.
		
		Log.i("BIG_CALLER_ID", "Looking for old photos");
		// Names without an underscore, or whose part before the last underscore does not parse as
		// a long, are left on disk untouched.
		File sdCard = Environment.getExternalStorageDirectory();
		File directory = new File(PhotoHelper.getDiskPath(sdCard) + "/");
		boolean donterase;
		if(directory.exists()){
			String[] files = directory.list();
			for(int i=0;i<files.length;i++){
				String temp = files[i];
				donterase = true;
				if(temp.lastIndexOf("_") != -1){
					int index = temp.lastIndexOf("_");
					try{
						// For 42_555-123-4567.jpeg, index is 2 and the ID parses as 42. The number
						// part is 555-123-4567, because the final five characters, here .jpeg, are
						// dropped.
						long contact_id = Long.parseLong(temp.substring(0, index));
						Contact contact = new Contact(this, contact_id);
						// When no contact has this id, it has no numbers, so donterase stays true
						// and the photo is deleted.
						if(contact != null){
							for(int l=0;l<contact.getNumber().size();l++){
								// Both sides go through CutNumber, so the comparison is on the
								// last nine characters with hyphens removed. The first matching
								// number wins and ends the loop.
								if(CutNumber(contact.getNumber().get(l)).equals(CutNumber(temp.substring(index+1, temp.length()-5)))){
									Log.i("BIG_CALLER_ID", "Photo matched with contact: " + contact.getDisplayName());
									contact.setFilename(temp);
									contact.saveContact(this);
									// A matched photo counts as set by hand, so the sync "all without manually set photo" keeps it.
									ContentValues manual = new ContentValues();
									manual.put("photo_manual", "true");
									getContentResolver().update(ScreenCallerProvider.CONTENT_URI, manual, "_id = ?", new String[]{String.valueOf(contact_id)});
									donterase = false;
									break;
								}
							}
							if(donterase){
								Log.i("BIG_CALLER_ID", "Photo " + files[i] + " has no contact. Deleting");
								File file = new File(PhotoHelper.getDiskPath(sdCard) + "/" + files[i]);
								file.delete();
							}
						}
					}catch (NumberFormatException e) {
						e.printStackTrace();
					}catch(SecurityException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Log.i("BIG_CALLER_ID", "Application has been set up");
	}
	
	/**
	 * Removes hyphens only, then keeps the last nine characters, so a number with a country prefix
	 * compares equal to the same number without it. For example, +48-123-456-789 becomes
	 * +48123456789 and then 123456789. A string of nine characters or fewer is returned whole,
	 * with spaces and other symbols kept.
	 */
	private String CutNumber(String to_cut) {
		String temp = to_cut.replaceAll("-", "");
		if(temp.length() > 9)temp = temp.substring(temp.length()-9);
		return temp;
	}
	
	/***
	 * 
	 * Private classes and threads used to hide proccess of setting up application from user.
	 * 
	 */
	
	private class FirstRun extends AsyncTask<Void, Void, Void>{

        private Context context;
        private ProgressDialog dialog;

        public FirstRun(Context context){
            this.context = context;
            dialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute(){
            // Shown before doInBackground starts and not cancelable, so the tabs cannot be used
            // until setup finishes.
            dialog.setMessage(getString(R.string.home_setting_up_app));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... urls){
        	PopulateContactList();
			return null;
		}
        
		@Override
        protected void onProgressUpdate(Void... progress){
			
        }

        @Override
        protected void onPostExecute(Void result){
        	// Errors from dismissing, such as when the activity window is already gone, are
        	// ignored so that the service check below still runs.
        	try{
				if(dialog.isShowing()){
                    dialog.dismiss();
                }
			}catch (Exception e) {
			}
			
			if(!Varibles.isMyServiceRunning("com.cyvalor.screencaller.Background.ContentObserverService", context)){
        		Intent startServiceIntent = new Intent(HomeTabActivity.this,ContentObserverService.class);
                startService(startServiceIntent);
        	}
        }
    }
	
private class SetUpStylesTask extends AsyncTask<Void, Void, Void>{
	
	private Activity activity;
	
	public SetUpStylesTask(Activity activity){
		this.activity = activity;
	}

	@Override
    protected Void doInBackground(Void... urls){
		// Runs with no progress dialog, and nothing waits for it, so the tabs are usable while
		// styles are prepared.
		ThemesHelper.setUpStyles(activity);
		return null;
	}
}

/**
 * Resets the built-in styles' resources for installs upgrading past the "update_function_159" flag.
 */
private class ResetUpStylesTask extends AsyncTask<Void, Void, Void>{
	
	private Activity activity;
	
	public ResetUpStylesTask(Activity activity){
		this.activity = activity;
	}

	@Override
    protected Void doInBackground(Void... urls){
		// Like SetUpStylesTask, this work runs off the main thread and nothing waits for it to
		// finish.
		ThemesHelper.resetResources(activity);
		return null;
	}
}

}
