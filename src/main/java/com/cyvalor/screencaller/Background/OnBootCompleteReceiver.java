/*
 * Starts ContentObserverService each time this receiver fires. It does not check the intent's
 * action, so any broadcast delivered here starts the service.
 */
package com.cyvalor.screencaller.Background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class starts ContentObserverService at boot completed
 *
 */
public class OnBootCompleteReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context,ContentObserverService.class);
		context.startService(serviceIntent);		
	}	
}
