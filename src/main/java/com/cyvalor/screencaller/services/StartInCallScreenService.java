/*
 * When the phone is ringing or in a call, holds a full wake lock while it starts InCallActivity.
 * It then re-sends the same start intent every 800 ms, up to ten times, until
 * Constants.IsCallerScreenVisible becomes true. The sleeps run on the IntentService worker thread,
 * not the main thread.
 */
package com.cyvalor.screencaller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.ui.InCallActivity;

public class StartInCallScreenService extends IntentService {
	
	PowerManager pm;
	PowerManager.WakeLock wl;
	

	public StartInCallScreenService() {
		super("InCallService");
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Context c = this.getBaseContext();
		TelephonyManager t = (TelephonyManager)c.getSystemService(TELEPHONY_SERVICE);
					// In the idle state nothing is started and no lock is taken.
					if (t.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
						
						pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						wl = pm.newWakeLock(
								PowerManager.FULL_WAKE_LOCK, "My Tag");
						wl.acquire();
						
						Log.i("BIG_CALLER_ID", "Starting InCall Screen");
						Intent intentCall = new Intent(this,InCallActivity.class);				
						// With SINGLE_TOP, a repeated start while the activity is already on top
						// goes to that instance instead of stacking another.
						intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intentCall.addCategory(Intent.CATEGORY_LAUNCHER);
						c.startActivity(intentCall);				
						
			
						try {
							Thread.sleep(400);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
						// Retry until the caller screen reports itself visible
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
						// Released after at most about 400 + 10 × 800 = 8400 ms of sleeping.
						wl.release();
						
					}
				
		}

}
