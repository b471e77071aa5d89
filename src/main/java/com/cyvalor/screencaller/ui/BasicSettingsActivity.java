package com.cyvalor.screencaller.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cyvalor.screencaller.R;

/**
 * The display settings: the preferences the call, SMS and list screens read, stored in the default
 * shared preferences under the keys and with the defaults those readers use.
 */
public class BasicSettingsActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences save their own values to the default shared preferences; no save code is
		// needed here.
		addPreferencesFromResource(R.xml.basic_settings);
	}
}
