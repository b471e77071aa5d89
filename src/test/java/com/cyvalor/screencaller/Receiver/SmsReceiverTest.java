/*
 * Feeds hand-built SMS PDUs into the SMS_RECEIVED broadcast and follows the popup path: the
 * receiver starts StartSmsActivityService, which opens SmsActivity with the sender's name, time
 * and count. setUp adds Anna with a provider row whose can_display is "true" and reports the
 * keyguard in restricted input mode. Other tests cover the popup turned off, another launcher's
 * home screen on top, a two-part message counted once, and a second sender without a row shown by
 * number, with the wake lock released afterwards.
 */
package com.cyvalor.screencaller.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.services.StartSmsActivityService;
import com.cyvalor.screencaller.ui.SmsActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    private final Application app = TestHost.app();

    @Before
    public void setUp() {
        // The static flag is reset so each test starts with the caller screen marked as not
        // visible.
        Constants.IsCallerScreenVisible = false;
        long anna = ContactsStandIn.addContact(TestHost.contacts(), "Anna Nowak", null, null, null, null, "600 100 200");
        ContentValues row = new ContentValues();
        row.put("_id", anna);
        row.put("can_display", "true");
        app.getContentResolver().insert(ScreenCallerProvider.CONTENT_URI, row);
        // Restricted input mode makes the keyguard manager report the keyguard as active; one test
        // turns it off to check the home-screen case instead.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
    }

    /** A GSM SMS-DELIVER PDU in UCS-2, part {@code part} of {@code parts} (one part: no header). */
    private static byte[] pdu(String from, String text, int part, int parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No service centre address: its length octet is 0.
        out.write(0);
        // 0x04 is an SMS-DELIVER with no more messages waiting; 0x44 also sets the flag that a
        // user data header follows.
        out.write(parts > 1 ? 0x44 : 0x04);
        // The address length counts digits, not bytes, and 0x81 is its type-of-address octet.
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits are packed two per byte with the nibbles swapped, padding an odd count with
            // F; "600100200" becomes 06 10 00 02 F0.
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.write(0);
        // Protocol id 0, then data coding 8, which marks the text as UCS-2.
        out.write(8);
        // Seven octets fill the service centre timestamp field.
        for (int i = 0; i < 7; i++) out.write(0x21);
        // Concatenation header: 5 octets long, element 0 with 3 bytes of data, reference 7, total
        // parts and this part's number, so every part of one message shares reference 7.
        byte[] header = parts > 1 ? new byte[] { 5, 0, 3, 7, (byte) parts, (byte) part } : new byte[0];
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user data length counts octets and includes the header, so "Hello " in
        // part 1 of 2 gives 6 + 12 = 18.
        out.write(header.length + body.length);
        out.write(header, 0, header.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private void receive(byte[]... pdus) {
        // The PDUs go in as an Object[] of byte arrays under "pdus", with format "3gpp".
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp"));
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        TestHost.waitFor(() -> {
            // Drains every started activity and keeps the last whose action, or class name when it
            // has no action, matches; waitFor repeats this until one is found.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction() == null ? i.getComponent().getClassName() : i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private String text(SmsActivity popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void smsFromAContactOpensThePopupWhosePhotoOpensTheSmsApp() throws Exception {
        receive(pdu("600100200", "Hello", 1, 1));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StartSmsActivityService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(StartSmsActivityService.class, started).create().startCommand(0, 1);
        // The popup is built from the intent the service started, so it sees the same extras.
        SmsActivity popup = Robolectric.buildActivity(SmsActivity.class, nextStarted(SmsActivity.class.getName())).setup().get();
        assertEquals("Anna Nowak", text(popup, R.id.sms_text_sender));
        // The time must look like "[9:05]": one or two hour digits, two minute digits, then
        // anything before the closing bracket.
        assertEquals(true, text(popup, R.id.sms_hour).matches("\\[\\d\\d?:\\d\\d.*\\]"));
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.sms_count).getVisibility());
        // the sender's name starts inside the screen, after the hidden count's room
        int[] at = new int[2];
        popup.findViewById(R.id.sms_text_sender).getLocationOnScreen(at);
        assertTrue("left edge " + at[0], at[0] >= 0);

        popup.findViewById(R.id.sms_image).performClick();
        // Tapping the photo must open a SENDTO intent addressed to "sms:" plus the sender's
        // digits.
        assertEquals("sms:600100200", nextStarted(Intent.ACTION_SENDTO).getData().toString());
    }

    @Test
    public void aTwoPartSmsCountsAsOneMessage() {
        // Both parts carry reference 7, and the count stays hidden as it does for a single
        // message.
        receive(pdu("600100200", "Hello ", 1, 2), pdu("600100200", "again", 2, 2));
        SmsActivity popup = Robolectric.buildActivity(SmsActivity.class).setup().get();
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.sms_count).getVisibility());
    }

    @Test
    public void smsPopupSwitchedOffStartsNothing() {
        // With SMS_STATE false the receiver must start no service at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.SMS_STATE, false).commit();
        receive(pdu("600100200", "Hello", 1, 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void smsWhileTheHomeScreenOfAnotherLauncherIsOnTopOpensThePopup() {
        // Here the keyguard is not in restricted mode, and the top task is the default home
        // activity of another launcher package.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        home.isDefault = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(home.activityInfo.packageName, home.activityInfo.name);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        receive(pdu("600100200", "Hello", 1, 1));
        Intent started = shadowOf(app).getNextStartedService();
        // The null check turns a missing service start into a plain assertion failure instead of a
        // NullPointerException.
        assertEquals(StartSmsActivityService.class.getName(), started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void theNextSmsFromAContactNotShownGivesItsNumberAndTheScreenIsLetOffAfterAPause() {
        // Jan gets no provider row, unlike Anna, so the popup is expected to show his number.
        ContactsStandIn.addContact(app.getContentResolver(), "Jan Hidden", null, null, null, null, "601 000 111");
        receive(pdu("600100200", "Hello", 1, 1));
        ActivityController<SmsActivity> popup = Robolectric.buildActivity(SmsActivity.class).setup();
        receive(pdu("601000111", "Hi", 1, 1));
        // The popup already open must switch to the new sender, showing the raw number instead of
        // a name.
        assertEquals("601000111", text(popup.get(), R.id.sms_text_sender));

        // After this pause, resume, pause and stop sequence, the latest wake lock must no longer
        // be held.
        popup.pause().resume().pause().stop();
        assertFalse("screen kept on", ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
