/*
 * Reads the call state from TelephonyManager on each phone broadcast and decides whether to show
 * the caller screen. While ringing it stores the number in Constants.NUMBER and, for a contact
 * whose canDisplay() is true or for an unknown number when both full-version flags are on, sets
 * Constants.CALLER and starts InCallService. Off-hook repeats that choice and also starts
 * StartInCallScreenService. Idle clears the shared caller state, cancels notification 999 and
 * calls InCallActivity.shutScreen(). The static isRinging carries over from one broadcast to the
 * next, so the off-hook step knows whether the call came in.
 */
package com.cyvalor.screencaller.Receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.services.InCallService;
import com.cyvalor.screencaller.services.StartInCallScreenService;
import com.cyvalor.screencaller.ui.InCallActivity;

public class PhoneCallReceiver extends BroadcastReceiver {
	/**
	 * Static so the value survives between broadcasts even when each broadcast gets a new receiver
	 * instance.
	 */
	private static boolean isRinging = false;
	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BIG_CALLER_ID", "Entering receiver");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Written before the enabled check, so preview is reset even when both screens are off.
        prefs.edit().putBoolean("preview", false).commit();

		// Leaves only when both the incoming and the outgoing screen are disabled; each setting
		// defaults to true.
		if (!(prefs.getBoolean("incoming_call_screen_state", true) ||
				prefs.getBoolean("outgoing_call_screen_state", true))) {
			Log.i("BIG_CALLER_ID", "Leaving receiver");
			return;
		}
		TelephonyManager t = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Each branch follows the device's call state at the moment of receipt, not the intent's
		// own state extra.
		int phone_state = t.getCallState();
		if (phone_state == TelephonyManager.CALL_STATE_RINGING) {
			// Saved before the incoming-screen check, so the off-hook step can still fall back to
			// it when that screen is off.
			Constants.NUMBER = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			isRinging = true;
			if(prefs.getBoolean("incoming_call_screen_state", true)) {
				Log.i("BIG_CALLER_ID", "Phone State Ringing");
                Contact temp = new Contact(context, Constants.NUMBER);

                Log.i("BIG_CALLER_ID", "number type: " + temp.getNumberType());

                // An id of 0 is treated as a number that matches no stored contact.
                if (temp.getId() == 0) {
                    // Unknown numbers are shown only when both use_dialpad_stock and
                    // show_unknown_caller are on, as the full-version broadcast sets them.
                    if (prefs.getBoolean("use_dialpad_stock", false) &&
                            prefs.getBoolean("show_unknown_caller", false)) {
                        Log.i("BIG_CALLER_ID", "Calling not listed person");
                        Constants.CALLER = null;

                        // The check matches the service by its class-name string, so this text
                        // must keep matching InCallService's full name.
                        if (!Constants.isMyServiceRunning("com.cyvalor.screencaller.services.InCallService", context)) {
                            Intent serviceIntent = new Intent(context, InCallService.class);
                            context.startService(serviceIntent);
                        }
                    } else {
                        Log.i("BIG_CALLER_ID", "Free Version notice. Not listed contact calling");
                    }
                } else {
                    if ((temp.canDisplay())) {
                        Log.i("BIG_CALLER_ID", "Calling: " + temp.getFamilyName() + " " + temp.getFirstName());
                        Constants.CALLER = temp;
                        if (!Constants.isMyServiceRunning("com.cyvalor.screencaller.services.InCallService", context)) {
                            Intent serviceIntent = new Intent(context, InCallService.class);
                            context.startService(serviceIntent);
                        }
                    } else {
                        Log.i("BIG_CALLER_ID", "Free Version notice. Contact not checked: " + temp.getFamilyName() + temp.getFirstName());
                    }
                }

            }
			else {
				Log.i("BIG_CALLER_ID", "Incoming Screen Disabled.");
			}

		}
		// Off-hook needs a number. An outgoing call brings it in EXTRA_PHONE_NUMBER; an answered
		// incoming call has no extra, so the number saved while ringing is used.
		if (phone_state == TelephonyManager.CALL_STATE_OFFHOOK
				&& (Constants.NUMBER != null || intent
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER) != null)) {

			Log.i("BIG_CALLER_ID", "Phone State Offhook");
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (number == null) {
				number = Constants.NUMBER;
			}

			Contact temp = new Contact(context, number);
			Constants.NUMBER = number;
			// An answered incoming call follows the incoming screen setting, an outgoing call the
			// outgoing one.
			if (isRinging ? prefs.getBoolean("incoming_call_screen_state", true)
					: prefs.getBoolean("outgoing_call_screen_state", true)) {
                // Cleared only once the screen setting allows showing; otherwise isRinging stays
                // set until the idle state resets it.
                isRinging = false;
                Log.i("BIG_CALLER_ID", "number type: " + temp.getNumberType());
                if (temp.getId() == 0) {
                    if (prefs.getBoolean("use_dialpad_stock", false) &&
                            prefs.getBoolean("show_unknown_caller", false)) {
                        Log.i("BIG_CALLER_ID", "Calling not listed person");
                        Constants.CALLER = null;
                        Intent startCallerActivity = new Intent(context, StartInCallScreenService.class);
                        context.startService(startCallerActivity);
						// Set to false right after the screen service is started.
						Constants.IsCallerScreenVisible = false;
                        if (!Constants.isMyServiceRunning("com.cyvalor.screencaller.services.InCallService", context)) {
                            Intent serviceIntent = new Intent(context, InCallService.class);
                            context.startService(serviceIntent);
                        }
                    } else {
                        Log.i("BIG_CALLER_ID", "Free Version notice. Not listed contact calling");
                    }
                } else {
                    if ((temp.canDisplay())) {
                        Log.i("BIG_CALLER_ID", "Calling:" + temp.getFamilyName() + temp.getFirstName());
                        Constants.CALLER = temp;

                        Intent startCallerActivity = new Intent(context, StartInCallScreenService.class);
                        context.startService(startCallerActivity);
						Constants.IsCallerScreenVisible = false;
                        if (!Constants.isMyServiceRunning("com.cyvalor.screencaller.services.InCallService", context)) {
                            Intent serviceIntent = new Intent(context, InCallService.class);
                            context.startService(serviceIntent);
                        }
                    } else {
                        Log.i("BIG_CALLER_ID", "Free Version notice. Contact not checked: " + temp.getFamilyName() + temp.getFirstName());
                    }
                }
			}
		}
		if (phone_state == TelephonyManager.CALL_STATE_IDLE) {
			isRinging = false;
			// Idle resets all of the per-call static state kept in Constants.
			Constants.AnimationView = null;

			Log.i("BIG_CALLER_ID", "Phone State Idle");
			Constants.CALLER = null;
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (number != null) {
				// An idle broadcast that carries a number overwrites NUMBER; otherwise the last
				// number is kept.
				Constants.NUMBER = number;
			}
			NotificationManager mNotificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			try{
				Log.i("BIG_CALLER_ID", "Canceling notification");
				mNotificationManager.cancel(999);
			}catch(NullPointerException e){}
			InCallActivity.shutScreen();

		}
		Log.i("BIG_CALLER_ID", "Leaving receiver");
	}



}
