/*
 * Drives the General settings tab: each row's click handler opens another screen, shows a choice
 * dialog, or writes a preference. The Facebook row restores a saved token from preferences and
 * signs in when the session is not valid. Otherwise it asks which contacts to sync, stores the
 * choice in FB_sync_opt, sets FB_synchro_on and starts FacebookConectionService. While
 * FB_synchro_on is true, the row ignores clicks, onResume and the FB_SYNCHRO receiver leave its
 * label alone, and FBsync keeps a progress dialog up until the flag reads false. onResume
 * refreshes the label, the unlock row and the on/off checkbox from preferences.
 */
package com.cyvalor.screencaller.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.cyvalor.screencaller.Background.FacebookConectionService;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.helpers.ConnectionHelper;
import com.cyvalor.screencaller.helpers.ContactListHelper;
import com.cyvalor.screencaller.Varibles;

/**
 *Activity providing General settings from widgets in settings.xml layout.
 *Settings include backup process to external SD card, sending application to
 *user's friends over sharing, check for application's activity, switching to
 *Customization Settings and switching to Full Version.
 */
public class SettingsActivity extends Activity {
	
	RelativeLayout customization_RL, connectFB_RL, backup_RL, share_RL, display_setttings_RL, unlock_RL, app_state_view;
	TextView facebook_button, backup, share, display_settings, preview_button, unlock_but;
	CheckBox app_state;
	
	RelativeLayout unlock_view;
	
	/**
	 * Session client shared by the Facebook row's click handler, onActivityResult and onResume.
	 * Its token and expiry are copied in from preferences and written back after a successful
	 * sign-in.
	 */
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	private SharedPreferences prefs;
	
	/**
	 * Matches only the FB_SYNCHRO action. It is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	IntentFilter ServiceIntent;
	
	/**
	 * Sets the Facebook row's label when FB_SYNCHRO arrives: connect text when no token is stored,
	 * sync text otherwise. It judges by token presence, not expiry, and does nothing while
	 * FB_synchro_on is true.
	 */
	private BroadcastReceiver fbService = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(!prefs.getBoolean("FB_synchro_on", false)){
				if(prefs.getString("access_token", null) == null){
					facebook_button.setText(getString(R.string.settings_connect_with_fb));
				}
				else{
					facebook_button.setText(getString(R.string.settings_sync_with_fb));
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		ServiceIntent = new IntentFilter();
    	ServiceIntent.addAction("FB_SYNCHRO");
    	
    	// Looked up before registering the receiver, because the receiver writes to this view.
    	facebook_button = (TextView)findViewById(R.id.settings_facebook);
    	
		// The receiver runs on the main thread, so no broadcast is handled before onCreate
		// returns, and prefs below is set by then.
		registerReceiver(fbService, ServiceIntent);
    	
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        unlock_RL = (RelativeLayout)findViewById(R.id.settings_unlock_view);
        unlock_RL.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Unlocking application
				Intent intent = new Intent(SettingsActivity.this,PaypalDialogActivity.class);
				startActivity(intent);
			}
        	
        });
        
        // onResume repeats this check, so the row reflects a FULL_VERSION change made while
        // PaypalDialogActivity or another screen was on top.
        if(prefs.getBoolean(Constants.FULL_VERSION, false))unlock_RL.setVisibility(View.GONE);
        else unlock_RL.setVisibility(View.VISIBLE);
        
        customization_RL = (RelativeLayout)findViewById(R.id.settings_RL_customization);
        customization_RL.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Intent to the activity with settings for customization
				Intent intent = new Intent(SettingsActivity.this,CustomizationListActivity.class);
				startActivity(intent);
			}
        	
        });
        
        connectFB_RL = (RelativeLayout)findViewById(R.id.settings_RL_connect_FB);
        connectFB_RL.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//If there is no internet then Application displays message to user that there something went wrong
				if(prefs.getBoolean("FB_synchro_on", false))return;
				if(ConnectionHelper.HaveNetworkConnection(SettingsActivity.this)){
					// Restoring saved facebook session
					String access_token = prefs.getString("access_token", null);
	                Long expires = prefs.getLong("access_expires", -1);
	                // The saved session is applied only when both the token and its expiry exist;
	                // an expiry of -1 means none was stored.
	                if(access_token != null && expires != -1) {
	                    facebook.setAccessToken(access_token);
	                    facebook.setAccessExpires(expires);
	                }
					// authorize returns at once and completes through onActivityResult. On
					// success, onComplete persists the new token and expiry. Errors and
					// cancellation are ignored, leaving preferences and the label unchanged.
					if(!facebook.isSessionValid()){
						Log.i("BIG_CALLER_ID", "Session Invalid. Reauthorizing");
						//Authorizing with facebook and saving the new token
						facebook.authorize(SettingsActivity.this, Varibles.FB_PERMISSIONS, new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								String token = facebook.getAccessToken();
		                		long token_expires = facebook.getAccessExpires();
		                		prefs.edit().putLong("access_expires", token_expires).commit();
	                			prefs.edit().putString("access_token", token).commit();
	                			facebook_button.setText("Synchronize contacts");
							}

							@Override
							public void onFacebookError(FacebookError e) {}

							@Override
							public void onError(DialogError e) {}

							@Override
							public void onCancel() {}
						});
					}
					else{
						Log.i("BIG_CALLER_ID", "Session valid");
						// The position picked maps to FB_sync_opt as follows: 0 to ALL, 1 to
						// CHOSEN, and 2 to ALLWITHOUTMANUAL.
						final CharSequence[] items = {getString(R.string.settings_all), getString(R.string.settings_chosen), getString(R.string.settings_all_without_photo_manually_set)};
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle(getString(R.string.settings_synchronizing_contacts));
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						        if(item == 0){
						        	Log.i("BIG_CALLER_ID", "Synchronizing all contacts");
						        	prefs.edit().putString("FB_sync_opt", "ALL").commit();
						        }
						        if(item == 1){
						        	Log.i("BIG_CALLER_ID", "Synchronizing choosen contacts");
						        	prefs.edit().putString("FB_sync_opt", "CHOSEN").commit();
						        }
						        if(item == 2){
						        	Log.i("BIG_CALLER_ID", "Synchronizing all contacts without photo");
						        	prefs.edit().putString("FB_sync_opt", "ALLWITHOUTMANUAL").commit();
						        }
						        
						        
						        // The display size, in pixels, is stored in the static Varibles
						        // fields before the service starts.
						        Display display = getWindowManager().getDefaultDisplay(); 
						        Varibles.screen_width = display.getWidth();
						        Varibles.screen_heigth = display.getHeight();
						        
						        // "FB_synchro_on" is set before the service starts, so the service
						        // clearing it ends FBsync's wait even when it finishes first.
						        prefs.edit().putBoolean("FB_synchro_on", true).commit();
						        Intent intent = new Intent(SettingsActivity.this,FacebookConectionService.class);
						        startService(intent);
						        
						        // FBsync blocks until the service clears "FB_synchro_on".
						        new FBsync(SettingsActivity.this).execute();
						    }
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else{
					
					Toast toast = Toast.makeText(SettingsActivity.this, getString(R.string.common_no_internet_connection), Toast.LENGTH_LONG);
	                toast.show(); //Diplay message about no Internet connection
				}
			}
        });
		
        backup_RL = (RelativeLayout)findViewById(R.id.settings_RL_backup);
        backup_RL.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Displays dialog to user to choose operation to perform
				final CharSequence[] items = {getString(R.string.settings_import_from_sd_card), getString(R.string.settings_export_to_sd_card)};
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(getString(R.string.settings_backup));
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        // Position 0 imports from the SD card and position 1 exports to it, each
				        // through a ContactListHelper task built with this activity.
				        if(item == 0){
				        	new ContactListHelper.BackupFromSD(SettingsActivity.this).execute();
				        }
				        if(item == 1){
				        	new ContactListHelper.BackupToSD(SettingsActivity.this).execute();
				        }
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
        });
        
        display_setttings_RL = (RelativeLayout)findViewById(R.id.settings_RL_display_settings);
        display_setttings_RL.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,BasicSettingsActivity.class);
				startActivity(intent);
			}
        });
        
        app_state = (CheckBox)findViewById(R.id.settings_app_check);
        app_state.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				// The click listener runs after the checkbox has already toggled, so the saved
				// application_state matches what is shown.
				if(app_state.isChecked()){
					editor.putBoolean("application_state", true);
				}
				else{
					editor.putBoolean("application_state", false);
				}
				editor.commit();
			}
        	
        });
        
        app_state_view = (RelativeLayout)findViewById(R.id.settings_RL_app_status);
        app_state_view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Forwards taps on the row to the checkbox; performClick toggles it and then runs
				// the listener above, so both paths save the same way.
				app_state.performClick();
			}
        });
        
        share_RL = (RelativeLayout)findViewById(R.id.settings_RL_share);
        share_RL.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Display dialog to user to choose method of transport to share Application
				final CharSequence[] items = {getString(R.string.settings_by_email), getString(R.string.settings_by_sms)};
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(getString(R.string.settings_share));
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				        if(item == 0){
					        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_email_subject));
					        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_email_body));
					        emailIntent.setType("plain/text");
					        // startActivity throws when no installed app handles the intent. The
					        // exception is caught here and in the SMS branch and reported with a
					        // toast instead of ending the activity.
					        try{
					        	startActivity(emailIntent);
					        }catch(Exception e){
					        	e.printStackTrace();
					        	Toast.makeText(SettingsActivity.this, "No application to handle email", Toast.LENGTH_LONG).show();
					        }
				        }
				        if(item == 1){
				            // Opens a messaging app with sms_body prefilled, using ACTION_VIEW
				            // with the mms-sms directory type and no recipient.
				            final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				            sendIntent.putExtra("sms_body", getString(R.string.share_sms_body));
				            sendIntent.setType("vnd.android-dir/mms-sms");
				            try{
				            	startActivity(sendIntent);
				            }catch(Exception e){
				            	e.printStackTrace();
				            	Toast.makeText(SettingsActivity.this, "No application to handle sms", Toast.LENGTH_LONG).show();
				            }
				        }
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
        	
        });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the sign-in result to the client first, which runs onComplete and saves the
        // token. If the session is then valid, the row is clicked again so the user lands straight
        // in the sync-options dialog.
        facebook.authorizeCallback(requestCode, resultCode, data);
        if(facebook.isSessionValid())connectFB_RL.performClick();
    }
	
	protected void onResume() {
		super.onResume();
		// Reloads the stored session on every return to the screen, using null and -1 when nothing
		// is saved. Because of this, the label below follows the token's validity, including its
		// expiry, rather than only its presence.
		facebook.setAccessToken(prefs.getString("access_token", null));
		facebook.setAccessExpires(prefs.getLong("access_expires", -1));
		
        if(prefs.getBoolean(Constants.FULL_VERSION, false))unlock_RL.setVisibility(View.GONE);
        else unlock_RL.setVisibility(View.VISIBLE);
		
		if(!prefs.getBoolean("FB_synchro_on", false)){
			if(!facebook.isSessionValid()){
				facebook_button.setText(getString(R.string.settings_connect_with_fb));
			}
			else{
				
				facebook_button.setText(getString(R.string.settings_sync_with_fb));
			}
		}
		
		
		// application_state defaults to true, so a fresh install shows the box checked.
		if(prefs.getBoolean("application_state", true)){
			app_state.setChecked(true);
		}
		else{
			app_state.setChecked(false);
		}
		
		// The tutorial opens on every resume while first_settings_screen_launch reads true;
		// nothing in this class sets the flag to false.
		if(prefs.getBoolean("first_settings_screen_launch", true)){
			Intent intent = new Intent(this,TutorialSettingsActivity.class);
			startActivity(intent);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so FB_SYNCHRO broadcasts stop reaching this
		// activity's views once it is destroyed.
		unregisterReceiver(fbService);
	}
	
	//Shows a progress dialog until the Facebook synchronization flag is cleared
	private class FBsync extends AsyncTask<Void, Void, Void>{

        private Context context;
        private ProgressDialog dialog;

        public FBsync(Context context){
            this.context = context;
            // The dialog is bound to the context passed in, which is this activity, so it is shown
            // over the settings screen.
            dialog = new ProgressDialog(this.context);
            
        }

        @Override
        protected void onPreExecute(){
            dialog.setMessage(getString(R.string.settings_synchronizing_info));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... source){
	        // Re-reads the preference repeatedly without pausing and returns only once
	        // FB_synchro_on reads false, which HomeTabActivity also forces on its next launch.
	        // Until then, the non-cancelable dialog from onPreExecute stays up.
	        while(prefs.getBoolean("FB_synchro_on", false)){}
			return null;
		}
        
		@Override
        protected void onProgressUpdate(Void... progress){
			
        }

        @Override
        protected void onPostExecute(Void result){
        	// Dismiss errors, such as when the activity window is already gone, are swallowed.
        	try{
				if(dialog.isShowing()){
                    dialog.dismiss();
                }
			}catch (Exception e) {
			}
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settingsmenu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // This menu entry opens the tutorial whatever first_settings_screen_launch holds.
        case R.id.show_tutorial:
        	Intent intent = new Intent(this,TutorialSettingsActivity.class);
			startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
