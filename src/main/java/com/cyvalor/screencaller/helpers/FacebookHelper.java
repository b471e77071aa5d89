package com.cyvalor.screencaller.helpers;

import android.os.Bundle;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a profile photo URL for a Facebook id by scanning its albums, returning "ERROR" if any
 * request or parse fails.
 */
public class FacebookHelper {

	public static String getFacebookProfilePhotos(String id, Facebook facebook){
		String tempURL = "ERROR";
		try{
			JSONObject facebook_response = new JSONObject(facebook.request(id + "/albums")) ;
			boolean isProfileAlbumFound = false;
			int tries = 0;
			// Pages through albums at most 21 times so an endless chain of "paging" links cannot
			// loop forever.
			do {
				tries++;
				JSONArray albums = new JSONArray(
						facebook_response.getString("data"));
				for (int i = 0; i < albums.length(); i++) {
					JSONObject json_data = albums.getJSONObject(i);
					if (json_data.getString("type").equals("profile")) {
						JSONObject facebook_response1 = new JSONObject(
								facebook.request(json_data.getString("id")
										+ "/photos"));
						JSONArray albums1 = new JSONArray(
								facebook_response1.getString("data"));
						// Takes the first photo of the profile album; an empty album throws
						// JSONException and yields "ERROR".
						JSONObject json_data1 = albums1.getJSONObject(0);
						tempURL = json_data1.getString("source");
						isProfileAlbumFound = true;
						break;
					}else{
						// An album with no "name" stops the search and falls back to the
						// ConnectionHelper URL for the id.
						if(!json_data.has("name")){
							tempURL = ConnectionHelper.getBitmapURL(id).toExternalForm();
							isProfileAlbumFound = true;
							break;
						}
					}
				}
				if(isProfileAlbumFound){
					break;
				}
				
				// Without a "paging" object there are no further pages, so the ConnectionHelper
				// fallback URL is used.
				if(! facebook_response.has("paging")){
					tempURL = ConnectionHelper.getBitmapURL(id).toExternalForm();
					break;
				}else{
					String test = facebook_response.getString("paging");
					JSONObject next_test = new JSONObject(test);
				
						Bundle foo = new Bundle();
						
						String temp = next_test.getString("next");
					    // Uses the last 10 characters of the "next" link as the "until" value for
					    // the following page.
					    foo.putString("until",temp.substring(temp.length()-10));
					    facebook_response = new JSONObject(facebook.request(id + "/albums", foo)) ;
				}
			} while (tries <= 20);

		}catch (MalformedURLException e) {
			tempURL = "ERROR";
			e.printStackTrace();
		} catch (IOException e) {
			tempURL = "ERROR";
			e.printStackTrace();
		} catch (JSONException e) {
			tempURL = "ERROR";
			e.printStackTrace();
		}
		return tempURL;
	}


}
