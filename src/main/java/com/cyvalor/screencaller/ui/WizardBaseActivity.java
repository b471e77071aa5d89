/*
 * Shared base for the setup wizard screens: it sizes and drives a five-step progress indicator,
 * consumes the back key and ties an analytics session to the screen's visible lifetime. onCreate
 * stores 70% of the display width in margin. A subclass then passes the view holding the indicator
 * to setUpSwitcher, which caches the five step images and four connector lines and stretches the
 * lines to fill that width. setStep relies on setUpSwitcher having run first, because it uses the
 * cached image fields.
 */
package com.cyvalor.screencaller.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.cyvalor.screencaller.R;

/**
 * Base class of the setup wizard.
 */
abstract public class WizardBaseActivity extends ActionBarBaseActivity {

	/**
	 * Width in pixels for the step indicator. It is set in onCreate and read by setUpSwitcher, so
	 * a subclass that changes it before that call changes the line lengths.
	 */
	int margin = 0;

	ImageView firstStep, secondStep, thirdStep, fourthStep, fiveStep;
	RelativeLayout lineOne, lineTwo, lineThree, lineFour;

	Button next;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		margin = (int) (displaymetrics.widthPixels * 0.7);
	}

	public void setUpSwitcher(final View view) {
		firstStep = (ImageView) view.findViewById(R.id.wizard_switcher_one);
		secondStep = (ImageView) view.findViewById(R.id.wizard_switcher_two);
		thirdStep = (ImageView) view.findViewById(R.id.wizard_switcher_three);
		fourthStep = (ImageView) view.findViewById(R.id.wizard_switcher_four);
		fiveStep = (ImageView) view.findViewById(R.id.wizard_switcher_five);

		lineOne = (RelativeLayout) view.findViewById(R.id.wizard_line_one);
		lineTwo = (RelativeLayout) view.findViewById(R.id.wizard_line_two);
		lineThree = (RelativeLayout) view.findViewById(R.id.wizard_line_three);
		lineFour = (RelativeLayout) view.findViewById(R.id.wizard_line_four);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		float countedWidth = margin;
		// Takes 19*5 scaled units off the indicator width and shares the rest equally among the
		// four lines. For example, width 1080 px at scaledDensity 3 gives margin 756, and (756 -
		// 285) / 4 = 117.75, cast to 117 px per line.
		countedWidth = (countedWidth - (19 * 5 * displaymetrics.scaledDensity)) / 4;

		// Each line is 3 scaled units tall, centred vertically and placed right of the step before
		// it. A new params object is built per line because each has a different RIGHT_OF rule.
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams((int) countedWidth,
				(int) (3 * displaymetrics.scaledDensity));
		parms.addRule(RelativeLayout.CENTER_VERTICAL);
		parms.addRule(RelativeLayout.RIGHT_OF, R.id.wizard_switcher_one);
		lineOne.setLayoutParams(parms);

		parms = new RelativeLayout.LayoutParams((int) countedWidth, (int) (3 * displaymetrics.scaledDensity));
		parms.addRule(RelativeLayout.CENTER_VERTICAL);
		parms.addRule(RelativeLayout.RIGHT_OF, R.id.wizard_switcher_two);
		lineTwo.setLayoutParams(parms);

		parms = new RelativeLayout.LayoutParams((int) countedWidth, (int) (3 * displaymetrics.scaledDensity));
		parms.addRule(RelativeLayout.CENTER_VERTICAL);
		parms.addRule(RelativeLayout.RIGHT_OF, R.id.wizard_switcher_three);
		lineThree.setLayoutParams(parms);

		parms = new RelativeLayout.LayoutParams((int) countedWidth, (int) (3 * displaymetrics.scaledDensity));
		parms.addRule(RelativeLayout.CENTER_VERTICAL);
		parms.addRule(RelativeLayout.RIGHT_OF, R.id.wizard_switcher_four);
		lineFour.setLayoutParams(parms);
	}

	public void setStep(int step) {
		// All images are reset to off first so only the requested step stays lit; a step outside 0
		// to 4 leaves all five off.
		firstStep.setImageResource(R.drawable.wizard_switcher_left_off);
		secondStep.setImageResource(R.drawable.wizard_switcher_center_off);
		thirdStep.setImageResource(R.drawable.wizard_switcher_center_off);
		fourthStep.setImageResource(R.drawable.wizard_switcher_center_off);
		fiveStep.setImageResource(R.drawable.wizard_switcher_right_off);
		switch (step) {
			case 0:
				firstStep.setImageResource(R.drawable.wizard_switcher_left_on);
				break;
			case 1:
				secondStep.setImageResource(R.drawable.wizard_switcher_center_on);
				break;
			case 2:
				thirdStep.setImageResource(R.drawable.wizard_switcher_center_on);
				break;
			case 3:
				fourthStep.setImageResource(R.drawable.wizard_switcher_center_on);
				break;
			case 4:
				fiveStep.setImageResource(R.drawable.wizard_switcher_right_on);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and does nothing, so the user cannot back out of a wizard screen; other
		// keys get the default handling.
		boolean handled = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				handled = true;
				break;

			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so it spans the time the screen is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
