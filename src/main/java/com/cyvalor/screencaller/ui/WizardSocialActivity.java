/*
 * Runs the wizard step that links phone contacts to social friends. When started with is_google,
 * it connects to the Google+ API, loads the people visible to the user into socialFriendList, and
 * then SyncFriends matches them against the contacts and shows the result in a list. Each contact
 * row offers up to three probable friends. Picking one, or one chosen in SocialListActivity,
 * starts DownloadPhotoThumbTask, which stores the link on the contact, adds the contact to list
 * and fetches its thumbnail. The Next button in the header or footer row hands list to
 * DownloadPhotosIntentService. An unsuccessful people load or an empty match also ends the step,
 * and in mode 0 both paths open WizardSimpleActivity.
 */
package com.cyvalor.screencaller.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.Friend;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.ConnectionHelper;
import com.cyvalor.screencaller.helpers.ContactListHelper;
import com.cyvalor.screencaller.helpers.SocialConnectionHelper;
import com.cyvalor.screencaller.services.DownloadPhotosIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WizardSocialActivity extends WizardBaseActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<People.LoadPeopleResult> {
	
	/**
	 * Request code passed to startResolutionForResult in onConnectionFailed. When it comes back
	 * with RESULT_OK, onActivityResult reconnects; request 99 is used separately for
	 * SocialListActivity.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	
	/**
	 * Created only when is_google is set. The connection callbacks reuse it and swap its message
	 * between signing in and loading friends.
	 */
	private ProgressDialog mConnectionProgressDialog;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Created in SyncFriends.onPostExecute and null until then. DownloadPhotoThumbTask and
	 * onActivityResult call notifyDataSetChanged on it.
	 */
	WizardFacebookAdapter adapter;
	
	
	SyncFriends syncTask;
	/**
	 * Contacts to synchronize. populateListToSynchronize fills it in the background and
	 * DownloadPhotoThumbTask adds to it later; it is what the Next buttons send to the photo
	 * service.
	 */
	ArrayList<Contact> list = new ArrayList<Contact>();
	/**
	 * Contacts shown in the list, filled by clearUpListsWizard. The adapter uses this same list
	 * object and inserts its header and footer contacts into it.
	 */
	ArrayList<Contact> listFiltered = new ArrayList<Contact>();
	/**
	 * Google+ people gathered in onResult as match candidates; they are cleared once the adapter
	 * is built.
	 */
	ArrayList<Friend> socialFriendList = new ArrayList<Friend>();
	/**
	 * Set once the user taps a probable friend, so header and footer rows bound later still get
	 * the Next styling.
	 */
	boolean shouldBeNext = false;
	/**
	 * In mode 0 the header shows the step switcher at step 2, and finishing the screen opens
	 * WizardSimpleActivity with mode 3. Any other mode only finishes.
	 */
	int mode = 0;
	boolean isFacebook = false;
	boolean isGoogle = false;

	@Override
	public int getLayoutId() {
		return R.layout.activity_wizard_third_step;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extras are read only when present. Otherwise mode stays 0 and both flags stay false, so
		// no client is built and nothing is loaded.
		if (getIntent() != null && getIntent().getExtras() != null) {
			mode = getIntent().getIntExtra("mode", 0);
			isFacebook = getIntent().getBooleanExtra("is_facebook", false);
			isGoogle = getIntent().getBooleanExtra("is_google", false);
		}
		if(isGoogle){
			mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();

			mConnectionProgressDialog = new ProgressDialog(this);
			mConnectionProgressDialog.setMessage(getString(R.string.google_plus_progres_logining));
			mConnectionProgressDialog.setCancelable(false);
			mConnectionProgressDialog.show();
		}
		// The client exists only for is_google; connection outcomes arrive in onConnected or
		// onConnectionFailed.
		if(mGoogleApiClient != null){
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 99 is the SocialListActivity opened by a row's More link. Its extras describe
		// the friend picked for the contact whose id is in "id".
		if (requestCode == 99) {
			if (resultCode == RESULT_OK) {
				for (Contact c : listFiltered) {
					// Only the first contact with a matching id is updated, because the return
					// below ends the loop.
					if (c.getId() == data.getLongExtra("id", 0)) {
						try {
							// check if list has at least one element
							if (c.getProbableFriends().size() == 0) {
								c.getProbableFriends().add(new Friend());
							}

							c.getProbableFriends().get(0).setLastName(data
									.getStringExtra("extra_social_last_name"));
							c.getProbableFriends()
									.get(0)
									.setFirstName(
											data.getStringExtra("extra_social_first_name"));
							c.getProbableFriends().get(0).setSocialId(
									data.getStringExtra("extra_social_id"));
							// valueOf throws on a missing or unknown type name. The catch below
							// then logs it, and the fields already set stay on the friend.
							c.getProbableFriends().get(0)
									.setSocialType(SocialTypeEnum.valueOf(
											data.getStringExtra("extra_social_type")));
							c.getProbableFriends().get(0).setImageUrl(data.getStringExtra("extra_url"));

							adapter.notifyDataSetChanged();
							// Stores the link on the contact, adds the contact to list and fetches
							// the thumbnail, using the returned id, type and URL.
							new DownloadPhotoThumbTask(c, data
									.getStringExtra("extra_social_id"), SocialTypeEnum
									.valueOf(data.getStringExtra("extra_social_type")),
									c.getProbableFriends().get(0).getImageUrl())
									.execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
				}
			}
		} else if (requestCode == REQUEST_CODE_RESOLVE_ERR
				&& resultCode == RESULT_OK) {
			mConnectionProgressDialog.setMessage(getString(R.string.google_plus_progres_logining));
			mConnectionProgressDialog.show();
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Adapter over listFiltered with three kinds of row: a header for the contact with id 0, a
	 * footer for id -1, and a contact row with its suggestions for every other contact.
	 */
	private class WizardFacebookAdapter extends ArrayAdapter<Contact> implements
			Filterable {
		public ArrayList<Contact> allItems;

		public WizardFacebookAdapter(Context context, int textViewResourceId,
				ArrayList<Contact> items) {
			super(context, textViewResourceId, items);
			// allItems is the very list passed in, so adding the header and footer here also
			// changes listFiltered. With 5 matched contacts it holds 7 items: header, 5 contacts,
			// footer.
			allItems = items;
			allItems.add(0, new Contact(0));
			allItems.add(new Contact(-1));
		}

		@Override
		public int getCount() {
			return allItems.size();
		}

		private LayoutInflater layoutInflater;

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			final Contact c = allItems.get(position);
			if (c != null) {
				if (c.getId() == 0) {
					layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(
							R.layout.row_wizard_fb_header, parent, false);
					// In mode 0 the header hosts the wizard step switcher and marks step 2;
					// otherwise the switcher area is hidden.
					if (mode == 0) {
						assert convertView != null;
						setUpSwitcher(convertView.findViewById(R.id.wizard_localizator));
						setStep(2);
					} else {
						convertView.findViewById(R.id.wizard_localizator).setVisibility(View.GONE);
					}
					// Header and footer both assign the shared next field, so setSkipButtonAsNext
					// restyles the button of whichever of the two was bound last.
					next = (Button) convertView
							.findViewById(R.id.wizard_step_next_step);
					next.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The adapter is detached before finishing so the list drops its rows.
							// The linked contacts, not the unlinked ones, are handed to the photo
							// download service.
							ListView lv = (ListView) findViewById(android.R.id.list);
							lv.setAdapter(null);
							Intent downloadIntent = new Intent(WizardSocialActivity.this,
									DownloadPhotosIntentService.class);
							downloadIntent.putExtra("is_facebook", isFacebook);
							downloadIntent.putExtra("is_google", isGoogle);

							downloadIntent.putParcelableArrayListExtra("extra_list", list);
							WizardSocialActivity.this.startService(downloadIntent);
							listFiltered = null;
							finish();
							if (mode == 0) {
								Intent i = new Intent(WizardSocialActivity.this,
										WizardSimpleActivity.class);
								i.putExtra("mode", 3);
								startActivity(i);
							}
						}
					});

					// Each bind inflates a fresh button, so the Next look is applied again once a
					// link has been chosen.
					if (shouldBeNext) {
						setSkipButtonAsNext();
					}
					return convertView;

				} else if (c.getId() == -1) {
					layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(
							R.layout.row_wizard_fb_header, parent, false);
					convertView.findViewById(R.id.wizard_localizator).setVisibility(View.GONE);
					convertView.findViewById(R.id.wizard_step_title_one).setVisibility(View.GONE);
					convertView.findViewById(R.id.wizard_step_next_margin).setVisibility(View.VISIBLE);
					next = (Button) convertView
							.findViewById(R.id.wizard_step_next_step);
					next.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ListView lv = (ListView) findViewById(android.R.id.list);
							lv.setAdapter(null);
							System.gc();
							Intent downloadIntent = new Intent(WizardSocialActivity.this,
									DownloadPhotosIntentService.class);
							downloadIntent.putExtra("is_facebook", isFacebook);
							downloadIntent.putExtra("is_google", isGoogle);
							downloadIntent.putParcelableArrayListExtra("extra_list", list);
							WizardSocialActivity.this.startService(downloadIntent);
							listFiltered = null;
							finish();
							if (mode == 0) {
								Intent i = new Intent(WizardSocialActivity.this,
										WizardSimpleActivity.class);
								i.putExtra("mode", 3);
								startActivity(i);
							}
						}
					});

					if (shouldBeNext) {
						setSkipButtonAsNext();
					}
					return convertView;

				} else {
					FeedViewHolder holder = null;
					if (convertView != null)
						holder = (FeedViewHolder) convertView.getTag();

					// Re-inflates when no view is given, or when the given one carries no
					// FeedViewHolder, as header and footer views never do.
					if (convertView == null || holder == null) {
						layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = layoutInflater.inflate(
								R.layout.row_wizard_fb, parent, false);
						// margin fixes the row width, and the row is centered horizontally.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								margin, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						convertView
								.findViewById(R.id.wizard_fb_row)
								.setLayoutParams(params);
						holder = new FeedViewHolder();
						holder.name = (TextView) convertView
								.findViewById(R.id.wizard_name_text);
						holder.thumb = (ImageView) convertView
								.findViewById(R.id.wizard_fb_thumb_photo);

						holder.firstProbable = (TextView) convertView
								.findViewById(R.id.wizard_fb_first_name);
						holder.secondProbable = (TextView) convertView
								.findViewById(R.id.wizard_fb_second_name);
						holder.thirdProbable = (TextView) convertView
								.findViewById(R.id.wizard_fb_third_name);
						holder.moreProbable = (TextView) convertView
								.findViewById(R.id.wizard_fb_more);
						
						holder.firstImage = (ImageView) convertView
								.findViewById(R.id.wizard_fb_first_image);
						holder.secondImage = (ImageView) convertView
								.findViewById(R.id.wizard_fb_second_image);
						holder.thirdImage = (ImageView) convertView
								.findViewById(R.id.wizard_fb_third_image);

						convertView.setTag(holder);
					}

					ImageView thumb = holder.thumb;
					final TextView first = holder.firstProbable;
					final TextView second = holder.secondProbable;
					final TextView third = holder.thirdProbable;

					if (thumb != null) {
						// A contact marked loaded gets its photo set directly. Otherwise the photo
						// fades in over one second and the contact is marked loaded, so later
						// binds don't replay the fade; DownloadPhotoThumbTask clears the flag
						// after fetching a new photo.
						if (c.isLoaded()) {
							thumb.setImageBitmap(c.getPhotoThumb());
						} else {
							thumb.setVisibility(View.INVISIBLE);
							Animation fadeAnimation = new AlphaAnimation(0, 1);
							fadeAnimation.setFillAfter(true);
							fadeAnimation
									.setInterpolator(new DecelerateInterpolator());
							fadeAnimation.setDuration(1000);
							thumb.setAnimation(fadeAnimation);
							thumb.setImageBitmap(c.getPhotoThumb());
							thumb.getAnimation().start();
							c.setLoaded(true);
						}
					}

					holder.name.setText(c.getDisplayName());
					// Selection is cleared first because rows are recycled. A suggestion is then
					// selected only if its social id equals the contact's stored Facebook id, or,
					// when no Facebook id is stored, its Google id.
					first.setSelected(false);
					second.setSelected(false);
					third.setSelected(false);
					if (c.getProbableFriends() != null) {
						if (c.getProbableFriends().size() > 0) {
							first.setVisibility(View.VISIBLE);
							first.setText(c.getProbableFriends().get(0)
									.getName());
							// The icon beside each suggestion shows its network. Other types leave
							// whatever icon the recycled view already had.
							switch (c.getProbableFriends().get(0).getSocialType()) {
							case Google:
								holder.firstImage.setImageResource(R.drawable.wizard_social_gp);
								break;
							case Facebook:
								holder.firstImage.setImageResource(R.drawable.wizard_social_fb);
								break;
							default:
								break;
							}
							if (c.getFacebookId() != null) {
								if (c.getFacebookId().equals(
										c.getProbableFriends().get(0).getSocialId())) {
									first.setSelected(true);
								}
							} else if (c.getGoogleId() != null){
								if (c.getGoogleId().equals(
										c.getProbableFriends().get(0).getSocialId())) {
									first.setSelected(true);
								}
							}
							// Tapping a suggestion selects it alone, switches the button to Next
							// and links the contact through DownloadPhotoThumbTask. Tapping it
							// again downloads once more.
							first.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									shouldBeNext = true;
									setSkipButtonAsNext();
									first.setSelected(true);
									third.setSelected(false);
									second.setSelected(false);
									new DownloadPhotoThumbTask(c, c
											.getProbableFriends().get(0)
											.getSocialId(), c.getProbableFriends()
											.get(0).getSocialType(), c
											.getProbableFriends().get(0)
											.getImageUrl()).execute();
								}
							});
						} else {
							first.setVisibility(View.GONE);
						}

						// The second suggestion is handled the same way and shown only when at
						// least two exist; the third below needs three.
						if (c.getProbableFriends().size() > 1) {
							second.setVisibility(View.VISIBLE);
							second.setText(c.getProbableFriends().get(1).getName());
							switch (c.getProbableFriends().get(1).getSocialType()) {
							case Google:
								holder.secondImage.setImageResource(R.drawable.wizard_social_gp);
								break;
							case Facebook:
								holder.secondImage.setImageResource(R.drawable.wizard_social_fb);
								break;
							default:
								break;
							}
							if (c.getFacebookId() != null) {
								if (c.getFacebookId().equals(
										c.getProbableFriends().get(1).getSocialId())) {
									second.setSelected(true);
								}
							} else if (c.getGoogleId() != null){
								if (c.getGoogleId().equals(
										c.getProbableFriends().get(1).getSocialId())) {
									second.setSelected(true);
								}
							}
							second.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									shouldBeNext = true;
									setSkipButtonAsNext();
									second.setSelected(true);
									first.setSelected(false);
									third.setSelected(false);

									new DownloadPhotoThumbTask(c, c
											.getProbableFriends().get(1)
											.getSocialId(), c.getProbableFriends()
											.get(1).getSocialType(), c
											.getProbableFriends().get(1)
											.getImageUrl()).execute();
								}
							});
						} else {
							second.setVisibility(View.GONE);
						}

						if (c.getProbableFriends().size() > 2) {
							third.setVisibility(View.VISIBLE);
							third.setText(c.getProbableFriends().get(2).getName());
							switch (c.getProbableFriends().get(2).getSocialType()) {
							case Google:
								holder.thirdImage.setImageResource(R.drawable.wizard_social_gp);
								break;
							case Facebook:
								holder.thirdImage.setImageResource(R.drawable.wizard_social_fb);
								break;
							default:
								break;
							}
							if (c.getFacebookId() != null) {
								if (c.getFacebookId().equals(
										c.getProbableFriends().get(2).getSocialId())) {
									third.setSelected(true);
								}
							} else if (c.getGoogleId() != null){
								if (c.getGoogleId().equals(
										c.getProbableFriends().get(2).getSocialId())) {
									third.setSelected(true);
								}
							}
							third.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									shouldBeNext = true;
									setSkipButtonAsNext();
									third.setSelected(true);
									first.setSelected(false);
									second.setSelected(false);

									new DownloadPhotoThumbTask(c, c
											.getProbableFriends().get(2)
											.getSocialId(), c.getProbableFriends()
											.get(2).getSocialType(), c
											.getProbableFriends().get(2)
											.getImageUrl()).execute();
								}
							});
						} else {
							third.setVisibility(View.GONE);
						}
					}

					// The More link opens SocialListActivity for a free choice of friend. The
					// choice returns to onActivityResult under request 99 with this contact's id.
					holder.moreProbable.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent friendListIntent = new Intent(WizardSocialActivity.this,
									SocialListActivity.class);
							friendListIntent.putExtra("mode", 1);
							friendListIntent.putExtra("extra_social_type",
									SocialTypeEnum.None.toString());
							friendListIntent.putExtra("is_facebook", isFacebook);
							friendListIntent.putExtra("is_google", isGoogle);
							friendListIntent.putExtra("id", c.getId());
							startActivityForResult(friendListIntent, 99);
						}
					});
				}
			}
			return convertView;
		}

		/**
		 * Caches a contact row's views in its tag so recycled rows skip findViewById.
		 */
		class FeedViewHolder {
			TextView name;
			ImageView thumb;

			TextView firstProbable, secondProbable, thirdProbable;
			TextView moreProbable;
			
			ImageView firstImage, secondImage, thirdImage;
		}
	}

	/**
	 * Restyles the header or footer button as Next once a link is chosen. It does nothing before
	 * one of those rows has been bound.
	 */
	private void setSkipButtonAsNext() {
		if (next != null) {
			next.setBackgroundResource(R.drawable.google_play);
			next.setText(R.string.common_next);
		}
	}

	/**
	 * Background step that builds list, matches it against socialFriendList and fills
	 * listFiltered. Its dialog tracks progress on the UI thread.
	 */
	public class SyncFriends extends AsyncTask<Void, Integer, Void> {

		private Context context;
		private ProgressDialog dialog;

		public SyncFriends(Context ctx) {
			context = ctx;
			dialog = new ProgressDialog(context);
		}

		protected void onPreExecute() {
			dialog.setMessage(context.getString(R.string.wizard_getting_contacts));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			// Failures from show are swallowed so the task still runs when the dialog can't be
			// displayed.
			try {
				dialog.show();
			} catch (Exception ex) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Contact.setContext(context);

			SocialConnectionHelper.populateListToSynchronize(context,
					list);

			// Matching runs only when both sides have entries. Otherwise listFiltered stays empty
			// and onPostExecute ends the step.
			if (list.size() != 0 && socialFriendList.size() != 0) {
				publishProgress(1, 0);
				for (int i = 0; i < list.size(); i++) {
					// A contact that throws while matching is logged and skipped, and no progress
					// is reported for it.
					try {
						SocialConnectionHelper.matchContactsWizard(context,
								list.get(i), socialFriendList);
						publishProgress(2, i);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				SocialConnectionHelper.clearUpListsWizard(context, list,
						socialFriendList, listFiltered);
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] picks the phase and values[1] carries the index of the contact just
			// matched.
			switch (values[0]) {
			case 0: {
				try {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				dialog = new ProgressDialog(context);
				dialog.setMessage(context
						.getString(R.string.wizard_gettting_friends));
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCancelable(false);
				try {
					dialog.show();
				} catch (Exception ex) {
				}
			}
				break;
			// Phase 1 swaps the spinner for a horizontal bar whose maximum is the number of
			// contacts.
			case 1: {
				try {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
				}
				dialog = new ProgressDialog(context);
				dialog.setMax(list.size());
				dialog.setProgress(0);
				dialog.setCancelable(false);
				dialog.setMessage(context.getString(R.string.wizard_matching_friends));
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				try {
					dialog.show();
				} catch (Exception ex) {
				}
			}
				break;
			case 2:
				dialog.setMessage(context.getString(R.string.wizard_matching_friends));
				// Turns the index into a count. After contact 0 the bar shows 1, and with 50
				// contacts the last update (index 49) fills it at 50.
				dialog.setProgress(values[1] + 1);
				dialog.setCancelable(false);
				break;
			default:
				// do nothing on progress
				break;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Taken before the friends are cleared and the adapter adds its header and footer.
			boolean nothingLoaded = listFiltered.size() == 0 && (list.size() == 0 || socialFriendList.size() == 0);
			// Sorting happens before the adapter adds its header and footer, so those stay first
			// and last.
			Collections.sort(listFiltered, new ContactListHelper.ContactsComparable());
			// The friends are no longer needed once matching is done.
			if (socialFriendList != null)
				socialFriendList.clear();

			adapter = new WizardFacebookAdapter(context,
					R.layout.row_social_friend_list, listFiltered);

			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
			}

			// No contacts or no friends were loaded: the error is shown and the wizard moves on as if
			// the step were skipped.
			if (nothingLoaded) {
				Toast.makeText(context, R.string.error_while_getting_friend_lists,
						Toast.LENGTH_LONG).show();
				finish();
				if (mode == 0) {
					Intent i = new Intent(WizardSocialActivity.this,
							WizardSimpleActivity.class);
					i.putExtra("mode", 3);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Links a contact to one social friend and loads that friend's photo as the contact's
	 * thumbnail. The constructor runs on the calling thread, so the link is saved before the
	 * download starts.
	 */
	public class DownloadPhotoThumbTask extends AsyncTask<Void, Integer, Void> {
		Bitmap bitmap;
		Contact c;

		public DownloadPhotoThumbTask(Contact c, String socialId,
				SocialTypeEnum type, String photoUrl) {
			Log.i("BIG_CALLER_ID", "url:" + photoUrl);
			this.c = c;
			Display display = getWindowManager().getDefaultDisplay();
			// The type chosen here decides the photo source in doInBackground. A type other than
			// Google or Facebook stores neither a URL nor an id.
			c.setSocialPhotoType(type);
			switch (type) {
			case Facebook:
				// The Facebook photo URL is built from the social id, with a height of 30% of the
				// screen height: a 1920 px display gives 576. The given photoUrl is used only for
				// Google.
				c.setFacebookPhotoUrl("https://graph.facebook.com/" + socialId
						+ "/picture?height="
						+ (int) ((display.getHeight()) * 0.3));
				c.setFacebookId(socialId);
				break;
			case Google:
				c.setGooglePhotoUrl(photoUrl);
				c.setGoogleId(socialId);
				break;
			default:
				break;
			}
			c.saveContact(WizardSocialActivity.this);
			// A contact linked by hand goes to the photo download with the auto-linked ones.
			if (!list.contains(c))
				list.add(c);
		}

		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// RGB_565 takes two bytes per pixel instead of four, halving thumbnail memory.
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				// For any other photo type bitmap stays null, and the thumbnail is set to null.
				switch (c.getSocialPhotoType()) {
				case Google:
					bitmap = BitmapFactory.decodeStream(
							ConnectionHelper.fetchSecure(c.getGooglePhotoUrl()),
							null, opts);
					break;
				case Facebook:
					bitmap = BitmapFactory.decodeStream(
							ConnectionHelper.fetchSecure(c.getFacebookPhotoUrl()),
							null, opts);
					break;
				default:
					break;
				}
				c.setPhotoThumb(bitmap);
			} catch (Exception | OutOfMemoryError ex) {
				ex.printStackTrace();
			}
			return null;

		}

		protected void onPostExecute(Void result) {

			// Clearing loaded makes the next bind of the row fade the new thumbnail in.
			c.setLoaded(false);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Acts only while the sign-in dialog is showing. Without a resolution the dialog is just
		// dismissed.
		if(mConnectionProgressDialog.isShowing()){
			try{
			mConnectionProgressDialog.dismiss();
			}catch(Exception e){}
			if (result.hasResolution()) {
				try {
					// The outcome returns to onActivityResult with REQUEST_CODE_RESOLVE_ERR. If
					// the resolution intent can't be sent, the dialog is shown again and the
					// connection retried.
					result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					mConnectionProgressDialog.show();
					if(mGoogleApiClient != null){
						mGoogleApiClient.connect();
					}
				}
			}
		}

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if(mConnectionProgressDialog.isShowing()){
			try{
			mConnectionProgressDialog.dismiss();
			}catch(Exception e){}
		}
		// The signed-in user's birthday and gender are stored in prefs before friends are loaded.
		if(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null){
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			if(currentPerson.getBirthday() != null && !currentPerson.getBirthday().equals("")){
				try{
					// Converts year-month-day text into US month/day/year text. A birthday that
					// doesn't parse is ignored.
					DateTimeFormatter formatter = DateTimeFormat
							.forPattern("YYYY-MM-dd");
			
					DateTime dt = formatter.parseDateTime(currentPerson.getBirthday());
					SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
					prefs.edit().putString(
							"USER_BIRTHDAY",
							sf.format(dt.toDate())).apply();
				}catch(Exception e){}
			}
			
			// Gender OTHER is skipped; MALE is stored as "male" and every other value as "female".
			if(currentPerson.getGender() != Person.Gender.OTHER){
				prefs.edit().putString(
						"USER_GENDER",
						(currentPerson.getGender() == Person.Gender.MALE) ? "male" : "female").apply();
			}
		}
		// The result arrives in onResult. The dialog stays up with the friends message until then.
		Plus.PeopleApi.loadVisible(mGoogleApiClient, null)
        .setResultCallback(this);
		mConnectionProgressDialog.setMessage(getString(R.string.wizard_gettting_friends_gp));
		try {
			mConnectionProgressDialog.show();
		} catch (Exception ex) {
			
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if(mConnectionProgressDialog.isShowing()){
			try{
			mConnectionProgressDialog.dismiss();
			}catch(Exception e){}
		}
	}

	@Override
	public void onResult(People.LoadPeopleResult peopleData) {
		
		// Any status other than success closes the screen without matching; the wizard goes on
		// to step 3.
		if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
			PersonBuffer personBuffer = peopleData.getPersonBuffer();
			try {
				int count = personBuffer.getCount();
				for (int i = 0; i < count; i++) {
					// Only entries of type PERSON become friends; other object types are skipped.
					if(personBuffer.get(i).getObjectType() == Person.ObjectType.PERSON){
						Friend friend = new Friend();
						friend.setSocialId(personBuffer.get(i).getId());
						// The display name splits at its last space: "First Middle Last" gives
						// first name "First Middle" and last name "Last". A name without a space
						// gives an empty first name and the whole untrimmed name as last name.
						int space = personBuffer.get(i).getDisplayName().trim().toLowerCase().lastIndexOf(" ");
						if(space != -1){
							friend.setFirstName(personBuffer.get(i).getDisplayName().trim().substring(0, space));
							friend.setLastName(personBuffer.get(i).getDisplayName().trim().substring(space + 1));
						}else{
							friend.setFirstName("");
							friend.setLastName(personBuffer.get(i).getDisplayName());
						}
						friend.setImageUrl(personBuffer.get(i).getImage().getUrl());
						friend.setUsername(personBuffer.get(i).getNickname());
						friend.setSocialType(SocialTypeEnum.Google);
						socialFriendList.add(friend);
					}
				}
			} finally {
				personBuffer.close();
				if (mConnectionProgressDialog.isShowing()) {
					try {
						mConnectionProgressDialog.dismiss();
					} catch (Exception e) {
					}
				}
				syncTask = new SyncFriends(this);
				syncTask.execute();
			}
		} else {
			finish();
			if (mode == 0) {
				startActivity(new Intent(this, WizardSimpleActivity.class).putExtra("mode", 3));
			}
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Disconnects when the screen stops, but only if the client was built and is connected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

}
