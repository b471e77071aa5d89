/*
 * Shows a searchable list of the Google+ people visible to the signed-in user, so one can be
 * linked to a contact or handed back to the caller. A GoogleApiClient with the Plus API connects
 * in onStart when the social type is Google, and also in onCreate when mode is non-zero and the
 * is_google extra is set. onConnected stores the user's birthday and gender in the default
 * preferences and asks for visible people. onResult refills the shared list, and FriendsAdapter
 * shows it through its filter. A row tap either saves the id on the contact and opens
 * ImageResizerActivity (mode 0) or returns the person's data as the activity result.
 */
package com.cyvalor.screencaller.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.enums.SocialTypeEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SocialListActivity extends ListActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<People.LoadPeopleResult> {
	/**
	 * Both flags come from intent extras and default to false; only isGoogle is read, and only in
	 * onCreate.
	 */
	boolean isFacebook = false;
	boolean isGoogle = false;
	private long id;
	private ArrayList<Friend> list = new ArrayList<Friend>();
	private FriendsAdapter adapter;
	/**
	 * Zero (also the default when the extra is missing) selects the save-and-resize flow on row
	 * tap; any other value returns the choice to the caller instead.
	 */
	private int mode = 0;
	private SocialTypeEnum socialType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_friend_list);

		id = getIntent().getLongExtra("id", 0);
		mode = getIntent().getIntExtra("mode", 0);

		isFacebook = getIntent().getBooleanExtra("is_facebook", false);
		isGoogle = getIntent().getBooleanExtra("is_google", false);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Enum.valueOf throws if the extra_social_type extra is missing or does not name a
		// SocialTypeEnum constant, so callers must always send it.
		socialType = SocialTypeEnum.valueOf(getIntent().getExtras().getString(
				"extra_social_type"));
		EditText filterText = (EditText) findViewById(R.id.FBfriend_searchbox);
		filterText.addTextChangedListener(filterTextWatcher);
		adapter = new FriendsAdapter(this,
				R.layout.row_social_friend_list, list);
		setListAdapter(adapter);

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();

		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage(getString(R.string.google_plus_progres_logining));
		mConnectionProgressDialog.setCancelable(false);
		if (mode != 0) {
			if (isGoogle) {
				mConnectionProgressDialog.show();
				mGoogleApiClient.connect();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set elsewhere once a photo has been chosen further down the flow; the flag is cleared
		// before finishing so the next opening of this screen is not closed at once.
		if (Constants.social_photo_choosed) {
			Constants.social_photo_choosed = false;
			finish();
		}
	}

	/**
	 * subItems holds what is displayed and allItems the full set; both start as the same object as
	 * the activity's list, so refills of list through onResult are seen until a non-empty filter
	 * swaps subItems for a new list.
	 */
	private class FriendsAdapter extends ArrayAdapter<Friend> implements
			Filterable {

		public ArrayList<Friend> subItems;
		public final ArrayList<Friend> allItems;
		private PTypeFilter filter;

		private class PTypeFilter extends Filter {

			/**
			 * Matches case-insensitively anywhere in "first last": the prefix "ann" keeps both
			 * "Anna Nowak" and "Joanna Kowal"; a null or empty prefix gives back allItems itself
			 * rather than a copy.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults result = new FilterResults();
				ArrayList<Friend> newsubItems = new ArrayList<SocialListActivity.Friend>();

				if (prefix == null || prefix.toString().length() <= 0) {
					synchronized (allItems) {
						result.values = allItems;
						result.count = allItems.size();
					}

				} else {

					Iterator<Friend> pl = allItems.iterator();
					while (pl.hasNext()) {
						Friend ptype = pl.next();
						if (ptype.getName().toLowerCase()
								.contains(prefix.toString().toLowerCase())) {
							newsubItems.add(ptype);
						}
					}

					result.values = newsubItems;
					result.count = newsubItems.size();
				}

				return result;
			}

			/**
			 * Runs on the UI thread after performFiltering, so subItems is replaced there and
			 * getCount/getView then read the new list.
			 */
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence prefix,
					FilterResults results) {

				subItems = (ArrayList<Friend>) results.values;
				notifyDataSetChanged();
			}

		}

		public FriendsAdapter(Context context, int textViewResourceId,
				ArrayList<Friend> items) {
			super(context, textViewResourceId, items);
			subItems = items;
			allItems = subItems;

		}

		/**
		 * Overridden so the row count follows the filtered subItems rather than the ArrayAdapter's
		 * own item list.
		 */
		@Override
		public int getCount() {
			return subItems.size();
		}

		/**
		 * Rows are reused through convertView, so the name, icon and click listener are set again
		 * on every call to avoid showing a previous friend's data.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_social_friend_list, null);
			}
			final Friend friend = subItems.get(position);
			if (friend != null) {
				TextView name = (TextView) v
						.findViewById(R.id.fb_friend_name);
				ImageView image = (ImageView) v
						.findViewById(R.id.fb_friend_image);
				RelativeLayout layout = (RelativeLayout) v
						.findViewById(R.id.fb_friend_layout);
				if (name != null) {
					name.setText(friend.getName());
					// Types other than Facebook and Google leave the image as it was, which on a
					// reused row may be the previous friend's icon.
					switch (friend.getType()) {
					case Facebook:
						image.setImageResource(R.drawable.wizard_social_fb);
						break;

					case Google:
						image.setImageResource(R.drawable.wizard_social_gp);
						break;
					}

				}
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// In mode 0 the chosen id is written onto the contact before
						// ImageResizerActivity opens, so the link is saved even if the resize
						// screen is left.
						if (mode == 0) {
							Contact contact = new Contact(
									SocialListActivity.this, id);
							switch (socialType) {
							case Facebook:
								contact.setFacebookId(friend.getId());
								break;

							case Google:
								contact.setGoogleId(friend.getId());
								break;
							}
							contact.saveContact(SocialListActivity.this);

							Intent intent = new Intent(
									SocialListActivity.this,
									ImageResizerActivity.class);
							intent.putExtra("id", id);
							intent.putExtra(
									"extra_url",
									socialType == SocialTypeEnum.Facebook ? "none"
											: friend.imageUrl);
							intent.putExtra("extra_social_type",
									socialType.toString());
							startActivity(intent);
						} else {
							// The returned extras carry the contact id from the incoming intent
							// plus the friend's id, names, type and image URL.
							Intent returnIntent = new Intent();
							returnIntent.putExtra("id", id);
							returnIntent
									.putExtra("extra_social_id", friend.getId());
							returnIntent
									.putExtra("extra_social_last_name", friend.getLastName());
							returnIntent
									.putExtra("extra_social_first_name", friend.getFirstName());
							returnIntent.putExtra("extra_social_type", friend
									.getType().toString());
							returnIntent.putExtra(Constants.EXTRA_URL, friend.imageUrl);
							setResult(RESULT_OK, returnIntent);
							finish();
						}
					}
				});
			}
			return v;
		}

		/**
		 * The filter is created once and reused, so successive keystrokes go through the same
		 * PTypeFilter.
		 */
		public Filter getFilter() {
			if (filter == null)
				filter = new PTypeFilter();
			return filter;
		}

	}

	private class Friend {
		private String id;
		private String lastName;
		private String firstName;
		private SocialTypeEnum type;
		public String imageUrl;

		/**
		 * With no space in the display name firstName is "", so "Cher" shows as " Cher".
		 */
		public String getName() {
			return firstName + " " + lastName;
		}

		public SocialTypeEnum getType() {
			return type;
		}

		public void setType(SocialTypeEnum type) {
			this.type = type;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

	}

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Each keystroke refilters the whole list with the full current text, not just the changed
		// part.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapter.getFilter().filter(s);
		}

	};

	/**
	 * Only the sign-in resolution started from onConnectionFailed is handled; on RESULT_OK the
	 * connection is retried with the progress dialog showing again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_RESOLVE_ERR:
			if (resultCode == RESULT_OK) {
				mConnectionProgressDialog
						.setMessage(getString(R.string.google_plus_progres_logining));
				mConnectionProgressDialog.show();
				mGoogleApiClient.connect();
			}
			break;
		}
	}

	/* Request code used to invoke sign in user interactions. */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/* Client used to interact with Google APIs. */
	private GoogleApiClient mGoogleApiClient;
	private SharedPreferences prefs;
	private ProgressDialog mConnectionProgressDialog;

	/**
	 * Connecting here and disconnecting in onStop ties the Google connection to the visible
	 * lifetime of the screen; each reconnection runs onConnected again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (socialType == SocialTypeEnum.Google) {
			mGoogleApiClient.connect();
			mConnectionProgressDialog.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (socialType == SocialTypeEnum.Google) {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Nothing is done unless the progress dialog is showing, so a resolution screen is launched
	 * only for an attempt this screen is visibly waiting on.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("BIG_CALLER_ID", "onConnectionFailed");
		if (mConnectionProgressDialog.isShowing()) {
			try {
				mConnectionProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// Try connecting again.
					mConnectionProgressDialog.show();
					mGoogleApiClient.connect();
				}
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("BIG_CALLER_ID", "onConnected");
		if (mConnectionProgressDialog.isShowing()) {
			try {
				mConnectionProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		// getCurrentPerson may return null, in which case birthday and gender are left unchanged
		// in the preferences.
		if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
			Person currentPerson = Plus.PeopleApi
					.getCurrentPerson(mGoogleApiClient);
			if (currentPerson.getBirthday() != null
					&& !currentPerson.getBirthday().equals("")) {
				// The birthday is parsed as year-month-day and stored in US style: "1990-04-15" is
				// saved as "04/15/1990"; any parse failure is ignored and nothing is stored.
				try {
					DateTimeFormatter formatter = DateTimeFormat
							.forPattern("YYYY-MM-dd");
					DateTime dt = formatter.parseDateTime(currentPerson
							.getBirthday());
					SimpleDateFormat usFormat = new SimpleDateFormat(
							"MM/dd/yyyy", Locale.US);
					prefs.edit().putString("USER_BIRTHDAY",usFormat.format(dt.toDate())).apply();
				} catch (Exception e) {
				}
			}
			// Any gender other than OTHER is stored, MALE as "male" and every remaining value as
			// "female".
			if (currentPerson.getGender() != Person.Gender.OTHER) {
				prefs.edit().putString("USER_GENDER",
						currentPerson.getGender() == Person.Gender.MALE ? "male"
								: "female").apply();
			}
		}
		// Loading visible people is requested on every connection. onResult replaces the list, so
		// reconnecting does not add the same friends again.
		Plus.PeopleApi.loadVisible(mGoogleApiClient, null)
				.setResultCallback(this);
		// The same dialog is reused with a new message to cover the wait for the people list;
		// onResult dismisses it.
		mConnectionProgressDialog.setMessage(getString(R.string.wizard_gettting_friends_gp));
		try {
			mConnectionProgressDialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResult(People.LoadPeopleResult peopleData) {
		// Any non-success status closes the screen instead of showing an empty list.
		if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
			PersonBuffer personBuffer = peopleData.getPersonBuffer();
			try {
				int count = personBuffer.getCount();
				list.clear();
				for (int i = 0; i < count; i++) {
					// Only entries of object type PERSON become friends; other kinds of profile
					// are skipped.
					if (personBuffer.get(i).getObjectType() == Person.ObjectType.PERSON) {
						Friend friend = new Friend();
						friend.id = personBuffer.get(i).getId();
						// The display name is split at its last space: "Anna Maria Nowak" gives
						// first name "Anna Maria" and last name "Nowak". The position is found on
						// the trimmed name and applied to it.
						int position = personBuffer.get(i).getDisplayName()
								.trim().toLowerCase().lastIndexOf(" ");
						if (position != -1) {
							friend.setFirstName(personBuffer.get(i)
									.getDisplayName().trim().substring(0, position));
							friend.setLastName(personBuffer.get(i)
									.getDisplayName().trim().substring(position + 1));
						} else {

							friend.setFirstName("");
							friend.setLastName(personBuffer.get(i)
									.getDisplayName());
						}
						// The image URL is later passed on as the photo source in both row-tap
						// flows.
						friend.imageUrl = personBuffer.get(i).getImage()
								.getUrl();
						friend.setType(SocialTypeEnum.Google);
						list.add(friend);
					}
				}
			} finally {
				// The buffer is closed and the adapter told about the new rows even if building a
				// Friend throws partway through.
				personBuffer.close();
				adapter.notifyDataSetChanged();
				if (mConnectionProgressDialog.isShowing()) {
					try {
						mConnectionProgressDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		} else {
			finish();
			Log.e("BIG_CALLER_ID",
					"Error requesting visible circles: "
							+ peopleData.getStatus());
		}
	}

	/**
	 * A suspended connection only hides the dialog; no reconnection is started here.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("BIG_CALLER_ID", "onDisconnected");
		if (mConnectionProgressDialog.isShowing()) {
			try {
				mConnectionProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Orders friends by their "first last" name ignoring case, with null entries placed after all
	 * others.
	 */
	public class FriendComparable implements
			Comparator<Friend> {

		@Override
		public int compare(Friend p1, Friend p2) {
			if (p1 == null) {
				return 1;
			}
			if (p2 == null) {
				return -1;
			}
			return p1.getName().toLowerCase()
					.compareTo(p2.getName().toLowerCase());
		}

	}


}
