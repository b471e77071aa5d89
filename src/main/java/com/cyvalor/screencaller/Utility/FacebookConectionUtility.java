package com.cyvalor.screencaller.Utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.facebook.android.Facebook;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.ui.HomeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds contact lists from the local database and the Facebook friend list, matches them by email
 * and name, and downloads and crops profile photos for matched contacts.
 */
public class FacebookConectionUtility {

	//create and populate contact list from internal database, userd later for synchronization
	public static void populateListToSynchronize(Context context, ArrayList<Contact> mlist)
	{
		// The list is cleared first, so a cursor that is null or empty leaves the caller with an
		// empty list.
		mlist.clear();
		
		//set reload state so that user know that data needs reloading
		HomeActivity.listreload = true;
		Contact contact;
	    String dis_name = ContactsContract.Contacts.DISPLAY_NAME;
		Cursor managedCursor;
	    ContentResolver cr = context.getContentResolver();
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    //get cursor that contains all contacts that user wants to connect to Facebook
	    Cursor cursor;

	    //check if caller exlcuded contacs that already are connected with Facebook
	    if(prefs.getString("FB_sync_opt", "ALL").equals("ALL"))
	    {
	    	cursor = cr.query(ScreenCallerProvider.CONTENT_URI,
	    			null, null, null, null);
	    }
	    else
	    {
	    	// The condition compares against the text 'null', so only rows whose photo path holds
	    	// that exact string are picked, not rows where the column is SQL NULL.
	    	cursor = cr.query(ScreenCallerProvider.CONTENT_URI,
	    			null, "photo_filepath" + " = 'null'", null, null);
	    }      

	    //if cursor is usable start querying base for expanded data
	    if (cursor != null && cursor.getCount() > 0) {

	    	int position = 0;

	    	// Walks by explicit position; moveToPosition returns false past the last row, which
	    	// ends the loop.
	    	while(cursor.moveToPosition(position)) {

	    		//create new contact instance and save its id
	    		contact = new Contact(cursor.getLong(cursor.getColumnIndex("_id")));

				//get all names that belongs to given contact, use ID saved in Contact instance
				managedCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
						new String[] {  dis_name  }, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + ">0 AND " + ContactsContract.CommonDataKinds.Phone._ID
						+ " = '"+ contact.getId()+"'",
						null, null);

				if(managedCursor != null)
				{
					//if user has any numbers in db save them
					if(managedCursor.getCount() > 0)
					{
						// Every matching row overwrites the names, so when several rows come back
						// the last one wins.
						while(managedCursor.moveToNext())
						{
							String temp = managedCursor.getString(managedCursor.getColumnIndex(dis_name));
							if(temp != null)
							{
								// The split is at the last space, so "Anna Maria Nowak" gives
								// first name "Anna Maria" and family name "Nowak"; a name with no
								// space is stored entirely as the family name.
								int space = temp.lastIndexOf(" ");
								if(space == -1)
								{
									contact.setFirst_name("");
									contact.setFamily_name(temp);
								}
								else
								{
									contact.setFirst_name(temp.substring(0, space));
									contact.setFamily_name(temp.substring(space + 1));
								}
								// trim() removes the separator when one part is empty, so a
								// one-word name does not gain a leading or trailing space.
								if(prefs.getString("caller_field_ordering", "first").equals("family"))
									contact.setDisplay_name((contact.getFamily_name() + " " + contact.getFirst_name()).trim());
								else
									contact.setDisplay_name((contact.getFirst_name() + " " + contact.getFamily_name()).trim());
							}
							else
							{
								// A null display name still leaves empty strings rather than
								// nulls, so later equals and contains calls on these fields do not
								// throw.
								contact.setDisplay_name("");
								contact.setFirst_name("");
								contact.setFamily_name("");
							}
						}
					}
					managedCursor.close();
				}

				//get email address connected with current contact
				managedCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Email.DATA },
						ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Email.CONTACT_ID
						+ " = '" + contact.getId() + "'", null, null);

				if(managedCursor != null)
				{
					//if user has any email address save it
					if(managedCursor.getCount() > 0)
					{
						// Only the first email row is kept; any other addresses of the contact are
						// ignored.
						if(managedCursor.moveToFirst())
						{
							contact.setEmail(managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
						}
					}
					managedCursor.close();
				}

				//get additional datas from caller view database
				Cursor screenCursor = cr.query(ScreenCallerProvider.CONTENT_URI,
						null, "_id" + "= '" + contact.getId() + "'", null, null);
				// This cursor is used without a null check, unlike the ones above.
				if(screenCursor.moveToFirst())
				{
					contact.setCan_display(screenCursor.getString(screenCursor.getColumnIndex("can_display")));
					contact.setConnect_with_FB(screenCursor.getString(screenCursor.getColumnIndex("connect_with_fb")));
					contact.setFilename(screenCursor.getString(screenCursor.getColumnIndex("photo_filepath")));
					contact.setFacebook_photo(screenCursor.getString(screenCursor.getColumnIndex("photo_facebook")));
					contact.setManual_photo(screenCursor.getString(screenCursor.getColumnIndex("photo_manual")));
					contact.setFacebook_id(screenCursor.getString(screenCursor.getColumnIndex("facebook_id")));
					contact.setFacebook_photo_url(screenCursor.getString(screenCursor.getColumnIndex("facebook_photo_url")));
				}
				screenCursor.close();
				// The position must advance on every pass, otherwise the loop would revisit the
				// same row forever.
				position++;
				//after all of those query finished add filled contact to list
				mlist.add(contact);
	    	}
	    }
	    if (cursor != null)
	    	cursor.close();
	}

	//get list of friends from facebook's account
	public static void getFriendList(Context context, ArrayList<Friend> mfacefriendlist, Facebook facebook)
	{
		// Any network or JSON failure leaves the list holding only the friends parsed before the
		// failure.
		try {
			mfacefriendlist.clear();
			// request list of friends
			JSONObject facebook_response = new JSONObject(facebook.request("me/friends"));
			//get facebook's response in form of a JSONArray
			JSONArray friendlist = new JSONArray(facebook_response.getString("data"));
			//parse data into friend's list
			for (int i = 0; i<friendlist.length(); i++)
			{
				JSONObject json_data = friendlist.getJSONObject(i);
				Friend friend = new Friend();
				friend.setFacebook_id(json_data.getString("id"));
				friend.setName(json_data.getString("name"));
				// One extra Graph request is made per friend, so the time taken grows with the
				// size of the friend list.
				getFriendUserName(context, friend, facebook);
				mfacefriendlist.add(friend);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//get username of user froom a Facebook
	public static void getFriendUserName(Context context, Friend friend, Facebook facebook)
	{
		try {
			Bundle params = new Bundle();
			params.putCharSequence("fields", "username");
			//use special parameter to get users username from facebook
			JSONObject facebook_response = new JSONObject(facebook.request(friend.facebook_id, params));
			// getString throws when the response has no "username" key; the exception is caught
			// below and the username stays "".
			friend.setUsername(facebook_response.getString("username"));

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//algorhitm to compare lists, one list elements are in Contact objects in second in Friend objects
	public static void matchContacts(Context context, ArrayList<Contact> mlist, ArrayList<Friend> mfacefriendlist)
	{

		//loop thru contact lists and take every contact
		for(int i = 0 ; i < mlist.size() ; i++)
		{
			//try to match each contact that has no facebook id yet
			if(mlist.get(i).getFacebook_id().equals("none") ||
					mlist.get(i).getFacebook_id().equals("ERROR"))
			{
				// Only contacts whose Facebook id is "none" or "ERROR" are matched; any other
				// value is taken as an existing match.
				Log.i("BIG_CALLER_ID", "Trying to match "+mlist.get(i).getDisplay_name());
				//then for each of those contact take a loop thru rest of the list
				for(int j = 0 ; j < mfacefriendlist.size() ; j++)
				{
					//but only thru part that isnt saved in database yet
					if(mfacefriendlist.get(j).getDatabase_id()==0)
					{
						//first of all check if facebook and contact username match, if not then try to find match by matching name
						if( (mlist.get(i).getEmail().contains(mfacefriendlist.get(j).getUsername()))
								&& (!mlist.get(i).getEmail().equals(""))
								&& ((!mfacefriendlist.get(j).getUsername().equals("")))
								)
						{
							// An email match does not leave the inner loop, so later friends can
							// still overwrite this contact's Facebook id.
							Log.i("BIG_CALLER_ID", "Username matched");
							mlist.get(i).setFacebook_id(mfacefriendlist.get(j).getFacebook_id());
							mfacefriendlist.get(j).setDatabase_id(mlist.get(i).getId());
							mlist.get(i).SaveContact(context);
						}
						else
						{
							//get both facebook name and last name and browse them as well
							//browse until space in name
							int position = mfacefriendlist.get(j).getName().toLowerCase().lastIndexOf(" ");
							// A friend name with no space cannot be split and is never matched by
							// name.
							if(position != -1)
							{
								//save first and last name of user
								String fri_name = mfacefriendlist.get(j).getName().toLowerCase().substring(0, position);
								String fri_family = mfacefriendlist.get(j).getName().toLowerCase().substring(position + 1);
								//check if last name and facebook friend's last name match 
								if(CompareTwoStrings(fri_family, mlist.get(i).getFamily_name().toLowerCase()))
								{
									//if so check if first names matches too
									Log.i("BIG_CALLER_ID", "Family name matched");
									if(CompareTwoStrings(fri_name, mlist.get(i).getFirst_name().toLowerCase()) )
									{
										//if users names matches assume, that this is the same user
										Log.i("BIG_CALLER_ID", "First name matched");
										//set facebook id in database contact
										mlist.get(i).setFacebook_id(mfacefriendlist.get(j).getFacebook_id());
										//save database id of contact in retrive information from fb
										mfacefriendlist.get(j).setDatabase_id(mlist.get(i).getId());
										// The friend gets this contact's database id, so it is
										// skipped by the remaining contacts, and the break stops
										// the search for this contact.
										mlist.get(i).SaveContact(context);
										//stop second search second loop
										break;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// A Friend with only the ids is added so that already matched contacts also go
				// through the photo download step.
				Log.i("BIG_CALLER_ID", "Contact "+mlist.get(i).getDisplay_name()+" already matched");
				//if id is already present add this user tomfacebook list, it will be later used to download photos
				Friend friend = new Friend();
				friend.setDatabase_id(mlist.get(i).getId());
				friend.setFacebook_id(mlist.get(i).getFacebook_id());
				// The friend list grows while the outer loop runs over the contact list; only the
				// contact list's size bounds that loop.
				mfacefriendlist.add(friend);
			}
		}

		//list sparated to contain only those users that got their Facebook ID assigned
		ArrayList<Contact> temp_list = new ArrayList<Contact>();
		//rebuild list to contain only id of user that got their IDs assigned
		for(int i = 0 ; i < mlist.size() ; i++)
		{
			// Unmatched contacts are saved as "ERROR", which the matching loop treats the same as
			// "none" on the next run.
			if(!mlist.get(i).getFacebook_id().equals("none") && !mlist.get(i).getFacebook_id().equals("ERROR") )
				temp_list.add(mlist.get(i));

			else
			{
				mlist.get(i).setFacebook_id("ERROR");
				mlist.get(i).SaveContact(context);
			}
		}
		//clear old list of users
		mlist.clear();
		// Afterwards mlist holds only contacts that have a Facebook id.
		mlist.addAll(temp_list);
	}

	//use to correctly mach twoo names
	private static boolean CompareTwoStrings(String first, String second)
	{
		// Compares two strings of equal length position by position and allows a few mismatches
		// that depend on the length; different lengths never match.
		boolean result = false;
		int count = 0;

		//compare lenght to remove unnecessary calculations
		if(first.length() == second.length())
		{
			//compare both name char by char
			for(int i = 0 ; i < first.length() ; i++)
			{
				//if charts match increase count 
				if(first.charAt(i) == second.charAt(i))
				{
					count++;
				}
			}

			//allowed errros differs in case of short and lenghty names
			//short names may have only one mismatched character
			if(first.length() < 5)
			{
				// With length n below 5 this needs count/n >= 1 - 1/n, i.e. at most one mismatch:
				// "anna" against "anne" passes with 3 of 4. A length of 0 gives 0/0, which is NaN,
				// so the result is false.
				if(((float)count / first.length()) >= (1.0 - 1/(float)first.length()))
					result = true;
				else
					result = false;
			}
			//longer names may have up to four mismatched characters
			else if(first.length() > 10)
			{
				// Length above 10 allows four mismatches: with 12 characters at least 8 must
				// agree.
				if(((float)count / first.length()) >= (1.0 - 4/(float)first.length()))
					result = true;
				else
					result = false;
			}
			//other lenghts may have up to two mismatched characters
			else
			{
				// This branch covers lengths 5 to 10, so the check here always holds; two
				// mismatches are allowed, e.g. 6 of 8.
				if(first.length() > 4)
				{
					if(((float)count / first.length()) >= (1.0 - 2/(float)first.length()))
						result = true;
					else
						result = false;
				}
			}
		}
		// Float rounding can make an exact boundary ratio fall on either side.
		return result;
	}

	//Facebook profile photos
	public static Friend getFacebookProfilePhotos(Friend friend, Context context, Facebook facebook)
	{
		// Looks for the photo at position "1" in the profile album, follows album pages, and
		// returns the filled friend, or null on every failure.
		try {
			//get JSON response for user profile photo 
			//variable to keep count of how many next pages were requested
			int paggingChecking = 0;
			String temp;
			Log.i("BIG_CALLER_ID", "Looking for profile picture of: "+ friend.getFacebook_id());
			//request albums from passed user
			temp = facebook.request(friend.getFacebook_id()+"/albums");
			JSONObject facebook_response = new JSONObject(temp);
			//loop thru responded json array of albums
			while(true)
			{
				JSONArray albums = new JSONArray(facebook_response.getString("data"));
				for (int i = 0; i<albums.length();i++)
				{
					//get single album hash
					JSONObject json_data = albums.getJSONObject(i);
					//if current album is type == profile than request it
					if(json_data.getString("type").equals("profile"))
					{
						//true user pictures are in that album
						JSONObject photos_response = new JSONObject(facebook.request(json_data.getString("id")+"/photos"));
						//we will work with pictures inside of that album
						JSONArray photos = new JSONArray(photos_response.getString("data"));
						for (int j = 0; j<photos.length();j++)
						{
							//get single photo hash 
							json_data = photos.getJSONObject(j);
							//first profile photo of user shoud be at first position
							if(json_data.getString("position").equals("1"))
							{
								Log.i("BIG_CALLER_ID", "Profile picture found");
								//save data about profile photo to friend instance
								friend.setImage_heigth(json_data.getInt("height"));
								friend.setImage_width(json_data.getInt("width"));
								friend.setFacebook_photo_url(json_data.getString("source"));
								return friend;//success
							}
						}
					}
					//an entry without a name ends the search
					if(!json_data.has("name"))
					{
						Log.i("BIG_CALLER_ID", "Failed while looking for profile picture");
						return null;
					}
				}
				//no more pages to look thru, so get out 
				if(!facebook_response.has("paging"))
				{
					return null;
				}

				//give up after seven next pages
				if(paggingChecking > 6)
				{
					return null;
				}

				//request next page, the url without the Graph API host is used as request path
				paggingChecking++;
				// substring(27) cuts a fixed number of leading characters from the "next" URL and
				// keeps the rest as the request path; a host prefix of any other length gives a
				// wrong path.
				temp = facebook.request(new JSONObject(facebook_response.getString("paging")).getString("next").substring(27));
				facebook_response = new JSONObject(temp);
			}
		} catch (MalformedURLException e) {
			//returning error
			Log.i("BIG_CALLER_ID", "URL exeception");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			//returning error
			Log.i("BIG_CALLER_ID", "IO execption");
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			// returning error
			Log.i("BIG_CALLER_ID", "JSON execption");
			e.printStackTrace();
			return null;
		}
	}

	//get photo depending on friend contained data and save it for the contact
	public static void downloadAndResizePhoto(Friend friend, Context context, int screen_width, int screen_heigth)
	{
		//downloading photo
		Log.i("BIG_CALLER_ID", "Downloading photo for:" + friend.getFacebook_id());

		// A constructor never returns null, so the null checks on Contact in this method are
		// always true.
		Contact contactCheck = new Contact(context, friend.getDatabase_id());

		if(contactCheck!=null)
		{
			// An unchanged photo URL means the stored photo is current and no download is made.
			if(friend.getFacebook_photo_url().equals(contactCheck.getFacebook_photo_url()))
			{
				//profile photo alrady downloaded, no need to do it again
				Log.i("BIG_CALLER_ID", "Photo up to date. Leaving");
				return;
			}
		}
		try {

			//first get scale based on bitmap dimmensions, divide both in heigth and width by scale
			float scale_width = (float)friend.getImage_width()/(float)screen_width;
			float scale_heigth = (float)friend.getImage_heigth()/(float)screen_heigth;
			//use the smaller scale so the scaled bitmap covers the whole screen
			float scale;
			// Dividing both sides by the smaller ratio makes the result at least as large as the
			// screen in both directions, so cropping alone is enough to fill it.
			if(scale_heigth < scale_width)
				scale = scale_heigth;
			else
				scale = scale_width;

			Log.i("BIG_CALLER_ID", "Checking quality");
			Log.i("BIG_CALLER_ID", "Photo width:"+friend.getImage_width()+ " heigth:"+friend.getImage_heigth());
			Log.i("BIG_CALLER_ID", "Downloading photo");
			//use connection library to fetch the photo
			InputStream is = ConnectionUtility.fetchSecure(friend.getFacebook_photo_url());
			//use our little flush inputstream dude to bitmapfactory stream
			Bitmap bm = BitmapFactory.decodeStream(new ConnectionUtility.FlushedInputStream(is));
			is.close();


			// A stream that cannot be decoded is stored as "ERROR" with facebook_photo "false", so
			// the next run sees a changed URL and tries again.
			if(bm == null)
			{
				Log.i("BIG_CALLER_ID", "Error while decoding stream");
				Contact contact = new Contact(context, friend.getDatabase_id());
				contact.setFacebook_photo_url("ERROR");
				contact.setFacebook_photo("false");
				contact.SaveContact(context);
			}
			else
			{

				Log.i("BIG_CALLER_ID", "Successful download");


				//scale and then cut
				Bitmap temp_bm = Bitmap.createScaledBitmap(bm, (int)(friend.getImage_width()/scale) + 5, (int)(friend.getImage_heigth()/scale) + 5, true);
				//if this bitmap is too horizontal
				if(((float)friend.getImage_width()/ (float)friend.getImage_heigth())> (((float)screen_width/(float)screen_heigth)*1.05))
				{
					Log.i("BIG_CALLER_ID", "Resizing horizontally");
					// bm is recycled only on a crop path; without a crop the scaled temp_bm is
					// stored in its place.
					bm.recycle();
					// The crop is centred horizontally: (scaled width - screen width) / 2 pixels
					// are dropped on the left.
					bm = Bitmap.createBitmap(temp_bm, (temp_bm.getWidth() - screen_width)/2, 0, screen_width, temp_bm.getHeight());
				}
				//if this bitmap is too verticall
				else if(((float)friend.getImage_width()/ (float)friend.getImage_heigth())<(((float)screen_width/(float)screen_heigth)*0.95))
				{
					Log.i("BIG_CALLER_ID", "Resizing verticly");
					bm.recycle();
					// The crop is centred vertically in the same way.
					bm = Bitmap.createBitmap(temp_bm, 0, (temp_bm.getHeight()-screen_heigth)/2, temp_bm.getWidth(), screen_heigth);
				}
				else
					bm = temp_bm;
				Log.i("BIG_CALLER_ID", "Saving downloaded photo");
				Contact contact = new Contact(context, friend.getDatabase_id());


				if(contact!= null)
				{
					contact.setFacebook_id(friend.getFacebook_id());
					contact.setFacebook_photo_url(friend.getFacebook_photo_url());
					//save created bitmap as facebook photo
					contact.setPhoto(new WeakReference<Bitmap>(bm),"facebook");
					// The bitmap is recycled right after setPhoto, so setPhoto has to finish using
					// it before returning.
					bm.recycle();
					contact.setFacebook_photo("true");
					contact.setConnect_with_FB("true");
					contact.SaveContact(context);
				}
			}
		}
		catch (Exception e) {
			// Any failure, including out-of-range crop coordinates, marks the photo URL as "ERROR"
			// so the next run does not skip it as up to date.
			Contact contact = new Contact(context, friend.getDatabase_id());
			if(contact!= null)
			{
				contact.setFacebook_photo_url("ERROR");
				contact.setFacebook_photo("false");
				contact.SaveContact(context);
			}
			//returning error
			Log.i("BIG_CALLER_ID", "URL execption");
			e.printStackTrace();
		}

	}

	//class to store information about single user
	public static class Friend
	{
		//facebook user id
		private String facebook_id = "";
		//user name (connot be binded with firstname, becouse facebook display different combination of two)
		private String name = "";
		//his database id
		private long database_id = 0;
		//url of his profile photo
		private String facebook_photo_url = "";

		//height and width of prominent photo
		private int image_width = 0;
		/**
		 * The spelling "heigth" is the same in every accessor.
		 */
		private int image_heigth = 0;
		//takes lesser priority and is not always avaivable
		private String username = "";

		//methods to support retriveving data or putting them into instance
		public void setFacebook_id(String facebook_id) {
			this.facebook_id = facebook_id;
		}
		public String getFacebook_id() {
			return facebook_id;
		}
		public void setFacebook_photo_url(String facebook_photo_url) {
			this.facebook_photo_url = facebook_photo_url;
		}
		public String getFacebook_photo_url() {
			return facebook_photo_url;
		}
		public void setImage_width(int image_width) {
			this.image_width = image_width;
		}
		public int getImage_width() {
			return image_width;
		}
		public void setImage_heigth(int image_heigth) {
			this.image_heigth = image_heigth;
		}
		public int getImage_heigth() {
			return image_heigth;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getName() {
			return name;
		}
		public void setDatabase_id(long database_id) {
			this.database_id = database_id;
		}
		public long getDatabase_id() {
			return database_id;
		}
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
	}
}
