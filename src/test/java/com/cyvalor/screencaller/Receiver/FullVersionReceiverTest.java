/*
 * Checks that a FULL_VERSION_INTENT broadcast changes nothing unless a proper key app is present:
 * it is sent once with no key package and once with com.cyvalor.screencallerkey installed under an
 * arbitrary signature. After each, the FULL_VERSION, show_unknown_caller and is_google_key
 * preferences must still be false and the provider row's can_display must still read "1".
 */
package com.cyvalor.screencaller.Receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.ScreenCallerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FullVersionReceiverTest {

    private final Application app = TestHost.app();

    /**
     * Builds "fullVersion showUnknown isGoogleKey canDisplay" from the three preferences (false
     * when missing) and the first provider row, so an untouched state reads "false false false 1".
     */
    private String state() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Cursor c = app.getContentResolver().query(ScreenCallerProvider.CONTENT_URI, new String[] {"can_display"}, null, null, null);
        c.moveToFirst();
        String state = prefs.getBoolean(Constants.FULL_VERSION, false) + " " + prefs.getBoolean("show_unknown_caller", false)
                + " " + prefs.getBoolean("is_google_key", false) + " " + c.getString(0);
        c.close();
        return state;
    }

    @Test
    public void theKeyBroadcastIsRefusedWithoutAKeyAppSignedLikeThisApp() {
        TestHost.contacts();
        ContentValues row = new ContentValues();
        row.put("_id", 1);
        // can_display starts as "1", so any rewrite of the row by the receiver shows up in
        // state().
        row.put("can_display", "1");
        app.getContentResolver().insert(ScreenCallerProvider.CONTENT_URI, row);

        app.sendBroadcast(new Intent(FullVersionReceiver.FULL_VERSION_INTENT));
        // The broadcast reaches the receiver only once the main looper runs its queued work.
        ShadowLooper.idleMainLooper();
        assertEquals("false false false 1", state());

        PackageInfo key = new PackageInfo();
        key.packageName = "com.cyvalor.screencallerkey";
        key.signatures = new Signature[] {new Signature("0a0b0c")};
        // After installPackage the package manager reports the key package with this signature.
        shadowOf(app.getPackageManager()).installPackage(key);
        app.sendBroadcast(new Intent(FullVersionReceiver.FULL_VERSION_INTENT));
        ShadowLooper.idleMainLooper();
        assertEquals("false false false 1", state());
    }
}
