/*
 * Turns the screen on with a full wake lock and starts SmsActivity, retrying every 800 ms up to
 * ten times until Constants.IsCallerScreenVisible is true. That is the same flag the in-call
 * service waits on. Unlike that service, it does not check the call state.
 */
package com.cyvalor.screencaller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.ui.SmsActivity;

public class StartSmsActivityService extends IntentService {
	
	PowerManager pm;
	PowerManager.WakeLock wl;

	public StartSmsActivityService() {
		super("StartSmsActivityService");
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context c = this.getBaseContext();
		
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired.
		wl = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						, "SCREENCALLER");
		wl.acquire();
				
		Log.i("BIG_CALLER_ID", "Starting SMS Screen");
		Intent intentCall = new Intent(this,SmsActivity.class);				
		// NO_HISTORY keeps the activity out of the back stack once the user leaves it.
		intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NO_HISTORY);
		intentCall.addCategory(Intent.CATEGORY_LAUNCHER);
		c.startActivity(intentCall);				

		try {
			Thread.sleep(400);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// Retry until the screen reports itself visible
		for(int i = 0; i < 10; i++)
		{
			try {
				
				if(Constants.IsCallerScreenVisible)
					break;
				Log.i("BIG_CALLER_ID", i + " attempt");
				c.startActivity(intentCall);
				Thread.sleep(800);								
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		wl.release();
						

	}

}
