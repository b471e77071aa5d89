/*
 * Shows one of three tutorial layouts, chosen by the "tutorial" string extra of the launching
 * intent. The activity closes when that layout's OK image is tapped.
 */
package com.cyvalor.screencaller.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyvalor.screencaller.R;

public class TutorialActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Get extras */
        Bundle extras = getIntent().getExtras();
        // The code expects the launching intent to carry extras with this key, set to "list",
        // "customization" or "profile"; it does no null check.
        String tutorial = extras.getString("tutorial");
        ImageView proceed = null;

        /* Check the tutorial to be shown */
        if (tutorial.equals("list")) {
            setContentView(R.layout.tutorial_list);
            proceed = (ImageView) findViewById(R.id.tutorial_list_bt_ok);
        } else if (tutorial.equals("customization")) {
            setContentView(R.layout.tutorial_custozmization);
            proceed = (ImageView) findViewById(R.id.tutorial_customization_bt_ok);
        } else if (tutorial.equals("profile")) {
            setContentView(R.layout.tutorial_profile);
            proceed = (ImageView) findViewById(R.id.tutorial_profile_bt_ok);
        }

        /* Set onClickProceed */
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
