/*
 * Drives InCallService the way Android would. A phone-state broadcast goes to the app's receivers,
 * a service they start is created by hand, and the overlay windows it adds are read from the
 * window manager shadow. RecordingTelecom counts accept and end requests in static fields, and the
 * Constants caller fields are static too, so setUp resets both before each test. setUp also adds
 * one contact, Anna, with a row in the app's provider, and sets up the styles from a started
 * activity. The tests cover the overlay's buttons, the after-call screen and its delay, repeated
 * broadcasts, hidden and unknown callers, button layout, long-click behaviour, a destroyed service
 * and a style package signed with another key.
 */
package com.cyvalor.screencaller.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.TestHost;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.helpers.ThemesHelper;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.ContactsStandIn;

/**
 * The Config line swaps RecordingTelecom in for TelecomManager across every test here, so answer
 * and decline requests are counted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InCallServiceTest.RecordingTelecom.class)
public class InCallServiceTest {

    /** The host's telecom service, counting what the app asks of it. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * The counters are static, shared by every shadow instance, and reset in setUp.
         */
        static int accepted;
        static int ended;

        @Implementation
        protected void acceptRingingCall() {
            accepted++;
        }

        @Implementation
        public boolean endCall() {
            ended++;
            // Reports the call as ended, as a successful end would.
            return true;
        }
    }

    private final Application app = TestHost.app();
    private InCallService service;

    @Before
    public void setUp() {
        RecordingTelecom.accepted = RecordingTelecom.ended = 0;
        // Clearing these keeps a number or caller from an earlier test from being seen as the
        // current call.
        Constants.NUMBER = null;
        Constants.CALLER = null;
        // contacts() also drops the cached database helper, so this must come before anything
        // below touches the database.
        long anna = ContactsStandIn.addContact(TestHost.contacts(), "Anna Nowak", null, null, null, null, "600 100 200");
        ContentValues row = new ContentValues();
        row.put("_id", anna);
        row.put("can_display", "true");
        app.getContentResolver().insert(ScreenCallerProvider.CONTENT_URI, row);
        // setUpStyles takes an activity, built here through its full start-up so it is resumed.
        ThemesHelper.setUpStyles(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** The phone state changes and the system broadcasts PHONE_STATE to the app's receivers. */
    private void phoneState(int state, String number) {
        // The telephony state is set before the broadcast, so code that reads TelephonyManager
        // agrees with the intent.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The number extra is added only when given, as idle broadcasts are sent without one.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Idling the looper delivers the broadcast and runs whatever the receivers post.
        ShadowLooper.idleMainLooper();
    }

    /** Android creates the service a receiver started, if one was started. */
    private void runStartedService() {
        // Robolectric only records a service start, so a recorded InCallService intent is used to
        // create the service and deliver its start command here.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(InCallService.class.getName())) {
            service = Robolectric.buildService(InCallService.class, started).create().startCommand(0, 1).get();
            ShadowLooper.idleMainLooper();
        }
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(wm.getViews());
        // Only windows whose root has the incoming base id count as overlays.
        views.removeIf(v -> v.getId() != R.id.incoming_base_RL);
        return views;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void ringingContactGetsTheOverlayToAnswerDeclineOrRejectBySms() {
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        runStartedService();
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals("Anna Nowak", text(overlay, R.id.incoming_text_caller));
        // The number line is the type label "Mobile: " followed by the caller's number.
        assertEquals("Mobile: 600100200", text(overlay, R.id.incoming_text_number));

        overlay.findViewById(R.id.incoming_RL_call_buts_answer).performClick();
        assertEquals(1, RecordingTelecom.accepted);
        overlay.findViewById(R.id.incoming_RL_call_buts_decline).performClick();
        assertEquals(1, RecordingTelecom.ended);

        service.setUpButtons();
        overlay.findViewById(R.id.reject_sms_busy).performClick();
        // Decline and the busy SMS reply each end the call once, giving 2.
        assertEquals(2, RecordingTelecom.ended);
        // The busy reply goes to the ringing number, with the app's busy text.
        assertEquals("600100200", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.sms_reject_busy), shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void afterTheCallTheOverlayCallsBackTextsAndClosesAfterTheDelay() throws Exception {
        // 7 s, so the buttons are clicked before the after-call screen closes, even on a loaded machine
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("after_call_screen_delay", "seven").commit();
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        runStartedService();
        // Going idle after ringing turns the overlay into the after-call screen, whose answer
        // button then calls back.
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        overlays().get(0).findViewById(R.id.incoming_RL_call_buts_answer).performClick();
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:600100200", call.getAction() + " " + call.getData());
        // Calling back removes the after-call overlay.
        assertEquals(0, overlays().size());

        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        overlays().get(0).findViewById(R.id.incoming_RL_call_buts_decline).performClick();
        Intent text = shadowOf(app).getNextStartedActivity();
        // On the after-call screen, decline opens an SMS compose screen to the caller.
        assertEquals(Intent.ACTION_SENDTO + " sms:600100200", text.getAction() + " " + text.getData());

        // With the preference removed, the default delay applies, and the overlay must vanish
        // within waitFor's 5 s.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("after_call_screen_delay").commit();
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(1, overlays().size());
        TestHost.waitFor(() -> overlays().isEmpty());

        // a new call rings within the last call's 3 s delay: its overlay stays while it rings
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        // 3.5 s is past the earlier call's delay, so the close scheduled for it has run by the
        // time the looper idles.
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, overlays().size());
    }

    @Test
    public void aSecondRingingBroadcastKeepsOneOverlay() {
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        runStartedService();
        // A repeat ringing broadcast while the service already runs adds no second window.
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        assertEquals(1, overlays().size());
    }

    @Test
    public void closingTheOverlayKeepsWatchingTheContacts() {
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        runStartedService();
        overlays().get(0).findViewById(R.id.reject_sms_busy).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, overlays().size());
        // After the overlay closes, one observer remains registered on the raw contacts URI.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(RawContacts.CONTENT_URI).size());
    }

    @Test
    public void unknownAndHiddenCallersGetNoOverlayInTheFreeVersion() {
        ContactsStandIn.addContact(app.getContentResolver(), "Jan Hidden", null, null, null, null, "601 000 111");
        // The service is created without a start intent, so its own receivers hear the broadcasts
        // below.
        service = Robolectric.buildService(InCallService.class).create().get();
        phoneState(TelephonyManager.CALL_STATE_RINGING, "700800900");
        // Jan has no row in the app's provider, and 700800900 matches no contact; neither starts a
        // service or shows an overlay.
        phoneState(TelephonyManager.CALL_STATE_RINGING, "601000111");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, overlays().size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.FULL_VERSION, true)
                .putBoolean(Constants.SHOW_UNKNOWN_CALLER, true).commit();
        phoneState(TelephonyManager.CALL_STATE_RINGING, "700800900");
        // With full version and unknown callers on, the overlay shows the bare number as the
        // caller's name.
        assertEquals("700800900", text(overlays().get(0), R.id.incoming_text_caller));
    }

    @Test
    public void incomingScreenSwitchedOffGivesNoOverlay() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.INCOMING_CALL_SCREEN_STATE, false).commit();
        service = Robolectric.buildService(InCallService.class).create().get();
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, overlays().size());
        // nor an in-call screen once the call is answered, though the outgoing screen is on
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRightHandButtonPlacesItsOwnDotHalfTheDotsWidthBeforeTheMark() {
        CallerViewHelper.setStyleChosen(app.getString(R.string.cusotmization_bold_style_name), CallerViewDataHelper.getHelper(app).getButtonDao());
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        runStartedService();
        View overlay = overlays().get(0);
        int w = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // Measuring and laying out at the display width w and a height of 480 gives the dot a
        // measured width before its margin is read.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, w, 480);
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        View dot = overlay.findViewById(R.id.incoming_slider_answer_dot);
        // Expected margin = w × 0.1 − dotWidth / 2, truncated to int; for w = 320 and a 40-pixel
        // dot, 32 − 20 gives 12.
        assertEquals((int) (w * (1 - 0.9f) - dot.getMeasuredWidth() / 2), ((RelativeLayout.LayoutParams) dot.getLayoutParams()).leftMargin);
    }

    @Test
    public void theStylesRowMakesAnswerALongClick() {
        RuntimeExceptionDao<Button, Integer> dao = CallerViewDataHelper.getHelper(app).getButtonDao();
        // Every answer row gets long-click behaviour, so the chosen style's answer row has it
        // whichever style that is.
        for (Button b : dao.queryForEq("button_type", "answer")) {
            b.setBehavior(CallerViewHelper.BEHOVIOR_LONG);
            dao.update(b);
        }
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        runStartedService();
        View answer = overlays().get(0).findViewById(R.id.incoming_RL_call_buts_answer);
        answer.performClick();
        // A plain click no longer answers; only the long click below does.
        assertEquals(0, RecordingTelecom.accepted);
        answer.performLongClick();
        assertEquals(1, RecordingTelecom.accepted);
    }

    @Test
    public void aDestroyedServiceShowsNoMoreOverlays() {
        // The service is created and destroyed before any call, and no overlay follows the later
        // ringing.
        Robolectric.buildService(InCallService.class).create().destroy();
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        assertEquals(0, overlays().size());
    }

    @Test
    public void aStylePackageSignedByAnotherHandRunsNoCodeOnTheOverlay() {
        TestHost.chooseStyleOfAnotherSignature();
        phoneState(TelephonyManager.CALL_STATE_RINGING, "600100200");
        runStartedService();
        assertEquals(1, overlays().size());
        // The property stays unset, which means the foreign package's AnimationView was never
        // constructed.
        assertNull("an AnimationView made", System.getProperty("otherstyle.made"));
    }
}
