package com.cyvalor.screencaller.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Base of screens under the framework action bar: sets the layout given by getLayoutId (0 leaves
 * the content to the subclass), loads the default preferences and closes the screen on Up.
 */
public class ActionBarFragmentBaseActivity extends FragmentActivity {

	SharedPreferences prefs;

	/**
	 * Subclasses that set their own content leave this at 0.
	 */
	protected int getLayoutId() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int layoutId = getLayoutId();
		if (layoutId != 0) {
			setContentView(layoutId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up only finishes this activity and returns to the one below, not to a declared parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
