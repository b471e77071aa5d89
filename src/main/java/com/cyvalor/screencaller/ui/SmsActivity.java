/*
 * Shows a lock-screen notice for incoming SMS: it names the latest sender with a photo, counts the
 * messages and extra senders, and lets a tap on the photo open the messaging app. The starting
 * sender and count come from shared static values in Constants, and later messages arrive through
 * a broadcast receiver that is registered in onStart and refreshes the screen. onResume wakes the
 * display, disables the keyguard and builds the view. onStop re-enables the keyguard, releases the
 * wake lock, unregisters the receiver and finishes, so the activity never survives going to the
 * background.
 */
package com.cyvalor.screencaller.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.cyvalor.screencaller.helpers.PrefHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public class SmsActivity extends Activity {
    AdView adView;
    RuntimeExceptionDao<Button, Integer> buttonDao;
    private ImageView callerImage;
    KeyguardManager keyguardManager;
    Contact lastSenderContact;
    String lastSenderNumber;
    private TextView latestSender;
    /**
     * Created lazily by unlockScreen through setUpKeygourd; lockScreen uses it directly, so it
     * relies on onResume having run setUpCallerScreen first.
     */
    KeyguardManager.KeyguardLock lock;
    private TextView messageCount;
    private TextView others;
    PowerManager powerManager;
    private SharedPreferences prefs;
    /**
     * Non-null only between registerReceiver and unHookReceiver; the null check is what stops a
     * second registration.
     */
    protected BroadcastReceiver smsReciever;
    private TextView time;
    PowerManager.WakeLock wakeLock;
    /**
     * Seeded from Constants.SMS_COUNT and then raised once per received broadcast, not once per
     * PDU.
     */
    int currentSmsCount = 0;
    int currentSenderCount = 0;
    /**
     * Distinct originating addresses seen so far, starting with the number the screen opened with;
     * its size drives the "others" label and what a tap opens.
     */
    ArrayList<String> sendersNumber = new ArrayList<String>();

    @SuppressLint({"NewApi", "WrongViewCast"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        buttonDao = CallerViewDataHelper.getHelper(this).getButtonDao();

        lastSenderContact = Constants.CALLER;
        lastSenderNumber = Constants.NUMBER;

        sendersNumber.add(lastSenderNumber);
        currentSenderCount = 1;

        currentSmsCount = Constants.SMS_COUNT;
        Constants.SMS_COUNT = 0;

        callerImage = (ImageView) findViewById(R.id.sms_image);
        others = (TextView) findViewById(R.id.sms_others);
        messageCount = (TextView) findViewById(R.id.sms_count);
        latestSender = (TextView) findViewById(R.id.sms_text_sender);
        time = (TextView) findViewById(R.id.sms_hour);

        callerImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With several distinct senders there is no single thread to open, so an empty
                // number sends the user to the messaging app's main screen instead.
                openSmsEditor(sendersNumber.size() > 1 ? "" : lastSenderNumber);
                exit();
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    private void exit() {
        lockScreen();
        shutScreen();
        unHookReceiver();
        finish();
    }

    /**
     * Builds the keyguard lock on first use, so every later lockScreen call finds it set.
     */
    public void unlockScreen() {
        if (lock == null) {
            setUpKeygourd();
        }
        lock.disableKeyguard();
    }

    public void lockScreen() {
        lock.reenableKeyguard();
    }

    private void setUpKeygourd() {
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        lock = this.keyguardManager.newKeyguardLock("keyguard");
    }

    /**
     * Gets the PowerManager and a full wake lock once and acquires the lock only if it is not
     * already held, so repeated onResume calls do not stack acquisitions. Any failure is ignored
     * and the screen is simply not forced on.
     */
    private void wakeScreen() {
        try {
            if (powerManager == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            }
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "BigTag");
            }

            if (powerManager != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Called from both exit and onDestroy; the exception from a release when the lock is not held
     * is ignored, so the second call does not crash.
     */
    public void shutScreen() {
        try {
            wakeLock.release();
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("deprecation")
	private void setUpCallerScreen() throws SQLException {
        // The cases below are checked in order: no contact and no number shows the unknown label;
        // no contact shows the raw number; a contact with id 0 is treated as unknown, showing the
        // number if there is one; otherwise it shows the contact's name and photo.
        unlockScreen();
        if (lastSenderContact == null && lastSenderNumber == null) {
            latestSender.setText(getString(R.string.unknown_caller));
            PhotoHelper.loadPhoto(callerImage, SmsActivity.this, null, false, null);

        } else if (lastSenderContact == null) {
            latestSender.setText(lastSenderNumber);
            PhotoHelper.loadPhoto(callerImage, SmsActivity.this, null, false, null);

        } else if (lastSenderContact.getId() == 0 && lastSenderNumber == null) {
            latestSender.setText(getString(R.string.unknown_caller));
            PhotoHelper.loadPhoto(callerImage, SmsActivity.this, null, false, null);
  
        } else if (lastSenderContact.getId() == 0) {
            latestSender.setText(lastSenderNumber);
            PhotoHelper.loadPhoto(callerImage, SmsActivity.this, null, false, null);
 
        } else {
            // A null filename loads with a null source, while an empty or literal "null" filename
            // falls back to the default photo.
            if (lastSenderContact.getFilename() != null) {
                if (!lastSenderContact.getFilename().equals("") && !lastSenderContact.getFilename().equals("null")) {
                    PhotoHelper.loadPhoto(callerImage, SmsActivity.this, "People://" + lastSenderContact.getId(), true, null);
                } else {
                    PhotoHelper.loadPhotoDefault(callerImage, SmsActivity.this, true, null);
                }
            } else {
                PhotoHelper.loadPhoto(callerImage, SmsActivity.this, null, true, null);
            }

            String callerName = lastSenderContact.getDisplayName();
            latestSender.setText(callerName);
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.sms_content_field);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.sms_count);
        // Margins scale with scaledDensity; at 2.0 the top and bottom margins are 30 px, and the
        // left margin is 16 px when a count shows or -24 px otherwise.
        params.topMargin = (int) (15 * displaymetrics.scaledDensity);
        params.bottomMargin = (int) (15 * displaymetrics.scaledDensity);
        if (currentSmsCount > 1) {
            params.leftMargin = (int) (8 * displaymetrics.scaledDensity);
            messageCount.setVisibility(View.VISIBLE);
            messageCount.setText(String.valueOf(currentSmsCount));
        } else {
            // The negative margin shifts the content left over the space of the invisible count
            // view, which still takes up room because it is INVISIBLE rather than GONE.
            params.leftMargin = (int) (-12 * displaymetrics.scaledDensity);
            messageCount.setVisibility(View.INVISIBLE);
        }
        layout.setLayoutParams(params);
        if (sendersNumber.size() > 1) {
            others.setVisibility(View.VISIBLE);
            // Counts senders beyond the latest one; with three distinct numbers the label reads
            // "+2" followed by the others string.
            others.setText("+" + (sendersNumber.size() - 1) + " " + getString(R.string.sms_others));
        } else {
            others.setVisibility(View.INVISIBLE);
        }
        time.setText("[" + GetHourFromIntAMPM(this) + "]");
    }

    /**
     * Formats the current time by the device's 12/24-hour setting. In 12-hour mode, hour 12 and
     * hour 0 are built by hand as "12:mm PM" and "12:mm AM" (for example, 00:05 becomes "12:05
     * AM"), and other hours use "hh:mm aa".
     */
    public String GetHourFromIntAMPM(Context context) {
        Calendar cal = Calendar.getInstance();
        String stringHour = "";

        boolean is24Mode = android.text.format.DateFormat.is24HourFormat(context);

        if (is24Mode) {
            stringHour = (String) android.text.format.DateFormat.format("kk:mm", cal);
        } else {
            if (cal.get(Calendar.HOUR_OF_DAY) == 12) {
                stringHour = "12:" + (String) android.text.format.DateFormat.format("mm", cal) + " PM";
            } else if (cal.get(Calendar.HOUR_OF_DAY) == 0) {
                stringHour = "12:" + (String) android.text.format.DateFormat.format("mm", cal) + " AM";
            } else {
                stringHour = (String) android.text.format.DateFormat.format("hh:mm aa", cal);
            }
        }
        return stringHour;
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wakeScreen();
        // Shared flag that other code can read; onPause clears it.
        Constants.IsCallerScreenVisible = true;
        try {
            setUpCallerScreen();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Only non-full versions get a banner. The container is emptied first so that each resume
        // leaves one banner rather than a stack. Catching Error as well keeps a failing ad library
        // from crashing the screen.
        if (!PrefHelper.isFullVersion()) {
            try {
                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                LinearLayout layout = (LinearLayout) this.findViewById(R.id.sms_ads);
                layout.setVisibility(View.VISIBLE);
                layout.removeAllViews();
                layout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        } else {
            this.findViewById(R.id.sms_ads).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shutScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Constants.IsCallerScreenVisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because exit calls finish, any stop ends the activity, and onDestroy follows.
        exit();
    }

    public void openSmsEditor(String number) {
        // With no number, it fires a PendingIntent for the messaging app's main screen. With a
        // number, it opens a compose screen for an "sms:" URI in a new task and shows a toast if
        // no app can take it.
        if (number == null || number.equals("")) {
            final String SMS_MIME_TYPE = "vnd.android-dir/mms-sms";

            Intent defineIntent = new Intent(Intent.ACTION_MAIN);
            defineIntent.setType(SMS_MIME_TYPE);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, defineIntent, 0);

            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }


        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("sms:" + number));
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(sendIntent);
            } catch (Exception e) {
                Toast.makeText(this, "No application to handle sms", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    private void registerReceiver() {
        if (smsReciever == null) {
            this.smsReciever = new BroadcastReceiver() {
                // Each PDU yields one message. Its sender is added to sendersNumber only if not
                // already present and becomes the latest sender. The try around equals absorbs a
                // null entry, such as a null starting number.
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        for (Object pdu : pdus) {
                            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);

                            Contact contact = new Contact(context, sms.getOriginatingAddress());

                            boolean isPresent = false;

                            for (String senderNumber : sendersNumber) {
                                try {
                                    if (senderNumber.equals(sms.getOriginatingAddress())) {
                                        isPresent = true;
                                    }
                                } catch (Exception e) {
                                }
                            }

                            if (!isPresent) {
                                sendersNumber.add(sms.getOriginatingAddress());
                            }

                            lastSenderNumber = sms.getOriginatingAddress();

                            // An unknown sender (id 0) is kept only for full versions with
                            // showUnknownCaller on. Otherwise the contact is kept only if
                            // canDisplay allows it, else it is cleared, so the screen falls back
                            // to showing the bare number.
                            if (contact.getId() == 0 && PrefHelper.isFullVersion() && PrefHelper.showUnknownCaller()) {
                                lastSenderContact = contact;
                            } else if (contact.canDisplay()) {
                                lastSenderContact = contact;
                            } else {
                                lastSenderContact = null;
                            }
                        }
                    }
                    // Incremented even when the bundle is missing, and the screen is rebuilt
                    // straight away with the new sender and count.
                    currentSmsCount++;
                    try {
                        setUpCallerScreen();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            registerReceiver(this.smsReciever, filter);
        }
    }

    private void unHookReceiver() {
        if (this.smsReciever != null) {
            try {
                unregisterReceiver(this.smsReciever);
            } catch (Exception e) {
            }
            // Cleared so that the next onStart registers a fresh receiver.
            this.smsReciever = null;
        }
    }
}
