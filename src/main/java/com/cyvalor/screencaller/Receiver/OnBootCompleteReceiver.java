/*
 * Starts InCallService on every broadcast it receives, without checking the intent's action.
 */
package com.cyvalor.screencaller.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvalor.screencaller.services.InCallService;

public class OnBootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, InCallService.class);
        context.startService(serviceIntent);
    }
}
