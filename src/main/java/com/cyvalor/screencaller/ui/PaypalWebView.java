/*
 * Shows a web page at the address given in the paypal_url intent extra, with JavaScript enabled
 * and a bridge object exposed to the page as Phone. A progress bar tracks loading, and the page
 * stays disabled until progress reaches 100. When the page calls updateApp with true, preference
 * flags are written, can_display is reset in every provider row and result code 1 is set. With
 * false, result code 0 is set.
 */
package com.cyvalor.screencaller.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.R;

public class PaypalWebView extends Activity {
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs =  PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.webview);

		final ProgressBar bar = ((ProgressBar) findViewById(R.id.progress_bar));
		final WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

				// The bar is shown and the view disabled only while the bar is hidden, so repeated
				// updates during one load do not toggle it again. Reaching 100 restores both.
				if (progress < 100 && bar.getVisibility() == ProgressBar.GONE) {
					bar.setVisibility(ProgressBar.VISIBLE);
					webView.setEnabled(false);
				}

				bar.setProgress(progress);

				if (progress == 100) {
					bar.setVisibility(ProgressBar.GONE);
					webView.setEnabled(true);
				}
			}
		});

		final Activity activity = this;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "Error " + description, Toast.LENGTH_SHORT).show();
			}
		});

		webView.addJavascriptInterface(new JSI(this), "Phone");
		// getExtras() is used without a check, so the starting intent must carry the paypal_url
		// extra.
		webView.loadUrl(getIntent().getExtras().getString("paypal_url"));
	}
	
	/*
	 * Defines functions used in javascript
	 */
	
	public class JSI {
		Context mContext;
		JSI(Context context) {
			mContext = context;
		}
		
		/**
		 * Page scripts call this as Phone.updateApp(...). Calls arrive on a WebView thread, not
		 * the UI thread.
		 */
		@JavascriptInterface
		public void updateApp(boolean updated){
			
			if(updated)
				Toast.makeText(mContext, getString(R.string.paypal_webview_success), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(mContext, getString(R.string.paypal_webview_failed), Toast.LENGTH_LONG).show();
			/*
			 * Przesyła odpowiedź ze strony wykonanej w JavaScript o wykonaniu płatności
			 */
			if(updated){
				// Each flag is written and committed separately. On success is_google_key and bg
				// end up false, the home list reload flag is set, and can_display becomes "0" in
				// all provider rows.
				prefs.edit().putBoolean("use_dialpad_stock", true).commit();
				prefs.edit().putBoolean("show_unknown_caller", true).commit();
				prefs.edit().putBoolean("is_google_key", false).commit();
				HomeActivity.listReload=true;
				//zmiana pola dla wszystkich obecnych wpisów bazy danych
				ContentValues values = new ContentValues();
				values.put("can_display", "0");
				getContentResolver().update(ScreenCallerProvider.CONTENT_URI, values, null, null);
				prefs.edit().putBoolean("bg", false).commit();
				// Result codes 1 and 0 go to whichever activity started this one for a result.
				setResult(1);
			}else{
				setResult(0);
			}
			
		
		}
	}
}
