/*
 * Reacts to phone-state broadcasts by reading the current call state from TelephonyManager and
 * deciding whether to bring up InCallActivity for the caller, but only while the app is enabled in
 * preferences. The ringing and off-hook branches both turn a number into a Contact. They launch
 * the screen for a contact that may be displayed, or for an unlisted number when the preferences
 * allow it. The idle branch clears the shared call state. Varibles carries state between
 * broadcasts and to the activity: NUMBER keeps the ringing number for a later off-hook broadcast,
 * and CALLER and InCallScreenInForeGround describe what is on screen.
 */
package com.cyvalor.screencaller.Background;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.ui.InCallActivity;
import com.cyvalor.screencaller.Varibles;

public class PhoneCallReceiver extends BroadcastReceiver {
	
	/**
	 * Loaded again on every broadcast; nothing reads it between calls of onReceive.
	 */
	private SharedPreferences prefs;
	
   @Override
   public void onReceive(Context context, Intent intent) { 
	   
	   Log.i("BIG_CALLER_ID","Entering receiver");
		 prefs = PreferenceManager.getDefaultSharedPreferences(context);
		 SharedPreferences.Editor editor = prefs.edit();
		// "application_state" defaults to true, so the receiver acts until the user turns it off;
		// when it is false only the log lines run.
		boolean service_state = prefs.getBoolean("application_state", true);
		if(service_state){
		 editor.putBoolean("preview", false);
				editor.commit();
		 
	      // The state comes from TelephonyManager rather than the intent, so each branch below
	      // follows the call state at the moment the broadcast is handled.
	      int phone_state = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
	      
	      if(phone_state==TelephonyManager.CALL_STATE_RINGING){
	    	  // Kept in Varibles so the off-hook branch can fall back to it when its own intent
	    	  // carries no number.
	    	  Varibles.NUMBER = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
	    	  boolean ringingScreen = prefs.getBoolean("incoming_call_screen_state", true);
	    	  if(ringingScreen){
	    		  Log.i("BIG_CALLER_ID","Phone State Ringing");	 
			  // An id of 0 is treated as a number with no listed contact.
			  Contact temp = new Contact(context, Varibles.NUMBER);
		    	if(temp.getId()==0){
		    	// Unknown numbers need both the full version and "show_unknown_caller"; otherwise
		    	// nothing is shown and Varibles.CALLER keeps whatever it held before.
		    	if(prefs.getBoolean(Constants.FULL_VERSION, false)){
				if(prefs.getBoolean("show_unknown_caller", false)){
			    	 Log.i("BIG_CALLER_ID","Calling not listed person");
					  Varibles.InCallScreenInForeGround=true;
					  startInCallScreen(context);
		    		}
				else{ Log.i("BIG_CALLER_ID","Free Version notice. Not listed contact calling");
		    		}
		    	}}
		    	else if(temp.canDisplay()){
		    	Log.i("BIG_CALLER_ID","Calling: "+temp.getFamilyName()+" "+temp.getFirstName());	 
		        Varibles.CALLER=temp;
		    	Varibles.InCallScreenInForeGround=true;
	    	 	startInCallScreen(context);
		    	}
		    	else
		    	Log.i("BIG_CALLER_ID","Free Version notice. Contact not checked: "+temp.getFamilyName()+temp.getFirstName());
	    	   }
	    	  else Log.i("BIG_CALLER_ID","Incoming Screen Disabled."); 
	    	 }
	    	 // Covers an answered incoming call, through the number stored while ringing, and an
	    	 // outgoing one, through EXTRA_PHONE_NUMBER; the intent's own number takes priority
	    	 // over the stored one.
	    	 if(phone_state == TelephonyManager.CALL_STATE_OFFHOOK && (Varibles.NUMBER!=null || intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)!=null)){
	   			Log.i("BIG_CALLER_ID","Phone State Offhook");
	   			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
	   			if(number==null)
	    		 	 number=Varibles.NUMBER;	    		
	    		 Contact temp = new Contact(context, number);
	    		 
	    		 // Stores the number actually used, so an outgoing number replaces an earlier
	    		 // ringing one.
	    		 Varibles.NUMBER=number;
	    		 if(temp.getId()==0){
	    			 if(prefs.getBoolean(Constants.FULL_VERSION, false))
	    			 if(prefs.getBoolean("show_unknown_caller", false)){
	    				 Log.i("BIG_CALLER_ID","Calling not listed person");
	    				  Varibles.InCallScreenInForeGround=true;
	    				  startInCallScreen(context);  
	    			 }
	    		    }
		    	 else if(temp.canDisplay()){
		    	 Log.i("BIG_CALLER_ID","Calling:"+temp.getFamilyName()+temp.getFirstName());
		    	 Varibles.CALLER=temp;
		    	 Varibles.InCallScreenInForeGround=true;
		    	 startInCallScreen(context);
		    	 }	    		 
	    	 }   
	    	 // When the call ends, the caller and foreground flag are reset so the next call
	    	 // starts with no leftover contact, and the notification with id 999 is removed.
	    	 if(phone_state == TelephonyManager.CALL_STATE_IDLE){
	    	 Log.i("BIG_CALLER_ID","Phone State Idle");
	    	 Varibles.CALLER=null;
	    	 Varibles.InCallScreenInForeGround=false;
	    	 String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);   	   
	    	 if(number!=null){
	    		Varibles.NUMBER=number;
	    	 }
	    	 NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	 try{
	    		 Log.i("BIG_CALLER_ID","Canceling notification");
	    		 mNotificationManager.cancel(999);
	    	}catch(NullPointerException e){}
	    	 
	    	 // Starts ContentObserverService after each call if it is not running; the check looks
	    	 // it up by its fully qualified class name.
	    	 if (!Varibles.isMyServiceRunning("com.cyvalor.screencaller.Background.ContentObserverService",context)){
	    		 Intent startServiceIntent = new Intent(context, ContentObserverService.class);
	    		 context.startService(startServiceIntent);
	    	 }
	    	 } 
	    	
	    }
		Log.i("BIG_CALLER_ID","Leaving receiver");
   }
   
   /**
    * Launches InCallActivity only while a call is still ringing or active; if the call has already
    * ended by the time this runs, nothing is shown.
    */
   private void startInCallScreen(Context context){
	   TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);	   
	        if(tm.getCallState()!=TelephonyManager.CALL_STATE_IDLE){
		   PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		   // The full wake lock turns the screen on for the launch and is released straight after
		   // startActivity; ON_AFTER_RELEASE keeps the screen on after that while the activity is
		   // shown.
		   PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				   | PowerManager.ON_AFTER_RELEASE, "My Tag"); 
		   wl.acquire(); //screen on
		   Log.i("BIG_CALLER_ID","Starting InCall Screen");
				Intent inCallScreenIntent = new Intent(context, InCallActivity.class);
				// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP
				// reuses the activity when it is already on top instead of stacking a second one.
				inCallScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				inCallScreenIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
				context.startActivity(inCallScreenIntent);
				wl.release(); //screen off	
	        }
   }
}
