package com.cyvalor.screencaller.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.Constants;

/**
 * Static access to the app's settings in the default SharedPreferences, under the same keys that
 * other classes read directly. ScreenCallerApplication hands it the context on start.
 */
public class PrefHelper {

	/**
	 * The application context, so that the static field does not keep an activity alive. init must
	 * run before any other method.
	 */
	private static Context context;

	public static void init(Context appContext) {
		context = appContext.getApplicationContext();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void putBoolean(String key, boolean value) {
		// apply() writes in the background, but the new value can be read back at once.
		prefs().edit().putBoolean(key, value).apply();
	}

	public static boolean isFirstRun() {
		// Defaults to true, so a fresh install counts as a first run.
		return prefs().getBoolean(Constants.FIRST_RUN, true);
	}

	public static void setIsFirstRun(boolean value) {
		putBoolean(Constants.FIRST_RUN, value);
	}

	public static void setIsFirstRunVerify(boolean value) {
		putBoolean(Constants.FIRST_RUN_VERIFY, value);
	}

	/** True until cleared, so an upgraded install runs its update task once. */
	public static boolean isUpdateFunction() {
		return prefs().getBoolean(Constants.UPDATE_FUNCTION, true);
	}

	public static void setUpdateFunction(boolean value) {
		putBoolean(Constants.UPDATE_FUNCTION, value);
	}

	public static boolean getApplicationState() {
		// Defaults to true when the key was never written.
		return prefs().getBoolean(Constants.APPLICATION_STATE, true);
	}

	public static boolean isFullVersion() {
		return prefs().getBoolean(Constants.FULL_VERSION, false);
	}

	public static void setFullVersionEnabled(boolean value) {
		putBoolean(Constants.FULL_VERSION, value);
	}

	public static boolean isFromGoogleKey() {
		return prefs().getBoolean(Constants.IS_GOOGLE_KEY, false);
	}

	public static void setIsFromGoogleKey(boolean value) {
		putBoolean(Constants.IS_GOOGLE_KEY, value);
	}

	public static void setUnknownCallerEnabled(boolean value) {
		// Writes the same key as setShowUnknownCaller, so the two setters are interchangeable.
		putBoolean(Constants.SHOW_UNKNOWN_CALLER, value);
	}

	public static void setShowUnknownCaller(boolean value) {
		putBoolean(Constants.SHOW_UNKNOWN_CALLER, value);
	}

	public static boolean showUnknownCaller() {
		return prefs().getBoolean(Constants.SHOW_UNKNOWN_CALLER, false);
	}

	/** 0, 1 or 2 for one, two or three columns in the home list. */
	public static int getListType() {
		// Defaults to 2, which is three columns.
		return prefs().getInt(Constants.CONTACT_LIST_DISPLAY, 2);
	}

	public static void setListType(int listType) {
		prefs().edit().putInt(Constants.CONTACT_LIST_DISPLAY, listType).apply();
	}

	public static boolean isLandscape() {
		return prefs().getBoolean(Constants.IS_LANDSCAPE, false);
	}

	/** The raw "full_screen" value, read the same way as InCallActivity does. */
	public static boolean showNotificationBar() {
		return prefs().getBoolean(Constants.SHOW_NOTIFICATION_BAR, false);
	}

	public static boolean isPreview() {
		return prefs().getBoolean(Constants.PREVIEW, false);
	}

	public static void setIsPreview(boolean value) {
		putBoolean(Constants.PREVIEW, value);
	}

	public static void setCanDisplay(int count) {
		prefs().edit().putInt(Constants.CAN_DISPLAY_COUNT, count).apply();
	}

	public static String getContactsToDisplay() {
		return prefs().getString(Constants.CONTACTS_TO_DISPLAY, "");
	}

	/** Also drops the cached contact ids, which were queried for the old accounts. */
	public static void setContactsToDisplay(String accounts) {
		// Both changes go in one edit, so they are applied together.
		prefs().edit().putString(Constants.CONTACTS_TO_DISPLAY, accounts).remove(Constants.QUERIED_IDS).apply();
	}

	public static String getQueriedIds() {
		return prefs().getString(Constants.QUERIED_IDS, "");
	}

	public static void setQueriedIds(String ids) {
		prefs().edit().putString(Constants.QUERIED_IDS, ids).apply();
	}
}
