/*
 * Builds the contact list that is synchronised with social networks and links each contact to a
 * Facebook or Google friend. populateListToSynchronize joins rows from ScreenCallerProvider with
 * names and emails from the system contacts. getFriendList fills a Friend list from a Graph
 * request. matchContactsWizard is then called once per contact to claim friends or record probable
 * ones, and clearUpListsWizard splits both lists using the database ids that matching left behind.
 * The photo helpers build profile URLs, and downloadAndResizePhoto picks the larger source, crops
 * it to the screen and saves it on the contact.
 */
package com.cyvalor.screencaller.helpers;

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
import com.cyvalor.screencaller.data.Friend;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.ui.HomeActivity;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialConnectionHelper {
	
	/**
	 * Sorts friends by descending probability, so 300 comes before 150 and equal values compare as
	 * 0. A null rhs returns -1 and a null lhs returns 1, which pushes nulls toward the end.
	 */
	public static class FriendsComparable implements Comparator<Friend> {
		@Override
		public int compare(Friend lhs, Friend rhs) {
			if(rhs == null)
				return -1;
			if(lhs == null)
				return 1;
			
			return lhs.getProbability() > rhs.getProbability() ? -1 : (lhs.getProbability() < rhs.getProbability() ? 1 : 0);
		}
	}
    /***
     * Populates local list with data from local database.
     * @param context - context of the calling class
     * @param mlist - list to populate
     */
    public static void populateListToSynchronize(Context context, ArrayList<Contact> mlist)
    {
    	// The new list is visible only inside this method, so callers see the results only through
    	// a non-null list they pass in.
    	if(mlist == null)
    		mlist = new ArrayList<Contact>();
    	
    	mlist.clear();
    	// Raises the shared static flag on HomeActivity before the list is rebuilt.
    	HomeActivity.listReload = true;
        String dis_name = "display_name";
    	ContentResolver cr = context.getContentResolver();
    	Cursor cursor;
    	Cursor managedCursor;
    	SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With the default "ALL" every displayable account row is read. Any other value keeps only
        // rows whose photo_filepath holds the literal text 'null'.
        if(shared_prefs.getString("FB_sync_opt", "ALL").equals("ALL"))
        {
        	// The value from getAccountIdsToDisplay is spliced into the SQL IN ( ) clause, so it
        	// must be a comma-separated id list for the query to parse.
        	cursor = cr.query(ScreenCallerProvider.CONTENT_URI, null, "_id IN ( " + Contact.getAccountIdsToDisplay(context, true) + " )", null, null);
        } 
        else
        {
        	cursor = cr.query(ScreenCallerProvider.CONTENT_URI, null, "photo_filepath = 'null' AND _id IN ( " + Contact.getAccountIdsToDisplay(context, true) + " )", null, null);
        }
        
        
        
        if(cursor != null && cursor.getCount() > 0)
        {
        	int position = 0;
            // Walks rows with an explicit position counter. moveToPosition returns false once it
            // passes the last row, which ends the loop.
            while(cursor.moveToPosition(position))
            {
            	Contact contact = new Contact(cursor.getLong(cursor.getColumnIndex("_id")));
            	
            	// The provider _id is used directly as a system contact id. A name is read only
            	// when that contact has a phone number.
            	managedCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
            			new String[]{dis_name}, 
            			ContactsContract.Contacts.HAS_PHONE_NUMBER +">0 AND "+
            			ContactsContract.Contacts._ID+" = '"+contact.getId()+"'",
            			null, null);
            	 
            	if(managedCursor != null)
            	{
            		if(managedCursor.getCount() > 0)
            		{
	                	while(managedCursor.moveToNext())
		            	{
	                		String displayName = managedCursor.getString(managedCursor.getColumnIndex(dis_name));
	                		if(displayName != null)
	                		{
		                		// Splits at the last space: "Anna Maria Nowak" gives first "Anna
		                		// Maria" and family "Nowak". A single word such as "Cher" becomes
		                		// the family name with an empty first name.
		                		int space = displayName.lastIndexOf(" ");
		                		if( space == -1)
		                		{
		                			contact.setFirstName("");
		                			contact.setFamilyName(displayName);
		                		}
		                		else
		                		{
			                		contact.setFirstName(displayName.substring(0,space));
			                		contact.setFamilyName(displayName.substring(space+1));
		                		}
		                		// "family" ordering yields "Nowak Anna Maria". The trim drops the
		                		// leading or trailing space when one part is empty, so "Cher"
		                		// stays "Cher".
		                		if(shared_prefs.getString("caller_field_ordering", "first").equals("family"))
		                			contact.setDisplayName((contact.getFamilyName() + " " + contact.getFirstName()).trim());
		                		else
		                			contact.setDisplayName((contact.getFirstName() + " " + contact.getFamilyName()).trim());
	                		}
	                		else
	                		{
	                			// Empty strings rather than nulls, because the matching code later
	                			// calls trim() on the first and family names.
	                			contact.setDisplayName("");
	                			contact.setFirstName("");
	                			contact.setFamilyName("");
	                		}
	                	}
            		}
	                managedCursor.close();
            	}
            	
            	// Takes only the first email row of the contact from the Data table, filtered by
            	// the email MIME type.
            	managedCursor = cr.query(ContactsContract.Data.CONTENT_URI,
            			new String[]{ContactsContract.CommonDataKinds.Email.DATA}, 
            			ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE+"' AND "+ContactsContract.Data.CONTACT_ID+" = '"+contact.getId()+"'",
            			null, null);
            	
            	if(managedCursor != null)
            	{
            		if(managedCursor.getCount() > 0)
            		{
	                	if(managedCursor.moveToFirst())
	                	{
	                		contact.setEmail(managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
	                	}
            		}
	                
	                managedCursor.close();
            	}
            	
                // Re-reads this contact's own provider row to copy its stored display flag, photo
                // path and social ids and URLs onto the new Contact.
                Cursor ScreenCallerCursor = cr.query(ScreenCallerProvider.CONTENT_URI, null, "_id= '" + contact.getId() + "'", null, null);
                if(ScreenCallerCursor.moveToFirst())
                {
                    contact.setCanDisplay(ScreenCallerCursor.getString(ScreenCallerCursor.getColumnIndex("can_display")));
                    contact.setFilename(ScreenCallerCursor.getString(ScreenCallerCursor.getColumnIndex("photo_filepath")));
                    contact.setFacebookId(ScreenCallerCursor.getString(ScreenCallerCursor.getColumnIndex("facebook_id")));
                    contact.setFacebookPhotoUrl(ScreenCallerCursor.getString(ScreenCallerCursor.getColumnIndex("facebook_photo_url")));
                    contact.setGoogleId(ScreenCallerCursor.getString(ScreenCallerCursor.getColumnIndex("google_id")));
                    contact.setGooglePhotoUrl(ScreenCallerCursor.getString(ScreenCallerCursor.getColumnIndex("google_photo_url")));
                }
            	ScreenCallerCursor.close();
            	// The contact is added even when neither system query returned data.
            	position++;
            	mlist.add(contact);
            }
        }
        cursor.close();
    }

    /**
     * Appends one Facebook Friend per element of the "data" array returned for me/friends; the
     * list is not cleared first. A failed request or unparsable response adds nothing. A bad
     * element is skipped by the inner catch while the rest are still added.
     */
    public static void getFriendList(Context context, ArrayList<Friend> mfacefriendlist, Facebook facebook)
    {
        try {
            Bundle params = new Bundle();
            params.putCharSequence("fields", "username,name,id,last_name,first_name");
            JSONObject json = new JSONObject(facebook.request("me/friends", params));

            //get the JSONArray contained in the JSON object
            final JSONArray friendlistArras = new JSONArray(json.getString("data"));
            for (int i=0; i<friendlistArras.length(); i++){
                try {
                    JSONObject json_data = friendlistArras.getJSONObject(i);
                    Friend connectionToDatabaseFriend = new Friend();
                    // "id" is required: getString throws when it is missing, and that friend is
                    // skipped. Names and username are optional.
                    connectionToDatabaseFriend.setSocialId(json_data.getString("id"));

                    if(json_data.has("last_name"))
                        connectionToDatabaseFriend.setLastName(json_data.getString("last_name"));
                    if(json_data.has("first_name"))
                        connectionToDatabaseFriend.setFirstName(json_data.getString("first_name"));
                    connectionToDatabaseFriend.setSocialType(SocialTypeEnum.Facebook);
                    if(json_data.has("username"))
                        connectionToDatabaseFriend.setUsername(json_data.getString("username"));
                    mfacefriendlist.add(connectionToDatabaseFriend);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches only the username field for one friend's social id. Any failure is printed and
     * leaves the username unchanged.
     */
    public static void getFriendUserName(Context context, Friend connectionToDatabaseFriend, Facebook facebook)
    {
        try {
            Bundle params = new Bundle();
            params.putCharSequence("fields", "username");
            JSONObject json = new JSONObject(facebook.request(connectionToDatabaseFriend.getSocialId(), params));
            connectionToDatabaseFriend.setUsername(json.getString("username"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * For a contact without a valid social id, it tries every unclaimed friend by username and
     * then by name, and afterwards stores up to three probable friends if still unmatched. For an
     * already linked contact it appends a placeholder Friend carrying the contact's database id.
     * The loop does not stop at a match, so a later matching friend also writes its ids and claims
     * the same contact id.
     */
    public static void matchContactsWizard(Context context, Contact temp_contact, ArrayList<Friend> mfacefriendlist)
    {
    	if(temp_contact != null)
    	{ 
	    	if(!isSocial(temp_contact))
	    	{
	    		Log.i("BIG_CALLER_ID", "Trying to match " + temp_contact.getDisplayName());
	    		for(int j = 0; j < mfacefriendlist.size(); j++)
	    		{
	    			// A database id of 0 marks a friend no contact has claimed yet.
	    			if(mfacefriendlist.get(j).getDatabaseId() == 0)
	    			{
	    				// contains() runs before the emptiness checks. An empty username is
	    				// contained in every email, so the two equals("") tests are what reject
	    				// it.
	    				if(mfacefriendlist.get(j).getUsername() != null && 
	    					temp_contact.getEmail().trim().contains(mfacefriendlist.get(j).getUsername().trim()) && 
	    					!temp_contact.getEmail().trim().equals("") && !mfacefriendlist.get(j).getUsername().trim().equals("") )
	    				{
	    					Log.i("BIG_CALLER_ID", "Username matched");
	    					
	    					// Facebook copies only the id. Google also copies the friend's image
	    					// URL.
	    					switch (mfacefriendlist.get(j).getSocialType())
	    					{
	    						case Facebook:
	    							temp_contact.setFacebookId(mfacefriendlist.get(j).getSocialId());
	    							temp_contact.setSocialPhotoType(SocialTypeEnum.Facebook);
	    							break;
	    						case Google:
	    							temp_contact.setGoogleId(mfacefriendlist.get(j).getSocialId());
	    							temp_contact.setGooglePhotoUrl(mfacefriendlist.get(j).getImageUrl());
	    							temp_contact.setSocialPhotoType(SocialTypeEnum.Google);
	    						break;
	    					}
	    					// Claiming the friend makes later contacts skip it and makes
	    					// clearUpListsWizard keep it.
	    					mfacefriendlist.get(j).setDatabaseId(temp_contact.getId());
	    					temp_contact.saveContact(context);
	    				} 
	    				else {
	    		    		// Name fallback compares the family names first and then the first
	    		    		// names, both lowercased and trimmed, with the fixed-length
	    		    		// CompareTwoStrings test.
	    		    		String fri_name = mfacefriendlist.get(j).getFirstName().trim().toLowerCase();
	    		    		String fri_family = mfacefriendlist.get(j).getLastName().trim().toLowerCase();
	    					if(CompareTwoStrings(fri_family, temp_contact.getFamilyName().trim().toLowerCase()))
	    					{
	    						Log.i("BIG_CALLER_ID", "Family name matched");
	    						if(CompareTwoStrings(fri_name, temp_contact.getFirstName().trim().toLowerCase()))
	    						{
	    						//if so match it with the social connection
	    							Log.i("BIG_CALLER_ID", "First name matched");
	    							
	    							switch (mfacefriendlist.get(j).getSocialType())
	    	    					{
	    	    						case Facebook:
	    	    							temp_contact.setFacebookId(mfacefriendlist.get(j).getSocialId());
	    	    							temp_contact.setSocialPhotoType(SocialTypeEnum.Facebook);
	    	    							break;
	    	    						case Google:
	    	    							temp_contact.setGoogleId(mfacefriendlist.get(j).getSocialId());
	    	    							temp_contact.setGooglePhotoUrl(mfacefriendlist.get(j).getImageUrl());
	    	    							temp_contact.setSocialPhotoType(SocialTypeEnum.Google);
	    	    						break;
	    	    					}
	    	    					mfacefriendlist.get(j).setDatabaseId(temp_contact.getId());
	    	    					temp_contact.saveContact(context);
	    						}
	    					}
	    				}
	    			}
	    		}
    			//list of probable friends among social connections
	    		if(!isSocial(temp_contact))
	    		{
	    			
	    			// Re-checks isSocial because a match above may have just set an id. Only
	    			// contacts still unmatched get probable friends.
	    			ArrayList<Friend> probableFriendList = new ArrayList<Friend>();

    				// Scores every friend, including ones already claimed by other contacts.
    				for(int j = 0; j < mfacefriendlist.size(); j++)
    				{
        				if(mfacefriendlist.get(j) == null)
        					continue;
        				
	    	    		String fri_name = mfacefriendlist.get(j).getFirstName().trim().toLowerCase();
	    	    		String fri_family = mfacefriendlist.get(j).getLastName().trim().toLowerCase();	    				
	    				// Integer average of the two name scores. Example: an identical family
	    				// name scores 1000, and "anna" against "ana" matches "an" and "na" but not
	    				// "nn" for 200, so the result is (1000+200)/2 = 600.
	    				int currentProbabilty = ((CompareTwoStringsProbable(fri_family, temp_contact.getFamilyName().trim().toLowerCase()) + CompareTwoStringsProbable(fri_name, temp_contact.getFirstName().trim().toLowerCase()))/2);
	    				
	    				// The first friend scored always enters the list, whatever its score.
	    				if(probableFriendList.size() == 0)
	    				{
							Friend candidate = new Friend();
    	    				candidate.setSocialId(mfacefriendlist.get(j).getSocialId());
    	    				candidate.setSocialType(mfacefriendlist.get(j).getSocialType());
    	    				candidate.setFirstName(mfacefriendlist.get(j).getFirstName());
    	    				candidate.setLastName(mfacefriendlist.get(j).getLastName());
    	    				candidate.setImageUrl(mfacefriendlist.get(j).getImageUrl());
    	    				
    	    				candidate.setProbability(currentProbabilty);
    	    				probableFriendList.add(candidate);
                            continue;
	    				}
	    					
	    				// keep at most the three most probable friends, sorted by probability
	    				for(int k = 0; k < probableFriendList.size(); k++) {
		    				
		    				// Adds the friend when fewer than three are held, or when it beats any
		    				// held entry, then sorts and trims. Example: with [600,300,200] a new
		    				// 250 fails at k=0 and k=1 and passes at k=2. The sorted list becomes
		    				// [600,300,250,200], and 200 is dropped. Ties never displace an entry.
		    				if(probableFriendList.size() < 3 || probableFriendList.get(k).getProbability() < currentProbabilty)
		    				{
    							Friend candidate = new Friend();
		    					candidate.setSocialId(mfacefriendlist.get(j).getSocialId());
		    					candidate.setSocialType(mfacefriendlist.get(j).getSocialType());
		    					candidate.setFirstName(mfacefriendlist.get(j).getFirstName());
		    					candidate.setLastName(mfacefriendlist.get(j).getLastName());
		    					candidate.setImageUrl(mfacefriendlist.get(j).getImageUrl());
		    					
		    					candidate.setProbability(currentProbabilty);
			    				probableFriendList.add(candidate);
			    				Collections.sort(probableFriendList, new FriendsComparable());
			    				
			    				// Only one friend is added per outer pass, so the size can reach 4
			    				// only when three were held.
			    				if(probableFriendList.size() == 4)
			    					probableFriendList.remove(3);

                                break;
		    				}
	    				}
    				}

	    			temp_contact.setProbableFriends(probableFriendList);
	    		}
	    	}
	    	else {
	    		Log.i("BIG_CALLER_ID", "Contact " + temp_contact.getDisplayName() + " already matched");
	        	// The placeholder keeps the contact's id in the friend list so clearUpListsWizard
	        	// retains it. A valid Google id is preferred over a Facebook id.
	        	Friend placeholder = new Friend();
		    	placeholder.setDatabaseId(temp_contact.getId());
		    	
		    	if(temp_contact.getGoogleId() != null && !temp_contact.getGoogleId().equals("none") && !temp_contact.getGoogleId().equals("ERROR"))
		    	{
		    		placeholder.setSocialId(temp_contact.getGoogleId());
		    	}
		    	else if(temp_contact.getFacebookId() != null && !temp_contact.getFacebookId().equals("none")  && !temp_contact.getFacebookId().equals("ERROR"))
		    	{
		    		placeholder.setSocialId(temp_contact.getFacebookId());
		    	}
		    	
		    	mfacefriendlist.add(placeholder);
	    	}
    	}
    }

	/**
	 * A contact counts as social when either id is non-null and is neither "none" nor "ERROR".
	 */
	private static boolean isSocial(Contact temp_contact) {
		return (temp_contact.getFacebookId() != null && !temp_contact.getFacebookId().equals("none") && !temp_contact.getFacebookId().equals("ERROR"))
				|| (temp_contact.getGoogleId() != null && !temp_contact.getGoogleId().equals("none") && !temp_contact.getGoogleId().equals("ERROR"));
	}

	/**
	 * Keeps only friends whose database id is non-zero, meaning claimed or placeholder. Contacts
	 * that are not social get both ids nulled, are saved and are moved to mlistFiltered, while
	 * mlist keeps the social ones. isSocial is evaluated before the nulling, so ids of "none" or
	 * "ERROR" are also cleared.
	 */
	public static void clearUpListsWizard(Context context, ArrayList<Contact> mlist, ArrayList<Friend> mfacefriendlist, ArrayList<Contact> mlistFiltered) {

		ArrayList<Friend> temp = new ArrayList<Friend>();
		
		for(int j = 0; j < mfacefriendlist.size(); j++)
		{
			if(mfacefriendlist.get(j).getDatabaseId() != 0)
			{
				temp.add(mfacefriendlist.get(j));
			}
		}
		mfacefriendlist.clear();
		mfacefriendlist.addAll(temp);
		
		ArrayList<Contact> temp_list = new ArrayList<Contact>();
		for(int i = 0; i < mlist.size(); i++)
		{
			if(!isSocial(mlist.get(i)))
			{
				mlist.get(i).setFacebookId(null);
				mlist.get(i).setGoogleId(null);
				mlistFiltered.add(mlist.get(i));
				mlist.get(i).saveContact(context);
			} else {
				temp_list.add(mlist.get(i));
			}
		}
		
		mlist.clear();
		mlist.addAll(temp_list);
	}

    /**
     * Strings must be the same length, and characters are compared position by position. One
     * mismatch is allowed below length 5, two up to length 10, and four above that. Example:
     * "kowalski"/"kowalsky" has 7 of 8 matches, 0.875 >= 0.75, so it is true.
     */
    private static boolean CompareTwoStrings(String first, String second) {
    	int count = 0;
    	// Strings of different lengths never match, even if one is a prefix of the other.
    	if(first.length() == second.length())
    	{
	    	for(int i = 0; i<first.length();i++)
	    	{
	    		if(first.charAt(i) == second.charAt(i))
	    			count++;
	    	}
	    	
	    	// Example: "anna"/"anne" has 3 of 4 matches, and 0.75 >= 1 - 1/4, so true. Two empty
	    	// strings give 0/0 = NaN, which fails every comparison and returns false.
	    	if(first.length()<5)
	    	{
	    		if(count/(float)first.length()>= 1.0 - 1/(float)first.length())
	    			return true;
	    		else
	    			return false;
	    	}
	    	else if(first.length()>10)
	    	{
	    		
	    		if(count/(float)first.length()>= 1.0 - 4/(float)first.length())
	    			return true;
	    		else
	    			return false;
	    	}
	    	else 
	    		if(count/(float)first.length()>= 1.0 - 2/(float)first.length())
	    			return true;
	    		else
	    			return false;
    	}	
    	return false;
	}

	/**
	 * Identical strings score 1000. Otherwise it scores 100 for each two-letter piece of first
	 * found in second.
	 */
	private static int CompareTwoStringsProbable(String first, String second) {
        if(!first.equals(second))
    	{
        	int count=0;
	    	// Each adjacent pair of first is tested, and repeats count each time. "anana" against
	    	// "ana" has pairs an, na, an, na, all found, so the score is 400. A one-character
	    	// string that differs scores 0, and two empty strings are equal and score 1000.
	    	for(int i = 0; i<first.length();i++)
	    	{
	    		if(i+1<first.length())
	    		{
		    		String temp = first.substring(i, i+2);
		    		if(second.contains(temp))
		    			count++;
	    		}
	    	}
	    	
	    	return count*100;
    	}
    	return 1000;
	}


	/**
	 * Sets the Google URL and photo type only for a valid Google id. The size parameter is the
	 * passed screen height.
	 */
	public static void getGoogleProfilePhotos(Contact temp_contact, int screen_heigth) {
        if(temp_contact.getGoogleId() != null && !temp_contact.getGoogleId().equals("none") && !temp_contact.getGoogleId().equals("ERROR"))
        {
            String url = "https://plus.google.com/s2/photos/profile/" + temp_contact.getGoogleId() + "?sz=" + screen_heigth;
            temp_contact.setGooglePhotoUrl(url);
    		temp_contact.setSocialPhotoType(SocialTypeEnum.Google);
        }
	}
	
	/**
	 * Builds the same URL as above with no validity check on socialId.
	 */
	public static String getGoogleProfilePhotos(String socialId, int screen_heigth) {
		return "https://plus.google.com/s2/photos/profile/" + socialId + "?sz=" + screen_heigth;
	}

    /**
     * Sets the Facebook URL and photo type only for a valid Facebook id, asking for a picture of
     * the screen height.
     */
    public static void getFacebookProfilePhotos(Contact temp_contact, int screen_heigth) {
        if(temp_contact.getFacebookId() != null && !temp_contact.getFacebookId().equals("none") && !temp_contact.getFacebookId().equals("ERROR"))
        {
            String url = "https://graph.facebook.com/" + temp_contact.getFacebookId() + "/picture?height=" + screen_heigth;
            temp_contact.setFacebookPhotoUrl(url);
    		temp_contact.setSocialPhotoType(SocialTypeEnum.Facebook);
        }
	}
	
	/**
	 * Builds the same URL as above with no validity check on socialId.
	 */
	public static String getFacebookProfilePhotos(String socialId, int screen_heigth) {
		return "https://graph.facebook.com/" + socialId + "/picture?height=" + screen_heigth;
	}
	
	/**
	 * Probes both photo sources for size, picks one, decodes it fully and scales it to cover the
	 * screen. It then center-crops to the screen and hands the result to the contact. A failed
	 * decode clears the chosen source's URL, and every path that reaches the end saves the
	 * contact.
	 */
	public static void downloadAndResizePhoto(Contact contactCheck, Context context, int screen_width, int screen_heigth) {
		Log.i("BIG_CALLER_ID", "Downloading photo for:" + contactCheck.getDisplayName());
		
        if(contactCheck != null)
        {
        	try {
        		Bitmap bm;
            	String url;
        		
        		Log.i("BIG_CALLER_ID", "Determining which social portal to use");
            	// These stay 0 without a Facebook id, so Google wins the size comparison for any
            	// positive image size.
            	int facebookImageHeight = 0;
				int facebookImageWidth = 0;
				
            	BitmapFactory.Options optionsTemp = new BitmapFactory.Options();
                // With inJustDecodeBounds, decodeStream allocates no pixels and only fills
                // outWidth and outHeight.
                optionsTemp.inJustDecodeBounds = true;
        		
                InputStream in;
                
        		if(contactCheck.getFacebookId() != null && !contactCheck.getFacebookId().equals("none"))
	        	{
					url = contactCheck.getFacebookPhotoUrl();
					in = ConnectionHelper.fetchSecure(url);
					
					BitmapFactory.decodeStream(new ConnectionHelper.FlushedInputStream(in),null,optionsTemp);
					if(in != null)
						in.close();
					
					facebookImageHeight = optionsTemp.outHeight;
					facebookImageWidth = optionsTemp.outWidth;
					
					contactCheck.setSocialPhotoType(SocialTypeEnum.Facebook);
	        	}
        		
        		if(contactCheck.getGoogleId() != null && !contactCheck.getGoogleId().equals("none"))
	        	{
					url = contactCheck.getGooglePhotoUrl();
					in = ConnectionHelper.fetchSecure(url);
					
					// A null Google stream returns before the final saveContact.
					if(in == null)
						return;
					
					BitmapFactory.decodeStream(new ConnectionHelper.FlushedInputStream(in),null,optionsTemp);
					in.close();
					
					// Facebook wins ties and needs to be at least as large on both axes. Facebook
					// 200x200 against Google 250x250 picks Google.
					if(facebookImageHeight >= optionsTemp.outHeight && facebookImageWidth >= optionsTemp.outWidth)
					{
						Log.i("BIG_CALLER_ID", "using Facebook");
						contactCheck.setSocialPhotoType(SocialTypeEnum.Facebook);
					}
					else
					{
						Log.i("BIG_CALLER_ID", "using Google+");
						contactCheck.setSocialPhotoType(SocialTypeEnum.Google);
					}
	        	}
        		
				url = "";
				// url stays empty when the photo type is neither Facebook nor Google.
				switch (contactCheck.getSocialPhotoType())
				{
					case Facebook:
						url = contactCheck.getFacebookPhotoUrl();
						break;
					case Google:
						url = contactCheck.getGooglePhotoUrl();
						break;
				}
				
				in = ConnectionHelper.fetchSecure(url);
				
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4, which halves memory. inScaled false
                // keeps the decoded size independent of screen density.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inScaled = false;
				bm = BitmapFactory.decodeStream(new ConnectionHelper.FlushedInputStream(in), null, options);
				if(in != null)
					in.close();
				
        		if (bm == null) {
        			Log.i("BIG_CALLER_ID", "Error while decoding stream");
        			// Only the URL of the source that failed is cleared before saving and
        			// returning.
        			switch (contactCheck.getSocialPhotoType())
					{
						case Facebook:
							contactCheck.setFacebookPhotoUrl(null);
							break;
						case Google:
							contactCheck.setGooglePhotoUrl(null);
							break;
					}
    				contactCheck.saveContact(context);
    				return;
        		}
        		else
        		{
        			Log.i("BIG_CALLER_ID", "Photo width:" + bm.getWidth() + " heigth:" + bm.getHeight());
        			// The smaller ratio is chosen so the scaled image covers the screen on both
        			// axes. Example: a 400x400 photo on 480x800 gives ratios 0.833 and 0.5, so
        			// scale is 0.5 and the image becomes 805x805 after the +5 margin.
        			float scale_width = bm.getWidth() / (float)screen_width;
        			float scale_heigth = bm.getHeight() / (float)screen_heigth;
        			float scale;
        			
        			if(scale_heigth < scale_width)
        				scale = scale_heigth;
        			else
        				scale = scale_width;
        			
        			Log.i("BIG_CALLER_ID", "Successful download");
                    // The +5 keeps truncation in the int casts from leaving a side shorter than
                    // the screen, so the crops below stay inside the bitmap.
                    Bitmap temp_bm = Bitmap.createScaledBitmap(bm,(int)(bm.getWidth()/scale)+5,(int)(bm.getHeight()/scale)+5,true);
        			// Crops only when the aspect ratio is more than 5% away from the screen's. The
        			// 805x805 example has ratio 1.0, above 0.6 * 1.05, so it is cut to 480 wide
        			// starting at x = (805-480)/2 = 162.
        			if(bm.getWidth()/(float)bm.getHeight() > (float)screen_width / screen_heigth * 1.05)
    				{
        				Log.i("BIG_CALLER_ID", "Resizing horizontally");
        				bm.recycle();
        				bm = Bitmap.createBitmap(temp_bm, (temp_bm.getWidth() - screen_width)/2, 0, screen_width, temp_bm.getHeight());
    				}
    				else if(bm.getWidth()/(float)bm.getHeight() < (float)screen_width / screen_heigth * 0.95)
    				{
    					Log.i("BIG_CALLER_ID", "Resizing verticly");
    					bm.recycle();
    					bm = Bitmap.createBitmap(temp_bm, 0, (temp_bm.getHeight() - screen_heigth)/2, temp_bm.getWidth(), screen_heigth);
    				}
    				else
    					bm = temp_bm;
    				
    				Log.i("BIG_CALLER_ID", "Saving downloaded photo");
        			if(contactCheck != null)
        			{
        				// bm is recycled right after this call, so setPhoto must finish using the
        				// pixels before it returns.
        				contactCheck.setPhoto(new WeakReference<Bitmap>(bm), contactCheck.getSocialPhotoType());
                        bm.recycle();
                        System.gc();
        			}
        		}
        	} catch (Exception e) {
        		
                // On any exception the URL of the current photo type is cleared, and the method
                // still falls through to the final save.
                if(contactCheck != null)
                {
                	switch (contactCheck.getSocialPhotoType())
					{
						case Facebook:
							contactCheck.setFacebookPhotoUrl(null);
							break;
						case Google:
							contactCheck.setGooglePhotoUrl(null);
							break;
					}
                }
            	
                Log.i("BIG_CALLER_ID", "URL execption");
                e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
        }
        // Reached after success, after a caught exception and after an OutOfMemoryError, but not
        // after the early returns above.
        contactCheck.saveContact(context);
    }
}
