/*
 * Shows the SMS screen for an incoming text, but only while the default home app is on top or the
 * device is locked, and only while sms_state is on. Each PDU in the broadcast is parsed and its
 * sender looked up as a Contact. The call rules apply again: a contact whose canDisplay() is true,
 * or an unknown sender when both full-version flags are on, sets Constants.CALLER and starts
 * StartSmsActivityService. Constants.NUMBER and SMS_COUNT keep the sender and a count in shared
 * state.
 */
package com.cyvalor.screencaller.Receiver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.List;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.services.StartSmsActivityService;

public class SmsReceiver extends BroadcastReceiver {
	private SharedPreferences prefs;
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.i("BIG_CALLER_ID", "Intent recieved: " + intent.getAction());
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Only react while the launcher is on top or the screen is locked; an empty task list
		// (other apps' tasks are not listed) counts as no launcher on top. The launcher is the
		// device's default home app, whatever its package.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// Resolves the default home activity, so the check works with any launcher package.
		ResolveInfo home = context.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
		// Returns only when the launcher is not on top and the keyguard is not up. For example,
		// another app in front on an unlocked phone returns here, while a locked phone goes on
		// whatever task is on top.
		if((tasks.isEmpty() || home == null || !tasks.get(0).topActivity.getPackageName().equals(home.activityInfo.packageName)) &&
                !km.inKeyguardRestrictedInputMode()) return;
		if(prefs.getBoolean("sms_state", true))
		{
			Bundle extras = intent.getExtras();

			if ( extras != null ){
				// Reset first, so a broadcast in which no PDU parses leaves the count at 0.
				Constants.SMS_COUNT = 0;
				// "pdus" holds the raw message parts, one byte array per entry.
				Object[] smsExtra = (Object[]) extras.get("pdus");
				for ( int i = 0; i < smsExtra.length; ++i ){
					SmsMessage sms = SmsMessage.createFromPdu((byte[])smsExtra[i]);
					
					if(sms != null){
						// All PDUs of one broadcast are the parts of one message.
						Constants.SMS_COUNT = 1;
						// The lookup and the service start run once per parsed PDU, so a text sent
						// in three parts starts StartSmsActivityService three times, with the last
						// sender left in NUMBER.
						Constants.NUMBER = sms.getOriginatingAddress();
						//If is listed, launch SMS screen
                        Contact temp = new Contact(context, Constants.NUMBER);

                        // An id of 0 means no stored contact matched the sender.
                        if (temp.getId() == 0) {
                            if (prefs.getBoolean("use_dialpad_stock", false) &&
                                    prefs.getBoolean("show_unknown_caller", false)) {
                                Log.i("BIG_CALLER_ID", "Sms to not listed person");
                                Constants.CALLER = null;
                                Intent startCallerActivity = new Intent(context, StartSmsActivityService.class);
                                context.startService(startCallerActivity);

                            } else {
                                Log.i("BIG_CALLER_ID", "Free Version notice. Not listed contact sms");
                            }
                        } else {
                            if ((temp.canDisplay())) {
                                Log.i("BIG_CALLER_ID", "Text from: " + temp.getFamilyName() + " " + temp.getFirstName());
                                Constants.CALLER = temp;

                                Intent startCallerActivity = new Intent(context, StartSmsActivityService.class);
                                context.startService(startCallerActivity);

                            } else {
                                Log.i("BIG_CALLER_ID", "Free Version notice. Contact not checked: " + temp.getFamilyName() + temp.getFirstName());
                            }
                        }
					} else {
						Log.i("BIG_CALLER_ID", "Could not get sms from pdu");
					}
				}
			} else {
				Log.i("BIG_CALLER_ID", "No extras");
			}
		} else {
			Log.i("BIG_CALLER_ID", "Sms turned off");
		}
	}
    
}
