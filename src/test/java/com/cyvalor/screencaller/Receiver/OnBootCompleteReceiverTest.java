/*
 * Sends BOOT_COMPLETED and expects InCallService to be started; running that service from the
 * recorded intent must register exactly one content observer on RawContacts.CONTENT_URI.
 */
package com.cyvalor.screencaller.Receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.RawContacts;

import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.services.InCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OnBootCompleteReceiverTest {

    @Test
    public void bootStartsTheCallService() {
        Application app = TestHost.app();
        TestHost.contacts();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued broadcast so the receiver can start the service.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InCallService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started service, so the test creates and starts it from
        // that intent.
        Robolectric.buildService(InCallService.class, started).create().startCommand(0, 1);
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(RawContacts.CONTENT_URI).size());
    }
}
