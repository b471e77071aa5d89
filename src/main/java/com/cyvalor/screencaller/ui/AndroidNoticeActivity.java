/*
 * Shows the android_notice layout once and closes itself when its button is pressed.
 */
package com.cyvalor.screencaller.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cyvalor.screencaller.R;

public class AndroidNoticeActivity extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.android_notice);
        Button proceed = (Button) findViewById(R.id.android_notice_button);
        proceed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing returns to whichever screen started this one.
				finish();
			}
		  });
	
}
}
