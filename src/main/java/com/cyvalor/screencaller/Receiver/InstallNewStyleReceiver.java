/*
 * Turns three broadcasts into commands for InstallStyleService. A package-added system event and
 * this app's own INSTALL_NEW_STYLE both request an install of the named package, while
 * RELOAD_STYLE requests a reload. Each request is a service intent carrying the ACTION and
 * PACKAGE_NAME extras, so the service chooses its work from those two strings.
 */
package com.cyvalor.screencaller.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyvalor.screencaller.services.InstallStyleService;

import java.util.Arrays;

public class InstallNewStyleReceiver extends BroadcastReceiver {

    public static final String INSTALL_NEW_STYLE = "com.cyvalor.screencaller.intent.INSTALL_NEW_STYLE";
    public static final String RELOAD_STYLE = "com.cyvalor.screencaller.intent.RELOAD_STYLE";
    /**
     * Extra keys used both on the incoming broadcasts and on the service intents.
     */
    public static final String PACKAGE_NAME = "package_name";
    public static final String ACTION = "action";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            // Logs only the names of the extras, not their values.
            Log.i("BIG_CALLER_ID", Arrays.toString(intent.getExtras().keySet().toArray()));
            Intent serviceIntent = new Intent(context, InstallStyleService.class);
            serviceIntent.putExtra(ACTION, INSTALL_NEW_STYLE);
            // Package-added data is a package: URI, so the scheme-specific part is the bare name,
            // e.g. package:com.example.style gives com.example.style; every added package is
            // forwarded, whatever it is.
            serviceIntent.putExtra(PACKAGE_NAME, intent.getData().getSchemeSpecificPart());
            context.startService(serviceIntent);
        }
        if(intent.getAction().equals(INSTALL_NEW_STYLE)) {
            Intent serviceIntent = new Intent(context, InstallStyleService.class);
            serviceIntent.putExtra(ACTION, INSTALL_NEW_STYLE);
            // The name is passed on unchanged from the sender's extra, and is null if the sender
            // left it out.
            serviceIntent.putExtra(PACKAGE_NAME, intent.getStringExtra(PACKAGE_NAME));
            context.startService(serviceIntent);
        }
        if(intent.getAction().equals(RELOAD_STYLE)) {
            Intent serviceIntent = new Intent(context, InstallStyleService.class);
            serviceIntent.putExtra(ACTION, RELOAD_STYLE);
            serviceIntent.putExtra(PACKAGE_NAME, intent.getStringExtra(PACKAGE_NAME));
            context.startService(serviceIntent);
        }
    }
}
