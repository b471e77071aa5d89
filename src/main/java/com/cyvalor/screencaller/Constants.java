/*
 * Gathers fixed string keys and names shared across the app, a few public static fields that hold
 * mutable state for the whole process, and one helper that asks the system whether a service is
 * running. The keys carry no behaviour. Code elsewhere matches them by their exact text, so the
 * string value matters, not the constant's name. The static fields start as null, false or zero
 * and keep whatever another class last assigned to them until the process ends.
 */
package com.cyvalor.screencaller;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

import com.cyvalor.screencaller.data.Contact;

import java.util.Iterator;

public class Constants {

    //INTENTY
    public static final Object EXTRA_TRUE = "true";
    /**
     * Each key is matched by its exact text. Changing a value here means data already saved or
     * sent under the old text is no longer found by code using the new one.
     */
    public static final String EXTRA_DEFAULT = "default";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_CHORNOMETER_TIME = "chronometer_time";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_STYLENAME = "styleName";
    public static final String EXTRA_STREAM_URI = "streamURI";
    public static final String EXTRA_EXIT_AFTER_STEP = "exit_after_step";
    public static final String EXTRA_IS_GOOGLE = "is_google";
    public static final String EXTRA_IS_FACEBOOK = "is_facebook";
    public static final String EXTRA_SOCIAL_FIRST_NAME = "extra_social_first_name";
    public static final String EXTRA_SOCIAL_LAST_NAME = "extra_social_last_name";
    public static final String EXTRA_SOCIAL_ID = "extra_social_id";
    public static final String EXTRA_SOCIAL_TYPE = "extra_social_type";
    public static final String EXTRA_LIST = "extra_list";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_PAYMENT_TYPE = "extra_payment_type";
    /**
     * Holds the same array reference as Varibles.FB_PERMISSIONS, so changing an element through
     * either name shows through both.
     */
    public static final String[] FB_PERMISSIONS = Varibles.FB_PERMISSIONS;

    //MEDIATION
    public static final String MEDIATION_FULL_ID = "YOUR_MEDIATION_FULL_ID";
    public static final String MEDIATION_BANNER_ID = "YOUR_MEDIATION_BANNER_ID";

    //Status
    public static final String SHOW_UNKNOWN_CALLER = "show_unknown_caller";
    public static final String SHOW_NUMBER = "show_number";
    public static final String SHOW_NAME = "show_name";
    public static final String SHOW_ANIMATION = "show_animation";
    public static final String SHOW_NOTIFICATION_BAR = "full_screen";
    public static final String SHOW_SPEAKER = "show_speaker";
    public static final String FIRST_RUN = "firstjava.lang.String_run";
    public static final String LOG_TAG = "BIG_CALLER_ID";
    public static final String APP_NAME = "SCREENCALLER";
    /**
     * A fully qualified class name, which is the form isMyServiceRunning compares against, because
     * getClassName returns the package plus the class.
     */
    public static final String INCALLSERVICE = "com.cyvalor.screencaller.services.InCallService";
    public static final String PREVIEW = "preview";
    public static final String TIME_INSTALLED = "time_installed";
    public static final String TRAIL_COUNT = "trial_count";
    public static final String CONTACTS_TO_DISPLAY = "contacts_to_display";
    public static final String CONTACT_LIST_DISPLAY = "contact_list_display";
    public static final String USER_GENDER = "USER_GENDER";
    public static final String USER_BIRTHDAY = "USER_BIRTHDAY";
    public static final String SMS_STATE = "sms_state";
    public static final String IS_HEADPHONES_EMULATOR = "is_headphones_emulator";
    public static final String CALLER_FIELD_STATE = "caller_field_state";
    public static final String CALLER_FIELD_ORDERING = "caller_field_ordering";
    public static final String FIRST_CUSTOMIZATION_SCREEN_LAUNCH = "first_customization_screen_launch";
    public static final String STYLE_CHANGE = "style_change";
    public static final String SMS_REJECT_CUSTOM_MESSAGE = "sms_reject_custom_message";
    /**
     * The leading dot makes this a hidden folder name on Android's Unix-style file system, so file
     * browsers that hide dot-entries skip it.
     */
    public static final String APP_FOLDER_NAME = ".BIG_CALLER_ID";
    public static final String STYLES_LAST_UPDATE = "styles_last_update1";
    public static final String APPLICATION_STATE = "application_state";
    public static final String SHOP_LIST_ORDER = "shop_list_order";
    public static final String ONE_AUDIENCE_KEY = "YOUR_ONE_AUDIENCE_KEY";
    public static final String TRIED_PAYPAL_AUTH = "tried_paypal_auth";
    /**
     * The constant's name and its text differ. Code refers to the name, while stored data is filed
     * under the text.
     */
    public static final String FULL_VERSION = "use_dialpad_stock";
    /**
     * Matches the extra name under which Android's SMS-received broadcast carries its array of raw
     * PDUs.
     */
    public static final String SMS_EXTRA_NAME = "pdus";
    public static final String AFTER_CALL_SCREEN_DELAY = "after_call_screen_delay";

    public static final String OUTGOING_CALL_SCREEN_STATE = "outgoing_call_screen_state";
    public static final String INCOMING_CALL_SCREEN_STATE = "incoming_call_screen_state";
    public static final String SHOW_AFTER_CALL_SCREEN = "show_after_call_screen";
    //USTAWIENIA
    public static final String IS_RATE_TO_BE_SHOWN = "is_rate_to_be_shown";
    public static final String SCREEN_BRIGHTNESS = "screen_brightness";
    public static final String PRESS_HOLD_SPEAKER_ACTIVATION = "press_hold_speaker_activation";
    public static final String CAN_DISPLAY_COUNT = "can_display_count";
    public static final String IS_SMS_REJECT = "is_sms_reject";
    public static final String FIRST_RUN_VERIFY = "first_run_verify";
    public static final String NEW_STYLE = "new_style_220";
    public static final String UPDATE_FUNCTION = "updatefunction_321";
    public static final String QUERIED_IDS = "queried_ids";
    public static final String IS_GOOGLE_KEY = "is_google_key";
    //IN APP BILLING
    public static final String SKU_PREMIUM = "remove_ads";
    public static final String GOOGLE_PLAY_ENC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
    //preview
    public static final String IS_LANDSCAPE = "is_landscape";
    public static final String FLURRY_API_CODE = "YOUR_FLURRY_API_KEY";
    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Process-wide call-screen state. Nothing here resets these fields; they change only when
     * other code assigns them.
     */
    public static boolean social_photo_choosed = false;
    public static Contact PREVIEW_CALLER = null;
    public static Contact CALLER = null;
    public static int SMS_COUNT = 0;
    /**
     * No initializer, so it is null until some code assigns a number.
     */
    public static String NUMBER;
    public static boolean IsCallerScreenVisible = false;
    public static View AnimationView = null;
    public static boolean AnimationHasNoParent = false;

    /**
     * Returns true as soon as one running service's class name equals serviceName exactly. A short
     * name without its package never matches. A null serviceName throws NullPointerException once
     * at least one service is listed.
     */
    public static boolean isMyServiceRunning(String serviceName, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // getSystemService may return null; that case is reported as not running instead of
        // throwing.
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for the whole list of running services rather than a capped
        // number.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
