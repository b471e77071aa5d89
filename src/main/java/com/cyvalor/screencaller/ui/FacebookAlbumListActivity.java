/*
 * Shows one contact's Facebook albums as a list and opens the photo list of the album tapped.
 * onCreate looks up the contact's Facebook id and restores a saved token from the default
 * preferences, or signs in first. It then starts LoadAlbumListTask, which gathers ids and names in
 * the background and copies them into albumIds and albumNames on the UI thread. Those two lists
 * stay in step, so a row's position picks its album id. onResume closes the screen whenever
 * Constants.social_photo_choosed is set.
 */
package com.cyvalor.screencaller.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the Facebook albums of the contact whose id arrives in the "id" extra; tapping one opens
 * its photos. Signs in first when no valid token is kept in the preferences.
 */
public class FacebookAlbumListActivity extends ListActivity {

	long id;
	String facebookId;
	SharedPreferences prefs;
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * albumIds and albumNames are parallel: entry i of each belongs to row i of the list, because
	 * both are only ever filled together in onPostExecute.
	 */
	private ArrayList<String> albumIds = new ArrayList<String>();
	private ArrayList<String> albumNames = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getExtras().getLong("id");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The adapter wraps albumNames itself, so new rows appear only after names are added and
		// notifyDataSetChanged is called.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, albumNames);
		setListAdapter(adapter);

		facebookId = new Contact(this, id).getFacebookId();
		// "none" and "ERROR" count as no profile, the same as a null or empty id: the screen
		// closes before any sign-in is tried.
		if (facebookId == null || facebookId.equals("") || facebookId.equals("none") || facebookId.equals("ERROR")) {
			Toast.makeText(this, R.string.facebook_album_list_no_profile, Toast.LENGTH_SHORT).show();
			finish();
			// finish only asks for the activity to close, so without this return onCreate would go
			// on to sign in and load albums.
			return;
		}

		String access_token = prefs.getString("access_token", null);
		long expires = prefs.getLong("access_expires", -1);
		// A token is restored only when both it and its expiry were saved; -1 is the default that
		// marks a missing expiry.
		if (access_token != null && expires != -1) {
			facebook.setAccessToken(access_token);
			facebook.setAccessExpires(expires);
		}

		// With a valid session the albums load at once; otherwise they load from the sign-in
		// listener after its onComplete.
		if (facebook.isSessionValid()) {
			new LoadAlbumListTask().execute();
		} else {
			facebook.authorize(this, Constants.FB_PERMISSIONS, new Facebook.DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					// Saving the token and its expiry lets the next opening pass isSessionValid
					// and skip the sign-in.
					prefs.edit().putString("access_token", facebook.getAccessToken())
							.putLong("access_expires", facebook.getAccessExpires()).commit();
					new LoadAlbumListTask().execute();
				}

				@Override
				public void onFacebookError(FacebookError e) {
					// A sign-in error, a dialog error and a cancel all end the screen, since there
					// is nothing to list.
					finish();
				}

				@Override
				public void onError(DialogError e) {
					finish();
				}

				@Override
				public void onCancel() {
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A photo has been saved from an album: the picker chain closes.
		if (Constants.social_photo_choosed) {
			finish();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long rowId) {
		Intent intent = new Intent(this, FacebookPhotosListActivity.class);
		// position indexes albumIds directly, which holds because ids and names are added together
		// in the same order.
		intent.putExtra("albumId", albumIds.get(position));
		// The contact id is passed on so the photos screen works for the same contact.
		intent.putExtra("id", id);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the sign-in result to the Facebook object, so the authorize call made in onCreate
		// can reach its listener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Fetches "<facebookId>/albums" off the UI thread; a failed request or an unreadable answer
	 * closes the screen with a message.
	 */
	private class LoadAlbumListTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Each task run has its own progress dialog, shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(FacebookAlbumListActivity.this);
		/**
		 * Results go to these task-local lists first and reach the adapter's lists only on the UI
		 * thread.
		 */
		private ArrayList<String> ids = new ArrayList<String>();
		private ArrayList<String> names = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.facebook_album_list_getting_albums));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception here, from the request, bad JSON, a missing "data" array or an
				// album without "id", ends the loop and returns false.
				JSONObject facebook_response = new JSONObject(facebook.request(facebookId + "/albums"));
				JSONArray albums = facebook_response.getJSONArray("data");
				for (int i = 0; i < albums.length(); i++) {
					JSONObject json_data = albums.getJSONObject(i);
					ids.add(json_data.getString("id"));
					// An album with no name is listed by its id, for example {"id":"p1"} shows as
					// "p1".
					names.add(json_data.optString("name", json_data.getString("id")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Any exception from dismiss is swallowed, so the result is still handled.
				dialog.dismiss();
			} catch (Exception e) {
			}
			if (result) {
				// The lists change only here, on the UI thread.
				albumIds.addAll(ids);
				albumNames.addAll(names);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(FacebookAlbumListActivity.this, R.string.facebook_album_list_error, Toast.LENGTH_SHORT).show();
				// On failure the screen shows the error message and closes, leaving nothing half
				// loaded.
				finish();
			}
		}
	}
}
