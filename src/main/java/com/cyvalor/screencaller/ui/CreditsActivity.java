/*
 * Fills the credits screen's version line by formatting the package's versionName into the
 * credits_version string resource.
 */
package com.cyvalor.screencaller.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvalor.screencaller.R;

/**
 * Shows the application's name, its version from the package and the credits text.
 */
public class CreditsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
		TextView version = (TextView) findViewById(R.id.credits_version);
		// If the package manager cannot find this package, the stack trace is printed and the
		// version line keeps its text from the layout.
		try {
			version.setText(getString(R.string.credits_version,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
