/*
 * Shows a full-screen themed call screen while a call rings, is active or has just ended, and
 * doubles as a preview of a chosen style when the "preview" preference is set. onCreate reads the
 * theme's button rows from the ORM database, binds either the ICS-style slider views or the
 * classic answer and decline views, and optionally loads an animation view from the theme package.
 * onResume wakes the screen, disables the keyguard, fills the caller fields and posts an ongoing
 * notification. Phone-state broadcasts drive arrangeScreenRinging, arrangeScreenOffhook and
 * arrangeScreenIdle, which swap drawables and touch listeners; in preview, previewCallState
 * replaces the real call state. The touch listeners call performAnswerKeyAction or
 * performDeclineKeyAction, and after a call ends a timed thread leads to arrangeScreenAd, which
 * shows an interstitial or calls exit to tear everything down.
 */
package com.cyvalor.screencaller.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.helpers.ConnectionHelper;
import com.cyvalor.screencaller.helpers.LogHelper;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.cyvalor.screencaller.helpers.PrefHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.cyvalor.screencaller.services.InCallService;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.sql.SQLException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fields are shared between the UI thread and the two worker threads thrWatch and thrAfterCall,
 * plus the handler loop that repaints the animation. Most view holders are filled once in onCreate
 * and then reconfigured by the arrangeScreen methods on every state change.
 */
public class InCallActivity extends Activity {

    /**
     * Theme animation view, set either by addAnimation or by thrWatch when it adopts the shared
     * Constants.AnimationView; drawAnimation repaints it while it is non-null.
     */
    private View animation;
    private Handler handler;
    private RelativeLayout rootRL;
    ImageView callerImage;
    /**
     * Holder for the caller name, number and background views; setUpCallerScreen and the
     * arrangeScreen methods toggle its visibility.
     */
    ThemesHelper.CallerField callerField = new ThemesHelper.CallerField();
    /**
     * answer and decline are bound only in the classic layout; their field, point and slider views
     * stay null when isICSSlider is true.
     */
    ThemesHelper.ButtonView answer = new ThemesHelper.ButtonView();
    ThemesHelper.ButtonView decline = new ThemesHelper.ButtonView();
    ThemesHelper.ButtonView speaker = new ThemesHelper.ButtonView();
    /**
     * Bound only when the chosen style has an ics_background button row.
     */
    ThemesHelper.ICSSlider icsSlider = new ThemesHelper.ICSSlider();
    /**
     * Played on the other button and the speaker when a slider is released, and sliderOnTouch when
     * it is pressed, so the untouched controls react to the drag.
     */
    Animation sliderOffTouch;
    Animation sliderOnTouch;

    RuntimeExceptionDao<Button, Integer> buttonDao;
    private boolean isPreview;
    Vibrator vibrator;
    /**
     * Vibration pattern for the ICS slider: wait 0 ms, then vibrate 200 ms; it is passed with
     * repeat index -1, so it plays once.
     */
    long pattern[]= {0, 200 };
    ThemesHelper.SMSbox smsbox = new ThemesHelper.SMSbox();
    Contact caller;
    /**
     * Screen size in pixels, read once in onCreate; the slider trigger lines, the slider snap-back
     * edges and the SMS box limits are all computed from these two values.
     */
    int heigth;
    int width;
    AudioManager audioManager;
    PowerManager powerManager;
    /**
     * Static, so the same proximity wake lock is shared by every instance; wakeScreen creates it
     * only while it is null, and shutScreen releases and clears it.
     */
    public static PowerManager.WakeLock wakeLock;
    NotificationManager mNotificationManager;
    KeyguardManager keyguardManager;
    KeyguardManager.KeyguardLock lock;
    protected BroadcastReceiver phoneCallReceiver;
    /**
     * One fixed id, so each notify replaces the previous notification instead of stacking, and
     * endCall, exit and arrangeScreenIdle can cancel it by the same id.
     */
    int NotificationId =999;
    private SharedPreferences prefs;
    /**
     * Number shown and dialled by ReCall or passed to the SMS editor; set in setUpCallerScreen
     * from Constants.NUMBER or from the preview caller.
     */
    private String caller_number;
    /**
     * Delay thread started by arrangeScreenIdle; it is interrupted and cleared by the back key and
     * the answer and decline actions so that a stale timer never reaches arrangeScreenAd.
     */
    Thread thrAfterCall;
    /**
     * Polling thread started in onStart and interrupted in onStop.
     */
    Thread thrWatch;
    SensorManager sensorManager = null;
    Chronometer chronometer;

    /**
     * The last state laid out, written by each arrangeScreen method. Preview mode branches on it
     * instead of the telephony call state in performAnswerKeyAction and performDeclineKeyAction.
     */
    private int previewCallState;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or onStop; it must be checked
     * before serviceBinder is used.
     */
    boolean isBound = false;
    Resources res;
    InCallService serviceBinder;
    boolean hasPhoto = false;
    /**
     * One-shot guard so repeated back presses call exit only once; onResume sets it back to true.
     */
    boolean pressed = true;

    /**
     * Touch-down point shared by the slider, SMS box and ICS listeners; each listener overwrites
     * it on ACTION_DOWN, so only one gesture at a time can use it.
     */
    PointF start = new PointF();
    /**
     * Bounds of the ICS touch button at ACTION_DOWN, restored when the button is released outside
     * both target areas.
     */
    Rect icsStartPosition = new Rect();
    /**
     * Fraction of the screen width that a classic slider must cross. A left-side button fires when
     * its right edge passes 0.90 × width; a right-side button fires when its left edge passes 0.10
     * × width. With width 480 that is 432 and about 48 pixels.
     */
    float sliderPosition = .90f;
    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because InCallService returns its own local binder class; the
            // service must run in this process.
            InCallService.InCallBinder binder = (InCallService.InCallBinder) service;
            serviceBinder = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }

    };
    /**
     * Tracks the speakerphone state: setUpCallerScreen reads it from AudioManager and the speaker
     * listeners flip it, and it picks the speaker drawable's on or off variant.
     */
    private boolean speakerState = false;
    /**
     * Chooses between the two button families; every access to answer and decline views must be
     * guarded by it.
     */
    private boolean isICSSlider = false;
    private boolean isUserInterfaceOn = true;
    /**
     * Created only by loadAd, so it stays null in preview and in the full version; arrangeScreenAd
     * checks for null before using it.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Mirrors window focus; drawAnimation reposts itself only while it is true.
     */
    private boolean isVisible = false;
    /**
     * Releases the shared wake lock. Any exception, such as a null lock or one already released,
     * is swallowed, so onDestroy and exit can both call it.
     */
    public static void shutScreen()
    {
        try
        {
            wakeLock.release();
            wakeLock=null;
        }
        catch (Exception e)
        {

        }
    }
    @SuppressLint("CutPasteId")
    protected void onCreate(Bundle savedInstanceState) {

        // The window flags are added before the content view is set, so the screen can show above
        // the lock screen, dismiss a keyguard that is not secure, and stay on.
        buttonDao = CallerViewDataHelper.getHelper(InCallActivity.this).getButtonDao();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Outside preview the phone-state receiver is registered here, and onResume calls
        // registerReceiver again; the second call does nothing while phoneCallReceiver is
        // non-null.
        if (!prefs.getBoolean("preview", false))
            registerReceiver();
        // The theme must be applied before setContentView so that the inflated layout uses it.
        if (prefs.getBoolean("full_screen", false))
            setTheme(android.R.style.Theme_NoTitleBar);
        if (prefs.getBoolean("is_landscape", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_incall);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        heigth = metrics.heightPixels;
        width = metrics.widthPixels;
        super.onCreate(savedInstanceState);

        callerImage = (ImageView) findViewById(R.id.incoming_image);
        rootRL = (RelativeLayout) findViewById(R.id.incoming_base_RL);

        // Counts rows of type ics_background, either for the previewed style name from the intent
        // extras or for the chosen style; any count above zero selects the ICS layout. A query
        // failure is swallowed and leaves isICSSlider false, so the classic buttons are used.
        try {
            if (prefs.getBoolean("preview", false)) {
                isICSSlider = buttonDao.countOf(buttonDao.queryBuilder().setCountOf(true)
                        .where().eq("button_type", "ics_background").and()
                        .eq("style_name", getIntent().getExtras().getString("styleName")).prepare()) > 0;
            } else {
                isICSSlider = buttonDao.countOf(buttonDao.queryBuilder().setCountOf(true)
                        .where().eq("button_type", "ics_background").and()
                        .eq("is_chosen", "true").prepare()) > 0;
            }
        } catch (Exception e) {

        }
        // Only one family of views is bound. With the ICS layout, answer and decline have no
        // views, and every later access to them is guarded by isICSSlider.
        if (isICSSlider) {
            icsSlider.setUpButton(
                    (RelativeLayout) findViewById(R.id.ics_slider_root),
                    (RelativeLayout) findViewById(R.id.ics_slider_background),
                    (RelativeLayout) findViewById(R.id.ics_slider_answer_area),
                    (RelativeLayout) findViewById(R.id.ics_slider_decline_area),
                    (RelativeLayout) findViewById(R.id.ics_slider_touch_button));
            icsSlider.answerArea.bringToFront();
            icsSlider.declineArea.bringToFront();
            icsSlider.touchButton.bringToFront();
            icsSlider.setVisibility(View.VISIBLE);
        } else {
            answer.field = findViewById(R.id.incoming_RL_call_buts_answer);
            answer.point = findViewById(R.id.incoming_slider_answer_dot);
            answer.slider = findViewById(R.id.incoming_slider_answer);
            decline.field = findViewById(R.id.incoming_RL_call_buts_decline);
            decline.point = findViewById(R.id.incoming_slider_decline_dot);
            decline.slider = findViewById(R.id.incoming_slider_decline);
        }
        // The speaker views are bound in both layouts, so code after this point can use them
        // without an isICSSlider check.
        speaker.field = findViewById(R.id.incoming_RL_speaker);
        speaker.background = (ImageView) findViewById(R.id.incoming_but_speaker);
        speaker.field.setOnClickListener(new SpeakerOnClickLisnter());
        speaker.field.setOnLongClickListener(new SpeakerOnLongClickListner());

        callerField.field = (RelativeLayout) findViewById(R.id.incoming_RL_middle);
        // callerField and background are the same view; the background-related preferences in
        // setUpCallerScreen act on it.
        callerField.callerField = (RelativeLayout)findViewById(R.id.incoming_caller_field);
        callerField.background = (RelativeLayout) findViewById(R.id.incoming_caller_field);
        callerField.callerName = (TextView) findViewById(R.id.incoming_text_caller);
        callerField.callerNumber = (TextView) findViewById(R.id.incoming_text_number);
        chronometer = (Chronometer) findViewById(R.id.incoming_text_time);
        chronometer.setVisibility(View.VISIBLE);
        // The elapsed time is shown in parentheses, for example 1 min 23 s becomes "(01:23)".
        chronometer.setFormat("(%s)");

        sliderOffTouch = AnimationUtils.loadAnimation(this,R.anim.slider_off_touch);
        sliderOnTouch = AnimationUtils.loadAnimation(this, R.anim.slider_on_touch);
        handler = new Handler();


        // Binds the SMS reject panel, its five message options and the drag handle used by
        // RejectSmsOnTouchListner.
        smsbox.setUpButton(
                (RelativeLayout) findViewById(R.id.reject_sms_RL),
                (RelativeLayout) findViewById(R.id.reject_sms_driving),
                (RelativeLayout) findViewById(R.id.reject_sms_metting),
                (RelativeLayout) findViewById(R.id.reject_sms_busy),
                (RelativeLayout) findViewById(R.id.reject_sms_call_later),
                (RelativeLayout) findViewById(R.id.reject_sms_custom),
                (ImageView) findViewById(R.id.sms_reject_button));

        // A result of 1 from loadStyle closes the activity before any animation or ad is set up;
        // otherwise the animation package comes from the previewed style or the chosen one, and
        // the ad starts loading while the call is still on screen.
        if (ThemesHelper.loadStyle(buttonDao, this, speaker, callerField, icsSlider, heigth, width, decline, answer, res, true, chronometer) == 1)
            finish();
        else
        {
            if (prefs.getBoolean("preview", false))
            {
                try {
                    addAnimation(CallerViewHelper.getOnePackageName(getIntent().getExtras().getString("styleName"), InCallActivity.this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
                try {
                    addAnimation(CallerViewHelper.getChoosenPackageName(InCallActivity.this));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            loadAd();
        }


    }
    /**
     * Loads the view class named AnimationView from the theme package's APK with a separate class
     * loader and adds it full-screen behind the controls. Only one instance exists app-wide: while
     * Constants.AnimationView is set, no new one is created. A package not signed like this app,
     * or any failure, leaves the screen without animation.
     */
    private void addAnimation(String packageName){
        // The "show_animation" preference defaults to true.
        if (!prefs.getBoolean("show_animation", true))
            return;
        if (Constants.AnimationView != null)
            return;
        // The package's code runs in this process, so it must be signed with this app's
        // certificate.
        if (getPackageManager().checkSignatures(getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH)
            return;
        try{
            // The class name is the package name plus ".AnimationView", for example package "a.b"
            // gives "a.b.AnimationView".
            String inCallViewName = packageName+".AnimationView";
            String sourceDirectory = getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            // The loader's parent is the system class loader, so the theme classes resolve against
            // framework classes and not against this app's own classes.
            PathClassLoader myClassLoader = new PathClassLoader(sourceDirectory, ClassLoader.getSystemClassLoader());
            Class<?> animationClass = Class.forName(inCallViewName, true, myClassLoader);
            // Constructor.getName returns the declaring class name, so the filter passes every
            // public constructor. Each one is invoked with the activity as its only argument and
            // added full-screen; one that does not take that argument throws, and the catch then
            // skips the rest, including the first repaint post.
            Constructor<?> m[] = animationClass.getConstructors();
            for (Constructor aM : m) {
                if(aM.getName().contains("AnimationView"))
                {
                    Constants.AnimationView = animation = (View) aM.newInstance(InCallActivity.this);
                    rootRL.addView(Constants.AnimationView, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
            }
            // Starts the repaint loop 25 ms later.
            handler.postDelayed(runner, 25);
        }catch (Exception e) {

        }
    }
    /**
     * Posted to the handler repeatedly, which gives a repaint about every 25 ms, roughly 40 frames
     * a second.
     */
    Runnable runner = new Runnable() {
        public void run() {
            drawAnimation();
        }
    };
    protected void drawAnimation() {
        // Turning the preference off stops the loop at its next run, because nothing is reposted.
        if (!prefs.getBoolean("show_animation", true))
            return;
        if (animation != null)
        {
            try {
                // postInvalidate only schedules a redraw; the view draws its next frame on the UI
                // thread.
                animation.postInvalidate();
            } catch (Exception e) {

            }
            // Removing pending runs before reposting keeps at most one runner in the queue, even
            // though addAnimation, onWindowFocusChanged and thrWatch also post it.
            handler.removeCallbacks(runner);
            if (isVisible)
                handler.postDelayed(runner, 25);
        }

    }
    /**
     * Gaining focus restarts the repaint loop; losing focus clears isVisible, so the next run does
     * not repost and the loop stops.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        isVisible = hasFocus;
        if (hasFocus) {
            handler.postDelayed(runner, 25);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The service is bound on every onStart and unbound in onStop; BIND_AUTO_CREATE creates it
        // if it is not running.
        Intent intent = new Intent(this, InCallService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Polls every 200 ms. While the service is bound, it closes the service's own caller
        // screen if that is visible, and it adopts the shared animation view once that view is
        // flagged as having no parent.
        thrWatch = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(200);
                        if (isBound) {
                            if (serviceBinder.isVisible()) {
                                serviceBinder.clearCallerScreen();
                            }
                            if (Constants.AnimationView != null && Constants.AnimationHasNoParent) {
                                // The flag is cleared before the post, so only one poll adopts the
                                // view.
                                Constants.AnimationHasNoParent = false;
                                animation = Constants.AnimationView;
                                // addView must run on the UI thread, so the attach is posted to
                                // rootRL's queue instead of running on this worker thread.
                                rootRL.post(new Runnable() {
                                    public void run() {
                                        try {
                                            rootRL.addView(animation, new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                            handler.postDelayed(runner, 25);
                                            // The controls are raised above the freshly added
                                            // full-screen animation in this order, leaving the
                                            // caller field on top. The ICS layout has no answer
                                            // and decline views.
                                            if (!isICSSlider)
                                                decline.point.bringToFront();
                                            speaker.field.bringToFront();
                                            if (!isICSSlider) {
                                                decline.field.bringToFront();
                                                answer.slider.bringToFront();
                                                answer.point.bringToFront();
                                                answer.field.bringToFront();
                                            }
                                            callerField.field.bringToFront();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                });

                                // The polling loop ends here, or when onStop interrupts it;
                                // the next onStart starts a new one.
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        thrWatch.start();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // The thread reference is cleared so that the next onStart starts a fresh poller.
        if (thrWatch != null) {
            thrWatch.interrupt();
            thrWatch = null;
        }
        // isBound is cleared before unbinding so that the poller, which may still be running until
        // it sees the interrupt, stops touching serviceBinder.
        if (isBound) {
            isBound = false;
            unbindService(serviceConnection);
        }

        // Detaching the drawable's callback and clearing the image releases the caller photo while
        // stopped; onResume reloads it through setUpCallerScreen.
        if(callerImage.getDrawable()!=null){
            callerImage.getDrawable().setCallback(null);
            callerImage.setImageDrawable(null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The order matters: the screen is woken, the keyguard lifted and the fields filled before
        // the visibility flag, receiver and notification are set up.
        wakeScreen();
        setUpCallerScreen();
        // Constants.IsCallerScreenVisible is true only between onResume and onPause.
        Constants.IsCallerScreenVisible = true;
        pressed = true;
        registerReceiver();
        setUpNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Constants.IsCallerScreenVisible = false;
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try{
            // Unregistering can fail if the receiver is already gone; the failure is ignored so
            // teardown continues.
            unHookReceiver();
        }catch(Exception e)
        {

        }
        shutScreen();
        // Clears the global preview flag so that later screens run in call mode.
        if (PrefHelper.isPreview())
            PrefHelper.setIsPreview(false);
        PhotoHelper.unbindDrawables(rootRL);
        System.gc();
        // Resetting the stored base means a later arrangeScreenOffhook starts the timer from zero.
        getIntent().putExtra("chronometer_time", 0L);

    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In preview, or when no call is active, back exits; while a call rings or is active the
        // key is swallowed. The focus key is always swallowed, and all other keys take the default
        // path.
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        switch(event.getKeyCode()){
            case KeyEvent.KEYCODE_BACK:
                if (prefs.getBoolean("preview", false) || t.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                {
                    if (pressed)
                    {
                        pressed = false;
                        // Cancels a pending after-call delay so it cannot call arrangeScreenAd
                        // after exit has finished the activity.
                        if (thrAfterCall !=null)
                        {
                            thrAfterCall.interrupt();
                            thrAfterCall = null;
                        }
                        exit();
                    }
                }
                // Returning true for every back press means the default back handling, which would
                // just finish the activity, never runs.
                return true;

            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
    private void setUpCallerScreen()
    {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Lifts the keyguard before the caller fields are filled; unlockScreen creates the
        // keyguard lock on first use.
        unlockScreen();

        // "caller_field_state" accepts "transparent", which removes the background; "stretched",
        // the default, which spans the full width; and "matched", which wraps the content and
        // centres it. Any other value leaves the layout as inflated.
        if (prefs.getString("caller_field_state", "stretched").
                equals("transparent"))
            callerField.background.setBackgroundDrawable(null);
        else if (prefs.getString("caller_field_state", "stretched").
                equals("stretched")) {
            callerField.background.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        else if (prefs.getString("caller_field_state", "stretched").
                equals("matched")) {
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            parms.addRule(RelativeLayout.CENTER_IN_PARENT);
            callerField.background.setLayoutParams(parms);
        }
        // Reads the current speakerphone state so the speaker drawable matches it.
        speakerState = audioManager.isSpeakerphoneOn();

        // Preview shows Constants.PREVIEW_CALLER and its first number. With no caller or no number
        // list, a fixed literal is shown. An empty list leaves caller_number as it was.
        if (prefs.getBoolean("preview", false))
        {
            caller = Constants.PREVIEW_CALLER;
            if (caller != null)
            {
                if (caller.getNumber() != null)
                {
                    if (caller.getNumber().size()>0)
                        caller_number = caller.getNumber().get(0);
                }
                else
                    caller_number = "+ccxxxxxxxx";
            }
            else
                caller_number = "+ccxxxxxxxx";
        }
        else
        {
            // Outside preview the caller is refreshed only while a call is active, so when no call
            // is active the previous caller remains; the number is always taken from
            // Constants.NUMBER.
            if (t.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                caller = Constants.CALLER;
            }
            caller_number = Constants.NUMBER;
        }

        Contact.setContext(InCallActivity.this);

        // Preview always starts in the ringing layout. In call mode, OFFHOOK and RINGING pick
        // their layouts, and with no active call this method arranges nothing, leaving the buttons
        // as the receiver or an earlier call set them.
        if (prefs.getBoolean("preview", false))
            arrangeScreenRinging();
        else
            if (t.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                arrangeScreenOffhook();
            else if (t.getCallState() == TelephonyManager.CALL_STATE_RINGING)
                arrangeScreenRinging();
        callerImage.setVisibility(View.VISIBLE);
        isPreview = (prefs.getBoolean("preview", false));
        String previewStyleName = null;
        if(isPreview)
            previewStyleName = getIntent().getExtras().getString("styleName");
        // Four cases follow: no caller and no number shows "unknown caller"; a number without a
        // caller shows the number as the name; a caller with id 0 is handled like those two; any
        // other caller shows its name, number and photo, depending on the name and number
        // preferences.
        if (caller == null && caller_number == null)
        {
            callerField.field.setVisibility(View.VISIBLE);
            callerField.callerName.setVisibility(View.VISIBLE);
            callerField.callerName.setText(getString(R.string.unknown_caller));
            callerField.callerNumber.setVisibility(View.GONE);
            PhotoHelper.loadPhoto(callerImage, InCallActivity.this, null, false, (!isPreview)?null:previewStyleName);
        }
        else if(caller==null)
        {
            callerField.callerName.setText(caller_number);
            callerField.callerNumber.setVisibility(View.GONE);
            callerField.field.setVisibility(View.VISIBLE);
            callerField.callerName.setVisibility(View.VISIBLE);
            PhotoHelper.loadPhoto(callerImage, InCallActivity.this, null, false, (!isPreview)?null:previewStyleName);
        }
        else
        {
            if (caller.getId() == 0 && caller_number == null)
            {
                callerField.field.setVisibility(View.VISIBLE);
                callerField.callerName.setVisibility(View.VISIBLE);
                callerField.callerName.setText(getString(R.string.unknown_caller));
                callerField.callerNumber.setVisibility(View.GONE);
                PhotoHelper.loadPhoto(callerImage, InCallActivity.this, null, false, (!isPreview)?null:previewStyleName);
            }
            else if (caller.getId() == 0)
            {
                callerField.callerName.setText(caller_number);
                callerField.callerNumber.setVisibility(View.GONE);
                callerField.field.setVisibility(View.VISIBLE);
                callerField.callerName.setVisibility(View.VISIBLE);
                PhotoHelper.loadPhoto(callerImage, InCallActivity.this, null, false, (!isPreview)?null:previewStyleName);
            }
            else
            {
                if (caller.getFilename() != null)
                {
                    if (caller.getFilename().equals("")||caller.getFilename().equals("null"))
                    {
                        PhotoHelper.loadPhotoDefault(callerImage, InCallActivity.this, true, null);
                        hasPhoto = false;
                    }
                    else
                    {
                        PhotoHelper.loadPhoto(callerImage, InCallActivity.this, "People://"+caller.getId(), true, null);
                        hasPhoto = true;
                    }
                }
                else
                {
                    hasPhoto = false;
                    PhotoHelper.loadPhoto(callerImage, InCallActivity.this, null, true, (!isPreview)?null:previewStyleName);
                }

                String callerName = caller.getDisplayName();

                // show_name and show_number both default to true. Both on shows the name and the
                // typed number; number only moves the typed number into the name view; name only
                // hides the number. With both off, the field is hidden only when a photo is shown,
                // otherwise both lines stay so the screen is not blank.
                if (prefs.getBoolean("show_name", true) && prefs.getBoolean("show_number", true)) {
                    callerField.callerName.setText(callerName);
                    // The number type is prepended directly to the number with no separator.
                    callerField.callerNumber.setText(caller.getNumberType()+caller_number);
                    callerField.callerNumber.setVisibility(View.VISIBLE);
                    callerField.field.setVisibility(View.VISIBLE);
                    callerField.callerName.setVisibility(View.VISIBLE);
                } else if (!prefs.getBoolean("show_name", true) && prefs.getBoolean("show_number", true)) {
                    callerField.callerName.setText(caller.getNumberType()+caller_number);
                    callerField.callerNumber.setVisibility(View.GONE);
                    callerField.field.setVisibility(View.VISIBLE);
                    callerField.callerName.setVisibility(View.VISIBLE);
                } else if (prefs.getBoolean("show_name", true) && !prefs.getBoolean("show_number", true)) {
                    callerField.callerName.setText(callerName);
                    callerField.callerNumber.setVisibility(View.GONE);
                    callerField.field.setVisibility(View.VISIBLE);
                    callerField.callerName.setVisibility(View.VISIBLE);
                } else if (hasPhoto) {
                    callerField.callerNumber.setVisibility(View.GONE);
                    callerField.callerName.setVisibility(View.GONE);
                    callerField.field.setVisibility(View.GONE);
                } else {
                    callerField.callerName.setText(callerName);
                    callerField.callerNumber.setText(caller.getNumberType()+caller_number);
                    callerField.callerNumber.setVisibility(View.VISIBLE);
                    callerField.field.setVisibility(View.VISIBLE);
                    callerField.callerName.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Creates the keyguard lock lazily, so lockScreen can only run after this has been called
     * once.
     */
    public void unlockScreen()
    {
        if (lock == null)
            setUpKeygourd();
        lock.disableKeyguard();
    }
    /**
     * Requires a prior unlockScreen, since lock is created there; onResume always calls it through
     * setUpCallerScreen before exit can run.
     */
    public void lockScreen()
    {
        lock.reenableKeyguard();
    }
    private void setUpKeygourd()
    {
        keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        lock = keyguardManager.newKeyguardLock("keyguard");
    }
    /**
     * The proximity wake lock turns the screen off when the sensor is covered. It is created once,
     * acquired only if it is not already held, and any failure is swallowed, so the screen simply
     * stays in its default state.
     */
    @SuppressLint("Wakelock")
    private void wakeScreen()
    {
        try
        {
            powerManager=(PowerManager)getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null)
                wakeLock=powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"BigTag");
            if(!wakeLock.isHeld())
                wakeLock.acquire();
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Posts only in call mode and only while a call is active. The title is the tray label, a
     * space and the caller text; tapping the notification reopens this activity. FLAG_NO_CLEAR and
     * FLAG_ONGOING_EVENT keep it until endCall, exit or arrangeScreenIdle cancel it.
     */
    public void setUpNotification()
    {
        String callerText;
        if (!prefs.getBoolean("preview", false))
        {
            TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (t.getCallState() != TelephonyManager.CALL_STATE_IDLE)
            {
                mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

                // The caller text follows the same precedence as the screen: "unknown caller",
                // then the bare number, then the display name.
                if (caller == null && caller_number == null)
                    callerText = getString(R.string.unknown_caller);
                else if(caller == null)
                    callerText = caller_number;
                else
                    callerText = caller.getDisplayName();

                Intent notificationIntent = new Intent(this, InCallActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                Notification notification = new NotificationCompat.Builder(getBaseContext())
                        .setSmallIcon(R.drawable.tray_icon)
                        .setContentTitle(getString(R.string.tray_caller_field)+ " " + callerText)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(getString(R.string.tray_info))
                        .setContentIntent(contentIntent)
                        .build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                mNotificationManager.notify(NotificationId, notification);
            }
        }

    }

    /**
     * In call mode: with no active call and the after-call screen enabled, it cancels the delay
     * thread and opens the SMS editor; while a call is active it ends the call. In preview: an
     * idle state exits, while offhook and ringing switch to the after-call layout.
     */
    private void performDeclineKeyAction(){
        if (!prefs.getBoolean("preview", false))
        {
            if(isUserInterfaceOn){
                TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (t.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                {
                    if (prefs.getBoolean("show_after_call_screen", true))
                    {
                        if (thrAfterCall !=null){
                            thrAfterCall.interrupt();
                            thrAfterCall = null;
                        }
                        SendSms();
                    }
                }
                else if (t.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                    endCall();
            }
        }
        else
        {
            if (previewCallState == TelephonyManager.CALL_STATE_IDLE)
                exit();
            else if(previewCallState == TelephonyManager.CALL_STATE_OFFHOOK)
                arrangeScreenIdle();
            else if(previewCallState == TelephonyManager.CALL_STATE_RINGING)
                arrangeScreenIdle();
        }
    }
    /**
     * In call mode: with no active call and the after-call screen enabled, it dials the number
     * again; while a call is active it shows the dialpad. In preview: idle and ringing switch to
     * the active-call layout.
     */
    private void performAnswerKeyAction(){
        if (!prefs.getBoolean("preview", false))
        {
            if(isUserInterfaceOn){
                TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (t.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                {
                    if (prefs.getBoolean("show_after_call_screen", true))
                    {
                        if (thrAfterCall !=null){
                            thrAfterCall.interrupt();
                            thrAfterCall = null;
                        }
                        ReCall();
                    }
                }
                else if (t.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                    arragneScreenDialpadOn();
            }
        }
        else
        {
            if (previewCallState == TelephonyManager.CALL_STATE_IDLE)
                arrangeScreenOffhook();
            else if(previewCallState == TelephonyManager.CALL_STATE_RINGING)
                arrangeScreenOffhook();
        }
    }
    /**
     * Registers once; while phoneCallReceiver is non-null, further calls do nothing. On each
     * phone-state broadcast the current call state is read: idle arranges the after-call layout,
     * offhook the active-call layout, and a new ringing call closes this screen through exit. The
     * three ifs read the state separately.
     */
    private void registerReceiver()
    {
        if (phoneCallReceiver == null){
            phoneCallReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context c, Intent i)
                {

                    TelephonyManager t = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                    if (t.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                        arrangeScreenIdle();
                    if (t.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
                        arrangeScreenOffhook();
                    if (t.getCallState() == TelephonyManager.CALL_STATE_RINGING)
                        exit();
                }
            };

            IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneCallReceiver, filter);
        }
    }
    /**
     * Clearing the field after unregistering lets a later registerReceiver create a new receiver.
     */
    private void unHookReceiver()
    {
        if(phoneCallReceiver!=null)
        {
            try{
                unregisterReceiver(phoneCallReceiver);
            }catch(Exception e){}
            phoneCallReceiver=null;
        }
    }
    /**
     * Dials only when no call is active, using ACTION_CALL with "tel:" plus the number, for
     * example "123" gives "tel:123". A failed start shows a toast. The speakerphone is turned off
     * unless Bluetooth A2DP is on. serviceBinder is used without an isBound check, so the service
     * must already be bound.
     */
    private void ReCall()
    {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (t.getCallState() == TelephonyManager.CALL_STATE_IDLE)
        {
            Intent dialIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+caller_number));
            try
            {
                startActivity(dialIntent);
            }
            catch (Exception e)
            {
                Toast.makeText(InCallActivity.this, R.string.recall_unsuccessfull,Toast.LENGTH_SHORT).show();
            }

            if (!audioManager.isBluetoothA2dpOn())
                audioManager.setSpeakerphoneOn(false);
            serviceBinder.setUpButtons();
            arrangeScreenOffhook();
        }

    }
    /**
     * The SMS editor opens only if the service is bound, but the screen exits either way.
     */
    private void SendSms()
    {
        if (isBound)
        {
            serviceBinder.openSmsEditor(caller_number);
        }
        exit();
    }
    /**
     * Ends the call through the service if it is bound; the notification is canceled in both
     * cases, and the catch covers a notification manager that was never obtained.
     */
    private void endCall()
    {
        if (isBound)
        {
            serviceBinder.setUpButtons();
            serviceBinder.endCall();
        }
        try{mNotificationManager.cancel(NotificationId);}catch(NullPointerException e){}

    }
    /**
     * Teardown order: the receiver goes first so that no broadcast can rearrange the views; then
     * the keyguard is re-enabled, the wake lock released, and the shared animation dropped so the
     * next screen builds its own. The notification is canceled, with a null manager caught, and
     * the preview flag is cleared before finish.
     */
    private void exit()
    {
        unHookReceiver();
        lockScreen();
        shutScreen();
        Constants.AnimationView = null;
        try{mNotificationManager.cancel(NotificationId);}catch(NullPointerException e){}
        if (PrefHelper.isPreview())
            PrefHelper.setIsPreview(false);
        finish();
    }
    /**
     * Ringing layout: hides the timer, sets the ringing drawables and listeners for whichever
     * button family is bound, and hides the speaker.
     */
    private void arrangeScreenRinging()
    {
        previewCallState = TelephonyManager.CALL_STATE_RINGING;
        chronometer.setVisibility(View.GONE);
        if (isICSSlider) {
            // The second argument picks the "_on" or "_off" drawable variant, used only when the
            // style has no drawable with the base name.
            icsSlider.background.setBackgroundDrawable(getResource("ics_background", true));
            icsSlider.answerArea.setBackgroundDrawable(getResource("ics_answer", false));
            icsSlider.declineArea.setBackgroundDrawable(getResource("ics_decline", false));
            icsSlider.touchButton.setBackgroundDrawable(getResource("ics_touch_button", false));
            icsSlider.touchButton.setOnTouchListener(new ICSSliderOnTouchListner());
        } else {
            // In the classic layout each field gets its drawable, is raised above its slider
            // decor, and is moved to its stored position.
            answer.field.setBackgroundDrawable(getResource("answer", true));
            decline.field.setBackgroundDrawable(getResource("decline", true));
            decline.point.bringToFront();
            decline.field.bringToFront();
            answer.slider.bringToFront();
            answer.point.bringToFront();
            answer.field.bringToFront();
            answer.field.setVisibility(View.VISIBLE);
            decline.field.setVisibility(View.VISIBLE);
            try {
                loadButtonPosition("answer", answer);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                loadButtonPosition("decline", decline);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // behavior: 2 = slider, 1 = long click, otherwise click
            if (answer.behaviorRinging == 2)
            {
                answer.field.setOnTouchListener(new SliderOnTouchListner());
                answer.field.setOnClickListener(null);
                answer.field.setOnLongClickListener(null);
            }
            else if (answer.behaviorRinging == 1)
            {
                answer.field.setOnTouchListener(null);
                answer.field.setOnClickListener(null);
                answer.field.setOnLongClickListener(new CallButtonsOnLongClickListener());
            }
            else
            {
                answer.field.setOnTouchListener(null);
                answer.field.setOnClickListener(new CallButtonsOnClickListener());
                answer.field.setOnLongClickListener(null);
            }

            if (decline.behaviorRinging == 2)
            {
                decline.field.setOnTouchListener(new SliderOnTouchListner());
                decline.field.setOnClickListener(null);
                decline.field.setOnLongClickListener(null);
            }
            else if (decline.behaviorRinging == 1)
            {
                decline.field.setOnTouchListener(null);
                decline.field.setOnClickListener(null);
                decline.field.setOnLongClickListener(new CallButtonsOnLongClickListener());
            }
            else
            {
                decline.field.setOnTouchListener(null);
                decline.field.setOnClickListener(new CallButtonsOnClickListener());
                decline.field.setOnLongClickListener(null);
            }
        }
        speaker.field.bringToFront();
        callerField.field.bringToFront();
        // The speaker stays hidden until the call is answered.
        speaker.field.setVisibility(View.GONE);
        // With a known caller, the field is shown only if at least one of name and number is
        // enabled.
        if (caller !=null)
        {
            if (prefs.getBoolean("show_name", true) || prefs.getBoolean("show_number", true))
                callerField.field.setVisibility(View.VISIBLE);
            else
                callerField.field.setVisibility(View.GONE);
        }
        // The SMS reject panel exists only in preview, and only if "is_sms_reject" is on, its
        // default.
        if (prefs.getBoolean("preview", false))
            if (prefs.getBoolean("is_sms_reject", true))
            {
                smsbox.smsRejectButton.setVisibility(View.VISIBLE);
                smsbox.smsRejectButton.setOnTouchListener(new RejectSmsOnTouchListner());
                smsbox.smsRejectRL.setVisibility(View.VISIBLE);
                // An empty custom message hides that option. A message longer than 18 characters
                // is cut to its first 15 plus "...", so a 20-character message shows as 18
                // characters; messages of 16 to 18 characters are shown whole.
                if (prefs.getString("sms_reject_custom_message", "").equals(""))
                    smsbox.smsOptionCustom.setVisibility(View.GONE);
                else
                {
                    smsbox.smsOptionCustom.setVisibility(View.VISIBLE);
                    smsbox.smsCustomText = (TextView) findViewById(R.id.reject_sms_custom_text);
                    if (prefs.getString("sms_reject_custom_message", "").length() > 18)
                        smsbox.smsCustomText.setText(prefs.getString("sms_reject_custom_message", "").substring(0, 15)+"...");
                    else
                        smsbox.smsCustomText.setText(prefs.getString("sms_reject_custom_message", ""));
                }


                // The empty listener makes the panel clickable, so taps on its blank area are
                // consumed and don't reach the views beneath it.
                smsbox.smsRejectRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                    }
                });
                // Every reply option just closes the screen through exit.
                smsbox.smsOptionBusy.setOnClickListener(new SmsReject());
                smsbox.smsOptionCallLater.setOnClickListener(new SmsReject());
                smsbox.smsOptionCustom.setOnClickListener(new SmsReject());
                smsbox.smsOptionDriving.setOnClickListener(new SmsReject());
                smsbox.smsOptionMetting.setOnClickListener(new SmsReject());
                smsbox.smsRejectRL.bringToFront();
                smsbox.smsRejectButton.bringToFront();
            }
            else
            {
                smsbox.smsRejectButton.setVisibility(View.GONE);
                smsbox.smsRejectButton.setOnTouchListener(null);
                smsbox.smsRejectRL.setVisibility(View.GONE);
                smsbox.smsRejectRL.setOnClickListener(null);
            }
    }
    /**
     * Active-call layout: starts the timer, switches to the dialpad and end-call drawables, shows
     * the speaker if enabled, and hides the SMS panel in preview.
     */
    private void arrangeScreenOffhook()
    {
        previewCallState = TelephonyManager.CALL_STATE_OFFHOOK;
        chronometer.setVisibility(View.VISIBLE);
        // The first active-call layout stores the current elapsed time in the intent; later
        // rearrangements reuse it, so the timer keeps counting from the answer instead of
        // restarting. arrangeScreenIdle and onDestroy reset it to 0.
        if (getIntent().getLongExtra("chronometer_time", 0) == 0)
            getIntent().putExtra("chronometer_time", SystemClock.elapsedRealtime());
        chronometer.setBase(getIntent().getLongExtra("chronometer_time", SystemClock.elapsedRealtime()));
        chronometer.start();
        if (isICSSlider) {
            icsSlider.background.setBackgroundDrawable(getResource("ics_background", true));
            icsSlider.answerArea.setBackgroundDrawable(getResource("ics_dialpad", false));
            icsSlider.declineArea.setBackgroundDrawable(getResource("ics_end_call", false));
            icsSlider.touchButton.setBackgroundDrawable(getResource("ics_touch_button", false));
            icsSlider.touchButton.setOnTouchListener(new ICSSliderOnTouchListner());
        } else {
            // Clears any running press animations and hides the slider decor before the new
            // drawables and positions are applied.
            answer.field.clearAnimation();
            decline.field.clearAnimation();
            decline.point.setVisibility(View.GONE);
            decline.slider.setVisibility(View.GONE);
            answer.point.setVisibility(View.GONE);
            answer.slider.setVisibility(View.GONE);
            speaker.field.clearAnimation();
            answer.field.setBackgroundDrawable(getResource("dialpad", true));
            decline.field.setBackgroundDrawable(getResource("endCall", true));
            try {
                loadButtonPosition("dialpad", answer);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                loadButtonPosition("endCall", decline);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            decline.point.bringToFront();
            decline.field.bringToFront();
            answer.slider.bringToFront();
            answer.point.bringToFront();
            answer.field.bringToFront();
            answer.field.setVisibility(View.VISIBLE);
            decline.field.setVisibility(View.VISIBLE);

            if (answer.behaviorOffHook == 2) {
                answer.field.setOnTouchListener(new SliderOnTouchListner());
                answer.field.setOnClickListener(null);
                answer.field.setOnLongClickListener(null);
            } else if (answer.behaviorOffHook == 1) {
                answer.field.setOnTouchListener(null);
                answer.field.setOnClickListener(null);
                answer.field.setOnLongClickListener(new CallButtonsOnLongClickListener());
            } else {
                answer.field.setOnTouchListener(null);
                answer.field.setOnClickListener(new CallButtonsOnClickListener());
                answer.field.setOnLongClickListener(null);
            }

            if (decline.behaviorOffHook == 2) {
                decline.field.setOnTouchListener(new SliderOnTouchListner());
                decline.field.setOnClickListener(null);
                decline.field.setOnLongClickListener(null);
            } else if (decline.behaviorOffHook == 1) {
                decline.field.setOnTouchListener(null);
                decline.field.setOnClickListener(null);
                decline.field.setOnLongClickListener(new CallButtonsOnLongClickListener());
            } else {
                decline.field.setOnTouchListener(null);
                decline.field.setOnClickListener(new CallButtonsOnClickListener());
                decline.field.setOnLongClickListener(null);
            }
        }
        if (caller != null)
        {
            if (prefs.getBoolean("show_name", true) || prefs.getBoolean("show_number", true))
                callerField.field.setVisibility(View.VISIBLE);
            else
                callerField.field.setVisibility(View.GONE);

        }
        speaker.field.bringToFront();
        // "show_speaker" defaults to true.
        if (prefs.getBoolean("show_speaker", true))
            speaker.field.setVisibility(View.VISIBLE);
        else
            speaker.field.setVisibility(View.GONE);
        callerField.field.bringToFront();

        // The speaker drawable's variant follows speakerState, so the icon matches the current
        // audio route.
        speaker.background.setBackgroundDrawable(getResource("speaker", speakerState));

        // Hides the SMS panel in preview once the call is answered.
        if (prefs.getBoolean("is_sms_reject", true) && prefs.getBoolean("preview", false))
        {
            smsbox.smsRejectButton.setVisibility(View.GONE);
            smsbox.smsRejectButton.setOnTouchListener(null);
            smsbox.smsRejectRL.setVisibility(View.GONE);
            smsbox.smsRejectRL.setOnClickListener(null);
        }
    }
    /**
     * Hides the slider decor, shows a hint and moves the whole task to the back so that whatever
     * is under it, such as the system dialer, becomes reachable.
     */
    private void arragneScreenDialpadOn(){
        if (!isICSSlider) {
            answer.field.clearAnimation();
            decline.field.clearAnimation();
            decline.point.setVisibility(View.GONE);
            decline.slider.setVisibility(View.GONE);
            answer.point.setVisibility(View.GONE);
            answer.slider.setVisibility(View.GONE);
        }
        speaker.field.clearAnimation();
        Toast.makeText(InCallActivity.this, getString(R.string.incall_dialpad_info),Toast.LENGTH_SHORT).show();
        moveTaskToBack(true);
    }
    /**
     * Called from thrAfterCall, so the work is posted to the UI thread. The interstitial is shown
     * only outside preview, in the free version, with a network connection and a loaded ad; all
     * controls are hidden first. Otherwise the screen exits. When an ad is shown, closing it or
     * leaving the app through it calls exit.
     */
    private void arrangeScreenAd(){
    	LogHelper.log("Arranging screen Ad");
        callerField.field.post(new Runnable() {
           public void run() {
        	try
        	{
	        	    if(isPreview == false && !PrefHelper.isFullVersion() && ConnectionHelper.HaveNetworkConnection(InCallActivity.this)
                            && mInterstitialAd != null && mInterstitialAd.isLoaded())
	        	    {
                        if (!isICSSlider) {
                            decline.point.setVisibility(View.GONE);
                            decline.slider.setVisibility(View.GONE);
                            answer.point.setVisibility(View.GONE);
                            answer.slider.setVisibility(View.GONE);
                            answer.field.setVisibility(View.GONE);
                            decline.field.setVisibility(View.GONE);
                        }
                        callerField.field.setVisibility(View.GONE);
                        speaker.field.setVisibility(View.GONE);
	                    mInterstitialAd.show();
	        	    }
	        	    else
	        	    {
	            		exit();
	        	    }
        	  }
        	  catch(Exception e) {
        	    e.printStackTrace();
        	  }
           }
        });
    }
    /**
     * Loading starts in onCreate, so the ad has the whole call to load. Optional targeting comes
     * from preferences: any non-empty gender other than "male" is sent as female, and the birthday
     * is parsed as month/day/four-digit year, with a parse failure skipped.
     */
    public void loadAd(){
    	if (!PrefHelper.isFullVersion() && !isPreview) {
            mInterstitialAd = new InterstitialAd(InCallActivity.this);
    	    mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

    	    mInterstitialAd.setAdListener(new AdListener() {
    	        // Load success and failure need no handling: a failed load leaves isLoaded false,
    	        // and arrangeScreenAd then exits instead.
    	        @Override
    	        public void onAdLoaded() {
    	        }

    	        @Override
    	        public void onAdFailedToLoad(int errorCode) {
    	        }

    	        @Override
    	        public void onAdOpened() {
    	        	FlurryAgent.logEvent("adb_fullscreen_fill_admob");
    	        }

    	        @Override
    	        public void onAdClosed() {
    	        	exit();
    	        	FlurryAgent.logEvent("adb_fullscreen_click_admob");
    	        }

                @Override
                public void onAdLeftApplication() {
                    exit();
                    FlurryAgent.logEvent("adb_fullscreen_click_admob");
                }
    	     });
    	    // Create ad request.
    	    AdRequest.Builder request = new AdRequest.Builder();
            if (!prefs.getString("USER_GENDER", "").equals(""))
            {
                request.setGender((prefs.getString("USER_GENDER", "").equals("male")? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE));
            }
            if (!prefs.getString("USER_BIRTHDAY", "").equals(""))
            {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
                try{
                    DateTime dt = formatter.parseDateTime(prefs.getString("USER_BIRTHDAY", ""));
                    request.setBirthday(dt.toDate());
                }catch(Exception e){}
                
            }
            // Begin loading the interstitial.
            mInterstitialAd.loadAd(request.build());
        	FlurryAgent.logEvent("adb_fullscreen_request_admob");
            
        }
    }
    /**
     * After-call layout: cancels the notification and stops the timer, leaving the final duration
     * visible, and resets the stored base. With nothing to call back it exits at once; otherwise
     * it shows the call-back and text buttons and starts the delay that leads to the ad, or goes
     * straight to the ad if the after-call screen is disabled.
     */
    private void arrangeScreenIdle()
    {

        try{mNotificationManager.cancel(NotificationId);}catch(NullPointerException e){}
        chronometer.setVisibility(View.VISIBLE);
        chronometer.stop();
        getIntent().putExtra("chronometer_time", 0L);
        previewCallState = TelephonyManager.CALL_STATE_IDLE;
        if (caller == null && caller_number == null){
            exit();
        }
        else if (prefs.getBoolean("show_after_call_screen", true))
        {
            if (isICSSlider) {
                icsSlider.background.setBackgroundDrawable(getResource("ics_background", true));
                icsSlider.answerArea.setBackgroundDrawable(getResource("ics_call", false));
                icsSlider.declineArea.setBackgroundDrawable(getResource("ics_text", false));
                icsSlider.touchButton.setBackgroundDrawable(getResource("ics_touch_button", false));
                icsSlider.touchButton.setOnTouchListener(new ICSSliderOnTouchListner());
            } else {
                answer.field.clearAnimation();
                decline.field.clearAnimation();
                decline.point.setVisibility(View.GONE);
                decline.slider.setVisibility(View.GONE);
                answer.point.setVisibility(View.GONE);
                answer.slider.setVisibility(View.GONE);
                speaker.field.clearAnimation();

                // Idle behaviors use the same codes as ringing: 2 is a slider, 1 a long click,
                // anything else a click.
                if (answer.behaviorIdle == 2) {
                    answer.field.setOnTouchListener(new SliderOnTouchListner());
                    answer.field.setOnClickListener(null);
                    answer.field.setOnLongClickListener(null);
                } else if (answer.behaviorIdle == 1) {
                    answer.field.setOnTouchListener(null);
                    answer.field.setOnClickListener(null);
                    answer.field.setOnLongClickListener(new CallButtonsOnLongClickListener());
                } else {
                    answer.field.setOnTouchListener(null);
                    answer.field.setOnClickListener(new CallButtonsOnClickListener());
                    answer.field.setOnLongClickListener(null);
                }

                if (decline.behaviorIdle == 2) {
                    decline.field.setOnTouchListener(new SliderOnTouchListner());
                    decline.field.setOnClickListener(null);
                    decline.field.setOnLongClickListener(null);
                } else if (decline.behaviorIdle == 1) {
                    decline.field.setOnTouchListener(null);
                    decline.field.setOnClickListener(null);
                    decline.field.setOnLongClickListener(new CallButtonsOnLongClickListener());
                } else {
                    decline.field.setOnTouchListener(null);
                    decline.field.setOnClickListener(new CallButtonsOnClickListener());
                    decline.field.setOnLongClickListener(null);
                }

                answer.field.setBackgroundDrawable(getResource("call", true));
                decline.field.setBackgroundDrawable(getResource("text", true));

                try {
                    loadButtonPosition("call", answer);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    loadButtonPosition("text", decline);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                decline.point.bringToFront();
                decline.field.bringToFront();
                answer.slider.bringToFront();
                answer.point.bringToFront();
                answer.field.bringToFront();
                answer.field.setVisibility(View.VISIBLE);
                decline.field.setVisibility(View.VISIBLE);
            }
            if (caller != null)
            {
                if (prefs.getBoolean("show_name", true) || prefs.getBoolean("show_number", true))
                    callerField.field.setVisibility(View.VISIBLE);
                else
                    callerField.field.setVisibility(View.GONE);
            }
            speaker.field.bringToFront();
            callerField.field.bringToFront();
            speaker.field.setVisibility(View.GONE);
            // Any earlier delay thread is interrupted so that only the newest one reaches
            // arrangeScreenAd.
            if (thrAfterCall != null)
            {
                thrAfterCall.interrupt();
                thrAfterCall = null;
            }
            thrAfterCall = new Thread()
            {
                @Override
                public void run() {
                    try
                    {
                        long time;
                        // "five" maps to 5000 ms, "seven" to 7000 ms, and every other value,
                        // including the default, to 3000 ms.
                        String delaySetting = prefs.getString("after_call_screen_delay", "there");
                        switch (delaySetting)
                        {
                            case "five":
                                time = 5000;
                                break;
                            case "seven":
                                time = 7000;
                                break;
                            default:
                                time = 3000;
                                break;
                        }
                        Thread.sleep(time);
                        // Dropping the shared view before the ad means the next screen's
                        // addAnimation builds a new one, since it creates a view only while this
                        // is null.
                        Constants.AnimationView = null;
                        arrangeScreenAd();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            thrAfterCall.start();
        }
        else
            arrangeScreenAd();
        if (prefs.getBoolean("is_sms_reject", true) && prefs.getBoolean("preview", false))
        {
            smsbox.smsRejectButton.setVisibility(View.GONE);
            smsbox.smsRejectButton.setOnTouchListener(null);
            smsbox.smsRejectRL.setVisibility(View.GONE);
            smsbox.smsRejectRL.setOnClickListener(null);
        }
    }
    /**
     * Drags a classic button horizontally. sliderSide true means the field rests at the left edge
     * and is dragged right; false means it rests at the right edge and is dragged left. Crossing
     * the trigger line from sliderPosition snaps the field home and runs the answer or decline
     * action.
     */
    private class SliderOnTouchListner implements View.OnTouchListener
    {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ThemesHelper.ButtonView button, otherButton;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean returnValue = true;
            // The button is chosen by view id; any view that is not the answer field is handled as
            // decline.
            if (v.getId() == answer.field.getId())
            {
                button = answer;
                otherButton = decline;
            }
            else
            {
                button = decline;
                otherButton = answer;
            }
            // Raised on every event so the dragged field draws above its own decor and the other
            // controls.
            button.slider.bringToFront();
            button.point.bringToFront();
            button.field.bringToFront();
            // Only touches whose Y lies inside the view's vertical bounds move the field. The Y
            // is the one within the view, not the raw screen Y, which is off by the bars above the
            // parent. A touch outside the band snaps the field back to its start edge and returns
            // false.
            if (0 <= (int)event.getY() && v.getHeight() >= (int)event.getY())
            {
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    // ACTION_DOWN marks the drag active, records the touch point, shows the track
                    // and target point, and plays the press animation on the other button and the
                    // speaker.
                    case MotionEvent.ACTION_DOWN:
                        button.keyChanged = true;
                        start.set(event.getX(), event.getY());
                        button.field.setPressed(true);
                        button.slider.setVisibility(View.VISIBLE);
                        otherButton.field.startAnimation(sliderOnTouch);
                        if (speaker.field.getVisibility() == View.VISIBLE)
                            speaker.field.startAnimation(sliderOnTouch);
                        button.point.setVisibility(View.VISIBLE);
                    break;
                    // On release the field snaps back to its home edge: 0 to its measured width
                    // for the left side, or width minus measured width to width for the right
                    // side.
                    case MotionEvent.ACTION_UP:
                        if (button.sliderSide)
                        {
                            button.field.layout(
                                    0
                                    ,v.getTop()
                                    ,v.getMeasuredWidth()
                                    ,v.getBottom());
                        }
                        else
                        {
                            button.field.layout(
                                    (width - v.getMeasuredWidth())
                                    ,v.getTop()
                                    ,width
                                    ,v.getBottom());
                        }
                        // The release effects are undone only if a drag was active, which is not
                        // the case after a trigger has already reset them.
                        if (button.keyChanged)
                        {
                            button.field.setPressed(false);
                            button.slider.setVisibility(View.GONE);
                            otherButton.field.startAnimation(sliderOffTouch);
                            if (speaker.field.getVisibility() == View.VISIBLE)
                                speaker.field.startAnimation(sliderOffTouch);
                            button.point.setVisibility(View.GONE);
                        }
                        button.keyChanged = false;
                    break;
                    // Event X is relative to the view, which earlier events have already moved, so
                    // each move shifts the field by the finger's offset from its down point inside
                    // the view and keeps that point under the finger.
                    case MotionEvent.ACTION_MOVE:
                        if (button.keyChanged){
                            int moveLength = (int) (event.getX() - start.x);
                            button.field.layout(
                                    v.getLeft() + moveLength
                                    ,v.getTop()
                                    ,v.getRight() + moveLength
                                    ,v.getBottom());
                        }
                    break;
                }
                // The trigger is tested after every event. With width 480, a left-side field fires
                // once its right edge passes 432, and a right-side field once its left edge passes
                // about 48.
                if (button.keyChanged)
                {
                    if (button.sliderSide)
                    {
                        if(v.getRight()>sliderPosition*width)
                        {
                            vibrator.vibrate(100);
                            button.field.layout(
                                    0
                                    ,v.getTop()
                                    ,v.getMeasuredWidth()
                                    ,v.getBottom());
                            otherButton.field.clearAnimation();
                            if (speaker.field.getVisibility() == View.VISIBLE)
                                speaker.field.clearAnimation();
                            button.point.setVisibility(View.GONE);
                            button.slider.setVisibility(View.GONE);
                            button.field.setPressed(false);
                            if (v.getId() == answer.field.getId())
                                performAnswerKeyAction();
                            else
                                performDeclineKeyAction();
                            button.keyChanged = false;
                            // Returning false after firing ends the gesture, and keyChanged is
                            // false, so later moves in the same gesture don't drag the field.
                            returnValue = false;
                        }
                    }
                    else
                    {
                        if(v.getLeft()<(1-sliderPosition)*width)
                        {
                            vibrator.vibrate(100);
                            button.field.layout(
                                    (width - v.getMeasuredWidth())
                                    ,v.getTop()
                                    ,width
                                    ,v.getBottom());
                            otherButton.field.clearAnimation();
                            button.field.clearAnimation();
                            if (speaker.field.getVisibility() == View.VISIBLE)
                                speaker.field.clearAnimation();
                            button.point.setVisibility(View.GONE);
                            button.slider.setVisibility(View.GONE);
                            button.field.setPressed(false);
                            if (v.getId() == answer.field.getId())
                                performAnswerKeyAction();
                            else
                                performDeclineKeyAction();
                            button.keyChanged = false;
                            returnValue = false;
                        }
                    }
                }
            }
            else
            {
                // A touch whose Y is outside the band snaps the field home but leaves keyChanged,
                // the track and the animations as they were.
                if (button.sliderSide)
                {
                    button.field.layout(
                            0
                            ,v.getTop()
                            ,v.getMeasuredWidth()
                            ,v.getBottom());
                }
                else
                {
                    button.field.layout(
                            (width - v.getMeasuredWidth())
                            ,v.getTop()
                            ,width
                            ,v.getBottom());
                }
                returnValue = false;
            }
            return returnValue;
        }
    }
    /**
     * Used when a button's behavior code is neither 2 nor 1; dispatches by view id like the slider
     * listener.
     */
    private class CallButtonsOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if (v.getId() == answer.field.getId())
                InCallActivity.this.performAnswerKeyAction();
            else
                InCallActivity.this.performDeclineKeyAction();
        }
    }
    private class CallButtonsOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == answer.field.getId())
                InCallActivity.this.performAnswerKeyAction();
            else
                InCallActivity.this.performDeclineKeyAction();
            // Returning true consumes the long click, so no click follows on release.
            return true;
        }
    }
    /**
     * Acts only when "press_hold_speaker_activation" is on: it toggles the speakerphone, the
     * drawable and speakerState together.
     */
    private class SpeakerOnLongClickListner implements View.OnLongClickListener
    {

        @Override
        public boolean onLongClick(View arg0) {
            if (prefs.getBoolean("press_hold_speaker_activation", false))
            {
                try
                {
                    if(isUserInterfaceOn)
                    {
                        // res is refreshed from the theme package before getResource runs.
                        res = getPackageManager().getResourcesForApplication(getButtonPackageName());
                        if (speakerState)
                        {
                            audioManager.setSpeakerphoneOn(false);
                            speaker.background.setBackgroundDrawable(getResource("speaker", false));
                            speakerState = false;
                        }
                        else
                        {
                            audioManager.setSpeakerphoneOn(true);
                            speaker.background.setBackgroundDrawable(getResource("speaker", true));
                            speakerState = true;
                        }

                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Returning false lets the click listener run on release as well; in press-hold mode
            // that listener only shows a toast for the state just set.
            return false;
        }

    }
    private class SpeakerOnClickLisnter implements View.OnClickListener
    {


        @Override
        public void onClick(View v) {
            // In press-hold mode a short tap changes nothing and only reports the current state;
            // otherwise the tap toggles the speaker like the long click does.
            if (prefs.getBoolean("press_hold_speaker_activation", false))
            {
                if (speakerState)
                    Toast.makeText(InCallActivity.this, getString(R.string.incall_speaker_mute_info_off), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(InCallActivity.this, getString(R.string.incall_speaker_mute_info_on), Toast.LENGTH_SHORT).show();
            }
            else
            {
                try
                {
                    if(isUserInterfaceOn)
                    {
                        res = getPackageManager().getResourcesForApplication(getButtonPackageName());
                        if (speakerState)
                        {
                            audioManager.setSpeakerphoneOn(false);
                            speaker.background.setBackgroundDrawable(getResource("speaker", false));
                            speakerState = false;
                        }
                        else
                        {
                            audioManager.setSpeakerphoneOn(true);
                            speaker.background.setBackgroundDrawable(getResource("speaker", true));
                            speakerState = true;
                        }

                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }

    }
    /**
     * Drags the SMS reject panel and its handle vertically between a closed position, with the
     * panel just below the screen, and an open one, with the panel's bottom at the screen's
     * bottom.
     */
    private class RejectSmsOnTouchListner implements View.OnTouchListener
    {
        boolean isParamSet = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                    // The handle's layout params are replaced once per listener: centred
                    // horizontally, with a top margin of the screen height plus its own height,
                    // for example 800 plus 60 gives 860.
                    if(!isParamSet)
                    {
                        isParamSet = true;
                        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        parms.topMargin = heigth + smsbox.smsRejectButton.getHeight();
                        smsbox.smsRejectButton.setLayoutParams(parms);
                    }
                    start.set(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    // On release it snaps to the nearer end: if the panel's top is below the
                    // screen height minus half the panel height, it closes, otherwise it opens.
                    // With height 800 and a 300-pixel panel, the threshold is 650.
                    if (smsbox.smsRejectRL.getTop()>heigth-smsbox.smsRejectRL.getHeight()/2)
                    {
                        smsbox.smsRejectButton.layout(
                                smsbox.smsRejectButton.getLeft()
                                , heigth - smsbox.smsRejectButton.getHeight()
                                , smsbox.smsRejectButton.getRight()
                                , heigth);
                        smsbox.smsRejectRL.layout(
                                smsbox.smsRejectRL.getLeft()
                                , heigth
                                , smsbox.smsRejectRL.getRight()
                                , heigth + smsbox.smsRejectRL.getHeight());
                    }
                    else
                    {
                        smsbox.smsRejectButton.layout(
                                smsbox.smsRejectButton.getLeft()
                                , heigth - smsbox.smsRejectButton.getHeight() - smsbox.smsRejectRL.getHeight()
                                , smsbox.smsRejectButton.getRight()
                                , heigth - smsbox.smsRejectRL.getHeight());
                        smsbox.smsRejectRL.layout(
                                smsbox.smsRejectRL.getLeft()
                                , heigth - smsbox.smsRejectRL.getHeight()
                                , smsbox.smsRejectRL.getRight()
                                , heigth);
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    int moveLength = (int) (event.getY() - start.y);
                    // A move is applied only while the panel's bottom stays below the screen's
                    // bottom and the handle's bottom stays above it, which keeps the handle on
                    // screen and stops the panel from rising past its open position.
                    if (smsbox.smsRejectRL.getBottom()+moveLength>heigth && smsbox.smsRejectButton.getBottom()+moveLength<heigth)
                    {
                        smsbox.smsRejectButton.layout(
                                smsbox.smsRejectButton.getLeft()
                                , smsbox.smsRejectButton.getTop()+moveLength
                                , smsbox.smsRejectButton.getRight()
                                , smsbox.smsRejectButton.getBottom()+moveLength);
                        smsbox.smsRejectRL.layout(
                                smsbox.smsRejectRL.getLeft()
                                , smsbox.smsRejectRL.getTop()+moveLength
                                , smsbox.smsRejectRL.getRight()
                                , smsbox.smsRejectRL.getBottom()+moveLength);
                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    private class SmsReject implements View.OnClickListener
    {
        @Override
        public void onClick(View arg0) {
            InCallActivity.this.exit();
        }
    }
    /**
     * Finds a drawable id in the theme package. The style name comes from the intent in preview,
     * or from the first chosen button row; the four built-in style names add a prefix such as
     * "bold_", and other names add none. The base name is tried first, then the "_on" or "_off"
     * variant.
     */
    private int getResourceId (String buttonName, boolean buttonState, String packageName)
    {
        int id = 0;
        String styleName = "";
        RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(InCallActivity.this).getButtonDao();
        if (prefs.getBoolean("preview", false))
            styleName = getIntent().getExtras().getString("styleName");
        else
            try {
                // If the query fails or finds no row, the exception is printed and no style name
                // matches, so no prefix is used.
                styleName = buttonDao.queryForFirst(buttonDao.queryBuilder().where()
                        .eq("is_chosen", Constants.EXTRA_TRUE).prepare())
                        .getStyleName();
            } catch (Exception e) {
                e.printStackTrace();
            }

        try{
            res = getPackageManager().getResourcesForApplication(packageName);
            String prefix = "";
            if (styleName.equals(getString(R.string.cusotmization_bold_style_name)))
                prefix = "bold_";
            else if(styleName.equals(getString(R.string.cusotmization_minimalistic_style_name)))
                prefix = "minimalistic_";
            else if(styleName.equals(getString(R.string.cusotmization_iconic_style_name)))
                prefix = "iconic_";
            else if(styleName.equals(getString(R.string.cusotmization_whiteics_style_name)))
                prefix = "whiteics_";

            // "callerField" maps to "background_contact" with no state variants, and "endCall" is
            // spelled "end_call". For example, with prefix "bold_", "answer" tries "bold_answer",
            // then "bold_answer_on" when the state is true.
            switch (buttonName)
            {
                case "callerField":
                    id = res.getIdentifier(prefix + "background_contact", "drawable", packageName);
                    break;
                case "endCall":
                    id = res.getIdentifier(prefix + "end_call", "drawable", packageName);
                    if(id == 0)
                        if (!buttonState)
                            id = res.getIdentifier(prefix + "end_call_off", "drawable", packageName);
                        else
                            id = res.getIdentifier(prefix + "end_call_on", "drawable", packageName);
                    break;
                default:
                    id = res.getIdentifier(prefix + buttonName, "drawable", packageName);
                    if(id == 0)
                        if (!buttonState)
                            id = res.getIdentifier(prefix + buttonName + "_off", "drawable", packageName);
                        else
                            id = res.getIdentifier(prefix + buttonName + "_on", "drawable", packageName);
                    break;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        // The result is 0 when no name matches or any lookup throws.
        return id;
    }
    /**
     * An id of 0 makes getDrawable throw; the catch then returns null, and callers passing it to
     * setBackgroundDrawable leave the view with no background.
     */
    private Drawable getResource(String buttonName, boolean buttonState){
        Drawable d = null;
        try{
            String packageName = getButtonPackageName();
            res = getPackageManager().getResourcesForApplication(packageName);
            d = res.getDrawable(getResourceId(buttonName,buttonState,packageName));
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return d;
    }
    /**
     * Falls back to this app's own package name when the style's package can't be looked up.
     */
    private String getButtonPackageName()
    {
        String packageName = "com.cyvalor.screencaller";
        try{
            if (prefs.getBoolean("preview", false))
                packageName = CallerViewHelper.getOnePackageName(getIntent().getExtras().getString("styleName"), InCallActivity.this);
            else
                packageName = CallerViewHelper.getChoosenPackageName(InCallActivity.this);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * Places a classic button from its database row. The row's left value of 0 decides the side.
     * The target point is put at the trigger line minus half its width, the track spans the full
     * width at the button's top, and the field moves to the stored left and top.
     */
    private void loadButtonPosition(String buttonName, ThemesHelper.ButtonView button) throws SQLException
    {
        int halfwidth;
        // Before the first layout pass the point view has no measured width, so 18 px is used as
        // the half width.
        if (decline.point.getMeasuredWidth()/2 == 0)
            halfwidth = 18;
        else
            halfwidth = decline.point.getMeasuredWidth()/2;
        // The row is selected by button type and either the previewed style name or the chosen
        // flag; a missing row makes b null, and the exception goes to the caller's catch.
        RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(InCallActivity.this).getButtonDao();

        Button b;
        if (prefs.getBoolean("preview", false))
            b = buttonDao.queryForFirst(buttonDao.queryBuilder().where()
                    .eq("button_type", buttonName).and()
                    .eq("style_name", getIntent().getExtras().getString("styleName")).prepare());
        else
            b = buttonDao.queryForFirst(buttonDao.queryBuilder().where()
                    .eq("button_type", buttonName).and()
                    .eq("is_chosen", "true").prepare());

        button.field.setVisibility(View.VISIBLE);
        button.point.setVisibility(View.VISIBLE);
        button.slider.setVisibility(View.VISIBLE);
        // The row's behavior is copied into behaviorRinging for every button name, so it is what
        // the listener choice in arrangeScreenRinging reads.
        button.behaviorRinging = b.getBehavior();
        int top = b.getTop();
        int bottom = b.getBottom();
        try{
            if (!prefs.getBoolean("full_screen", false)) {} 
            else 
            {
                // In full-screen mode, a button whose bottom, or whose top plus drawable height,
                // reaches the screen height minus the notification bar height minus 1 is moved up
                // by the bar height. With height 800 and a 25-pixel bar, the limit is 774, so a
                // bottom at 780 becomes 755.
                if (bottom >= (heigth) - getResources().getDimension(R.dimen.notification_bar)-1 ||
                        getResource(buttonName, false).getIntrinsicHeight() + top >= (heigth) - getResources().getDimension(R.dimen.notification_bar)-1) {

                    top -= getResources().getDimension(R.dimen.notification_bar);
                    bottom -= getResources().getDimension(R.dimen.notification_bar);
                }
            }


        }catch(Exception e)
        {

        }
        int left = b.getLeft();
        int right = b.getRight();
        if (left == 0)
        {
            button.sliderSide = true;
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Example: with width 480 and halfwidth 18, leftMargin is (int)(432 - 18) = 414.
            parms.leftMargin = (int)(width*sliderPosition-halfwidth);
            parms.topMargin = top;
            button.point.setLayoutParams(parms);
        }
        else
        {
            button.sliderSide = false;
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The mirrored trigger line is at 10% of the width. Example: with width 480 and
            // halfwidth 18, leftMargin is (int)(48 - 18) = 30.
            parms.leftMargin = (int) (width*(1-sliderPosition)-halfwidth);
            parms.topMargin = top;
            button.point.setLayoutParams(parms);
        }
        RelativeLayout.LayoutParams sliderparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sliderparams.topMargin = top;
        button.slider.setLayoutParams(sliderparams);

        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms.leftMargin = left;
        parms.topMargin = top;
        // A zero-size stored rectangle leaves the field at its inflated position instead of moving
        // it.
        if (top == bottom || left == right)
        {

        }
        else
            button.field.setLayoutParams(parms);

        // The point and slider were shown only while positioning; the slider listener shows them
        // again on touch.
        button.point.setVisibility(View.GONE);
        button.slider.setVisibility(View.GONE);
    }

    /**
     * Drags the ICS touch button freely within its container. Hovering over the decline or answer
     * area presses that area and vibrates once, and releasing over an area runs its action.
     * Otherwise the button returns to where the drag started.
     */
    private class ICSSliderOnTouchListner implements View.OnTouchListener {

        Drawable animationDrawable;
        boolean didVibrate = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean returnValue = true;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // The animation drawable is fetched once per listener and reused. The theme
                    // resource must be an animation list, because the container background is cast
                    // to AnimationDrawable.
                    if (animationDrawable == null)
                        animationDrawable = getResource("ics_animation", true);
                    icsSlider.container.setBackgroundDrawable(animationDrawable);
                    AnimationDrawable animation = (AnimationDrawable)icsSlider.container.getBackground();
                    if (animation != null) {
                        animation.start();
                    }
                    start.set(event.getX(), event.getY());
                    icsStartPosition.bottom = v.getBottom();
                    icsStartPosition.top = v.getTop();
                    icsStartPosition.left = v.getLeft();
                    icsStartPosition.right = v.getRight();
                    icsSlider.touchButton.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    icsSlider.touchButton.setPressed(false);
                    AnimationDrawable animation2 = (AnimationDrawable)icsSlider.container.getBackground();
                    if (animation2 != null) {
                        animation2.stop();
                    }
                    icsSlider.container.setBackgroundDrawable(null);
                    // The decline area is tested first, so if the button overlaps both areas,
                    // decline wins. Each test needs horizontal overlap from the area's inner side
                    // plus vertical overlap.
                    if (icsSlider.declineArea.getRight() > v.getLeft() &&
                            icsSlider.declineArea.getTop() < v.getBottom() &&
                            icsSlider.declineArea.getBottom() > v.getTop())
                    {
                        performDeclineKeyAction();
                        icsSlider.declineArea.setPressed(false);
                    }
                    else if(icsSlider.answerArea.getLeft() < v.getRight() &&
                            icsSlider.answerArea.getTop() < v.getBottom() &&
                            icsSlider.answerArea.getBottom() > v.getTop())
                    {
                        performAnswerKeyAction();
                        icsSlider.answerArea.setPressed(false);
                    }
                    else
                    {
                        v.layout(icsStartPosition.left, icsStartPosition.top, icsStartPosition.right, icsStartPosition.bottom);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    int moveLengthY = (int) (event.getY() - start.y);
                    int moveLengthX = (int) (event.getX() - start.x);
                    // A move is applied only if the shifted button stays inside the container: top
                    // and left above 0, right before the container's right, and bottom within the
                    // container's height.
                    if (v.getTop() + moveLengthY > 0 && v.getLeft() + moveLengthX > 0
                            && v.getRight() + moveLengthX < icsSlider.container.getRight()
                            && v.getBottom() + moveLengthY < icsSlider.container.getBottom() - icsSlider.container.getTop())
                    {
                        v.layout(v.getLeft() + moveLengthX,
                                v.getTop() + moveLengthY,
                                v.getRight() + moveLengthX,
                                v.getBottom() + moveLengthY);
                        // The hover tests use the view's position plus the move delta, applied on
                        // top of the layout call above.
                        if (icsSlider.declineArea.getRight() > v.getLeft() + moveLengthX &&
                                icsSlider.declineArea.getTop() < v.getBottom() + moveLengthY &&
                                icsSlider.declineArea.getBottom() > v.getTop() + moveLengthY)
                        {
                            icsSlider.declineArea.setPressed(true);
                            // didVibrate limits the buzz to once per entry into an area; it is
                            // reset only when the button leaves both areas.
                            if (!didVibrate) {
                                didVibrate = true;
                                if (vibrator == null)
                                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator != null)
                                    vibrator.vibrate(pattern, -1);
                            }
                        }
                        else if(icsSlider.answerArea.getLeft() < v.getRight() + moveLengthX &&
                                icsSlider.answerArea.getTop() < v.getBottom() + moveLengthY &&
                                icsSlider.answerArea.getBottom() > v.getTop() + moveLengthY)
                        {
                            icsSlider.answerArea.setPressed(true);
                            if (!didVibrate) {
                                didVibrate = true;
                                if (vibrator == null)
                                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator != null)
                                    vibrator.vibrate(pattern, -1);
                            }
                        }
                        else
                        {
                            icsSlider.declineArea.setPressed(false);
                            icsSlider.answerArea.setPressed(false);
                            didVibrate = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            return returnValue;
        }

    }
}
