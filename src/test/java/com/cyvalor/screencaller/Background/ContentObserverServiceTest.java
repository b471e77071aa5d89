/*
 * Robolectric tests of the contact watcher. The first starts ContentObserverService, then adds and
 * deletes phone contacts and expects the ScreenCallerProvider rows to follow. The second sends
 * PhoneCallReceiver a phone-state broadcast and expects the service to be started again only when
 * the activity manager does not list it as running.
 */
package com.cyvalor.screencaller.Background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;

import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.ScreenCallerProvider;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContentObserverServiceTest {

    private ContentResolver cr;

    @Before
    public void setUp() {
        cr = TestHost.contacts();
    }

    /**
     * Renders the provider rows as "id:can_display" pairs ordered by _id, for example "5:false
     * 6:false", so one string compare checks which rows exist and their flag.
     */
    private String rows() {
        Cursor c = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "_id", "can_display" }, null, null, "_id");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getLong(0)).append(':').append(c.getString(1)).append(' ');
        }
        c.close();
        return rows.toString().trim();
    }

    @Test
    public void providerRowsFollowThePhonesContacts() {
        // The service has to be running before the contacts change, or no observer would see the
        // insert.
        Robolectric.buildService(ContentObserverService.class).create().startCommand(0, 1);
        long anna = ContactsStandIn.addContact(cr, "Anna Nowak", null, null, null, null, "+48 600 100 200");
        assertEquals(anna + ":false", rows());

        long jan = ContactsStandIn.addContact(cr, "Jan Kowalski", null, null, null, null, "600 200 300");
        // Deleting Anna's raw contact must drop her row while Jan's stays, leaving a single pair.
        cr.delete(RawContacts.CONTENT_URI, "_id = " + anna, null);
        assertEquals(jan + ":false", rows());
    }

    @Test
    public void idleRestartsTheObserverOnlyWhenItIsNotRunning() {
        Application app = TestHost.app();
        // A RunningServiceInfo naming ContentObserverService makes the shadow activity manager
        // report the service as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ContentObserverService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The intent carries no phone-state extra; the same intent is sent in both rounds, so only
        // the list of running services differs.
        Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        new PhoneCallReceiver().onReceive(app, idle);
        // While the service is listed, no service start may be recorded.
        assertNull(shadowOf(app).getNextStartedService());

        // An empty list means the service is not running, so the same broadcast must now start it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        new PhoneCallReceiver().onReceive(app, idle);
        assertEquals(ContentObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
