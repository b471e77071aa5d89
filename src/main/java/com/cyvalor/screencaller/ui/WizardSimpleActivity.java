/*
 * Runs the simple steps of the setup wizard, choosing behaviour from the integer mode passed in
 * the launching intent: 0 lists contact accounts and runs one-time initialisation, 1 offers
 * Google+ sign-in, and 3 and 4 are plain pages. Each step's next button finishes this screen and,
 * except on the last step, starts the following one. On first run the FirstRun task copies phone
 * contacts into the app's provider, matches or deletes stored photo files, sets up themes and
 * starts the in-call service. In mode 1 the GoogleApiClient callbacks, onActivityResult and
 * onResume all end in updateSecondStepUI, which shows whether the client is connected.
 * ContactsTypeAdapter turns account checkbox taps into the saved list of accounts to display and
 * enables next once any account is ticked.
 */
package com.cyvalor.screencaller.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.cyvalor.screencaller.helpers.PrefHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.cyvalor.screencaller.services.InCallService;

import hugo.weaving.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Simple steps of the setup wizard. Initializes application on first run.
 */
public class WizardSimpleActivity extends WizardBaseActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	SharedPreferences prefs;

	/**
	 * Accounts shown in mode 0, one entry per name/type pair; their isSet flags decide whether
	 * next is enabled.
	 */
	ArrayList<ContactType> contactTypeList;

	/**
	 * Current wizard step from the intent's "mode" extra. It selects the layout, the highlighted
	 * indicator position and the branch of onCreate.
	 */
	int mode = 0;

	@Override
	public int getLayoutId() {
		// Mode 2 and unknown values give 0; mode 2 is never started from this class.
		int toRet = 0;

		switch (mode) {
			case 0:
				toRet = R.layout.activity_wizard_first_step;
				break;
			case 1:
				toRet = R.layout.activity_wizard_second_step;
				break;
			case 3:
				toRet = R.layout.activity_wizard_fourth_step;
				break;
			case 4:
				toRet = R.layout.activity_wizard_fivth_step;
				break;
			default:
				toRet = 0;
				break;
		}

		return toRet;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Read before super.onCreate. No views are inflated in this class, so the layout that
		// getLayoutId picks from mode must be in place when super.onCreate returns. The intent
		// must carry extras, or getExtras returns null and this line throws.
		mode = getIntent().getExtras().getInt("mode");

		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing extra reads as false, which makes next continue to mode 1.
		boolean exit = getIntent().getExtras().getBoolean("exit_after_step");

		switch (mode) {
			case 0:

				// If app runs it's first time - setup variables!
				if (prefs.getBoolean(Constants.FIRST_RUN, true)) {
					// The first-run flags are cleared as soon as the task is started, not when it
					// finishes.
					new FirstRun(this).execute();

					PrefHelper.setIsFirstRun(false);

					PrefHelper.setUpdateFunction(false);
				}

				if (exit) {
					findViewById(R.id.wizard_localizator).setVisibility(View.GONE);
					View title = findViewById(R.id.wizard_step_title_one);

					DisplayMetrics displaymetrics = new DisplayMetrics();
					this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					// With the indicator hidden, margin is reused as 15% of the screen width for
					// the title's side padding; setUpSwitcher at the end of onCreate reads this
					// smaller value.
					margin = (int) (displaymetrics.widthPixels * 0.15);

					title.setPadding(margin, 0, margin, 0);
				}

				next = (Button) findViewById(R.id.wizard_step_next_step);

				// Next stays disabled until an account checkbox is ticked in the adapter, or is
				// enabled below when there are no accounts.
				next.setEnabled(false);
				next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// finish runs before the next step starts so this screen is not left
						// beneath it; the static HomeActivity.listReload flag is set either way.
						finish();
						HomeActivity.listReload = true;

						if (!exit) {
							Intent wizardActivity = new Intent(WizardSimpleActivity.this, WizardSimpleActivity.class);
							wizardActivity.putExtra("mode", 1);

							startActivity(wizardActivity);
						}
					}
				});

				ArrayList<String> accountNames = new ArrayList<>();
				ArrayList<String> accountTypes = new ArrayList<>();

				Contact.GetAccountTypes(this, accountNames, accountTypes);

				contactTypeList = new ArrayList<>();

				// Relies on the two lists being filled in parallel, index i of names pairing with
				// index i of types.
				for (int i = 0; i < accountNames.size(); i++) {
					ContactType tem = new ContactType();

					tem.Name = accountNames.get(i);
					tem.Type = accountTypes.get(i);

					contactTypeList.add(tem);
				}

				ContactsTypeAdapter adapter = new ContactsTypeAdapter(this, 0, contactTypeList);
				ListView listView = ((ListView) findViewById(R.id.wizard_step_contacts_display));
				listView.setAdapter(adapter);

				if (contactTypeList.size() == 0) {
					next.setEnabled(true);
				}

				// Lay contacts with custom height
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

				// The list is tall enough for every row without scrolling. For example, 3 accounts
				// at scaledDensity 2 give 3*140 + 40 = 460 px.
				int minHeight = (int) (70 * displaymetrics.scaledDensity);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						(int) (contactTypeList.size() * minHeight + 20 * displaymetrics.scaledDensity));
				params.addRule(RelativeLayout.BELOW, R.id.wizard_step_title_one);
				listView.setLayoutParams(params);

				break;
			case 1:

				// The client is built only in this mode; in every other mode mPlusClient stays
				// null.
				mPlusClient = new GoogleApiClient.Builder(this)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(Plus.API)
						.addScope(Plus.SCOPE_PLUS_LOGIN).build();

				// Progress dialog shown while signing in.
				mConnectionProgressDialog = new ProgressDialog(this);
				mConnectionProgressDialog.setCancelable(false);
				mConnectionProgressDialog.setMessage(this.getString(R.string.google_plus_progres_logining));

				// Upon user click, (re)connect to Google Play services.
				findViewById(R.id.wizard_second_gp_button)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Any existing connection is dropped so a new sign-in is
								// attempted. The dialog stays up until onConnected or
								// onConnectionFailed dismisses it.
								if (mPlusClient.isConnected()) {
									mPlusClient.disconnect();
								}

								mPlusClient.connect();

								mConnectionProgressDialog.show();
							}
						});

				next = (Button) findViewById(R.id.wizard_step_next_step);

				next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();

						// Connected users go to the social wizard, and the is_google extra is
						// therefore always true here. Everyone else skips to mode 3, so mode 2 is
						// never launched from this screen.
						if (mPlusClient.isConnected()) {
							Intent wizardActivity = new Intent(WizardSimpleActivity.this, WizardSocialActivity.class);
							wizardActivity.putExtra("mode", 0);
							wizardActivity.putExtra("is_google", mPlusClient.isConnected());

							startActivity(wizardActivity);
						} else {
							Intent wizardActivity = new Intent(WizardSimpleActivity.this, WizardSimpleActivity.class);
							wizardActivity.putExtra("mode", 3);

							startActivity(wizardActivity);
						}
					}
				});
				break;
			case 3:

				next = (Button) findViewById(R.id.wizard_step_next_step);

				next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();

						Intent wizardActivity = new Intent(WizardSimpleActivity.this, WizardSimpleActivity.class);
						wizardActivity.putExtra("mode", 4);

						startActivity(wizardActivity);
					}
				});

				break;
			case 4:

				next = (Button) findViewById(R.id.wizard_step_next_step);

				next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The last step returns result 0 and ends the wizard without starting
						// another screen.
						HomeActivity.listReload = true;

						setResult(0);

						finish();
					}
				});

				break;

		}

		// Runs for every mode so the indicator is sized and the current step lit; mode doubles as
		// the indicator position.
		setUpSwitcher(findViewById(R.id.wizard_localizator));
		setStep(mode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Return from the Google+ sign in resolution
		if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			if (resultCode == RESULT_OK) {
				mConnectionProgressDialog.setMessage(getString(R.string.google_plus_progres_logining));
				mConnectionProgressDialog.show();
				mPlusClient.connect();
			}

			updateSecondStepUI();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the sign-in state each time the screen returns, for example after the sign-in
		// window closes.
		updateSecondStepUI();
	}

	/**
	 * Modifies second screen - on return from google play login window and on
	 * first login.
	 */
	public void updateSecondStepUI() {

		// Only mode 1 acts here, which also keeps the other modes, where mPlusClient is null, from
		// touching the client.
		switch (mode) {
			case 1:
				if (mPlusClient.isConnected()) {
					findViewById(R.id.wizard_second_gp_button).setVisibility(View.INVISIBLE);
					findViewById(R.id.wizard_second_gp_linked_tick).setVisibility(View.VISIBLE);
					findViewById(R.id.wizard_second_gp_linked).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.wizard_second_gp_button).setVisibility(View.VISIBLE);
					findViewById(R.id.wizard_second_gp_linked_tick).setVisibility(View.INVISIBLE);
					findViewById(R.id.wizard_second_gp_linked).setVisibility(View.INVISIBLE);
				}

				// The next button doubles as skip: it reads next when connected and skip
				// otherwise.
				if (mPlusClient.isConnected()) {
					next.setText(R.string.common_next);
					next.setBackgroundResource(R.drawable.google_play);
				} else {
					next.setText(R.string.common_skip);
					next.setBackgroundResource(R.drawable.wizard_skip_button);
				}

				break;
		}
	}

	/**
	 * Copies all contacts having a phone number into the app's content
	 * provider.
	 */
	@DebugLog
	private void populateContactList() {

		Cursor cursor;
		ContentResolver cr = getContentResolver();

		String[] columns = new String[]{ContactsContract.Contacts._ID};
		ContentValues values = new ContentValues();
		// One ContentValues is reused for every row and only _id changes. can_display is 0 for the
		// full version and 1 otherwise.
		values.put("can_display",
				(PrefHelper.isFullVersion() ? 0 : 1));

		cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, columns,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0", null, null);

		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				values.put("_id", cursor.getLong(0));
				try {
					// A failed insert for one contact is printed and skipped, so the remaining
					// contacts are still copied.
					cr.insert(ScreenCallerProvider.CONTENT_URI, values);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			cursor.close();
		}
	}

	/**
	 * Removes orphan images from sdcard
	 */
	@DebugLog
	private void clearImages() {
		File sdCard = Environment.getExternalStorageDirectory();

		String directoryPath = PhotoHelper.getDiskPath(sdCard) + "/";

		File directory = new File(directoryPath);

		// Files are expected as ID_number.jpeg. For example, 42_555-123-4567.jpeg gives contact 42
		// and number 555-123-4567, with the last 5 characters (.jpeg) dropped. If the number
		// matches one of that contact's numbers after cutNumber, the file is kept and saved as the
		// contact's filename; otherwise it is deleted.
		if (directory.exists()) {
			// get all the files from a directory
			String[] files = directory.list();
			for (int i = 0; i < files.length; i++) {
				// name have the template ID_phonenumber.jpeg
				String temp = files[i];

				boolean isOrphan = true;
				// Names without an underscore are never deleted.
				if (temp.lastIndexOf("_") != -1) {
					int index = temp.lastIndexOf("_");

					try {
						// A non-numeric prefix throws NumberFormatException, caught below, and
						// that file is left in place.
						long contact_id = Long.parseLong(temp.substring(0, index));
						Contact contact = new Contact(this, contact_id);

						for (int l = 0; l < contact.getNumber().size(); l++) {
							if (cutNumber(contact.getNumber().get(l))
									.equalsIgnoreCase(
											cutNumber(temp.substring(index + 1, temp.length() - 5)))) {
								isOrphan = false;
								contact.setFilename(temp);
								contact.saveContact(this);
								break;
							}
						}

						if (isOrphan) {
							new File(directoryPath + files[i]).delete();
						}
					} catch (NumberFormatException e) {
					} catch (SecurityException e) {
					}

				}
			}
		}
	}

	/**
	 * Processes phone number string. Takes up to 9 last digits of phone number
	 * without "-"
	 */
	private String cutNumber(String toCut) {

		// Only hyphens are removed. For example, +1-555-123-4567 becomes +15551234567, and its
		// last 9 characters, 551234567, are kept; shorter strings are returned whole. Comparing
		// these tails lets numbers written with and without a country prefix match.
		String temp = toCut.replaceAll("-", "");

		if (temp.length() > 9) {
			temp = temp.substring(temp.length() - 9);
		}

		return temp;
	}

	/**************************************************
	 * For Google+ api
	 *************************************************/

	/* Request code used to invoke sign in user interactions. */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	/* Client for accessing Google APIs. */
	private GoogleApiClient mPlusClient;

	/* Progress dialog shown while signing in. */
	private ProgressDialog mConnectionProgressDialog;

	@Override
	public void onConnectionFailed(final ConnectionResult result) {
		// Acts only while the sign-in dialog is showing, that is after a button press or a
		// reconnect; failures at any other time are ignored.
		if (mConnectionProgressDialog.isShowing()) {
			try {
				mConnectionProgressDialog.dismiss();
			} catch (Exception e) {

			}

			if (result.hasResolution()) {
				try {
					// The resolution's outcome arrives in onActivityResult. If there is no
					// resolution, only the dialog is dismissed.
					result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// The intent was canceled before it was sent.  Return to the default
					// state and attempt to connect to get an updated ConnectionResult::
					mConnectionProgressDialog.show();
					mPlusClient.connect();
				}
			}
		}
	}

	@Override
	public void onConnected(final Bundle connectionHint) {
		if (mConnectionProgressDialog.isShowing()) {
			try {
				mConnectionProgressDialog.dismiss();
			} catch (Exception e) {

			}
		}

		// Nothing is stored when no current person is available, but the UI is still updated.
		if (Plus.PeopleApi.getCurrentPerson(mPlusClient) != null) {
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mPlusClient);

			if (currentPerson.getBirthday() != null && !currentPerson.getBirthday().equals("")) {
				try {
					// Converts, for example, 1990-04-07 to 04/07/1990. A birthday that does not
					// parse leaves USER_BIRTHDAY unchanged.
					DateTimeFormatter formatter = DateTimeFormat.forPattern("YYYY-MM-dd");
					DateTime dt = formatter.parseDateTime(currentPerson.getBirthday());

					SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
					prefs.edit().putString("USER_BIRTHDAY", dateFormatter.format(dt.toDate())).apply();
				} catch (Exception e) {

				}
			}

			// OTHER leaves USER_GENDER untouched; MALE stores male and any other value stores
			// female.
			if (currentPerson.getGender() != Person.Gender.OTHER) {
				prefs.edit().putString("USER_GENDER", (currentPerson.getGender() == Person.Gender.MALE ? "male" : "female")).apply();
			}
		}

		updateSecondStepUI();
	}

	@Override
	public void onConnectionSuspended(final int cause) {
	}

	/**
	 * Async task making most of initialization
	 */
	private class FirstRun extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog dialog;
		private Activity activity;

		public FirstRun(final Activity activity) {
			this.activity = activity;
			this.dialog = new ProgressDialog(activity);
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(WizardSimpleActivity.this.getString(R.string.home_setting_up_app));
			this.dialog.setIndeterminate(true);
			this.dialog.setCancelable(false);

			try {
				// A failure to show the dialog is swallowed so the setup work still runs.
				this.dialog.show();
			} catch (Exception e) {

			}
		}

		@Override
		protected Boolean doInBackground(final Void... params) {

			// set contacts
			populateContactList();

			// remove orphan images
			clearImages();

			// set up styles
			ThemesHelper.setUpStyles(WizardSimpleActivity.this);

			ThemesHelper.addWhiteIcs(activity);

			return false;
		}

		protected void onProgressUpdate(final Void... values) {

		}

		protected void onPostExecute(final Boolean result) {

			// Clear progress dialog
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (Exception e) {

			}

			// Start service if it is not running
			if (!Constants.isMyServiceRunning("com.cyvalor.screencaller.services.InCallService", activity)) {
				Intent startServiceIntent = new Intent(WizardSimpleActivity.this,
						InCallService.class);

				WizardSimpleActivity.this.startService(startServiceIntent);
			}
		}
	}

	/**
	 * One account row: Name and Type come from the account list, and isSet mirrors its checkbox.
	 */
	class ContactType {
		String Name, Type;
		boolean isSet;
	}

	public class ContactsTypeAdapter extends ArrayAdapter<ContactType> {

		Context context;
		ArrayList<ContactType> allItems;
		LayoutInflater layoutInflator;

		public ContactsTypeAdapter(final Context context, final int textViewResourceId,
		                           final ArrayList<ContactType> items) {
			super(context, textViewResourceId, items);

			this.context = context;
			this.allItems = items;
		}

		@Override
		public int getCount() {
			return allItems.size();
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			FeedViewHolder feedViewHolder;

			// A recycled row reuses the holder stored in its tag; a new row gets a fresh holder,
			// filled after inflation below.
			if (convertView == null) {
				feedViewHolder = new FeedViewHolder();
			} else {
				feedViewHolder = (FeedViewHolder) convertView.getTag();
			}

			ContactType o;

			if (allItems.size() != 0) {
				o = allItems.get(position);
			} else {
				o = null;
			}

			if (convertView == null) {
				layoutInflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflator.inflate(R.layout.row_contacts_type_item, parent, false);
				assert convertView != null;

				feedViewHolder.upText = (TextView) convertView.findViewById(R.id.contact_type_uptext);

				feedViewHolder.downText = (TextView) convertView.findViewById(R.id.contact_type_downtext);

				feedViewHolder.icon = (ImageView) convertView.findViewById(R.id.contact_type_icon);
				feedViewHolder.status = (CheckBox) convertView.findViewById(R.id.contact_type_status);
			}

			if (o != null) {

				// An account name of the literal text null means device storage: it gets the phone
				// storage label and an empty second line.
				if (!o.Name.trim().equals("null")) {
					feedViewHolder.upText.setText(Contact.getLabelForAccount(o.Type, AccountManager.get(this.context), this.context));
				} else {
					feedViewHolder.upText.setText(R.string.phone_storage);
				}

				if (!o.Name.trim().equals("null")) {
					feedViewHolder.downText.setText(o.Name);
				} else {
					feedViewHolder.downText.setText("");
				}

				feedViewHolder.icon.setImageDrawable(Contact.getIconForAccount(o.Type, AccountManager.get(this.context), this.context));

				final ContactType type = o;

				feedViewHolder.status.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						type.isSet = ((CheckBox) v).isChecked();

						// The preference holds comma-separated Name=Type entries. For example,
						// phone=local with me=google ticked saves phone=local,me=google; unticking
						// removes the first matching entry.
						List<String> temp = new ArrayList<String>(
								Arrays.asList(prefs.getString(Constants.CONTACTS_TO_DISPLAY, "").split(","))
						);

						if (type.isSet) {
							temp.add(allItems.get(position).Name + "=" + allItems.get(position).Type);
						} else {
							temp.remove(allItems.get(position).Name + "=" + allItems.get(position).Type);
						}

						String toSave = "";

						for (String aTemp : temp) {
							toSave += aTemp + ",";
						}

						// Drops the trailing comma the loop leaves.
						PrefHelper.setContactsToDisplay(toSave.substring(0, toSave.length() - 1));

						// Next is enabled and shown as the active button while any account is
						// ticked, and disabled again when none is.
						boolean isSet = false;
						for (ContactType allItem : allItems) {
							if (allItem.isSet) {
								isSet = true;
								break;
							}
						}

						if (isSet) {
							next.setBackgroundResource(R.drawable.google_play);
						} else {
							next.setBackgroundResource(R.drawable.wizard_skip_button);
						}

						next.setEnabled(isSet);
					}
				});
			}

			convertView.setTag(feedViewHolder);

			return convertView;
		}

		/**
		 * Holds the row's views so a recycled row skips the findViewById lookups.
		 */
		class FeedViewHolder {
			TextView upText;
			TextView downText;
			ImageView icon;
			CheckBox status;
		}
	}
}
