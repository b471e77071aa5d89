/*
 * Replaces the incoming-call screen with a full-screen system-alert overlay, and keeps running to
 * follow phone state and contact changes. A registered broadcast receiver reacts to ringing by
 * building a Contact for the incoming number and, depending on preferences, calling
 * showCallerScreen. That method inflates the layout, applies the chosen theme's drawables and
 * button positions from the button table, and adds the window. When the phone goes idle, the same
 * window becomes an after-call screen with call-back and text actions, and a timer thread removes
 * it. Answer, decline and end requests go to the telecom service first and fall back to synthetic
 * headset-hook media-button broadcasts. The view fields, caller, number and one-shot button flags
 * are shared state that showCallerScreen fills and clearCallerScreen empties.
 */
package com.cyvalor.screencaller.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.helpers.ContactListHelper;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.ui.InCallActivity;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.List;

/**
 * The service is both started and bound. Bound clients reach this instance through InCallBinder
 * and drive it with the public answer, decline, end, notification and keyguard methods.
 */
public class InCallService extends Service {
	// Prefetch Section
	
			/**
			 * Context and similiar utilities
			 */
				private SharedPreferences prefs;
				/**
				 * Filled by setUpKeygourd. The lock is disabled when the overlay appears and
				 * re-enabled when it is cleared.
				 */
				KeyguardManager keyguardManager;
				/**
				 * One lock object is kept, so every unlockScreen/lockScreen pair works on the same
				 * keyguard token.
				 */
				KeyguardManager.KeyguardLock lock;
				/**
				 * Adds and removes rootRL as a system-alert window. It is fetched once in
				 * onCreate.
				 */
				private WindowManager windowManager;
				private LayoutInflater layoutInflater;
				private Resources res;
				private Activity activity;
			/**
			 * Drawables and views
			 */
				private View animation;
				/**
				 * Root of the freshly inflated incall layout. A new copy is inflated on every
				 * showCallerScreen call.
				 */
				private RelativeLayout baseView;
				private Bitmap bm;
				/**
				 * The RelativeLayout inside baseView that is actually added to and removed from
				 * the window manager. It is set to null once the overlay is cleared.
				 */
				private RelativeLayout rootRL;
				/**
				 * The answer and decline holders get their field, point and slider views only when
				 * the classic buttons are in use. With the ICS slider they stay empty.
				 */
				private ThemesHelper.ButtonView answer; 
				private ThemesHelper.ButtonView decline; 
				private ThemesHelper.CallerField callerField;
				private ImageView callerImage;
				/**
				 * Chosen again by every getViewFromXml call, from whether an "ics_background"
				 * button row is marked chosen. It decides which of the two control sets later code
				 * touches.
				 */
				private boolean isICSSlider = false;
				Chronometer chronometer;
			/**
			 * Telephony Section
			 */
				Contact caller;
				private AudioManager am;
				private TelephonyManager tm;	
				private TelecomManager telephonyService;
				/**
				 * Raw number of the current or last call. It is used for display, the SMS reply,
				 * and call-back.
				 */
				private String caller_number; 
				/**
				 * ORMLite DAO over theme button rows. Each row holds a type, a chosen flag, a
				 * style name, a package and screen coordinates.
				 */
				RuntimeExceptionDao<Button, Integer> buttonDao;

	// Prefetch Section end
	
	// Activity life cycle section
	@Override
	public IBinder onBind(Intent intent) {
		// Binding refreshes the telephony handles and re-arms the answer, decline and end flags
		// before the binder is handed out.
		setUpTelephony();
		return mBinder;
	}

	private final IBinder mBinder = new InCallBinder();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences are read on almost every call path. The receiver re-reads them with its own
		// context on each broadcast.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		buttonDao = CallerViewDataHelper.getHelper(getApplicationContext()).getButtonDao();
		// Screen size is captured once here. Every later margin, slider threshold and SMS-panel
		// position is computed from these two values.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth();
		heigth = display.getHeight();
		// The image loader is a process-wide singleton. Destroying an existing instance first lets
		// the new size-based configuration take effect.
		if( ImageLoader.getInstance().isInited()){
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(PhotoHelper.getConfigurationForSize(this, heigth, width));
		Log.i("BIG_CALLER_ID", "width: " + width + " heigth: " + heigth);
		// Telephony must be set up before the receiver is registered, because the receiver reads
		// the call state at once.
		setUpTelephony();
		setUpKeygourd();
		layoutInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		IntentFilter filter = new IntentFilter();  
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);         
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);   
		// A high filter priority places this receiver early among ordered receivers of these
		// broadcasts.
		filter.setPriority(1000); 
		// The receiver is kept in phoneCallReciever, which onDestroy passes to unregisterReceiver.
		registerReceiver(phoneCallReciever = new PhoneCallReceiver(),filter);  
		// Created on the thread that runs onCreate. The animation redraw loop posts to it.
		handler = new Handler();
		// Any change to raw contacts rebuilds the cached contact list through ContactListHelper.
		contentObserver = new ContactsObserver();
		getApplicationContext().getContentResolver()
		.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, contentObserver);
		// When the service is restarted while a call is still ringing, the number and contact
		// stored by the receiver in Constants let the overlay be shown again without a new
		// broadcast.
		if (Constants.NUMBER != null) {
			if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				caller_number = Constants.NUMBER;
				caller = Constants.CALLER;
				showCallerScreen();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system recreate the service after it is killed. Recovery then
		// relies on the ringing check in onCreate.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering throws if the receiver was never registered. That case is ignored so that
		// cleanup can continue.
		try{
			unregisterReceiver(phoneCallReciever);
		}catch (Exception e) {}
		// Removes any overlay still showing and re-enables the keyguard before the contacts
		// observer is released.
		clearCallerScreen();
		if (contentObserver != null) getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
	}

	/**
	 * Callbacks from activity 
	 */
		public class InCallBinder extends Binder {
	        /**
	         * Clients must bind before calling any public method, since they only get the instance
	         * from here.
	         */
	        public InCallService getService() {
	                // Return this instance so clients can call public methods
	                return InCallService.this;
	            }
	    }
	// Activity life cycle end
		
	// InCall Screen section
		private BroadcastReceiver mediaButtonReciever;
		private BroadcastReceiver phoneCallReciever;
		/**
		 * Turns phone-state and outgoing-call broadcasts into showing, or switching to the
		 * after-call layout, of the overlay. It does nothing when the "incoming_call_screen_state"
		 * preference is off.
		 */
		public class PhoneCallReceiver extends  BroadcastReceiver     
	    {  
	        @Override    
	        public void onReceive(Context context, Intent intent)    
	        { 
				// Preferences are re-read with the broadcast's context, and the shared field is
				// replaced, so any toggle change takes effect on the next call.
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (prefs.getBoolean("incoming_call_screen_state", true)){
		            // The state comes from the telephony manager, not from the intent. An
		            // outgoing-call broadcast is therefore judged by the current call state as
		            // well.
		            int now = tm.getCallState();    
		            if (now== TelephonyManager.CALL_STATE_RINGING) {    
		            	// The number is also stored in Constants so that a restarted service can
		            	// restore the screen in onCreate.
		            	Constants.NUMBER = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		            	caller_number = Constants.NUMBER;
		            	caller = new Contact(context, Constants.NUMBER);
		            	// Unknown callers get an overlay only when both "use_dialpad_stock" and
		            	// "show_unknown_caller" are set. Both default to false, so by default no
		            	// screen is shown for them.
		            	if (caller.getId() == 0){
		            		if (prefs.getBoolean("use_dialpad_stock", false) && prefs.getBoolean("show_unknown_caller", false)){
			            		Log.i("BIG_CALLER_ID", "Phone State Ringing InCallService Calling not listed person");
			            		showCallerScreen();
			            	}
		            	}else if (caller.canDisplay()){
		            		Log.i("BIG_CALLER_ID", "Calling: " + caller.getFamilyName() + " " + caller.getFirstName());
		            		showCallerScreen();
		            	}
		            }
		            // Going idle drops the stored contact but keeps Constants.NUMBER.
		            if (now== TelephonyManager.CALL_STATE_IDLE) {
		            	Constants.CALLER = null;
		            	// Only the outgoing-call broadcast carries this extra. When it is present,
		            	// the number is stored and the after-call layout is not applied.
		            	String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		            	if (number != null)
		            		caller_number = number;
	        			if(number == null)
	        				try{
	        					// Errors are swallowed, for example when no overlay views were
	        					// ever built for this call.
	        					arrangeScreenIdle();
	        				}catch (Exception e){}
		            }
				}
	        }
	            
	    }    
		
		/**
		 * Answers the ringing call on any media-button broadcast that carries a key event. It
		 * first unregisters the stored media receiver so that later presses do not answer again.
		 */
		public class MediaButtonReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				Log.i("BIG_CALLER_ID", "MEDIA BUTTON RECIEVER");
				if (event != null){
					if (mediaButtonReciever != null) unregisterReceiver(mediaButtonReciever);
					answerCall();
				}
			}
		}
		
		ContactsObserver contentObserver;    
		  
		/**
		 * Keeps the app's contact list in step with the system contacts while the service runs.
		 */
		private class ContactsObserver extends ContentObserver    
		{    
		    public ContactsObserver()    
		    {    
		         // No handler is given, so onChange is not posted to any particular thread.
		         super(null);    
		    }     
		    @Override    
		    public void onChange(boolean selfChange)    
		    {    
		        super.onChange(selfChange); 
				// Rebuilds the whole list on every change notification, whatever was changed.
				ContactListHelper.UpdateContactList(InCallService.this);
		    }   
		    @Override    
		    public boolean deliverSelfNotifications()    
		    {    
		         // Returning true means changes this app makes to contacts also trigger a rebuild.
		         return true;    
		    }    
		}    

		private void movePhoneCallScreenBack(){
			ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			final IActivityManager am = ActivityManagerNative.getDefault();
			List<ActivityManager.RunningTaskInfo> tasks = actManager.getRunningTasks(50);
			for (ActivityManager.RunningTaskInfo item : tasks){
				Log.i("BIG_CALLER_ID", "package: " + item.baseActivity.getPackageName());
				if (item.baseActivity.getPackageName().trim().contains("com.android.phone")||
						item.baseActivity.getPackageName().trim().contains("com.google.android.dialer")){
					final ActivityManager.RunningTaskInfo dialerTask = item;  
					Handler hand = new Handler();
					hand.post(new Runnable() {
						
						@Override
						public void run() {
							for(int i = 0; i < 10; i++){
								try {
									Thread.sleep(200);
									am.getClass().getMethod("moveTaskToBack", int.class).invoke(am, dialerTask.id);
									Log.i("BIG_CALLER_ID", "id:" + dialerTask.id);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					break;
				} 
			} 
		}
		
		/**
		 * Inflates a new overlay layout and fills the view holders for whichever control set is
		 * chosen. It also sets up the SMS-reject panel. It must run before setUpCallerScreen and
		 * arrangeScreenRinging, which both dereference the views found here.
		 */
		private void getViewFromXml(){
			baseView = (RelativeLayout) layoutInflater.inflate(R.layout.incall, null);
			Log.i("BIG_CALLER_ID", "Prepering Layout");
			answer = new ThemesHelper.ButtonView();
			decline = new ThemesHelper.ButtonView();
			icsSlider = new ThemesHelper.ICSSlider();
			callerField = new ThemesHelper.CallerField();
			// Counts chosen "ics_background" rows. If the query fails, the previous value of
			// isICSSlider is kept.
			try {
				isICSSlider = buttonDao.countOf(buttonDao.queryBuilder().
						setCountOf(true).where().eq("button_type", "ics_background").and().
						eq("is_chosen", "true").prepare())>0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			rootRL = (RelativeLayout) baseView.findViewById(R.id.incoming_base_RL);
			callerImage = (ImageView) baseView.findViewById(R.id.incoming_image);
			// Only one control set gets views. The other set's holders keep null fields, which is
			// why later methods branch on isICSSlider before touching them.
			if(isICSSlider){
				icsSlider.setUpButton((RelativeLayout)baseView.findViewById(R.id.ics_slider_root),
									 (RelativeLayout)baseView.findViewById(R.id.ics_slider_background), 
									 (RelativeLayout)baseView.findViewById(R.id.ics_slider_answer_area),
									 (RelativeLayout)baseView.findViewById(R.id.ics_slider_decline_area),
									 (RelativeLayout)baseView.findViewById(R.id.ics_slider_touch_button));
				// Raising the two target areas and then the touch button keeps the draggable
				// button drawn above the areas it is dropped on.
				icsSlider.answerArea.bringToFront();
				icsSlider.declineArea.bringToFront();
				icsSlider.touchButton.bringToFront();
			}else{
				answer.field = (RelativeLayout) baseView.findViewById(R.id.incoming_RL_call_buts_answer);
				answer.point = (RelativeLayout) baseView.findViewById(R.id.incoming_slider_answer_dot);
				answer.slider = (RelativeLayout) baseView.findViewById(R.id.incoming_slider_answer);
				decline.field = (RelativeLayout) baseView.findViewById(R.id.incoming_RL_call_buts_decline);
				decline.point = (RelativeLayout) baseView.findViewById(R.id.incoming_slider_decline_dot);
				decline.slider = (RelativeLayout) baseView.findViewById(R.id.incoming_slider_decline);
			}
			callerField.field = (RelativeLayout) baseView.findViewById(R.id.incoming_RL_middle);
			callerField.background = (RelativeLayout) baseView.findViewById(R.id.incoming_caller_field);
			callerField.callerName = (TextView) baseView.findViewById(R.id.incoming_text_caller);
			callerField.callerNumber = (TextView) baseView.findViewById(R.id.incoming_text_number);
			callerField.callerField = (RelativeLayout)baseView.findViewById(R.id.incoming_caller_field);
			// The two animations play on the opposite button while a slider is being dragged and
			// after it is released.
			sliderOffTouch = AnimationUtils.loadAnimation(this, R.anim.slider_off_touch);
			sliderOnTouch = AnimationUtils.loadAnimation(this, R.anim.slider_on_touch);
			smsRejectRL = (RelativeLayout)baseView.findViewById(R.id.reject_sms_RL);
			smsOptionBusy = (RelativeLayout)baseView.findViewById(R.id.reject_sms_busy);
			smsOptionCallLater = (RelativeLayout)baseView.findViewById(R.id.reject_sms_call_later);
			smsOptionCustom = (RelativeLayout)baseView.findViewById(R.id.reject_sms_custom);
			smsOptionDriving = (RelativeLayout)baseView.findViewById(R.id.reject_sms_driving);
			smsOptionMetting = (RelativeLayout)baseView.findViewById(R.id.reject_sms_metting);
			smsRejectButton = (ImageView)baseView.findViewById(R.id.sms_reject_button);
			// The SMS-reject panel is on unless the "is_sms_reject" preference is explicitly
			// false.
			if (prefs.getBoolean("is_sms_reject", true)){
				smsRejectButton.setVisibility(View.VISIBLE);	
				smsRejectButton.setOnTouchListener(new RejectSmsOnTouchListner());
				smsRejectRL.setVisibility(View.VISIBLE);
				// The custom-message option appears only when a custom message is stored.
				if (!prefs.getString("sms_reject_custom_message", "").equals("")){
					smsOptionCustom.setVisibility(View.VISIBLE);
					smsCustomText = (TextView) baseView.findViewById(R.id.reject_sms_custom_text);
					// Long messages are shortened to 15 characters plus "...". A 20-character
					// message shows as 18 characters, while 16 to 18 characters are shown whole.
					if (prefs.getString("sms_reject_custom_message", "").length() > 18){
						smsCustomText.setText(prefs.getString("sms_reject_custom_message", "").substring(0, 15) + "...");
					}else{
						smsCustomText.setText(prefs.getString("sms_reject_custom_message", ""));
					}
				}else{
					smsOptionCustom.setVisibility(View.GONE);
				}
				smsRejectRL.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Consumes clicks on the panel
					}
				});
			}else{
				// When disabled, listeners are removed as well, so hidden views cannot react to
				// touches.
				smsRejectButton.setVisibility(View.GONE);
				smsRejectButton.setOnTouchListener(null);
				smsRejectRL.setVisibility(View.GONE);
				smsRejectRL.setOnClickListener(null);
			}
		}
		
		/**
		 * Fills the caller field and photo from caller and caller_number, then hands over to
		 * arrangeScreenRinging. Throws only what that chain lets through.
		 */
		private void setUpCallerScreen() throws SQLException{
			Log.i("BIG_CALLER_ID", "Unlocking Screen");
			callerField.field.setVisibility(View.VISIBLE);
			// Three layouts are recognised for the caller field. Any other stored value leaves the
			// inflated layout as it is.
			if (prefs.getString("caller_field_state", "stretched").equals("transparent")){
				callerField.background.setBackgroundDrawable(null);
			}else if (prefs.getString("caller_field_state", "stretched").equals("stretched")){
				callerField.background.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}else if (prefs.getString("caller_field_state", "stretched").equals("matched")){
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parms.addRule(RelativeLayout.CENTER_IN_PARENT);
				callerField.background.setLayoutParams(parms);
			}
			// Contact gets this service as its context before any of its getters run below.
			Contact.setContext(this);
			callerImage.setVisibility(View.VISIBLE);
			// Four fallback cases come before a known contact. If there is neither contact nor
			// number, "unknown caller" is shown. If there is no contact, or the contact id is 0,
			// the raw number is shown when one is present, and "unknown caller" otherwise. In
			// every fallback case the placeholder photo is loaded.
			if (caller == null && caller_number == null){
				callerField.field.setVisibility(View.VISIBLE);
				callerField.callerName.setVisibility(View.VISIBLE);
				callerField.callerName.setText(getString(R.string.unknown_caller));
				callerField.callerNumber.setVisibility(View.GONE);
				PhotoHelper.loadPhoto(callerImage, this, null, false, null);
			}else if (caller == null){
				callerField.callerName.setText(caller_number); 
				callerField.callerNumber.setVisibility(View.GONE);
				callerField.field.setVisibility(View.VISIBLE);
				callerField.callerName.setVisibility(View.VISIBLE);
				PhotoHelper.loadPhoto(callerImage, this, null, false, null);
			}else if (caller.getId() == 0 && caller_number == null){
				callerField.field.setVisibility(View.VISIBLE);
				callerField.callerName.setVisibility(View.VISIBLE);
				callerField.callerName.setText(getString(R.string.unknown_caller));
				callerField.callerNumber.setVisibility(View.GONE);
				PhotoHelper.loadPhoto(callerImage, this, null, false, null);
			}else if (caller.getId() == 0){
				callerField.callerName.setText(caller_number);
				callerField.callerNumber.setVisibility(View.GONE);
				callerField.field.setVisibility(View.VISIBLE);
				callerField.callerName.setVisibility(View.VISIBLE);
				PhotoHelper.loadPhoto(callerImage, this, null, false, null);
				
			}else{	
				// An empty filename or the literal text "null" counts as no photo. The name is
				// still passed to the loader, but hasPhoto stays false.
				if (caller.getFilename() != null){
					if(!caller.getFilename().equals("") && !caller.getFilename().equals("null")){
						PhotoHelper.loadPhoto(callerImage, this, caller.getFilename(), true, null);
						hasPhoto = true;
					}else{
						PhotoHelper.loadPhoto(callerImage, this, caller.getFilename(), true, null);
						hasPhoto = false;
					}
				}else{
					PhotoHelper.loadPhoto(callerImage, this, null, true, null);
					hasPhoto = false;
				}
				String callerName;
				// Trimming removes the joining space when one name part is empty. For example, an
				// empty family name with the first name "Ann" gives "Ann".
				if (prefs.getString("caller_field_ordering", "first").equals("family")){
					callerName = (caller.getFamilyName() + " " + caller.getFirstName()).trim();
					if (prefs.getBoolean("show_name", true) && 
							prefs.getBoolean("show_number", true)){
						callerField.callerName.setText(callerName);
						// The number type label is joined directly to the number, with nothing in
						// between.
						callerField.callerNumber.setText(caller.getNumberType() + caller_number);
						callerField.callerNumber.setVisibility(View.VISIBLE);
						callerField.field.setVisibility(View.VISIBLE);
						callerField.callerName.setVisibility(View.VISIBLE);
					}else if (!prefs.getBoolean("show_name", true) && 
							prefs.getBoolean("show_number", true)){
						// With the name hidden, the type and number move into the larger name
						// line.
						callerField.callerName.setText(caller.getNumberType() + caller_number); 
						callerField.callerNumber.setVisibility(View.GONE);
						callerField.field.setVisibility(View.VISIBLE);
						callerField.callerName.setVisibility(View.VISIBLE);
					}else if (prefs.getBoolean("show_name", true) && 
							!prefs.getBoolean("show_number", true)){
						callerField.callerName.setText(callerName); 
						callerField.callerNumber.setVisibility(View.GONE);
						callerField.field.setVisibility(View.VISIBLE);
						callerField.callerName.setVisibility(View.VISIBLE);
					}else{
						if (hasPhoto){
							callerField.callerNumber.setVisibility(View.GONE);
							callerField.callerName.setVisibility(View.GONE);
							callerField.field.setVisibility(View.GONE);
						}else{
							callerField.callerName.setText(callerName);
							callerField.callerNumber.setText(caller.getNumberType() + caller_number); 
							callerField.callerNumber.setVisibility(View.VISIBLE);
							callerField.field.setVisibility(View.VISIBLE);
							callerField.callerName.setVisibility(View.VISIBLE);
						}
					}
				}else{
					callerName = (caller.getFirstName() + " " + caller.getFamilyName()).trim();
					if (prefs.getBoolean("show_name", true) && 
							prefs.getBoolean("show_number", true)){
						callerField.callerName.setText(callerName);
						callerField.callerNumber.setText(caller.getNumberType() + caller_number); 
						callerField.callerNumber.setVisibility(View.VISIBLE);
						callerField.field.setVisibility(View.VISIBLE);
						callerField.callerName.setVisibility(View.VISIBLE);
					}else if (!prefs.getBoolean("show_name", true) && 
							prefs.getBoolean("show_number", true)){
						callerField.callerName.setText(caller.getNumberType() + caller_number); 
						callerField.callerNumber.setVisibility(View.GONE);
						callerField.field.setVisibility(View.VISIBLE);
						callerField.callerName.setVisibility(View.VISIBLE);
					}else if (prefs.getBoolean("show_name", true) && 
							!prefs.getBoolean("show_number", true)){
						callerField.callerName.setText(callerName); 
						callerField.callerNumber.setVisibility(View.GONE);
						callerField.field.setVisibility(View.VISIBLE);
						callerField.callerName.setVisibility(View.VISIBLE);
					}else{
						if (hasPhoto){
							callerField.callerNumber.setVisibility(View.GONE);
							callerField.callerName.setVisibility(View.GONE);
							callerField.field.setVisibility(View.GONE);
						}else{
							callerField.callerName.setText(callerName);
							callerField.callerNumber.setText(caller.getNumberType() + caller_number);
							callerField.callerNumber.setVisibility(View.VISIBLE);
							callerField.field.setVisibility(View.VISIBLE);
							callerField.callerName.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			// Buttons are themed after the caller texts are set.
			arrangeScreenRinging();
		}
		
		/**
		 * Applies the ringing-state faces, positions and input listeners to the active control
		 * set, and wires the SMS-reject options. It is called from setUpCallerScreen each time the
		 * overlay is built.
		 */
		private void arrangeScreenRinging(){
			Log.i("BIG_CALLER_ID", "Arranging screen Ringing");
			if(isICSSlider){
				// Drawables come from the chosen theme package. A failed lookup gives null, which
				// clears the background.
				icsSlider.background.setBackgroundDrawable(getResource("ics_background", true));
				icsSlider.answerArea.setBackgroundDrawable(getResource("ics_answer", false));
				icsSlider.declineArea.setBackgroundDrawable(getResource("ics_decline", false));
				icsSlider.touchButton.setBackgroundDrawable(getResource("ics_touch_button", false));
				// A new listener, and with it a fresh animation and vibration state, is attached
				// on each arrangement.
				icsSlider.touchButton.setOnTouchListener(new ICSSliderOnTouchListner());
			}else{
				answer.field.setBackgroundDrawable(getResource("answer", true));
				decline.field.setBackgroundDrawable(getResource("decline", true));
				// Each bringToFront puts a view on top of its siblings, so the last calls win. The
				// answer button ends above the decline button, and the caller field ends above
				// both.
				decline.slider.bringToFront();
				decline.point.bringToFront();
				decline.field.bringToFront();
				answer.slider.bringToFront();
				answer.point.bringToFront();
				answer.field.bringToFront();
				callerField.field.bringToFront();
				// Reads each button's stored position and ringing behaviour. The behaviour must be
				// known before the listener choice below.
				loadButtonPosition("answer", answer);
				loadButtonPosition("decline", decline);
				// Behaviour 2 means drag to trigger, 1 means long-press, and any other value means
				// a single tap. Clearing the other two listeners keeps only one trigger active.
				if(answer.behaviorRinging == 2){
					answer.field.setOnTouchListener(new SliderOnTouchListner());
					answer.field.setOnClickListener(null);
					answer.field.setOnLongClickListener(null);
				}else if (answer.behaviorRinging == 1){
					answer.field.setOnTouchListener(null);
					answer.field.setOnClickListener(null);
					answer.field.setOnLongClickListener(new CallButonsOnLongClickListener());
				}else{
					answer.field.setOnTouchListener(null);
					answer.field.setOnClickListener(new CallButonsOnClickListener());
					answer.field.setOnLongClickListener(null);
				}
				if(decline.behaviorRinging == 2){
					decline.field.setOnTouchListener(new SliderOnTouchListner());
					decline.field.setOnClickListener(null);
					decline.field.setOnLongClickListener(null);
				}else if (decline.behaviorRinging == 1){
					decline.field.setOnTouchListener(null);
					decline.field.setOnClickListener(null);
					decline.field.setOnLongClickListener(new CallButonsOnLongClickListener());
				}else{
					decline.field.setOnTouchListener(null);
					decline.field.setOnClickListener(new CallButonsOnClickListener());
					decline.field.setOnLongClickListener(null);
				}
			}
			// This runs after setUpCallerScreen. For a known contact with both name and number
			// hidden, the field therefore ends hidden, whether or not a photo is shown.
			if (caller != null){
				if (!prefs.getBoolean("show_name", true) && 
						!prefs.getBoolean("show_number", true)){
					callerField.field.setVisibility(View.GONE);
				}else{
					callerField.field.setVisibility(View.VISIBLE);
				}
			}
			// Each option gets its own SmsReject instance, which works out from the clicked view's
			// id which text to send.
			if (prefs.getBoolean("is_sms_reject", true)){
				smsOptionBusy.setOnClickListener(new SmsReject());
				smsOptionCallLater.setOnClickListener(new SmsReject());
				smsOptionCustom.setOnClickListener(new SmsReject());
				smsOptionDriving.setOnClickListener(new SmsReject());
				smsOptionMetting.setOnClickListener(new SmsReject());
				// Raising the panel and its handle keeps them above the buttons so they can be
				// dragged over them.
				smsRejectRL.bringToFront();
				smsRejectButton.bringToFront();
			}
		}
		
		/**
		 * Switches the overlay to the after-call layout or closes it, depending on whether a
		 * caller is known and on "show_after_call_screen". It also starts the auto-close timer.
		 */
		private void arrangeScreenIdle(){
			// The notification manager is null until setUpNotification has run once. That case is
			// caught and ignored.
			try {
				Log.i("BIG_CALLER_ID", "Canceling notification");
				mNotificationManager.cancel(NotificationId);
			} catch (NullPointerException e) {
			}
			Log.i("BIG_CALLER_ID", "Arranging screen Idle");
			// With nothing known about the last caller there is nothing to offer, so the overlay
			// is closed.
			if (caller == null && caller_number == null)
				exit();
			else if (prefs.getBoolean("show_after_call_screen", true)){
				if(isICSSlider){
					icsSlider.background.setBackgroundDrawable(getResource("ics_background", true));
					// The slider targets are repurposed. The answer area shows a call face and the
					// decline area a text face. With the phone idle, the same key actions then
					// call back or open the SMS editor.
					icsSlider.answerArea.setBackgroundDrawable(getResource("ics_call", false));
					icsSlider.declineArea.setBackgroundDrawable(getResource("ics_text", false));
					icsSlider.touchButton.setBackgroundDrawable(getResource("ics_touch_button", false));
					icsSlider.touchButton.setOnTouchListener(new ICSSliderOnTouchListner());
				}else{
					// Stops any slide animation left over from ringing and hides the drag guides.
					answer.field.clearAnimation();
					decline.field.clearAnimation();
					decline.point.setVisibility(View.INVISIBLE);
					decline.slider.setVisibility(View.INVISIBLE);
					answer.point.setVisibility(View.INVISIBLE);
					answer.slider.setVisibility(View.INVISIBLE);
					// The idle behaviour codes have the same meaning as the ringing codes: 2 is
					// drag, 1 is long-press, and any other value is a tap.
					if(answer.behaviorIdle == 2){
						answer.field.setOnTouchListener(new SliderOnTouchListner());
						answer.field.setOnClickListener(null);
						answer.field.setOnLongClickListener(null);
					}else if (answer.behaviorIdle == 1){
						answer.field.setOnTouchListener(null);
						answer.field.setOnClickListener(null);
						answer.field.setOnLongClickListener(new CallButonsOnLongClickListener());
					}else{
						answer.field.setOnTouchListener(null);
						answer.field.setOnClickListener(new CallButonsOnClickListener());
						answer.field.setOnLongClickListener(null);
					}
					if(decline.behaviorIdle == 2){
						decline.field.setOnTouchListener(new SliderOnTouchListner());
						decline.field.setOnClickListener(null);
						decline.field.setOnLongClickListener(null);
					}else if (decline.behaviorIdle == 1){
						decline.field.setOnTouchListener(null);
						decline.field.setOnClickListener(null);
						decline.field.setOnLongClickListener(new CallButonsOnLongClickListener());
					}else{
						decline.field.setOnTouchListener(null);
						decline.field.setOnClickListener(new CallButonsOnClickListener());
						decline.field.setOnLongClickListener(null);
					}
					// The "call" and "text" faces replace answer and decline on the same two
					// views.
					answer.field.setBackgroundDrawable(getResource("call", true));
					decline.field.setBackgroundDrawable(getResource("text", true));
					decline.point.bringToFront();
					decline.field.bringToFront();
					answer.slider.bringToFront();
					answer.point.bringToFront();
					answer.field.bringToFront();
					callerField.field.bringToFront();
					// Positions come from the "call" and "text" rows. loadButtonPosition writes
					// behaviorRinging, not behaviorIdle, so the listeners chosen above are
					// unaffected.
					loadButtonPosition("call", answer);
					loadButtonPosition("text", decline);
				}
				// Any earlier timer is interrupted so that only one countdown can close the
				// overlay.
				if (thrAfterCall != null){
					try{
						thrAfterCall.interrupt();
					}catch(Exception e){}
					thrAfterCall = null;
				}
				thrAfterCall = new Thread(){
				    public void run() {
						try {
							// "five" waits 5 seconds and "seven" waits 7 seconds. Every other
							// value, including the default, waits 3 seconds.
							String delaySetting = prefs.getString("after_call_screen_delay", "there");
							long time;
							if (delaySetting.equals("five")){
								time = 5000;
							}else if (delaySetting.equals("seven")){
								time = 7000;
							}else{
								time = 3000;
							}
							sleep(time);
							// Runs on the timer thread. clearCallerScreen posts its view removal
							// to the main looper.
							exit();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} 
				    }
				};
				thrAfterCall.start();
			}else{
				exit();
			}
			// After the call the SMS-reject options are disconnected and hidden, because there is
			// no ringing call left to reject.
			if (prefs.getBoolean("is_sms_reject", true)){
				smsOptionBusy.setOnClickListener(null);
				smsOptionCallLater.setOnClickListener(null);
				smsOptionCustom.setOnClickListener(null);
				smsOptionDriving.setOnClickListener(null);
				smsOptionMetting.setOnClickListener(null);
				smsRejectRL.setVisibility(View.GONE);
				smsRejectButton.setVisibility(View.GONE);
			}
		} 
		
		/**
		 * Handles the right-hand or decline control. When idle with the after-call screen enabled,
		 * it opens the SMS editor for the last number and closes the overlay. When ringing, it
		 * declines. In any other state it does nothing.
		 */
		private void performDeclineKeyAction(){
			Log.i("BIG_CALLER_ID", "Right Key Pressed");
			if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE){
				if (prefs.getBoolean("show_after_call_screen", true)){
					// The auto-close timer is stopped first so that it cannot close the overlay a
					// second time.
					if (thrAfterCall != null){
						try{
							thrAfterCall.interrupt();
						}catch(Exception e){}
						thrAfterCall = null;
					}
					Log.i("BIG_CALLER_ID", "Starting sms intent");
					openSmsEditor(caller_number);
					clearCallerScreen();
				}
			}else if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING){
				Log.i("BIG_CALLER_ID", "Decline Call");
				declineCall();
			}
		} 
		
		/**
		 * Handles the left-hand or answer control. When idle with the after-call screen enabled,
		 * it calls the last number back. When ringing, it answers. During an active call it does
		 * nothing.
		 */
		private void performAnswerKeyAction(){
			Log.i("BIG_CALLER_ID", "Left Key Pressed");
			if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE){
				if (prefs.getBoolean("show_after_call_screen", true)){
					if (thrAfterCall != null){
						try{
							thrAfterCall.interrupt();
						}catch(Exception e){}
						thrAfterCall = null;
					}
					Log.i("BIG_CALLER_ID", "Recall intent");
					reCall();
				}
			}else if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING){
				Log.i("BIG_CALLER_ID", "Answer call");
				answerCall();
			}
		}
		
		/**
		 * The lock is created on demand, so unlocking works even if onCreate's setup was skipped.
		 */
		public void unlockScreen(){
			if (lock == null) setUpKeygourd();
			lock.disableKeyguard();
		}
		
		/**
		 * Depends on the lock created in onCreate or by unlockScreen.
		 */
		public void lockScreen(){
			lock.reenableKeyguard();
		}
		
		/**
		 * The tag passed to newKeyguardLock is the keyguard service name string.
		 */
		private void setUpKeygourd(){
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		    lock = keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
		}
		
		/**
		 * Exiting clears the overlay; the service keeps running with its receiver and contacts
		 * observer.
		 */
		private void exit() {
			Log.i("BIG_CALLER_ID", "Exiting activity");
			// Drops the shared reference to the animation view so that it can be collected after
			// the overlay is removed.
			Constants.AnimationView = null;
			try {
				Log.i("BIG_CALLER_ID", "Canceling notification");
				mNotificationManager.cancel(NotificationId);
			} catch (NullPointerException e) {
			}
			clearCallerScreen();
		}
		
		/**
		 * Reposts itself through drawAnimation, which gives a redraw every 25 ms, about 40 frames
		 * a second.
		 */
		Runnable runner = new Runnable() {
			
			@Override
			public void run() {
				drawAnimation();
			}
		};

		/**
		 * Each tick invalidates the animation view from any thread. removeCallbacks ensures at
		 * most one pending tick, and the loop stops once isVisible is false or animations are
		 * turned off.
		 */
		protected void drawAnimation() {
			if (prefs.getBoolean("show_animation", true)){
				if (animation != null) {
					try {
						animation.postInvalidate();
					} catch (Exception e) {
					}
					handler.removeCallbacks(runner);
					if (isVisible)
						handler.postDelayed(runner, 25);
				}
			}
		}
	// InCall screen section end
		
	// Call screen buttons support
		
		private void setUpTelephony(){
			// The telephony manager and telecom service are fetched only once; the button
			// flags are reset on every call, so any later answer, decline or end request is
			// allowed again.
			if (tm == null) tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Telecom access is set up lazily. A failed lookup leaves it null, and every call site
			// wraps its use in try/catch.
			if (telephonyService == null) connectToTelephonyService();
			declineButton = true;
			endCallButton = true;
			answerButton = true;
		}
		
		/**
		 * Stores the bound activity as given. No reference count is kept.
		 */
		public void setUpACtivityConnection(Activity activity){
			this.activity = activity;
		}
		
		/**
		 * Re-arms all three one-shot flags. showCallerScreen calls it for each new overlay.
		 */
		public void setUpButtons(){
			answerButton = true;
			endCallButton = true;
			declineButton = true;
		}
		
		/**
		 * Answers the ringing call at most once per arming. The flag is cleared at the end, even
		 * when the phone was idle and nothing was done.
		 */
		public void answerCall(){
			setUpTelephony();
			if (answerButton){
				// Any non-idle state counts, so this also runs during an active call.
				if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE){
					Log.i("BIG_CALLER_ID", "SDK Version:" + android.os.Build.VERSION.SDK_INT);
					// On API levels above 8 the media-button fallback is sent at once when
					// acceptRingingCall throws; on older levels it is sent only if the phone is
					// still ringing 900 ms later.
					if (android.os.Build.VERSION.SDK_INT > 8){
						
						Log.i("BIG_CALLER_ID", "Trying First Method");
						try {
							// The ringer is silenced first so that it stops even if accepting
							// fails.
							telephonyService.silenceRinger();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try{
							Log.i("BIG_CALLER_ID", "answerCall");
							telephonyService.acceptRingingCall();
						}catch(Exception e){
							e.printStackTrace();
							Log.i("BIG_CALLER_ID", "Trying Second Method");
							// Unless the "is_headphones_emulator" preference is set, the hook
							// press is wrapped in a fake headset plug-in and unplug.
							// FLAG_RECEIVER_REGISTERED_ONLY limits those broadcasts to receivers
							// registered at runtime.
							if (!prefs.getBoolean("is_headphones_emulator", false)){
								Intent headsetplugIn = new Intent(Intent.ACTION_HEADSET_PLUG);
								headsetplugIn.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
								headsetplugIn.putExtra("state", 1);
								headsetplugIn.putExtra("microphone", 0);
								headsetplugIn.putExtra("name", "Headset");
								try {
									sendOrderedBroadcast(headsetplugIn, null);
								} catch (Exception ex) {
								}
							}
							// A down event followed by an up event forms one complete headset-hook
							// press. It is sent to receivers holding the privileged-call
							// permission.
							Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
							buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,	new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
							sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");
							Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
							buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,	KeyEvent.KEYCODE_HEADSETHOOK));
							sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
							if (!prefs.getBoolean("is_headphones_emulator", false)){
								 Intent headsetplugOut = new Intent(Intent.ACTION_HEADSET_PLUG);
					             headsetplugOut.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					             headsetplugOut.putExtra("state", 0);
					             headsetplugOut.putExtra("microphone", 0);
					             headsetplugOut.putExtra("name", "Headset");
					             try {
					                 sendOrderedBroadcast(headsetplugOut, null);
					             } catch (Exception ex) {
					             }
							}
						}
						// 1100 ms later, if the phone is still ringing, the attempt is treated as
						// failed. A toast and an analytics event are produced, and the overlay is
						// removed so the stock screen is reachable.
						Handler hand = new Handler(getMainLooper());
						hand.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
									Log.i("BIG_CALLER_ID", "Exiting to Stock Dailer");
									FlurryAgent.logEvent("exitingToStock");
									Toast.makeText(getApplicationContext(), getString(R.string.answer_button_issue_toast), Toast.LENGTH_LONG).show();
									clearCallerScreen();
								}
							}
						}, 1100);
					}else{
						Log.i("BIG_CALLER_ID", "Trying First Method");
						try {
							telephonyService.silenceRinger();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try{
							Log.i("BIG_CALLER_ID", "answerCall");
							telephonyService.acceptRingingCall();
						}catch(Exception e){
							e.printStackTrace();
						}
						// On older levels the headset fallback always waits 900 ms. It runs only
						// if the phone is still ringing by then.
						Handler hand = new Handler();
						hand.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
									Log.i("BIG_CALLER_ID", "Trying Second Method");
									if (!prefs.getBoolean("is_headphones_emulator", false)){
										Intent headsetplugIn = new Intent(Intent.ACTION_HEADSET_PLUG);
										headsetplugIn.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
										headsetplugIn.putExtra("state", 1);
										headsetplugIn.putExtra("microphone", 0);
										headsetplugIn.putExtra("name", "Headset");
										try {
											sendOrderedBroadcast(headsetplugIn, null);
										} catch (Exception ex) {
										}
									}
									Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
									buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,	new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
									sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");
									Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
									buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,	KeyEvent.KEYCODE_HEADSETHOOK));
									sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
									if (!prefs.getBoolean("is_headphones_emulator", false)){
										Intent headsetplugOut = new Intent(Intent.ACTION_HEADSET_PLUG);
										headsetplugOut.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
										headsetplugOut.putExtra("state", 0);
										headsetplugOut.putExtra("microphone", 0);
										headsetplugOut.putExtra("name", "Headset");
										try {
											sendOrderedBroadcast(headsetplugOut, null);
										} catch (Exception ex) {
										}
									}
								}
							}
						}, 900);

					}
				}
				// The speakerphone is turned off after any answer attempt. Failures are ignored.
				AudioManager m = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				try {
					m.setSpeakerphoneOn(false);
				} catch (Exception e) {
				}
			}
			// Cleared unconditionally, so a second answer request does nothing until the flags are
			// re-armed.
			answerButton = false;
		}

		/**
		 * Rejects a non-idle call at most once per arming. It tries telecom endCall first, then
		 * hook-release broadcasts.
		 */
		public void declineCall(){
			setUpTelephony();
			if (declineButton 
					 && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE){
				Log.i("BIG_CALLER_ID", "SDK Version:" + android.os.Build.VERSION.SDK_INT);
				if (android.os.Build.VERSION.SDK_INT > 8){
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
						Log.i("BIG_CALLER_ID", "Trying Second Method");
						// The fallback sends the same key-up intent twice, with no key-down.
						Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
						buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(	KeyEvent.ACTION_UP,	KeyEvent.KEYCODE_HEADSETHOOK));
						sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
						sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
					}
					// The 900 ms retry runs even when endCall succeeded, but it acts only if the
					// phone is still ringing.
					Handler hand = new Handler();
					hand.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
								Log.i("BIG_CALLER_ID", "Trying Second Method");
								Intent buttonUp = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
								sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
							}
						}
					}, 900);
				}else{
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
					Handler hand = new Handler();
					hand.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
								Log.i("BIG_CALLER_ID", "Trying Second Method");
								Intent buttonUp = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
								sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
							}
						}
					}, 900);
				}
			}
			// Cleared even when nothing was done, which also blocks the SMS-reject path from
			// declining twice.
			declineButton = false;
		}
		
		/**
		 * Hangs up an active call at most once per arming. The delayed retries check for the
		 * off-hook state, whereas declineCall checks for ringing.
		 */
		public void endCall(){
			setUpTelephony();
			if (endCallButton
					 && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE){
				Log.i("BIG_CALLER_ID", "SDK Version:" + android.os.Build.VERSION.SDK_INT);
				if (android.os.Build.VERSION.SDK_INT > 8){
					Log.i("BIG_CALLER_ID", "Trying First Method");
					try {
						telephonyService.silenceRinger();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try{
						Log.i("BIG_CALLER_ID", "endCall");
						telephonyService.endCall();
					}catch(Exception e){
						e.printStackTrace();
						Log.i("BIG_CALLER_ID", "Trying Second Method");
						Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
						buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,	new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
						sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");
						Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
						buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,	KeyEvent.KEYCODE_HEADSETHOOK));
						sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
					}
					Handler hand = new Handler();
					hand.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// If the call is still off-hook 900 ms later, a full hook press is
							// sent again.
							if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
								Log.i("BIG_CALLER_ID", "Trying Second Method");
								Intent buttonDown = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,	new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");
								Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
								buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,	KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
							}
						}
					}, 900);
				}else{
					Log.i("BIG_CALLER_ID", "Trying First Method");
					try {
						telephonyService.silenceRinger();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try{
						Log.i("BIG_CALLER_ID", "endCall");
						telephonyService.endCall();
					}catch(Exception e){
						e.printStackTrace();
					}
					Handler hand = new Handler();
					hand.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
								Log.i("BIG_CALLER_ID", "Trying Second Method");
								// This older-level path wraps the hook press in headset plug
								// broadcasts without the registered-only flag or the microphone
								// extra.
								if (!prefs.getBoolean("is_headphones_emulator", false)){
									Intent headsetplugIn = new Intent(Intent.ACTION_HEADSET_PLUG);
									headsetplugIn.putExtra("state", 1);
									headsetplugIn.putExtra("name", "Headset");
									try {
										sendOrderedBroadcast(headsetplugIn, null);
									} catch (Exception ex) {
									}
								}
								Intent buttonDown = new Intent(
										Intent.ACTION_MEDIA_BUTTON);
								buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,	new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");
								Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
								buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,	KeyEvent.KEYCODE_HEADSETHOOK));
								sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
								if (!prefs.getBoolean("is_headphones_emulator", false)){
									Intent headsetplugOut = new Intent(Intent.ACTION_HEADSET_PLUG);
									headsetplugOut.putExtra("state", 0);
									headsetplugOut.putExtra("name", "Headset");
									try {
										sendOrderedBroadcast(headsetplugOut, null);
									} catch (Exception ex) {
									}
								}
							}
						}
					}, 900);
				}
			}
			// Cleared whether or not a hang-up was attempted.
			endCallButton = false;
		}
		
		/**
		 * Places a call back to the last number, only while the phone is idle. The new-task flag
		 * is needed because the activity is started from a service.
		 */
		private void reCall(){
			if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE){	
				Handler hand = new Handler(getMainLooper());
				hand.post(new Runnable() {
					
					@Override
					public void run() {
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + caller_number));
						callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(callIntent);
					}
				});
				// The speakerphone is turned off and the overlay removed right after the call
				// intent is posted.
				am.setSpeakerphoneOn(false);
				clearCallerScreen();
			}
		}
		
		private void connectToTelephonyService(){
			try {
				// Ringing calls are answered, silenced and ended through the telecom service.
				telephonyService = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	// Call buttons support end
		
	// Theme and setting support

	private int getResourceId(String name, boolean on, String packageName) throws SQLException{
		// Reads the style of the first chosen button row. This runs outside the try, so a failing
		// query or a missing row reaches the caller.
		String styleName = buttonDao.queryForFirst(buttonDao.queryBuilder()
				.where().eq("is_chosen", Constants.EXTRA_TRUE).prepare()).getStyleName();
		int resourceId;
		try {
			Resources res = getPackageManager().getResourcesForApplication(packageName);
			String prefix = "";
			// Each known style maps to a name prefix. An unknown style uses no prefix.
			if (styleName.equals(getString(R.string.cusotmization_bold_style_name))){
				prefix = "bold_";
			}else if (styleName.equals(getString(R.string.cusotmization_minimalistic_style_name))){
				prefix = "minimalistic_";
			}else if (styleName.equals(getString(R.string.cusotmization_iconic_style_name))){
				prefix = "iconic_";
			}else if (styleName.equals(getString(R.string.cusotmization_whiteics_style_name))){
				prefix = "whiteics_";
			}
			// The caller field has a single drawable per style. "endCall" maps to the "end_call"
			// names.
			if (name.equals("callerField")){
				resourceId = res.getIdentifier(prefix + "background_contact", "drawable", packageName);
			}else if (name.equals("endCall")){
				resourceId = res.getIdentifier(prefix + "end_call", "drawable", packageName);
				if (resourceId == 0){
					if (on){
						resourceId = res.getIdentifier(prefix + "end_call_on", "drawable", packageName);
					}else{
						resourceId = res.getIdentifier(prefix + "end_call_off", "drawable", packageName);
					}
				}
			}else{
				// The plain name is tried first, then the suffixed variant. For the bold style,
				// name "answer" and on=true, "bold_answer" is tried and then "bold_answer_on".
				resourceId = res.getIdentifier(prefix + name, "drawable", packageName);
				if (resourceId == 0){
					if (on){
						resourceId = res.getIdentifier(prefix + name + "_on", "drawable", packageName);
					}else{
						resourceId = res.getIdentifier(prefix + name + "_off", "drawable", packageName);
					}
				}
			}
		} catch (Exception e) {
			// Any lookup failure yields 0, which getResource then fails on.
			resourceId = 0;
		}
		return resourceId;
	}

	/**
	 * True from showCallerScreen until clearCallerScreen. It keeps the animation loop running and
	 * tells showCallerScreen to remove an old window first.
	 */
	private boolean isVisible = false;
	/**
	 * One-shot guards for the three call actions. setUpTelephony and setUpButtons set them, and
	 * each action clears its own.
	 */
	private boolean answerButton;
	private boolean endCallButton;
	private boolean declineButton;
	/**
	 * Set by setUpCallerScreen. It decides whether hiding both name and number hides the whole
	 * caller field.
	 */
	private boolean hasPhoto = false;

	/**
	 * Returns the themed drawable from the chosen theme package, or null. On failure a toast is
	 * shown, and the null clears the target's background.
	 */
	private Drawable getResource(String name, boolean on) {
		Drawable drawable = null;
		try {
			int resourceId;
			String packageName = getButtonPackageName();
			// Also stores that package's Resources in the shared field, which showCallerScreen
			// passes to ThemesHelper.loadStyle.
			res = getPackageManager().getResourcesForApplication(getButtonPackageName());
			resourceId = getResourceId(name, on, packageName);
			// An id of 0 makes getDrawable throw, which leads to the toast path.
			drawable = res.getDrawable(resourceId);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.customization_resoruces_error_notification), Toast.LENGTH_LONG).show();
		}
		return drawable;
	}
	
	/**
	 * Places one button, and its drag guide and dot, at the coordinates stored for the chosen row
	 * of the given type. It also copies that row's behaviour into behaviorRinging.
	 */
	private void loadButtonPosition(String type, ThemesHelper.ButtonView button) {
		int halfwidth;
		// The measured width halved is zero until the dot has been laid out once, so a fixed
		// half-width of 18 pixels is used before the first layout pass.
		if (decline.point.getMeasuredWidth()/2 == 0){
			halfwidth = 18;
		}else{
			halfwidth = decline.point.getMeasuredWidth()/2;
		}
		try{
			RuntimeExceptionDao<Button, Integer> buttonsDao = CallerViewDataHelper.getHelper(this).getButtonDao();
			// The DAO is fetched again from the helper rather than using the field.
			Button sliderButton = buttonsDao.queryForFirst(buttonsDao.queryBuilder().
						where().eq("button_type", type).
						and().eq("is_chosen", "true").prepare());
			button.field.setVisibility(View.VISIBLE);
			if (button.point != null) button.point.setVisibility(View.VISIBLE);
			if (button.slider != null) button.slider.setVisibility(View.VISIBLE);
			// behaviorRinging is written for every type, including "call" and "text".
			button.behaviorRinging = sliderButton.getBehavior();
			int top = sliderButton.getTop();
			int bottom = sliderButton.getBottom();
			try {
				// In full-screen mode, a button reaching within notification-bar height plus 1
				// pixel of the bottom is shifted up by that height. For example, with a screen
				// height of 800 and a bar of 25, a bottom at 780 passes 774, and top and bottom
				// each drop by 25.
				if (prefs.getBoolean("full_screen", false)){
					if (bottom >= (heigth - getResources().getDimension(R.dimen.notification_bar) - 1) ||
							(top + getPackageManager().getResourcesForApplication(getButtonPackageName()).getDrawable(getResourceId(type, false, getButtonPackageName())).getIntrinsicHeight() >= (heigth - getResources().getDimension(R.dimen.notification_bar) - 1))){
						top -= getResources().getDimension(R.dimen.notification_bar);
						bottom -= getResources().getDimension(R.dimen.notification_bar);
					}
				}
			} catch (Exception e) {}
			int left = sliderButton.getLeft();
			int right = sliderButton.getRight();
			// A left coordinate of 0 marks a left-side button that drags rightwards. Its dot sits
			// at 90% of the width minus the half-width: 480 * 0.9 - 18 = 414 on a 480-pixel
			// screen.
			if (left == 0){
				button.sliderSide = true;
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				parms.leftMargin = (int) (width * sliderPositon  - halfwidth);
				parms.topMargin = top;
				button.point.setLayoutParams(parms);
			}else{
				button.sliderSide = false;
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The right-side dot mirrors the left one: on a 480 pixel screen it sits at 480 *
				// 0.1 - 18 = 30 pixels from the left.
				parms.leftMargin = (int)(width * (1 - sliderPositon)  - halfwidth);
				parms.topMargin = top;
				button.point.setLayoutParams(parms);
			}
			// The drag guide spans the full width at the button's top.
			RelativeLayout.LayoutParams sliderparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			sliderparams.topMargin = top;
			button.slider.setLayoutParams(sliderparams);
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			parms.leftMargin = left;
			parms.topMargin = top;
			// Only a row with non-zero height and width moves the button. Otherwise the inflated
			// layout position is kept.
			if (top != bottom && left != right) button.field.setLayoutParams(parms);
		}catch(java.lang.Exception e){}
		// The guide and dot are hidden again. They appear only while a drag is in progress.
		button.point.setVisibility(View.INVISIBLE);
		button.slider.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Returns the package of the first chosen button row, falling back to this app's own package
	 * when the query fails or no row exists.
	 */
	private String getButtonPackageName(){
		String packageName = "com.cyvalor.screencaller";
		try{
			packageName = buttonDao.queryForFirst(buttonDao.queryBuilder().
					where().eq("is_chosen", "true").
					prepare()).getPackage();
		}catch(java.lang.Exception e){
			e.printStackTrace();}
		return packageName;
	}
		
	/**
	 * Tap trigger. If the overlay views were cleared, they are rebuilt first. The view id then
	 * chooses the answer or decline action.
	 */
	private class CallButonsOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (answer != null && decline != null){
				if (answer.field == null || decline.field == null)
					showCallerScreen();
			}else
				showCallerScreen();
			if (v.getId() == answer.field.getId()){
				answer.field.setPressed(true);
				performAnswerKeyAction();
			}else{
				decline.field.setPressed(true);
				performDeclineKeyAction();
			}
		}	
	};
		
	/**
	 * Long-press trigger. Returning true consumes the event so that no click follows.
	 */
	private class CallButonsOnLongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			if (answer != null && decline != null){
				if (answer.field == null || decline.field == null)
					showCallerScreen();
			}else
				showCallerScreen();
			if (v.getId() == answer.field.getId()){
				answer.field.setPressed(true);
				performAnswerKeyAction();
			}else{
				decline.field.setPressed(true);
				performDeclineKeyAction();
			}
			return true;
		}
	};
		
	/**
	 * Drag-to-trigger for the classic buttons. The touched view is dragged horizontally. Crossing
	 * 90% of the width in its direction fires its action, and a release before that snaps it back.
	 */
	private class SliderOnTouchListner implements View.OnTouchListener{	
		ThemesHelper.ButtonView button;
		ThemesHelper.ButtonView otherbutton;
		/**
		 * Fetched once when the listener is constructed.
		 */
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		@Override
	    public boolean onTouch(View v, MotionEvent event) {
			if (answer != null && decline != null){
				if (answer.field == null || decline.field == null)
					showCallerScreen();
			}else
				showCallerScreen();
	    	if (v.getId() == answer.field.getId()){
	    		button = answer;
	    		otherbutton = decline;
	    	}else{
	    		button = decline;
	    		otherbutton = answer;
	    	}
			button.slider.bringToFront(); //kolejnosc
			button.point.bringToFront();
			button.field.bringToFront();
			// Touches whose raw Y lies outside the view's vertical extent cancel the drag. The
			// button snaps back to its side and false is returned.
			if (v.getTop() <= (int)event.getRawY() && v.getBottom() >= (int)event.getRawY()){
				switch (event.getAction() & MotionEvent.ACTION_MASK){
					case (MotionEvent.ACTION_DOWN):
						// keyChanged marks a drag in progress. The touch point is kept in the
						// shared start field, and the other button starts its on-touch animation.
						button.keyChanged = true;
		                start.set(event.getX(), event.getY());
		                button.field.setPressed(true);
		                button.slider.setVisibility(View.VISIBLE);
		                otherbutton.field.startAnimation(sliderOnTouch);
		                button.point.setVisibility(View.VISIBLE);
		                break;
	                case (MotionEvent.ACTION_UP):
	                	if(button.sliderSide){
	                		// A left-side button returns to x 0. A right-side button returns to
	                		// width minus its measured width.
	                		button.field.layout(0, v.getTop(),v.getMeasuredWidth(), v.getBottom());
	                	}else{
	                		button.field.layout(width - v.getMeasuredWidth(), v.getTop(),width, v.getBottom());
	                	}
		                if(button.keyChanged){
		                	button.field.setPressed(false);
			                button.slider.setVisibility(View.INVISIBLE);
			                otherbutton.field.startAnimation(sliderOffTouch);
			                button.point.setVisibility(View.INVISIBLE);
		                }
		                button.keyChanged = false;
		                break;
	                case (MotionEvent.ACTION_MOVE): 
	                	if (button.keyChanged){
		                    // The button is shifted by the horizontal distance from the touch-down
		                    // point. Only the view's layout changes, not its layout params.
		                    int moveLength = (int)(event.getX() - start.x);
							button.field.layout(v.getLeft() + moveLength, v.getTop(),
							v.getRight() + moveLength,v.getBottom());
	                	}
		                break;
	                default:
	                	break;
	        	}
				// A left button fires when its right edge passes 0.9 × width, which is 432 on a
				// 480-pixel screen. A right button fires when its left edge is under 0.1 × width,
				// which is 48. Either way it snaps back and the drag ends.
				if (button.keyChanged){
					if (button.sliderSide){
				        if (v.getRight() > sliderPositon * width){
				        	vibrator.vibrate(100);
				        	button.field.layout(0, v.getTop(),v.getMeasuredWidth(), v.getBottom());
				        	otherbutton.field.clearAnimation();
				        	button.point.setVisibility(View.INVISIBLE);
			                button.slider.setVisibility(View.INVISIBLE);
			                button.field.setPressed(false);
			                if (v.getId() == answer.field.getId()){
								performAnswerKeyAction();
							}else{
								performDeclineKeyAction();
							}
							button.keyChanged = false;
							return false;
				        }
					}else{
						if (v.getLeft() < (1 - sliderPositon) * width){
							vibrator.vibrate(100);
							button.field.layout(width - v.getMeasuredWidth(), v.getTop(),width, v.getBottom());
				        	otherbutton.field.clearAnimation();
				        	button.field.clearAnimation();
				        	button.point.setVisibility(View.INVISIBLE);
			                button.slider.setVisibility(View.INVISIBLE);
			                button.field.setPressed(false);
			                if (v.getId() == answer.field.getId()){
								performAnswerKeyAction();
							}else{
								performDeclineKeyAction();
							}
							button.keyChanged = false;
							return false;
				        }
					}
				}
			}else{
				if(button.sliderSide){
            		button.field.layout(0, v.getTop(),v.getMeasuredWidth(), v.getBottom());
            	}else{
            		button.field.layout(width - v.getMeasuredWidth(), v.getTop(),width, v.getBottom());
            	}
				return false;
			}
			return true;
	    }
	};
		
	/**
	 * Free two-dimensional drag of the ICS touch button. Releasing it over the decline area or the
	 * answer area fires that action, and otherwise it returns to where it started.
	 */
	private class ICSSliderOnTouchListner implements View.OnTouchListener{

		Drawable animationDrawable;
		boolean didVibrate = false;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK){
				case (MotionEvent.ACTION_DOWN):
					// The animation drawable is loaded once per listener. Each arrangement creates
					// a new listener, so it is reloaded then.
					if (animationDrawable == null){
						animationDrawable = getResource("ics_animation", true);
					}
					icsSlider.container.setBackgroundDrawable(animationDrawable);
					AnimationDrawable animation = (AnimationDrawable) icsSlider.container.getBackground();
					animation.start();
	                start.set(event.getX(), event.getY());
	                // The button's bounds at touch-down are saved so that a release over neither
	                // target can restore them.
	                icsStartPostion.bottom = v.getBottom();
	                icsStartPostion.top = v.getTop();
	                icsStartPostion.left = v.getLeft();
	                icsStartPostion.right = v.getRight();
	                icsSlider.touchButton.setPressed(true);
	                break;
				case (MotionEvent.ACTION_UP):
					icsSlider.touchButton.setPressed(false);
					AnimationDrawable animation2 = (AnimationDrawable) icsSlider.container.getBackground();
					animation2.stop();
					icsSlider.container.setBackgroundDrawable(null);
					// The decline area is checked first, so a release overlapping both areas
					// declines.
					if (icsSlider.declineArea.getRight() > v.getLeft() &&
							icsSlider.declineArea.getTop() < v.getBottom() &&
							icsSlider.declineArea.getBottom() > v.getTop()){
						performDeclineKeyAction();
						icsSlider.declineArea.setPressed(false);
		                break;
		            }
					if (icsSlider.answerArea.getLeft() < v.getRight() &&
							icsSlider.answerArea.getTop() < v.getBottom() &&
							icsSlider.answerArea.getBottom() > v.getTop()){
						performAnswerKeyAction();
						icsSlider.answerArea.setPressed(false);
		                break;
		            }
					v.layout(icsStartPostion.left, icsStartPostion.top, icsStartPostion.right, icsStartPostion.bottom);
					break;
				case (MotionEvent.ACTION_MOVE): 
					int moveLengthY =(int) (event.getY() - start.y);
					int moveLengthX =(int) (event.getX() - start.x);
					// A move that would push the button past the container's left or top edge, its
					// right edge, or its height is ignored. The button stays inside the container.
					if (v.getTop() + moveLengthY <= 0 || 
						v.getLeft() + moveLengthX <= 0 ||
						v.getRight() + moveLengthX >= icsSlider.container.getRight() ||
						v.getBottom() + moveLengthY >= icsSlider.container.getBottom() -  icsSlider.container.getTop()) break;
					v.layout(v.getLeft() + moveLengthX, v.getTop() + moveLengthY,
							v.getRight() + moveLengthX, v.getBottom() + moveLengthY);
					// Entering a target highlights it and vibrates once. didVibrate resets only
					// after the button leaves both targets.
					if (icsSlider.declineArea.getRight() > v.getLeft() + moveLengthX &&
							icsSlider.declineArea.getTop() < v.getBottom() + moveLengthY &&
							icsSlider.declineArea.getBottom() > v.getTop() + moveLengthY){
						icsSlider.declineArea.setPressed(true);
						if(!didVibrate){
							didVibrate = true;
							if (vibrator == null) vibrator = (Vibrator) InCallService.this.getSystemService(Context.VIBRATOR_SERVICE);
							// The pattern has no initial delay and one 200 ms pulse. A repeat
							// index of -1 plays it once.
							if(vibrator != null) vibrator.vibrate(pattern, -1);
						}
                   }else if (icsSlider.answerArea.getLeft() < v.getRight() + moveLengthX &&
				            icsSlider.answerArea.getTop() < v.getBottom() + moveLengthY &&
				            icsSlider.answerArea.getBottom() > v.getTop() + moveLengthY){
				      icsSlider.answerArea.setPressed(true);
				      if(!didVibrate){
							didVibrate = true;
							if (vibrator == null) vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							if(vibrator != null)	vibrator.vibrate(pattern, -1);
						}
					}else{
						icsSlider.declineArea.setPressed(false);
						icsSlider.answerArea.setPressed(false);
						didVibrate = false;
					}
					break;
				default:
					break;
			}
			return true;
		}	
	};
		
	/**
	 * Vertical drag handle for the SMS-reject panel. On release the panel snaps fully open or
	 * fully closed, depending on how much of it is showing.
	 */
	private class RejectSmsOnTouchListner implements View.OnTouchListener{	
		boolean isParamSet = false;
		@Override
	    public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK){
				case (MotionEvent.ACTION_DOWN):
					// The handle's layout params are set on the first touch only, placing it
					// horizontally centred with a top margin of screen height plus its own height.
					if (!isParamSet){
						isParamSet = true;
						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
						parms.topMargin = heigth + smsRejectButton.getHeight();
						smsRejectButton.setLayoutParams(parms);
					}
	                start.set(event.getX(), event.getY());
	                break;
	                
                case (MotionEvent.ACTION_UP):
                	// If less than half the panel is above the screen's bottom edge, the panel
                	// collapses below the screen with the handle at the bottom. Otherwise it opens
                	// against the bottom, with the handle just above it. With a height of 800 and
                	// a 300-pixel panel, a top beyond 650 collapses it.
                	if(smsRejectRL.getTop() > heigth - (smsRejectRL.getHeight()/2)){
                		smsRejectButton.layout(smsRejectButton.getLeft(), 
                				heigth - (smsRejectButton.getHeight()),
                				smsRejectButton.getRight(), heigth);
                		smsRejectRL.layout(smsRejectRL.getLeft(),heigth, 
                				smsRejectRL.getRight(), heigth + smsRejectRL.getHeight());
                	}else{	
                		smsRejectButton.layout(smsRejectButton.getLeft(), 
            					heigth - (smsRejectButton.getHeight())-smsRejectRL.getHeight(),
            					smsRejectButton.getRight(), heigth - smsRejectRL.getHeight());
                		smsRejectRL.layout(smsRejectRL.getLeft(), 
                				heigth - smsRejectRL.getHeight(), 
                				smsRejectRL.getRight(), heigth);
                	}
	                break;
	                
                case (MotionEvent.ACTION_MOVE): 
                    int moveLength = (int)(event.getY() - start.y);
                    // The panel and handle move together, and only while the panel's bottom stays
                    // below the screen edge and the handle's bottom stays above it.
                    if (smsRejectRL.getBottom() + moveLength > heigth && smsRejectButton.getBottom() + moveLength< heigth){
						smsRejectButton.layout(smsRejectButton.getLeft(), smsRejectButton.getTop() + moveLength,
								smsRejectButton.getRight(), smsRejectButton.getBottom() + moveLength);
						smsRejectRL.layout(smsRejectRL.getLeft(), smsRejectRL.getTop() + moveLength,
								smsRejectRL.getRight(), smsRejectRL.getBottom() + moveLength);
                    }
	                break;
	                
                default:
                	break;
			}
			return true;
	    }
	};
	
	/**
	 * Rejects the call, sends the chosen text to the caller's number and closes the overlay. An
	 * unmatched view id sends an empty text.
	 */
	private class SmsReject implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The call is declined before the SMS is sent, so a failed send still leaves the call
			// rejected.
			declineCall();
			String smsText = "";
			if (v.getId() == smsOptionBusy.getId()){
				smsText = getString(R.string.sms_reject_busy);
			}else if (v.getId() == smsOptionCallLater.getId()){
				smsText = getString(R.string.sms_reject_call_later);
			}else if (v.getId() == smsOptionCustom.getId()){
				smsText = prefs.getString("sms_reject_custom_message", "");
			}else if (v.getId() == smsOptionDriving.getId()){
				smsText = getString(R.string.sms_reject_driving);
			}else if (v.getId() == smsOptionMetting.getId()){
				smsText = getString(R.string.sms_reject_metting);
			}
			SmsManager sms = SmsManager.getDefault();
			try{
				sms.sendTextMessage(caller_number, null, smsText, null, null);
			}catch(Exception e){
				// A failed send shows a toast and still closes the overlay.
				Toast.makeText(getApplicationContext(), R.string.sms_reject_error, Toast.LENGTH_SHORT).show();
			}
			exit();
		}
	};
		
	/**
	 * Customization Fields
	 */
		private Animation sliderOnTouch;
		private RelativeLayout smsOptionDriving;
		private RelativeLayout smsOptionCustom;
		private RelativeLayout smsOptionMetting;
		private RelativeLayout smsOptionCallLater;
		private RelativeLayout smsOptionBusy;
		private Animation sliderOffTouch;
		/**
		 * Created lazily by the ICS slider when it first vibrates.
		 */
		Vibrator vibrator;
		long[] pattern = {0, 200};
		/**
		 * Touch-down point shared by all three drag listeners. Only one drag is expected at a
		 * time.
		 */
		private PointF start = new PointF();
		/**
		 * Holds the ICS button's bounds at touch-down for the snap-back.
		 */
		Rect icsStartPostion = new Rect();
		/**
		 * Fraction of the screen width a classic slider must cross. The right-side threshold uses
		 * 1 minus this value.
		 */
		float sliderPositon = 0.9f;
		public boolean isVisible() {
			return isVisible;
		}
	// Theme and setting support end		
	
	// Notification support
		
		private ImageView smsRejectButton;
		Thread thrAfterCall;
		NotificationManager mNotificationManager;
		/**
		 * A fixed id, so that exit and arrangeScreenIdle cancel the same notification that
		 * setUpNotification posts.
		 */
		int NotificationId = 999;
		/**
		 * Posts an ongoing notification that cannot be cleared and that opens InCallActivity, only
		 * while a call is not idle. Its caller text follows the same name-ordering rule as the
		 * screen.
		 */
		public void setUpNotification(){
			if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE){
				Log.i("BIG_CALLER_ID", "Setting Up Notification");
				mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
				String callerText;
				if (caller == null && caller_number == null){
					callerText = getString(R.string.unknown_caller);
				}else if (caller == null){
					callerText = caller_number; 
				}else{
					if (prefs.getString("caller_field_ordering", "first").equals("family")){
						callerText = (caller.getFamilyName() + " " + caller.getFirstName()).trim();
					}else{
						callerText = (caller.getFirstName() + " " + caller.getFamilyName()).trim();
					}
				}
				  // The ticker and the title are both the tray caller label, a space, and the
				  // caller text.
				  CharSequence tickerText =  new StringBuilder().append(getString(R.string.tray_caller_field))
						  .append(" ")
						  .append(callerText).toString();  
				  CharSequence contentTitle =  new StringBuilder().append(getString(R.string.tray_caller_field))
						  .append(" ")
						  .append(callerText).toString();  
				  CharSequence contentText = getString(R.string.tray_info);
				  Notification notification = new Notification(R.drawable.tray_icon,
							  tickerText, 
							  System.currentTimeMillis());
				  notification.flags |= Notification.FLAG_ONGOING_EVENT;
				  notification.flags |= Notification.FLAG_NO_CLEAR;
				  Intent notificationIntent = new Intent(this, InCallActivity.class); 
				  PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0); 
				  notification.setLatestEventInfo(getBaseContext(), contentTitle, contentText, contentIntent); 
				  mNotificationManager.notify(NotificationId, notification);
			}
		}
	// Notification support end
		
	// Sms reject support
		
		private RelativeLayout smsRejectRL;
		int heigth;
		int width;
		private ThemesHelper.ICSSlider icsSlider;
		private TextView smsCustomText;
		
		/**
		 * Opens an SMS composer addressed to the number with a "sms:" URI. When no app handles it,
		 * a toast is shown instead.
		 */
		public void openSmsEditor(String number) {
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
	// Sms reject support end	
	
	// Big animation support
			
		private Handler handler;

		/**
		 * Builds and shows the overlay for the current caller. Views are prepared synchronously,
		 * while theming, caller fields, the animation and the window add are posted to the main
		 * looper. Nothing happens when the overlay preference is off.
		 */
		private void showCallerScreen() {
			if (prefs.getBoolean("incoming_call_screen_state", true)){
				FlurryAgent.logEvent("incomingPhoneCall");
				// A second ringing broadcast replaces the window shown for the first one, and the
				// last call's after-call timer must not close the new one.
				if (thrAfterCall != null) thrAfterCall.interrupt();
				// The previous window is removed by reference. Failures, such as the window not
				// being attached, are ignored.
				if (isVisible) try {
					windowManager.removeView(rootRL);
				} catch (Exception e) {
				}
				// The keyguard is disabled before the overlay is added so that it is shown above
				// the lock.
				unlockScreen();
				getViewFromXml();
				// A new overlay re-arms answer, decline and end, even if they were used on the
				// previous call.
				setUpButtons();
				isVisible = true;
				// The speakerphone is forced off unless Bluetooth A2DP audio is active.
				if (!am.isBluetoothA2dpOn()) am.setSpeakerphoneOn(false);
				Handler hand = new Handler(getMainLooper());
				// The posted work goes to the front of the main queue, ahead of messages already
				// waiting there.
				hand.postAtFrontOfQueue(new Runnable() {
					
					@Override
					public void run() {
						ThemesHelper.loadStyle(prefs, buttonDao, getApplicationContext(), null,
								callerField, icsSlider, heigth,
								width, decline, answer, res, false, null);
						try {
							// The animation is added to rootRL before the window is attached.
							addAnimation(CallerViewHelper.getChoosenPackageName(InCallService.this));
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						try {
							setUpCallerScreen();
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
						if(prefs.getBoolean("is_landscape", false)){
							layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						}else{
							layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						}
						// The window keeps the screen on, hides the status bar and lays out over
						// the whole screen.
						layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN 
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
						// A system-alert window draws above other apps. This requires the
						// system-alert-window permission.
						layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
						layoutParams.format = PixelFormat.TRANSLUCENT;
						layoutParams.width = LayoutParams.FILL_PARENT;
						layoutParams.height = LayoutParams.FILL_PARENT;
						// A failed add is ignored.
						try {
							windowManager.addView(rootRL, layoutParams);
							rootRL.bringToFront();
						}catch (Exception e) {
						}
						// If the call stopped ringing by the time the window is added,
						// StartInCallScreenService is started.
						if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING){
							Intent startInvisibleService = new Intent(InCallService.this ,StartInCallScreenService.class);
							startService(startInvisibleService);	
						}
					}
				});
			}
		}
		
		/**
		 * Re-enables the keyguard and stops the animation loop at once. The window removal is
		 * posted to the main looper so that it can be called from the timer thread.
		 */
		public void clearCallerScreen() {
			lockScreen();
			isVisible = false;
			Handler hand = new Handler(getMainLooper());
			hand.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						// All steps share one try block. If an earlier step throws, the later
						// fields are not reset.
						PhotoHelper.unbindDrawables(rootRL);
						System.gc();
						windowManager.removeView(rootRL);
						rootRL = null;
						answer = null;
						decline = null;
						callerField = null;
						// callerImage itself is kept, but its drawable is detached so that the
						// image can be freed.
						if (callerImage.getDrawable() != null){
							callerImage.getDrawable().setCallback(null);
							callerImage.setImageDrawable(null);
							bm = null;
						}
						Constants.AnimationHasNoParent = true;
					} catch (Exception e) {
					}
				}
			});
		}
		
		/**
		 * Loads a class named AnimationView from the chosen theme package's installed file and
		 * adds an instance over the whole screen. A package not signed like this app, or any
		 * failure, including a missing package or class, leaves the screen without animation.
		 */
		private void addAnimation(String packageName){
			boolean animationEnabled = prefs.getBoolean("show_animation", true);
			try {
				// The package's code runs in this process, so it must be signed with this app's
				// certificate.
				if (animationEnabled && getPackageManager().checkSignatures(getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH){
					// The class must be named AnimationView in the theme package's root namespace.
					String className = packageName + ".AnimationView";
					String apkName = getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
					// The theme's installed file is loaded with the system class loader as parent,
					// not this app's loader.
					ClassLoader myClassLoader = new PathClassLoader(apkName,ClassLoader.getSystemClassLoader());
					Class<?> animationClass = Class.forName(className, true,myClassLoader);
					Constructor[] constructors = animationClass.getConstructors();
					for (int i = 0; i < constructors.length; i++) {
						// Every public constructor matches, since constructor names are the class
						// name. Each is invoked with this service as the only argument.
						if (constructors[i].getName().contains("AnimationView")) {
							try {
								// Any earlier animation view is removed before the new one is
								// added.
								rootRL.removeView(animation);
							} catch (Exception e) {
							}
							Constants.AnimationHasNoParent = false;
							animation = (View) constructors[i].newInstance(this);
							Constants.AnimationView = animation;
							rootRL.addView(animation, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
						}
					}
					// Starts the 25 ms redraw loop once an animation has been set up.
					handler.postDelayed(runner, 25);
				}
			} catch (Exception e) {}
		}
	// Big animation support end	
	  

}
