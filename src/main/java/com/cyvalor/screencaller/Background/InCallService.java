package com.cyvalor.screencaller.Background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvalor.screencaller.ui.InCallActivity;

/**
 * Shows InCallActivity over an incoming or active call, holding the screen on while the activity
 * is launched.
 */
public class InCallService extends IntentService{
	
	PowerManager powerManager;
	PowerManager.WakeLock  wakeLock;
	
	
	
	public InCallService(){
    	super("InCallService");
    }
    
	@Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	//Pobranie kontekstu, i sprawdzenie stanu telefonu
		Context context = getBaseContext();
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		//Zachowawcza liniijka kodu ktora jezeli nie ma polaczenia to nie uruchamia ekranu polaczenia
		if(manager.getCallState()==TelephonyManager.CALL_STATE_IDLE) return;
		//Uzyskiwanie "powiazania" z WakeLock'iem. Zarzadanie utrzymania ekranu wlaczonego
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					  | PowerManager.ON_AFTER_RELEASE, //Aktive Screen
					  "My Tag"); 
		// ACQUIRE_CAUSES_WAKEUP turns the screen on so the activity is visible; the lock is released
		// once startActivity returns, and ON_AFTER_RELEASE keeps the screen on after that while the
		// activity is shown.
		wakeLock.acquire();
		//Uruchomienie rzeczywistego ekranu
		Log.i("BIG_CALLER_ID","Starting InCall Screen");
		Intent inCallScreenIntent = new Intent(this,InCallActivity.class);
		// NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses an
		// InCallActivity already on top.
		inCallScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		inCallScreenIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		context.startActivity(inCallScreenIntent);
		wakeLock.release();
	}
}
