package com.cyvalor.screencaller.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.Constants;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook session of a screen (token kept in the preferences access_token/access_expires)
 * and its Graph requests. The static getFacebookProfilePhotos resolves a profile photo URL for a
 * Facebook id by scanning its albums, returning "ERROR" if any request or parse fails.
 */
public class FacebookHelper {

	/** Told how a login started by login() goes. */
	public interface FacebookListener {
		void loginFailed();
		void inProgress();
		void loginSuccess();
		void verified();
	}

	private final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private final Activity activity;
	private final FacebookListener listener;
	private final SharedPreferences prefs;

	/** Restores the saved session, if both the token and its expiry were saved. */
	public FacebookHelper(Activity activity, FacebookListener listener) {
		this.activity = activity;
		this.listener = listener;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String token = prefs.getString("access_token", null);
		long expires = prefs.getLong("access_expires", -1);
		if (token != null && expires != -1) {
			facebook.setAccessToken(token);
			facebook.setAccessExpires(expires);
		}
	}

	/** Whether the session is valid, so requests can be made without a login. */
	public boolean isOk() {
		return facebook.isSessionValid();
	}

	/** Starts the login; the listener hears inProgress, then loginSuccess or loginFailed. */
	public void login() {
		listener.inProgress();
		facebook.authorize(activity, Constants.FB_PERMISSIONS, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				prefs.edit().putString("access_token", facebook.getAccessToken())
						.putLong("access_expires", facebook.getAccessExpires()).commit();
				listener.loginSuccess();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				listener.loginFailed();
			}

			@Override
			public void onError(DialogError e) {
				listener.loginFailed();
			}

			@Override
			public void onCancel() {
				listener.loginFailed();
			}
		});
	}

	/** Hands a screen's activity result on, so that a login started there can finish. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/** The Graph listing of the albums of a Facebook id: {"data":[{"id","name",...}],...}. */
	public String getAlbums(String facebookId) throws IOException {
		return facebook.request(facebookId + "/albums");
	}

	/** The Graph listing of an album's photos: {"data":[{"picture","source",...}],...}. */
	public String getAlbumPhotos(String albumId) throws IOException {
		return facebook.request(albumId + "/photos");
	}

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
						JSONObject photosResponse = new JSONObject(
								facebook.request(json_data.getString("id")
										+ "/photos"));
						JSONArray photos = new JSONArray(
								photosResponse.getString("data"));
						// Takes the first photo of the profile album; an empty album throws
						// JSONException and yields "ERROR".
						JSONObject firstPhoto = photos.getJSONObject(0);
						tempURL = firstPhoto.getString("source");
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
				
				// Without a "paging" object or its "next" link there are no further pages, so the
				// ConnectionHelper fallback URL is used.
				if(! facebook_response.has("paging") || ! facebook_response.getJSONObject("paging").has("next")){
					tempURL = ConnectionHelper.getBitmapURL(id).toExternalForm();
					break;
				}else{
					String pagingText = facebook_response.getString("paging");
					JSONObject paging = new JSONObject(pagingText);
				
						Bundle params = new Bundle();
						
						String nextUrl = paging.getString("next");
					    // Uses the last 10 characters of the "next" link as the "until" value for
					    // the following page.
					    params.putString("until",nextUrl.substring(nextUrl.length()-10));
					    facebook_response = new JSONObject(facebook.request(id + "/albums", params)) ;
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
