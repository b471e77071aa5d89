/*
 * Bound service that lets a client answer, decline or end the current call from its own screen.
 * onBind fetches the telephony and telecom managers and arms three one-shot flags. Each of
 * answerCall, declineCall and endCall acts only while its flag is set and clears it afterward, so
 * a second press does nothing until setUpButtons or a new bind re-arms it. Each action silences
 * the ringer, tries the telecom manager, and then either catches the failure or checks the call
 * state after a delay before sending headset-hook key events. The answer path also needs an
 * activity handed in through setUpACtivityConnection.
 */
package com.cyvalor.screencaller.Background;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cyvalor.screencaller.R;

/**
 * Bound service that answers, declines and ends calls through the telecom service,
 * falling back to simulated headset-hook key broadcasts when a direct call fails or has no effect.
 */
public class InCallUtilityService extends Service{
	/**
	 * Null until onBind runs setUpTelephony, so a client must bind before calling any action
	 * method.
	 */
	private TelephonyManager tm;
	private TelecomManager telephonyService;
	/**
	 * One-shot guard for answerCall: set by a bind or setUpButtons, and cleared after every
	 * answerCall whether or not it did anything.
	 */
	private boolean answerButton;
	private boolean declineButton;
	private boolean endCallButton;
	/**
	 * Used only by the delayed check in answerCall, which shows a toast on it and moves its task
	 * to the back.
	 */
	private Activity activity;
	
	private final IBinder mBinder = new InCallBinder();
		
	@Override
	public IBinder onBind(Intent intent) {
		// Managers are fetched here rather than in onCreate, so every action method depends on a
		// prior bind.
		setUpTelephony();			
		return mBinder;
	}	
	
	private void setUpTelephony(){
		// The null checks let repeated binds reuse the managers while still re-arming all three
		// flags below.
		if(tm == null){
			tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		if(telephonyService == null){
			connectToTelephonyService();
		}
		
		declineButton = true;
		endCallButton = true;
		answerButton = true;
	}
	
	/**
	 * Must be called before answerCall on API levels above 8, or the delayed still-ringing check
	 * has no activity to use.
	 */
	public void setUpACtivityConnection(Activity activity){
		this.activity = activity;
	}
	
	public void setUpButtons(){
		answerButton = true;
		endCallButton = true;
		declineButton = true;
	}
	
	/**
	 * Opens an SMS composer addressed to number. FLAG_ACTIVITY_NEW_TASK is needed because the
	 * activity is started from a service context, not from an activity.
	 */
	public void openSmsEditor(String number){
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);   
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.putExtra("address", number); 
		sendIntent.setType("vnd.android-dir/mms-sms");
		
		try{
			startActivity(sendIntent);
		}catch(Exception e){
			// Reached when no installed app handles the intent, so the user sees a toast instead
			// of the service crashing.
			Toast.makeText(this, "No application to handle sms", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	public void answerCall(){
		// Speakerphone is switched off whenever the flag is set, even when the phone is idle and
		// nothing is answered.
		if (answerButton) {
			/**
			 * Check if we are in call
			 */
			if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				Log.i("BIG_CALLER_ID", "SDK Version:" + Build.VERSION.SDK_INT);
				/**
				 * Check Android version
				 */
				if (Build.VERSION.SDK_INT > 8) {
					Log.i("BIG_CALLER_ID", "Trying First Method");
					try {
						// Silencing first stops the ringer even if the accept below fails.
						telephonyService.silenceRinger();
					} catch (Exception e) {
						e.printStackTrace();
					}
					/**
					 * lets answer
					 */
					try {
						telephonyService.acceptRingingCall();
					} catch (Exception e) {
						e.printStackTrace();
						// The fallback broadcasts a key down and then a key up, which together act
						// as one headset-button press. Because of the permission argument, only
						// receivers holding CALL_PHONE get them.
						Log.i("BIG_CALLER_ID",
								"Trying Second Method");
						/**
						 * Starting ACTION_MEDIA_BUTTON intent
						 */
						Intent buttonDown = new Intent(
								Intent.ACTION_MEDIA_BUTTON);
						/**
						 * with KeyEvent
						 */
						buttonDown
								.putExtra(
										Intent.EXTRA_KEY_EVENT,
										new KeyEvent(
												KeyEvent.ACTION_DOWN,
												KeyEvent.KEYCODE_HEADSETHOOK));
						sendOrderedBroadcast(buttonDown,
								"android.permission.CALL_PHONE");
						/**
						 * And up
						 */
						Intent buttonUp = new Intent(
								Intent.ACTION_MEDIA_BUTTON);
						buttonUp
								.putExtra(
										Intent.EXTRA_KEY_EVENT,
										new KeyEvent(
												KeyEvent.ACTION_UP,
												KeyEvent.KEYCODE_HEADSETHOOK));
						sendOrderedBroadcast(buttonUp,
								"android.permission.CALL_PHONE");
					}

					// new Handler() binds to the calling thread's Looper, so answerCall must run
					// on a thread that has one, such as the main thread.
					Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							/**
							 * Still ringing, so fall back to the stock dialer
							 */
							if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
								Log.i("BIG_CALLER_ID", "Exiting to Stock Dailer");
								
								Toast.makeText(activity, getString(R.string.answer_button_issue_toast), 
										Toast.LENGTH_LONG).show();
								
								activity.moveTaskToBack(true);	    								
							}
						}
					};

					// About 1.1 s after the attempt, the state is checked again. If the call is
					// still ringing, the app steps aside so the stock dialer can take over.
					handler.postDelayed(runnable, 1100);
				} else {
					// On API level 8 and below, the key fallback does not wait for an exception.
					// It runs 900 ms later, but only if the call is still ringing.
					Log.i("BIG_CALLER_ID", "Trying First Method");
					try {
						telephonyService.silenceRinger();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						Log.i("BIG_CALLER_ID", "answerCall");
						telephonyService.acceptRingingCall();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Handler handler = new Handler();
					final Runnable runnable = new Runnable() {

						@Override
						public void run() {
							if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
								Log.i("BIG_CALLER_ID",
										"Trying Second Method");
								Intent buttonDown = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonDown
										.putExtra(
												Intent.EXTRA_KEY_EVENT,
												new KeyEvent(
														KeyEvent.ACTION_DOWN,
														KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonDown,
										"android.permission.CALL_PHONE");

								Intent buttonUp = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonUp
										.putExtra(
												Intent.EXTRA_KEY_EVENT,
												new KeyEvent(
														KeyEvent.ACTION_UP,
														KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonUp,
										"android.permission.CALL_PHONE");
							}

						}
					};

					handler.postDelayed(runnable, 900);
				}
			}
			
			AudioManager man = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			man.setSpeakerphoneOn(false);
		}
		// Cleared even when the flag was already false or the phone was idle.
		answerButton = false;
	}
	
	/**
	 * Same one-shot pattern as answerCall, but ends a ringing or active call, using declineButton
	 * as its guard.
	 */
	public void declineCall(){
		if (declineButton) {
			if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				Log.i("BIG_CALLER_ID", "SDK Version:" + Build.VERSION.SDK_INT);

				if (Build.VERSION.SDK_INT > 8) {
					Log.i("BIG_CALLER_ID", "Trying First Method");
					try {
						telephonyService.silenceRinger();

					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						Log.i("BIG_CALLER_ID", "endCall");
						telephonyService.endCall();
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("BIG_CALLER_ID",
								"Trying Second Method");
						// Only a key-up event is built in this fallback, and the same intent is
						// broadcast twice.
						Intent buttonUp = new Intent(
								Intent.ACTION_MEDIA_BUTTON);
						buttonUp
								.putExtra(
										Intent.EXTRA_KEY_EVENT,
										new KeyEvent(
												KeyEvent.ACTION_UP,
												KeyEvent.KEYCODE_HEADSETHOOK));
						sendOrderedBroadcast(buttonUp,
								"android.permission.CALL_PHONE");

						sendOrderedBroadcast(buttonUp,
								"android.permission.CALL_PHONE");
					}

				} else {

					Log.i("BIG_CALLER_ID", "Trying First Method");
					try {
						telephonyService.silenceRinger();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						Log.i("BIG_CALLER_ID", "endCall");
						telephonyService.endCall();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// On older versions, the fallback fires 900 ms later only if the call is still
					// ringing.
					Handler handler = new Handler();
					final Runnable runnable = new Runnable() {

						@Override
						public void run() {
							if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
								Log.i("BIG_CALLER_ID",
										"Trying Second Method");
								Intent buttonUp = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonUp
										.putExtra(
												Intent.EXTRA_KEY_EVENT,
												new KeyEvent(
														KeyEvent.ACTION_UP,
														KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonUp,
										"android.permission.CALL_PHONE");

								sendOrderedBroadcast(buttonUp,
										"android.permission.CALL_PHONE");
							}
						}
					};

					handler.postDelayed(runnable, 900);
				}
			}
		}
		// Cleared unconditionally, so a second decline needs setUpButtons or a new bind first.
		declineButton = false;
	}
	
	/**
	 * Ends the current call using endCallButton as its one-shot guard. On API levels above 8, the
	 * key events are sent only if endCall throws.
	 */
	public void endCall(){
		if (endCallButton) {
			/**
			 * Check if we are in call
			 */
			if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				Log.i("BIG_CALLER_ID", "SDK Version:" + Build.VERSION.SDK_INT);
				/**
				 * Check Android version
				 */
				if (Build.VERSION.SDK_INT > 8) {
					Log.i("BIG_CALLER_ID", "Trying First Method");
					try {
						telephonyService.silenceRinger();
					} catch (Exception e) {
						e.printStackTrace();
					}
					/**
					 * lets end call
					 */
					try {
						Log.i("BIG_CALLER_ID", "endCall");
						telephonyService.endCall();
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("BIG_CALLER_ID",
								"Trying Second Method");
						/**
						 * Starting ACTION_MEDIA_BUTTON intent
						 */
						Intent buttonDown = new Intent(
								Intent.ACTION_MEDIA_BUTTON);
						/**
						 * With KeyEvent
						 */
						buttonDown
								.putExtra(
										Intent.EXTRA_KEY_EVENT,
										new KeyEvent(
												KeyEvent.ACTION_DOWN,
												KeyEvent.KEYCODE_HEADSETHOOK));
						sendOrderedBroadcast(buttonDown,
								"android.permission.CALL_PHONE");
						/**
						 * And up
						 */
						Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
						buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
								KeyEvent.ACTION_UP,
								KeyEvent.KEYCODE_HEADSETHOOK));
						sendOrderedBroadcast(buttonUp,
								"android.permission.CALL_PHONE");
					}
				} else {
					/**
					 * For devices on android 2.2 and below
					 */
					Log.i("BIG_CALLER_ID", "Trying First Method");
					try {
						telephonyService.silenceRinger();
					} catch (Exception e) {
						e.printStackTrace();
					}
					/**
					 * So lets end call
					 */
					try {
						Log.i("BIG_CALLER_ID", "endCall");
						telephonyService.endCall();
					} catch (Exception e) {
						e.printStackTrace();
					}

					Handler handler = new Handler();
					final Runnable runnable = new Runnable() {

						@Override
						public void run() {
							/**
							 * Check if not work
							 */
							if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
								Log.i("BIG_CALLER_ID",
										"Trying Second Method");
								Intent buttonDown = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonDown
										.putExtra(
												Intent.EXTRA_KEY_EVENT,
												new KeyEvent(
														KeyEvent.ACTION_DOWN,
														KeyEvent.KEYCODE_HEADSETHOOK));

								sendOrderedBroadcast(buttonDown,
										"android.permission.CALL_PHONE");
								Intent buttonUp = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonUp
										.putExtra(
												Intent.EXTRA_KEY_EVENT,
												new KeyEvent(
														KeyEvent.ACTION_UP,
														KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonUp,
										"android.permission.CALL_PHONE");

							}

						}
					};

					handler.postDelayed(runnable, 900);
				}
			}
		}
		// Cleared unconditionally, like the other two flags.
		endCallButton = false;
	}
	
	/**
	 * If the telecom service cannot be had, telephonyService stays null and later calls throw into
	 * their catch blocks.
	 */
	private void connectToTelephonyService(){
		try{
	        telephonyService = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
	    }catch(Exception e){	
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * getService hands back the running instance, so a client in the same process calls the action
	 * methods directly.
	 */
	public class InCallBinder extends Binder{
		public InCallUtilityService getService(){
            return InCallUtilityService.this;
		}
	}

}
