package com.cyvalor.screencaller.helpers;

import android.util.Log;

import com.cyvalor.screencaller.Constants;

/** Writes the app's log lines under its tag. */
public class LogHelper {

	/**
	 * Info level, always under Constants.LOG_TAG, whoever calls it.
	 */
	public static void log(String message) {
		Log.i(Constants.LOG_TAG, message);
	}
}
