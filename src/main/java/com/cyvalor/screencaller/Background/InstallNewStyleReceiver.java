/*
 * Forwards the INSTALL_NEW_STYLE broadcast to InstallStyleService, copying the package name and
 * the screen size; width defaults to 480 and height to 800 when absent. Broadcasts with any other
 * action are ignored.
 */
package com.cyvalor.screencaller.Background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallNewStyleReceiver extends BroadcastReceiver {	
	public static final String INSTALL_NEW_STYLE = "com.cyvalor.screencaller.intent.INSTALL_NEW_STYLE";
	public static final String PACKAGE_NAME = "package_name";
	public static final String WIDTH = "width";
	/**
	 * Key spelled "heigth"; senders must use this same spelling, which matches
	 * InstallStyleService.HEIGTH.
	 */
	public static final String HEIGTH = "heigth";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(INSTALL_NEW_STYLE)){
			Intent serviceIntent = new Intent(context, InstallStyleService.class);
			
			serviceIntent.putExtra(PACKAGE_NAME, intent.getStringExtra(PACKAGE_NAME));
			serviceIntent.putExtra(WIDTH, intent.getIntExtra(WIDTH, 480));
			serviceIntent.putExtra(HEIGTH, intent.getIntExtra(HEIGTH, 800));
			
			context.startService(serviceIntent);
		}
	}
}
