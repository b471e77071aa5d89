package com.cyvalor.screencaller.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;

/**
 * Asks the user, on leaving the home screen, to rate the app, once it has been installed for a
 * few days, until the user rates it or declines.
 */
public class RateBoxHelper {

	private static final long DAYS_BEFORE_ASKING = 3;

	/**
	 * Shows the prompt when it is due; true when it did, so the Back press is used by it (the
	 * activity then finishes when the prompt is answered).
	 */
	public static boolean showIfPossible(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		long installed = prefs.getLong(Constants.TIME_INSTALLED, 0);
		// The first call only records the install time and never shows the prompt.
		if (installed == 0) {
			prefs.edit().putLong(Constants.TIME_INSTALLED, System.currentTimeMillis()).commit();
			return false;
		}
		if (!prefs.getBoolean(Constants.IS_RATE_TO_BE_SHOWN, true)
				|| System.currentTimeMillis() - installed < DAYS_BEFORE_ASKING * 24 * 60 * 60 * 1000) {
			return false;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes and No clear the flag for good; Later and cancelling leave it set,
						// so the prompt comes back next time.
						prefs.edit().putBoolean(Constants.IS_RATE_TO_BE_SHOWN, false).commit();
						// startActivity throws when no app handles the market URI; the exception
						// is caught so that the activity still finishes.
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (Exception e) {
							e.printStackTrace();
						}
						activity.finish();
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(Constants.IS_RATE_TO_BE_SHOWN, false).commit();
						activity.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						activity.finish();
					}
				})
				.show();
		return true;
	}
}
