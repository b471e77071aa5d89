/*
 * Unlocks the full feature set when the FULL_VERSION broadcast arrives, but only if the key
 * package is installed and signed with the same certificate as this app. On success it turns on
 * three preferences, flags the home list for reload and sets can_display to "0" through the
 * content provider. A missing key package is only logged, and a signature mismatch returns
 * silently; neither changes anything.
 */
package com.cyvalor.screencaller.Receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.ui.HomeActivity;

public class FullVersionReceiver  extends BroadcastReceiver {
    public static final String FULL_VERSION_INTENT = "com.cyvalor.screencaller.intent.FULL_VERSION";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action leaves the receiver with nothing done.
        if (intent.getAction().equals(FULL_VERSION_INTENT)) {
            try {
                // Throws if the key package is not installed.
                context.getPackageManager().getPackageInfo("com.cyvalor.screencallerkey", 0);
                // The key package must be signed with the same certificate as this app.
                if (context.getPackageManager().checkSignatures(context.getPackageName(),
                        "com.cyvalor.screencallerkey") != PackageManager.SIGNATURE_MATCH) {
                    // Returns before any preference is written, so a mismatched key never leaves a
                    // partial unlock.
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Each commit() writes synchronously, so all three flags are stored before the
                // provider update runs.
                prefs.edit().putBoolean("use_dialpad_stock", true).commit();
                prefs.edit().putBoolean("show_unknown_caller", true).commit();
                prefs.edit().putBoolean("is_google_key", true).commit();
                // Reload contacts list.
                HomeActivity.listReload = true;
                // Set all contacts "can display" to zero.
                ContentValues values = new ContentValues();
                values.put("can_display", "0");
                context.getContentResolver().update(ScreenCallerProvider.CONTENT_URI, values, null, null);
            } catch (PackageManager.NameNotFoundException e) {
                // Reached when the key package is absent.
                e.printStackTrace();
            }
        }
    }
}
