package com.cyvalor.screencaller.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the home screen and the wizard: sets the subclass's layout, loads the default
 * preferences and gives the support action bar and loader manager. The free version's "Unlock"
 * menu item (id 0) opens the unlock screen.
 */
public abstract class ActionBarBaseActivity extends AppCompatActivity {

	/**
	 * Set in onCreate; subclasses can read it once super.onCreate has returned.
	 */
	SharedPreferences prefs;

	/**
	 * Layout set in onCreate before the subclass's own code runs; 0 sets none.
	 */
	public abstract int getLayoutId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int layoutId = getLayoutId();
		if (layoutId != 0) {
			// The layout is set before the subclass's own onCreate code, so its findViewById calls
			// find the views.
			setContentView(layoutId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item added with id 0, which equals Menu.NONE, opens this screen.
		if (item.getItemId() == 0) {
			startActivity(new Intent(this, PaypalDialogActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
