/*
 * Runs a background sync that links the app's stored contacts to the user's Facebook friends and
 * saves a screen-sized copy of each linked friend's profile picture. onHandleIntent sets the
 * FB_synchro_on preference and broadcasts FB_SYNCHRO before and after ConnectAll, then records the
 * sync time. ConnectAll loads the contacts chosen by the FB_sync_opt preference into mlist,
 * fetches friends into mfacefriendlist, pairs them by fuzzy name match, then finds each paired
 * friend's profile photo and downloads, scales and crops it to the screen. The two lists are
 * instance state shared by these steps, so the steps must run in that order.
 */
package com.cyvalor.screencaller.Background;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.facebook.android.Facebook;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.ConnectionHelper;
import com.cyvalor.screencaller.Varibles;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConectionService extends IntentService {
	
	/**
	 * Copied from Varibles at the start of ConnectAll; downloadAndResizePhoto uses them as the
	 * scale and crop target.
	 */
	int screen_heigth;
	int screen_width;
	/**
	 * The access token is set from preferences in ConnectAll before any request is made.
	 */
	Facebook facebook= new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * Filled by populateListToSynchronize, then narrowed by matchContacts to contacts that hold a
	 * Facebook id.
	 */
	ArrayList<Contact> mlist = new ArrayList<Contact>();
	/**
	 * Holds friends from the friend list plus entries for contacts that were already linked; a
	 * database_id of 0 marks a friend not paired with any contact.
	 */
	ArrayList<Friend> mfacefriendlist = new ArrayList<Friend>();
	
	/**
	 * Each step refills the shared lists, so the order below matters. An empty friend list, which
	 * is also what a failed friend request leaves, ends the run before matching, so even
	 * already-linked contacts get no photo refresh.
	 */
	public void ConnectAll(){
		Log.i("BIG_CALLER_ID","Starting sync proccess");
		
		//Pobranie szerokofci i wysokosci ekranu
		screen_heigth = Varibles.screen_heigth;
		screen_width = Varibles.screen_width;
		Log.i("BIG_CALLER_ID","Screen heigth: "+screen_heigth+" width: "+screen_width);
		//Pobranie tokenu uzytkownika fb
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		facebook.setAccessToken(prefs.getString("access_token", null));
		//Pobranie kontekstu centralnej klasy
		Contact.setContext(getBaseContext());
		//Pobranie listy Contact do zsynchronizowania
		Log.i("BIG_CALLER_ID","Getting contacts list for sync");
		populateListToSynchronize();
		if(mlist.size()==0) return;
		Log.i("BIG_CALLER_ID",mlist.size()+" choosen contacts for sync");
		//Pobranie listy znajomych z fb
		Log.i("BIG_CALLER_ID","Getting friend list for sync");
		getFriendList();
		if(mfacefriendlist.size()==0) return;
		Log.i("BIG_CALLER_ID",mfacefriendlist.size()+" friends on facebook for sync");
		//Przyporzadkowanie zlementów z listy znajomych z fb do konkatków
		matchContacts();
		//Usunięcie niepodpinkowanych konkatków
		ArrayList<Friend> temp = new ArrayList<Friend>();

		// Keeps only paired friends: those matched by name and those added in matchContacts for
		// already-linked contacts.
		for(int j=0;j<mfacefriendlist.size();++j){
			if(mfacefriendlist.get(j).getDatabase_id()!=0) temp.add(mfacefriendlist.get(j));
		}
		mfacefriendlist.clear();
		mfacefriendlist.addAll(temp);
		Log.i("BIG_CALLER_ID",mfacefriendlist.size()+" contacts will be sync with FB");
		//Rozpoczęcie pobierania i ścigania zdjęć
		for(int i=0;i<mfacefriendlist.size();++i){
			
		if(mfacefriendlist.get(i).getDatabase_id()==0) continue;
		
		//Pobranie linków do zdjęć
		if(getFacebookProfilePhotos(mfacefriendlist.get(i))==null){
			Log.i("BIG_CALLER_ID","Error while looking for profile picture");
			Contact contact_temp = new Contact(this, mfacefriendlist.get(i).getDatabase_id());
			//Jeśli dla znajomego wystąpił w jakictolwiek bład nie przerywaj pozostałych
	    	if(contact_temp!=null){
	    		// The stored "ERROR" URL differs from any real photo URL, so the up-to-date check
	    		// in downloadAndResizePhoto lets the next sync retry this contact.
	    		contact_temp.setFacebookPhotoUrl("ERROR");
	    		contact_temp.saveContact(this);
	    	}
		}
		
		//Pobieranie i przycinanie i ysylanie ziedjęc  ziedjęcia
	    if(!mfacefriendlist.get(i).getFacebook_photo_url().equals("none") && !mfacefriendlist.get(i).getFacebook_photo_url().equals("ERROR")){
	    	downloadAndResizePhoto(mfacefriendlist.get(i));
	    }
		}
	}
	
	/**
	 * Builds one Contact per provider row. The name comes from the system contact with the same
	 * _id, split at its last space, and the Facebook fields come from the provider row.
	 */
	private void populateListToSynchronize(){
		mlist.clear();
		String dis_name = ContactsContract.Data.DISPLAY_NAME;
		Contact contact;//Tworzonny contact
		ContentResolver cr = getContentResolver();
		Cursor contactRows = null;
		// pobieranie kontaktow w zaleznosci od ustawien
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any value other than ALL, CHOSEN or ALLWITHOUTMANUAL leaves contactRows null, and the
		// getCount call below then throws.
		if(prefs.getString("FB_sync_opt", "ALL").equals("ALL")){
			contactRows = cr.query(ScreenCallerProvider.CONTENT_URI, null,null, null, null);
		}else if(prefs.getString("FB_sync_opt", "ALL").equals("CHOSEN")){
			// Flags are stored as the text "true" or "false", as updateField writes them, so the
			// filter compares against the string.
			contactRows = cr.query(ScreenCallerProvider.CONTENT_URI, null, "connect_with_fb = 'true'", null, null);
		}else if(prefs.getString("FB_sync_opt", "ALL").equals("ALLWITHOUTMANUAL")){
			contactRows = cr.query(ScreenCallerProvider.CONTENT_URI, null,"photo_manual = 'false'", null, null);
		}
		
			int position = 0;
			// Walks the rows by explicit position; position is advanced at the end of each pass.
			if(contactRows.getCount()>0){
				while (contactRows.moveToPosition(position) ) {
					// Tworzenie Tymczasowego Contact
					contact = new Contact(this, contactRows.getLong(contactRows.getColumnIndex("_id")));
					//Wypełnianie contactu
					Cursor phones = cr.query(ContactsContract.Contacts.CONTENT_URI,new String[]{dis_name}, ContactsContract.Contacts.HAS_PHONE_NUMBER+">0 AND "+ContactsContract.Contacts._ID+" = '"+contact.getId()+"'", null, null);
					if(phones != null) {
						if(phones.getCount()>0) {
							while (phones.moveToNext()) {
								String displayName = phones.getString(phones.getColumnIndex(dis_name));
								String a,b;
								// "Ann Lee Smith" gives first name "Ann Lee" and family name
								// "Smith"; a one-word name becomes the family name with an empty
								// first name.
								int last_space = displayName.lastIndexOf(" ");
								if(last_space == -1){
									contact.setFirstName("");
									contact.setFamilyName(displayName);
								}else{
									contact.setFirstName(displayName.substring(0,last_space));
									contact.setFamilyName(displayName.substring(last_space+1));
								}
								// In family order the example shows as "Smith Ann Lee"; trim drops
								// the leading space when the first name is empty.
								if(prefs.getString("contact_list_order", "family").equals("family")){
									a=contact.getFamilyName();
									b = contact.getFirstName();
									contact.setDisplayName((a+" "+b).trim());
								}else{
									a=contact.getFirstName();
									b = contact.getFamilyName();
									contact.setDisplayName((a+" "+b).trim());
								}

							}
						}
						phones.close();
					}
					// Wypełnianie contactu cz.2 (zamiana hashset na String
					Cursor screen_caller = cr.query(ScreenCallerProvider.CONTENT_URI,null, "_id= '"+contact.getId()+"'", null, null);
					if(screen_caller.moveToFirst()){
						contact.setCanDisplay(screen_caller.getString(screen_caller.getColumnIndex("can_display")));
						contact.setFilename(screen_caller.getString(screen_caller.getColumnIndex("photo_filepath")));
						contact.setFacebookId(screen_caller.getString(screen_caller.getColumnIndex("facebook_id")));
						// Rows the current screens insert have no facebook_id: no link yet, as "none".
						if(contact.getFacebookId()==null) contact.setFacebookId("none");
						// Later compared with the newly found URL in downloadAndResizePhoto to
						// skip photos that have not changed.
						contact.setFacebookPhotoUrl(screen_caller.getString(screen_caller.getColumnIndex("facebook_photo_url")));
	            	}
					
					screen_caller.close();
					position++;
					mlist.add(contact);
					
				}
			}
			contactRows.close();
	}
	
	/**
	 * Reads the id and name of each entry in the response's data array. A failure is printed, and
	 * the list keeps whatever was added before it.
	 */
	private void getFriendList(){
		try {
			mfacefriendlist.clear();
			JSONObject response = new JSONObject(facebook.request("me/friends"));
			JSONArray array = new JSONArray(response.getString("data"));
			Friend friend_temp;
			for(int i=0;i<array.length();i++){
				JSONObject json_data = array.getJSONObject(i);
				friend_temp = new Friend();
				friend_temp.setFacebook_id(json_data.getString("id"));
				friend_temp.setName(json_data.getString("name"));
				mfacefriendlist.add(friend_temp);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * A contact that already holds a Facebook id gets a Friend entry with its database id and no
	 * name check. Any other contact is paired with the first unpaired friend whose family and
	 * first names both pass CompareTwoStrings, and the link is saved. Contacts left unlinked are
	 * saved as ERROR and dropped from mlist.
	 */
	private void matchContacts(){
		//Sczytanie znajomych juz powiązanych
		for(int i=0;i<mlist.size();++i){
			// Entries appended here for linked contacts have a nonzero database_id, so the search
			// below skips them.
			if(mlist.get(i).getFacebookId().equals("none")||mlist.get(i).getFacebookId().equals("ERROR")){
				Log.i("BIG_CALLER_ID","Trying to match "+mlist.get(i).getDisplayName());
			}else{
				Log.i("BIG_CALLER_ID","Contact "+mlist.get(i).getDisplayName()+" already matched");
				Friend friend_temp = new Friend();
				friend_temp.setDatabase_id(mlist.get(i).getId());
				friend_temp.setFacebook_id(mlist.get(i).getFacebookId());
				mfacefriendlist.add(friend_temp);
				continue;
			}
			String fri_name,fri_family;
			friendSearch:{
			for(int j=0;j<mfacefriendlist.size();++j){
				// Skipping friends that are already paired means one friend is linked to at most
				// one contact.
				if(mfacefriendlist.get(j).getDatabase_id()!=0) continue;
				// A friend name without a space cannot be split, so that friend is never matched
				// by name.
				int position = mfacefriendlist.get(j).getName().toLowerCase().lastIndexOf(" ");
				if(position==-1) continue;
				fri_name = mfacefriendlist.get(j).getName().toLowerCase().substring(0,position);
				fri_family = mfacefriendlist.get(j).getName().toLowerCase().substring(position+1);
			if(CompareTwoStrings(fri_family,mlist.get(i).getFamilyName().toLowerCase())){
				Log.i("BIG_CALLER_ID","Family name matched");
				if(CompareTwoStrings(fri_name,mlist.get(i).getFirstName().toLowerCase()))
				{
					Log.i("BIG_CALLER_ID","First name matched");
					mlist.get(i).setFacebookId(mfacefriendlist.get(j).getFacebook_id());
					mfacefriendlist.get(j).setDatabase_id(mlist.get(i).getId());
					mlist.get(i).saveContact(this);
					// The labelled break stops the search at the first matching friend.
					break friendSearch;
				}
			}
			}
			}
		}	

		//Usunięcie kontaktów bez powiązania z fb
		ArrayList<Contact> temp_list = new ArrayList<Contact>();
		for(int i=0;i<mlist.size();++i){
			if(mlist.get(i).getFacebookId().equals("none")||mlist.get(i).getFacebookId().equals("ERROR")){
				// "none" is turned into "ERROR". Both values are treated alike at the top of this
				// method, so the contact is tried again on the next run.
				mlist.get(i).setFacebookId("ERROR");
				mlist.get(i).saveContact(this);
			}else{
				temp_list.add(mlist.get(i));
			}
		}
		mlist.clear();
		mlist.addAll(temp_list);
	}

	
	/**
	 * Strings of different length never match; otherwise equal characters at the same positions
	 * are counted. Lengths 1 to 4 allow one mismatch, 5 to 10 allow two, above 10 allow four.
	 * "smith" against "smyth" gives 4 of 5, and 0.8 ≥ 0.6 matches. Two empty strings give 0/0,
	 * NaN, so they do not match.
	 */
	private boolean CompareTwoStrings(String first,String second){
		int i,count=0;
		if(first.length()==second.length()){
			for(i=0;i<first.length();++i){
				if(first.charAt(i)==second.charAt(i)) count++;
			}
			if(first.length()<5){
				return (float)count/first.length()>=(1.0-1.0f/first.length());
			}else if(first.length()>10){			
				return (float)count/first.length()>=(1.0-4.0f/first.length());
			}else if(first.length()>4){
				return (float)count/first.length()>=(1.0-2.0f/first.length());
			}else{
				return false;
			}	
		}else{
			return false;
		}
	}

	/**
	 * Pages through the friend's albums until one has type "profile". It then takes the photo
	 * whose position is "1" and stores the width, height and source of its first image entry on
	 * the friend. Returns null when nothing is found or a request or parse fails.
	 */
	private Friend getFacebookProfilePhotos(Friend friend) {
		try {
			Log.i("BIG_CALLER_ID","Looking for profile picture of: "+friend.getFacebook_id());
			JSONObject albums = new JSONObject(facebook.request(friend.getFacebook_id()+"/albums"));
			
			while(true){
			JSONArray album_array = new JSONArray(albums.getString("data"));
			JSONObject album_temp;
			for(int i=0;i<album_array.length();++i){
				album_temp = album_array.getJSONObject(i);
				if(album_temp.getString("type").equals("profile")){
					//Pobranie zdjec profilowych
					JSONObject photos = new JSONObject(facebook.request(album_temp.getString("id")+"/photos"));
					JSONArray photo_array = new JSONArray(photos.getString("data"));
					for(int j=0;j<photo_array.length();++j){
						album_temp = photo_array.getJSONObject(j);
						if(album_temp.getString("position").equals("1")){
							//Pobranie linku do zdjecia
							Log.i("BIG_CALLER_ID","Profile picture found");
							JSONArray images_array = new JSONArray(album_temp.getString("images"));
							album_temp = images_array.getJSONObject(0);
							friend.setImage_heigth(album_temp.getInt("height"));
							friend.setImage_width(album_temp.getInt("width"));
							friend.setFacebook_photo_url(album_temp.getString("source"));
							return friend;
						}
							
					}
				}
				// Ends the search with null when the object last held in album_temp has no name
				// field. That object is the album, or the last photo after a profile album's
				// photos were scanned.
				if(!album_temp.has("name")){
					Log.i("BIG_CALLER_ID","Failed while looking for profile picture");
					return null;
				}
			}
			if(!albums.has("paging")) return null;
			String nextUrl = new JSONObject(albums.getString("paging")).getString("next");
			Bundle until = new Bundle();
			// The next page is requested on the same albums path, with an until parameter made of
			// the last ten characters of the paging URL.
			until.putString("until",nextUrl.substring(nextUrl.length()-10));
			albums = new JSONObject(facebook.request(friend.getFacebook_id()+"/albums",until));			
			}
			
		} catch (MalformedURLException e) {
			Log.i("BIG_CALLER_ID","URL exeception");
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("BIG_CALLER_ID","IO execption");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.i("BIG_CALLER_ID","JSON execption");
			e.printStackTrace();
		}
	    return null;
	}
	
	/**
	 * Skips photos whose URL is already stored. It rejects photos that are not larger than half
	 * the screen on both sides, then scales the photo to cover the screen and crops the excess
	 * equally from both ends. Any failure stores ERROR and sets photo_facebook to false.
	 */
	private void downloadAndResizePhoto(Friend friend){
		Log.i("BIG_CALLER_ID","Downloading photo for:"+friend.getFacebook_id());
		Contact contactCheck = new Contact(this, friend.getDatabase_id());
		if(contactCheck!=null&&friend.getFacebook_photo_url().equals(contactCheck.getFacebookPhotoUrl())){
			Log.i("BIG_CALLER_ID","Photo up to date. Leaving");
			return;
		}

		try {
			float scale_width,scale_heigth,scale;
			//Sprawdzenie skali zdjecia
			scale_width = (float)friend.getImage_width()/this.screen_width;
			scale_heigth = (float)friend.getImage_heigth()/this.screen_heigth;
			if(scale_heigth<scale_width) scale = scale_heigth;
			else scale = scale_width;
			Log.i("BIG_CALLER_ID","Checking quality");
			//Sprawdzenie czy fotografia jest wystarczajaco dobra
			Log.i("BIG_CALLER_ID","Photo width:"+friend.getImage_width()+" heigth:"+friend.getImage_heigth());
			// On a 480x800 screen a photo needs width above 240 and height above 400.
			if(!(friend.getImage_width()>this.screen_width/2&&friend.getImage_heigth()>this.screen_heigth/2)){
				Log.i("BIG_CALLER_ID","Quality too low. Leaving");
				Contact contact_err = new Contact(this, friend.getDatabase_id());
		    		contact_err.setFacebookPhotoUrl("ERROR");
		    		updateField(contact_err.getId(), "photo_facebook", "false");
		    		contact_err.saveContact(this);
				return;
			}
			else{
				//Scezytanie fotografi
				Log.i("BIG_CALLER_ID","Downloading photo");
				InputStream is = ConnectionHelper.getBitmapFromURL(friend.getFacebook_photo_url());
				// A missing stream is handled like any other IO failure by the catch below.
				if(is==null) throw new IOException("No photo at " + friend.getFacebook_photo_url());
				Bitmap bm = BitmapFactory.decodeStream(new ConnectionHelper.FlushedInputStream(is));
				is.close();
				if(bm==null){
					Log.i("BIG_CALLER_ID","Error while decoding stream");
					Contact contact_err = new Contact(this, friend.getDatabase_id());
		    		contact_err.setFacebookPhotoUrl("ERROR");
		    		updateField(contact_err.getId(), "photo_facebook", "false");
		    		contact_err.saveContact(this);
					return;
				}
				Log.i("BIG_CALLER_ID","Successful download");
				Bitmap temp_bm = Bitmap.createScaledBitmap(bm, (int)(friend.getImage_width()/scale)+5,(int) (friend.getImage_heigth()/scale)+5, true);
                // Aspect ratios more than 5% wider than the screen are cropped horizontally, and
                // those more than 5% taller are cropped vertically; ratios within the band are
                // kept as scaled. In the example, 1.33 > 0.63, so the crop starts at x =
                // (1071-480)/2 = 295 and keeps 480 by 805.
                if((float)friend.getImage_width()/friend.getImage_heigth()>(float)screen_width/screen_heigth*1.05){
               	 Log.i("BIG_CALLER_ID","Resizing horizontally");
               	 bm.recycle();
               	 bm = Bitmap.createBitmap(temp_bm,(temp_bm.getWidth()-screen_width)/2, 0,screen_width,temp_bm.getHeight());
                }else if((float)friend.getImage_width()/friend.getImage_heigth()<(float)screen_width/screen_heigth*0.95){
               	 Log.i("BIG_CALLER_ID","Resizing verticly");
               	 bm.recycle();
               	 bm = Bitmap.createBitmap(temp_bm,0,(temp_bm.getHeight()-screen_heigth)/2,temp_bm.getWidth(),screen_heigth);
               	 }else bm = temp_bm;
               	  //Zapis faktycznie

				Log.i("BIG_CALLER_ID","Saving downloaded photo");
		    	Contact contact = new Contact(this, friend.getDatabase_id());
		    	contact.setFacebookId(friend.getFacebook_id());
	            contact.setFacebookPhotoUrl(friend.getFacebook_photo_url());
	            contact.setPhoto(new WeakReference<Bitmap>(bm), SocialTypeEnum.Facebook);
	            bm.recycle();
	            // Setting connect_with_fb to true also brings this contact into the CHOSEN sync
	            // option on later runs.
	            updateField(contact.getId(), "photo_facebook", "true");
	            updateField(contact.getId(), "connect_with_fb", "true");
	            contact.saveContact(this);
				}
		
		
		} catch (MalformedURLException e) {
			// Marks the failure the same way as the size check does, so the next sync retries the
			// photo.
			Contact contact_err = new Contact(this, friend.getDatabase_id());
    		contact_err.setFacebookPhotoUrl("ERROR");
    		updateField(contact_err.getId(), "photo_facebook", "false");
			Log.i("BIG_CALLER_ID","URL execption");
    		contact_err.saveContact(this);
			e.printStackTrace();
		} catch (IOException e) {
			Contact contact_err = new Contact(this, friend.getDatabase_id());
    		contact_err.setFacebookPhotoUrl("ERROR");
    		updateField(contact_err.getId(), "photo_facebook", "false");
			Log.i("BIG_CALLER_ID","IO execption");
    		contact_err.saveContact(this);
			e.printStackTrace();
		}
		

	}

	/** Writes a column of the oldest screens, which data.Contact does not carry, to the contact's row. */
	private void updateField(long id, String column, String value){
		// Values are written as strings, matching the string comparisons in the filters of
		// populateListToSynchronize.
		ContentValues values = new ContentValues();
		values.put(column, value);
		getContentResolver().update(ScreenCallerProvider.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(id) });
	}

    public FacebookConectionService(){
    	super("FacebookConectionService");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        //Informacja dla Aplikacji, zeby poweidziala ze synchronizacja trwoa
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	Intent brodcast = new Intent();
    	// commit writes synchronously, so the flag is stored before the broadcast is sent.
    	prefs.edit().putBoolean("FB_synchro_on", true).commit();
    	brodcast.setAction("FB_SYNCHRO");
    	// The broadcast carries no extras; the start and end broadcasts differ only in the
    	// FB_synchro_on value stored before each.
    	getBaseContext().sendBroadcast(brodcast);
    	//Glowna czesc serwisu
    	ConnectAll();
    	//Finito
    	prefs.edit().putBoolean("FB_synchro_on", false).commit();
    	brodcast.setAction("FB_SYNCHRO");
    	getBaseContext().sendBroadcast(brodcast);
    	// Stores the current time in milliseconds since the epoch, rounded down to whole seconds
    	// because the GMT string carries no milliseconds.
    	prefs.edit().putLong("last_facebook_sync", Date.parse(new Date().toGMTString())).commit();
        this.stopSelf();
    }

    /**
     * One entry per friend or already-linked contact; the photo URL and size stay at their
     * defaults until getFacebookProfilePhotos fills them.
     */
    private class Friend{
    	private String facebook_id="";
    	private String name="";
    	private long database_id = 0;
    	private String facebook_photo_url="";
    	private int image_width = 0;
    	private int image_heigth = 0;
    	
    	public void setFacebook_id(String facebook_id){
    		this.facebook_id = facebook_id;
    	}
    	public String getFacebook_id(){return this.facebook_id;}
    	public void setFacebook_photo_url(String facebook_photo_url){
    		this.facebook_photo_url = facebook_photo_url;
    	}
    	public String getFacebook_photo_url(){return this.facebook_photo_url;}
    	public void setImage_width(int image_width){
    		this.image_width = image_width;
    	}
    	public int getImage_width(){return this.image_width;}
    	public void setImage_heigth(int image_heigth){
    		this.image_heigth = image_heigth;
    	}
    	public int getImage_heigth(){return this.image_heigth;}
    	public void setName(String name){
    		this.name = name;
    	}
    	public String getName(){return this.name;}
    	public void setDatabase_id(long database_id){
    		this.database_id = database_id;
    	}
    	public long getDatabase_id(){return this.database_id;}
    	
    }

}
