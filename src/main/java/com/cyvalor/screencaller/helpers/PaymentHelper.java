/*
 * Runs a background check whose integer result drives the UI: 1 when PaymentActivity.agp returns
 * true, 0 when PaymentActivity.va does instead, and -1 otherwise or when the preference
 * use_dialpad_stock is set. onPostExecute reloads the home list for every result, then shows a
 * toast for 0 or a dialog for 1.
 */
package com.cyvalor.screencaller.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.ui.HomeActivity;
import com.cyvalor.screencaller.ui.PaymentActivity;

public class PaymentHelper{
	
	public static class VerifyTask extends AsyncTask<Void, Void, Integer> {

		private Activity activity;

		public VerifyTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected Integer doInBackground(Void... urls) {

			boolean isAppVersion = false;

			if (HomeActivity.prefs.getBoolean("use_dialpad_stock", false) == false) {
				try {
					// Any exception from agp leaves isAppVersion false, so va is checked next.
					isAppVersion = PaymentActivity.agp(activity);
				} catch (Exception e) {

				}
				if (!isAppVersion) {
					boolean isAccountVerified = PaymentActivity.va(activity);

					if (isAccountVerified) {
						return 0;
					} else {
						return -1;
					}
				} else {
					return 1;
				}
			} else {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// The flag is set before refreshList for every result, including -1, so the list
			// always reloads.
			HomeActivity.listReload = true;
			HomeActivity.refreshList(activity);

			switch (result.intValue()) {
			// A -1 result shows nothing beyond the reload.
			case -1:
				break;
			case 0:
				Toast.makeText(
						activity,
								activity.getString(R.string.paypal_successful_verification),
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.app_gratis_title)
						.setMessage(R.string.app_gratis_promo)
						.setPositiveButton(
										activity.getString(R.string.common_proceed),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();

									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
