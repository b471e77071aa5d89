/*
 * Runs a screen where the user either opens a store listing for a separate key app or types a
 * paykey and has it checked against a web server. Verification runs off the UI thread in the inner
 * task, which calls va. va sends the key once per com.google account on the device and then once
 * with the device ID. On a "true" reply it writes preference flags and resets a column in every
 * provider row. Static helpers post account names to the server for registration or for a paykey
 * resend, and the stream and hashing helpers turn replies and strings into text.
 */
package com.cyvalor.screencaller.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.helpers.ConnectionHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PaypalDialogActivity extends Activity{

	TextView upper_info;
	EditText paykey_editbox;
	Button insert_paykey_but, start_paypal_but, resend_paykey_but;
	SharedPreferences prefs;
	
	/**
	 * False until the first tap on the insert button. That first tap only reveals the key field;
	 * every later tap starts verification.
	 */
	boolean insert_paykey_state = false;
	/**
	 * Request code compared in onActivityResult. A result carrying any other request code leaves
	 * the screen open.
	 */
	private static final int request = 1;
	
	String edittext_paykey;
	
	Thread libraryInitializationThread;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypaldialog);
		
		upper_info = (TextView)findViewById(R.id.paypaldialog_info);
		paykey_editbox = (EditText)findViewById(R.id.paypal_paykey_edit);
		insert_paykey_but = (Button)findViewById(R.id.insert_paykey_but);
		start_paypal_but = (Button)findViewById(R.id.paypal_activate_paypal);
		resend_paykey_but = (Button)findViewById(R.id.resend_paykey_but);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(PaypalDialogActivity.this);
			
		TextView txt = (TextView)findViewById(R.id.big);
		
		// Each font block has its own catch, so a missing or unreadable asset leaves those views
		// in the default typeface without stopping setup. If Bold.ttf fails, none of the bold
		// views change, but the second font is still tried.
		try{
			Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/Bold.ttf");
			txt.setTypeface(tfBold);
			 txt = (TextView)findViewById(R.id.full_version);
			txt.setTypeface(tfBold);
			start_paypal_but.setTypeface(tfBold);
			insert_paykey_but.setTypeface(tfBold);
			resend_paykey_but.setTypeface(tfBold);
		}
		catch(Exception e){
			
		}
		
		try{
		Typeface tfMinimalistic = Typeface.createFromAsset(getAssets(), "fonts/Minimalistic.ttf");
		txt = (TextView)findViewById(R.id.callerid); 
		txt.setTypeface(tfMinimalistic);
		}catch(Exception e){}

		 start_paypal_but.setVisibility(Button.VISIBLE);
		 
		start_paypal_but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a connection only a toast is shown. The market: scheme is tried first;
				// if starting it throws, for example because no app handles that scheme, the same
				// listing is opened through its https address.
				if(ConnectionHelper.HaveNetworkConnection(PaypalDialogActivity.this)){
					try {
						Intent intent = 
								new Intent(Intent.ACTION_VIEW);
								intent.setData(
								Uri.parse("market://details?id=com.cyvalor.screencallerkey"));
								startActivity(intent );
					}
					catch (Exception e) {
						Intent intent = 
								new Intent(Intent.ACTION_VIEW);
								intent.setData(
								Uri.parse("https://play.google.com/store/apps/details?id=com.cyvalor.screencallerkey"));
								startActivity(intent );
					}
				}else{
					Toast.makeText(PaypalDialogActivity.this,getString(R.string.common_no_internet_connection) ,Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		insert_paykey_but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ConnectionHelper.HaveNetworkConnection(PaypalDialogActivity.this)){				
					if(insert_paykey_state){
							// A new task is created per tap because an AsyncTask instance can be
							// executed only once. Its non-cancelable progress dialog keeps the
							// user from tapping again while it runs.
							new Task(PaypalDialogActivity.this).execute();
		
					}else{
						// First tap: hide the resend button, show the key field and relabel this
						// button, so the next tap verifies.
						resend_paykey_but.setVisibility(View.GONE);
						paykey_editbox.setVisibility(View.VISIBLE);
						insert_paykey_but.setText(getString(R.string.paypal_verify));
						insert_paykey_state=true;
					}
					}else{
						Toast.makeText(PaypalDialogActivity.this,getString(R.string.common_no_internet_connection) ,Toast.LENGTH_SHORT).show();
					}
			}
		});
		
		resend_paykey_but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ConnectionHelper.HaveNetworkConnection(PaypalDialogActivity.this)){	
					resend(PaypalDialogActivity.this);
					Toast.makeText(PaypalDialogActivity.this,getString(R.string.resend_toast),Toast.LENGTH_LONG).show();
					// The button is hidden after a single use, so only one resend can be made from
					// this screen until it is recreated.
					resend_paykey_but.setVisibility(View.GONE);
				}else{
					Toast.makeText(PaypalDialogActivity.this,getString(R.string.common_no_internet_connection) ,Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result for request code 1 closes this screen, whatever its result code or data.
		if (requestCode == request) {
			finish();
		}
	}
	
	public boolean va(String inserted_paykey) {
		// Keys that are empty or shorter than eight characters are rejected without any request.
		// Otherwise identities are tried in order: each com.google account name, lowercased, then
		// the device ID. The method returns true as soon as the server accepts the key for one of
		// them. It performs blocking network requests, so it is called from the task's
		// doInBackground.
		if(inserted_paykey.equals("") || inserted_paykey == null  || inserted_paykey.length() < 8)
			return false;
		
		//Checking google account existence on a device
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
		  if(account.type.equals("com.google")){
			  String account_name = account.name.toLowerCase();
		        HashMap<String, String> map = new HashMap<String, String>();
		        map.put("email", account_name);
		        map.put("app_name", "SCREENCALLER");
		        map.put("key", inserted_paykey);
		        // Name and key are URL-encoded into the query, so an account such as a+b@x is sent
		        // as a%2Bb%40x and its plus sign is not read as a space.
		        InputStream is = ConnectionHelper.fetchSecure("https://paykey.example/ver/va.php?email="+Uri.encode(account_name)+"&app_name="+"SCREENCALLER"+"&key="+Uri.encode(inserted_paykey));
		        
		        if(is == null) {
		            Log.i("BIG_CALLER_ID", "Nothing was recieved from website");
		            // A null stream ends the whole check with false, even if other accounts or the
		            // device ID remain untested.
		            return false;
		        } else {
		            // Boolean.valueOf is true only for "true" in any letter case. A reply of
		            // "true\n" trims to "true" and passes, while "1", "yes" or an empty body count
		            // as a refusal.
		            boolean response = Boolean.valueOf(ResponseToString(is).trim()); 
		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		        	SharedPreferences.Editor editor =prefs.edit();
		        	if(response){
		        		editor.putBoolean("use_dialpad_stock", true);
		        		editor.putBoolean("show_unknown_caller", true);
		        		editor.commit();
		        		// On success, sets the reload flag for the home list and sets can_display
		        		// to "0" in every provider row, since update is given no selection.
		        		HomeActivity.listReload=true;
		        		//zmiana pola dla wszystkich obecnych wpisów bazy danych
		        		ContentValues values = new ContentValues();
		        		values.put("can_display", "0");
		        		getContentResolver().update(ScreenCallerProvider.CONTENT_URI, values, null, null);
		        		return true;
		        	}
		        	else {
		        		// A refusal for this account clears both flags and moves on to the next
		        		// account or to the device ID check, so a later identity can still
		        		// succeed.
		        		editor.putBoolean("use_dialpad_stock", false);
		        		editor.putBoolean("show_unknown_caller", false);
		        		editor.commit();
		        	}
		        }
		 
		  }
		}
		
		//Checking phone IMEI
		TelephonyManager telephonyManager = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
		String deviceId = telephonyManager.getDeviceId();
		// Android 10 and later give this app no device id: with nothing to verify, the key is refused.
		if(deviceId == null) return false;
		// The device ID is lowercased and sent in the email parameter, so the server receives it
		// the same way as an account name.
		String account_name = deviceId.toLowerCase();
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("email", account_name);
	    map.put("app_name", "SCREENCALLER");
	    map.put("key", inserted_paykey);
	    InputStream is = ConnectionHelper.fetchSecure("https://paykey.example/ver/va.php?email="+Uri.encode(account_name)+"&app_name="+"SCREENCALLER"+"&key="+Uri.encode(inserted_paykey));
	    
	    if(is == null) {
	        Log.i("BIG_CALLER_ID", "Nothing was recieved from website");
	        return false;
	    } else {
	        boolean response = Boolean.valueOf(ResponseToString(is).trim()); 
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	SharedPreferences.Editor editor =prefs.edit();
	    	if(response){
	    		editor.putBoolean("use_dialpad_stock", true);
	    		editor.putBoolean("show_unknown_caller", true);
	    		// Unlike the account path, acceptance through the device ID also sets bg to true
	    		// and leaves the provider rows and the reload flag untouched.
	    		editor.putBoolean("bg", true);
	    		editor.commit();
	    		return true;
	    	}
	    	else {
	    		// Here a refusal is final, because no identities are left to try.
	    		editor.putBoolean("use_dialpad_stock", false);
	    		editor.putBoolean("show_unknown_caller", false);
	    		editor.commit();
	    		return false;
	    	}
	    }
	}
	/*
	 * Used to register the device's Google accounts and device ID
	 */
	public static void r(Context context){
		// Collects every com.google account name, as stored and not lowercased, followed by the
		// device ID, and posts them as numbered fields. With two accounts the form holds email0
		// and email1 for the accounts, email2 for the device ID, plus app_name. The reply stream
		// returned by WebConnection is not read.
		ArrayList<String> toSend=new ArrayList<String>();
		//reciving all google accounts existing on this device
		 Account[] accounts = AccountManager.get(context).getAccounts();
		 for (Account account : accounts) {
			 if(account.type.equals("com.google")){
				 toSend.add(account.name);
			  }
		 		}
		 TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		 toSend.add(telephonyManager.getDeviceId());
		 
		 //sending data to the server
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		 for(int i =0;i<toSend.size();i++){
			 	nameValuePairs.add(new BasicNameValuePair("email"+i, toSend.get(i)));
		    }
		 nameValuePairs.add(new BasicNameValuePair("app_name", "SCREENCALLER"));
			WebConnection("http://paykey.example/ver/r.php",nameValuePairs);	
	}
	/*
	 * Used to send users email addresses and request for resend paykey
	 */
	public static void resend(Context context){
		// Unlike r, sends one POST per com.google account with a single email field each and no
		// device ID. A device with no such accounts makes no request. Requests run one after
		// another, each bounded by WebConnection's timeouts.
		ArrayList<String> toSend=new ArrayList<String>();
		//reciving all google accounts existing on this device
		 Account[] accounts = AccountManager.get(context).getAccounts();
		 for (Account account : accounts) {
			 if(account.type.equals("com.google")){
				 toSend.add(account.name);
			  }
		 		}
		 //sending data to the server
		 for(int i =0;i<toSend.size();i++){
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", toSend.get(i)));
		    nameValuePairs.add(new BasicNameValuePair("app_name", "SCREENCALLER"));
			WebConnection("http://paykey.example/paypal/resend.php",nameValuePairs);
		    }	 	     
		}
	/*
	 * Returns the first Google account name, or the device ID if there is none
	 */
	private String getUserAccountName(){
		
		 // Starts empty so the check below can tell whether the loop found an account. The loop
		 // keeps only the first com.google account. The device ID fallback can itself be null.
		 String account_name="";
		 Account[] accounts = AccountManager.get(this).getAccounts();
		 for (Account account : accounts) {
			 if(account.type.equals("com.google")){
				 account_name = account.name;
				 break;
			  }
		 		}
		 if(account_name.equals("")){ //While google account not found use IMEI ID
			 TelephonyManager telephonyManager = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));
			 account_name = telephonyManager.getDeviceId();
		 }
		return account_name;
	}
	/*
	 * Used to post data to a web page
	 */
	private static InputStream WebConnection(String URL,ArrayList<NameValuePair> nameValuePairs) {
		// Starts null, so any failure, including a timeout or a bad URL, reaches the caller as a
		// null stream after the stack trace is printed. On success the caller receives the open
		// response stream.
		InputStream is = null;
        try
        {
        	   	HttpParams httpParameters = new BasicHttpParams();
        	   	// Set the timeout in milliseconds until a connection is established.
        	   	int timeoutConnection = 10000;
        	   	// Connecting may take up to 10000 ms, and each later wait for data may take up to
        	   	// another 10000 ms.
        	   	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        	   	// Set the default socket timeout (SO_TIMEOUT)
        	   	// in milliseconds which is the timeout for waiting for data.
        	   	int timeoutSocket = 10000;
        	   	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        	   	HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpPost httppost = new HttpPost(URL);
                // Pairs are form-encoded into the body, so an email such as a b@x is sent as
                // a+b%40x.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
        }
        catch(Exception e)
        {
                e.printStackTrace();
        }
            return is;
	}
	
	private static String ResponseToString(InputStream is) {
		String result = null;
		 try
	        {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null)
	                {
	                        // Each line is re-joined with "\n", so a one-line body "true" becomes
	                        // "true\n", which va trims before parsing. On a read error the stack
	                        // trace is printed and null is returned.
	                        sb.append(line + "\n");
	                }
	                is.close();
	                result = sb.toString(); 
	        }
	        catch (Exception e)
	        {
	                e.printStackTrace();
	        }
		
		return result;
	}
	
	public static String EncryptMD5(String to_encrypt) {
        try{
                // Returns the 32-character lowercase hex MD5 digest of the string's bytes in the
                // platform default charset, or an empty string if MD5 is unavailable.
                MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
                digest.update(to_encrypt.getBytes());
                byte[] messageDigest = digest.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i=0;i<messageDigest.length;i++){
                   // Masking maps each signed byte to 0..255, and padding keeps two digits per
                   // byte: byte -1 becomes ff, and byte 10 becomes a, padded to 0a.
                   String h = Integer.toHexString(0xFF & messageDigest[i]);
                   while (h.length() < 2)
                        h = "0" + h;
                   hexString.append(h);
                }

                return hexString.toString();

        } catch(NoSuchAlgorithmException e) { e.printStackTrace(); }
        return "";
}

	
	/**
	 * Shows a non-cancelable progress dialog, runs va on the typed key in the background, then
	 * dismisses the dialog. On success it shows a toast and closes the screen; otherwise it shows
	 * a failure toast and leaves the key field open for another try.
	 */
	private class Task extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog dialog;
		private Context context;

		public Task(Context context) {
			this.context = context;
			// The dialog is created when the task is constructed, before execute, so onPreExecute
			// can configure and show it on the UI thread.
			dialog = new ProgressDialog(this.context);
		}

		@Override
		protected void onPreExecute() { 
			dialog.setMessage(getString(R.string.paypal_verifing_user));
			dialog.setIndeterminate(true);
		    dialog.setCancelable(false);
		    dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {		
			return va(paykey_editbox.getText().toString());
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissal is guarded and its errors are ignored, so a dialog whose window is already
			// gone does not stop the result toast.
			if(dialog.isShowing()){
			try{
				dialog.dismiss();
			}catch(Exception e){}
			}
			if(result){
				Toast.makeText(PaypalDialogActivity.this, getString(R.string.paypal_successful_verification), Toast.LENGTH_LONG).show();
				finish();
			}else{
				Toast.makeText(PaypalDialogActivity.this, getString(R.string.paypal_auth_failed), Toast.LENGTH_SHORT).show();	
			}
		}
	}
}
