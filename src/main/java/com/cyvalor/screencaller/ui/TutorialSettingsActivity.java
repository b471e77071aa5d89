/*
 * Shows the settings tutorial with an OK image that finishes the activity. On the first launch, on
 * API levels above 8, it also opens AndroidNoticeActivity on top. A boolean preference records
 * that the first launch has happened.
 */
package com.cyvalor.screencaller.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.cyvalor.screencaller.R;

public class TutorialSettingsActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_settings);
        
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        ImageView proceed = (ImageView) findViewById(R.id.tutorial_settings_bt_ok);

        /* Set proceed */
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        /* On first pass show the android notice */
        if (Build.VERSION.SDK_INT > 8 && mSharedPreferences.getBoolean("first_settings_screen_launch", true)){
            Intent androidNotice = new Intent(this, AndroidNoticeActivity.class);
            startActivity(androidNotice);
            // commit() writes synchronously; both branches store false, so the condition above can
            // be true at most once.
            mSharedPreferences.edit().putBoolean("first_settings_screen_launch", false).commit();
        }else{
            mSharedPreferences.edit().putBoolean("first_settings_screen_launch", false).commit();
        }
    }
}
