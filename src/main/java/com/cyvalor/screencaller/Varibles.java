/*
 * Gathers app-wide values in one class: a log tag, preference and application-state keys, file and
 * folder names, and a helper that checks for a running service. It also holds mutable static
 * fields that components share for the in-call screen state, the current and preview caller, and
 * the screen size. These statics live only as long as the process, so after a restart they return
 * to their initial values.
 */
package com.cyvalor.screencaller;

import android.app.ActivityManager;
import android.content.Context;

import com.cyvalor.screencaller.data.Contact;

public class Varibles {


	public static final String 	LOG_NAME 					= "BIG_CALLER_ID";
	/**
	 * Flags for the in-call screen, both false until some component sets them.
	 */
	public static boolean	InCallScreenInForeGround 		= false;
	public static boolean 	InCallScreenVisible				= false;
	
	/**
	 * Has no initializer, so it is null until assigned.
	 */
	public static String 	NUMBER;
	public static Contact 	PREVIEW_CALLER 					= null;
	public static Contact 	CALLER 							= null;
	public static boolean 	facebook_photo_choosed 			= false;
	
	
	public static final String	FACEBOOK_APP_ID				= "YOUR_FACEBOOK_APP_ID";
	public static String []	FB_PERMISSIONS					= { "friends_photos" , "friends_about_me" , "friends_photo_video_tags" , "user_photos"};
	/**
	 * A key string, not a function. The numeric suffix is part of the key.
	 */
	public static final String UPDATE_FUNCTION 				= "update_function_159";
	

	public final static String APPLICATION_STATE 			= "application_state";
	public final static String INCOMING_CALL_SCREEN_STATE 	= "incoming_call_screen_state";
	
	public final static String CALLER_FIELD_STATE 			= "caller_field_state";
	
	/**
	 * Aplication state 
	 */
	public static final String FIRST_RUN 					= "first_run";
	/**
	 * Keys that record whether each screen has been opened before.
	 */
	public static final String FIRST_CUSTOMIZATION_SCREEN_LAUNCH 	= "first_customization_screen_launch";
	public static final String FIRST_PROFILE_SCREEN_LAUNCH 			= "first_profile_screen_launch";
	public static final String FIRST_SETTINGS_SCREEN_LAUNCH			= "first_settings_screen_launch";
	public static final String FIRST_LIST_SCREEN_LAUNCH				= "first_list_screen_launch";

	/*
	 * Preferences object
	 */
	public static final String PREVIEW					= "preview";
	/**
	 * Key names for values kept in preferences. Code reading them must use these exact strings.
	 */
	public static final String STYLE_CHANGE				= "style_change";
	public static final String USE_DIALPAD				= "use_dialpad";
	public static final String SHOW_UNKNOWN_CALLER		= "show_unknown_caller";
	public static final String SHOW_MICROPHONE			= "show_microphone";
	public static final String SHOW_SPEAKER				= "show_speaker";
	public static final String FULL_VERSION				= "full_version";
	public static final String SCREEN_OFF_TIMER			= "screen_off_timer";
	public static final String FULL_SCREEN				= "full_screen";
	public static final String FULL_VERSION_NOTICE		= "full_version_notice";
	public static final String CALLER_FIELD_ORDERING	= "caller_field_ordering";
	public static final String SHOW_NAME				= "show_name";
	public static final String SHOW_NUMBER				= "show_number";
	public static final String PRESS_HOLD_MUTE_ACTIVATION		= "press_hold_mute_activation";
	public static final String PRESS_HOLD_SPEAKER_ACTIVATION	= "press_hold_speaker_activation";
	public static final String AFTER_CALL_SCREEN_DELAY		= "after_call_screen_delay";
	public static final String SHOW_AFTER_CALL_SCREEN	= "show_after_call_screen";
	public static final String CONTACT_LIST_ORDER		= "contact_list_order";
	
	public final static String LAST_FACEBOOK_SYNC 		= "last_facebook_sync";
	public static final String CAN_DISPLAY_COUNT		= "can_display_count";
	public final static String CUSTOM_DEFAULT_PHOTO		= "custom_default_photo";
	
	public final static String SET_UP_STYLES			= "set_up_styles";
	
	// width and heigth of the screen
	
	public static int screen_width = 0;
	/**
	 * Stay 0 until some component measures the screen and stores the values.
	 */
	public static int screen_heigth = 0;
	
	
	public static final String DEFAULT_PHOTO_NAME	= "default.jpg";
	/**
	 * The leading dot makes the folder hidden in default listings on Unix-like file systems.
	 */
	public static final String APP_FOLDER_NAME			= ".BIG_CALLER_ID";
	
	/**
	 * checks a service is running
	 */
	public static boolean isMyServiceRunning(String serviceName , Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE puts no limit on how many running services are returned.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // Compares against the fully qualified class name, so callers must pass
	        // "com.cyvalor.screencaller.Background.ContentObserverService", not the simple name.
	        if (serviceName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
}
