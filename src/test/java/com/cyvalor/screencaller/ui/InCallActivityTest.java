/*
 * Robolectric tests that run a phone call end to end. Fake phone-state broadcasts, with the
 * telephony shadow's state set first, lead to the starter service, the bound in-call service and
 * finally InCallActivity. The tests then check the screen's buttons, the after-call actions, a
 * style-dependent layout, refusal of a foreign-signed style, the lifetime of its watch thread and
 * an end-call slider. setUp clears the static Constants fields and the end-call counter before
 * each call is built. `call` stores the activity controller used by the thread test, so it must
 * run before the controller is touched.
 */
package com.cyvalor.screencaller.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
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
import com.cyvalor.screencaller.services.InCallService;
import com.cyvalor.screencaller.services.StartInCallScreenService;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.ContactsStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InCallActivityTest.RecordingTelecom.class)
public class InCallActivityTest {

    /** The host's telecom service, counting the calls the app ends. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * Reset to zero in setUp; each endCall the app makes adds one.
         */
        static int ended;

        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    private final Application app = TestHost.app();
    /**
     * Set by `call`; the thread test drives the screen's lifecycle through it.
     */
    private ActivityController<InCallActivity> controller;

    @Before
    public void setUp() {
        RecordingTelecom.ended = 0;
        Constants.NUMBER = null;
        Constants.CALLER = null;
        Constants.IsCallerScreenVisible = false;
        Constants.AnimationView = null;
        // The stored number has spaces while the broadcasts carry "600100200", yet the screen is
        // expected to show "Anna Nowak".
        long anna = ContactsStandIn.addContact(TestHost.contacts(), "Anna Nowak", null, null, null, null, "600 100 200");
        ContentValues row = new ContentValues();
        row.put("_id", anna);
        row.put("can_display", "true");
        // A provider row for Anna with "can_display" set to "true".
        app.getContentResolver().insert(ScreenCallerProvider.CONTENT_URI, row);
        // The styles are set up through a throwaway activity before any call starts.
        ThemesHelper.setUpStyles(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private void broadcast(int state, Intent intent) {
        // The shadow's call state is changed before the broadcast, so receivers that query
        // TelephonyManager see the new state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        app.sendBroadcast(intent);
        // Runs the receivers and whatever they post to the main looper before returning.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Drains every started activity on each poll and keeps the last one matching `name`;
     * non-matching intents are discarded.
     */
    private Intent nextStarted(String name) throws InterruptedException {
        Intent[] found = new Intent[1];
        TestHost.waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // An intent with no action is matched by its component class name, one with an
                // action by the action.
                if (name.equals(i.getAction() == null ? i.getComponent().getClassName() : i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A call with Anna (first broadcast: outgoing or ringing), then OFFHOOK, through the starter service to the bound in-call screen. */
    private InCallActivity call(int firstState, Intent first) throws Exception {
        broadcast(firstState, first);
        // For a ringing call the first broadcast already started InCallService, so it is built
        // from that intent; an outgoing call leaves it null until after OFFHOOK.
        InCallService service = firstState == TelephonyManager.CALL_STATE_RINGING
                ? Robolectric.buildService(InCallService.class, shadowOf(app).getNextStartedService()).create().get() : null;
        broadcast(TelephonyManager.CALL_STATE_OFFHOOK, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // After OFFHOOK the checks expect the starter service first and the call service second.
        Intent starter = shadowOf(app).getNextStartedService();
        assertEquals(StartInCallScreenService.class.getName(), starter.getComponent().getClassName());
        Intent callService = shadowOf(app).getNextStartedService();
        if (service == null) service = Robolectric.buildService(InCallService.class, callService).create().get();
        // Registers this service's binder, so a bind to InCallService connects to the instance
        // built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InCallService.class), service.onBind(null));
        Robolectric.buildService(StartInCallScreenService.class, starter).create().startCommand(0, 1);
        // The screen is built from the intent the starter service launched.
        controller = Robolectric.buildActivity(InCallActivity.class, nextStarted(InCallActivity.class.getName())).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private InCallActivity outgoingCall() throws Exception {
        // The first state stays IDLE while NEW_OUTGOING_CALL carries the dialled number.
        return call(TelephonyManager.CALL_STATE_IDLE, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "600100200"));
    }

    @Test
    public void answeredCallMovesFromTheOverlayToTheInCallScreen() throws Exception {
        InCallActivity screen = call(TelephonyManager.CALL_STATE_RINGING,
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "600100200"));
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Polls until the incoming-call overlay, found by its view id, is gone from the window
        // manager.
        TestHost.waitFor(() -> wm.getViews().stream().noneMatch(v -> v.getId() == R.id.incoming_base_RL));
        assertEquals("Anna Nowak", ((TextView) screen.findViewById(R.id.incoming_text_caller)).getText().toString());
    }

    @Test
    public void outgoingCallOpensTheInCallScreenThenTheAfterCallButtons() throws Exception {
        // 7 s, so the after-call buttons are clicked before the screen closes, even on a loaded machine
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("after_call_screen_delay", "seven").commit();
        InCallActivity screen = outgoingCall();
        assertEquals("Anna Nowak", ((TextView) screen.findViewById(R.id.incoming_text_caller)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_text_time).getVisibility());
        screen.findViewById(R.id.incoming_RL_speaker).performClick();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // During the call, decline ends it exactly once through the recording telecom shadow.
        screen.findViewById(R.id.incoming_RL_call_buts_decline).performClick();
        assertEquals(1, RecordingTelecom.ended);

        // Once the state is back to IDLE, the same buttons act as after-call buttons: answer dials
        // back and decline opens a text message.
        broadcast(TelephonyManager.CALL_STATE_IDLE, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        screen.findViewById(R.id.incoming_RL_call_buts_answer).performClick();
        assertEquals("tel:600100200", nextStarted(Intent.ACTION_CALL).getData().toString());
        broadcast(TelephonyManager.CALL_STATE_IDLE, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        screen.findViewById(R.id.incoming_RL_call_buts_decline).performClick();
        assertEquals("sms:600100200", nextStarted(Intent.ACTION_SENDTO).getData().toString());
        // Sending the text message is expected to close the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRightHandButtonPlacesItsOwnDot() throws Exception {
        CallerViewHelper.setStyleChosen(app.getString(R.string.cusotmization_bold_style_name), CallerViewDataHelper.getHelper(app).getButtonDao());
        View dot = outgoingCall().findViewById(R.id.incoming_slider_answer_dot);
        int w = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // The expected margin is width * 0.1 - 18; with a 320-pixel-wide display, (int)(320 * 0.1
        // - 18) = 14.
        assertEquals((int) (w * (1 - 0.9f) - 18), ((RelativeLayout.LayoutParams) dot.getLayoutParams()).leftMargin);
    }

    @Test
    public void aStylePackageSignedByAnotherHandRunsNoCodeOnTheScreen() throws Exception {
        TestHost.chooseStyleOfAnotherSignature();
        outgoingCall();
        // The property is set only if code from the foreign style ran; the message names what that
        // would mean.
        assertEquals("an AnimationView made", null, System.getProperty("otherstyle.made"));
        // No animation view may be stored either.
        assertEquals(null, Constants.AnimationView);
    }

    /** The threads running code of InCallActivity's inner classes. */
    private static Set<Thread> screenThreads() {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // A frame whose class name starts with InCallActivity's name plus "$" belongs to one
            // of its nested or anonymous classes.
            if (Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(InCallActivity.class.getName() + "$"))) threads.add(thread);
        });
        return threads;
    }

    @Test
    public void aStoppedScreenEndsItsWatchThread() throws Exception {
        // Threads that exist before the call are removed, so only threads started by this screen
        // are counted.
        Set<Thread> before = screenThreads();
        outgoingCall();
        Set<Thread> started = screenThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        // After pause and stop, the single new thread is expected to end on its own.
        controller.pause().stop();
        TestHost.waitFor(() -> !started.iterator().next().isAlive());
    }

    @Test
    public void theEndCallSliderTakesATouchNearItsLowerEdge() throws Exception {
        RuntimeExceptionDao<Button, Integer> dao = CallerViewDataHelper.getHelper(app).getButtonDao();
        // Every endCall button is switched to slider behaviour before the call, so the screen
        // builds it as a slider.
        for (Button b : dao.queryForEq("button_type", "endCall")) {
            b.setBehavior(CallerViewHelper.BEHOVIOR_SLIDER);
            dao.update(b);
        }
        InCallActivity screen = outgoingCall();
        View endCall = screen.findViewById(R.id.incoming_RL_call_buts_decline);
        int[] at = new int[2];
        endCall.getLocationOnScreen(at);
        // Horizontal centre of the button, two pixels above its lower edge.
        float x = at[0] + endCall.getWidth() / 2f, y = at[1] + endCall.getHeight() - 2;
        // Events go to the decor view, so the window's own touch dispatch decides which view
        // receives them.
        View window = screen.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 10, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 10, y, 0));
        // The failure message includes the button's vertical span on screen.
        assertEquals("ended calls (button at " + at[1] + ".." + (at[1] + endCall.getHeight()) + " on screen)", 1, RecordingTelecom.ended);
    }
}
