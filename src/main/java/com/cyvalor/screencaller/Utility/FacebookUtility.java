package com.cyvalor.screencaller.Utility;

import android.os.Bundle;

import com.facebook.android.Facebook;
import com.cyvalor.screencaller.helpers.ConnectionHelper;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a profile photo URL for a Facebook id; the fallback is the URL from
 * ConnectionHelper.getBitmapURL, and "ERROR" is returned on failure.
 */
public class FacebookUtility
{
	//Facebook profile photos
	public static String getFacebookProfilePhotos(String Facebook_id, Facebook facebook)
	{
		try {
			//get JSON response for user profile photo 
			//variable to keep count of how many pages were looked thru
			int paggingChecking = 0;
			//request albums from passed user
			JSONObject facebook_response = new JSONObject(facebook.request(Facebook_id+"/albums"));
			//loop thru responded json array of albums
			do
			{
				// Counting happens at the top, so at most 21 pages are read before "ERROR".
				paggingChecking++;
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
								//return url of profile photo
								return json_data.getString("source");
							}
						}
					}
					//an entry without a name ends the search with the default picture url
					if(!json_data.has("name"))
					{
						return ConnectionHelper.getBitmapURL(Facebook_id).toExternalForm();
					}
				}
				//no more pages to look thru, fall back to the default picture url
				if(!facebook_response.has("paging") || !facebook_response.getJSONObject("paging").has("next"))
				{
					return ConnectionHelper.getBitmapURL(Facebook_id).toExternalForm();
				}

				//get just url from string
				String nextUrl = new JSONObject(facebook_response.getString("paging")).getString("next");
				//create bundle and put just [UNTIL] variable from url
				Bundle params = new Bundle();
				// Only the last 10 characters of the next URL are used as the "until" value, so
				// this depends on the URL ending in a 10-character value.
				params.putString("until", nextUrl.substring(nextUrl.length()-10));
				//request next page of albums
				facebook_response = new JSONObject(facebook.request(Facebook_id+"/albums", params));
			}
			//give up after 21 pages
			while(paggingChecking <= 20);
			return "ERROR";
		} catch (MalformedURLException e) {
			//returning error
			e.printStackTrace();
			return "ERROR";
		} catch (IOException e) {
			//returning error
			e.printStackTrace();
			return "ERROR";
		} catch (JSONException e) {
			// returning error
			e.printStackTrace();
			return "ERROR";
		}
	}
}
