/*
 * Base activity that wires a custom action bar and a slide-in extras menu for the screens that
 * extend it. Subclasses call setUpActionBar after setting their layout; it looks up the bar, menu,
 * changelog and translations views and attaches listeners that move the shared mode field between
 * states, showing at most one panel at a time. onResume and onBackPressed read the same view
 * fields, so both rely on setUpActionBar having run first. The unlock icon opens the payment
 * dialog and is hidden while the stock-dialpad preference is on.
 */
package com.cyvalor.screencaller.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvalor.screencaller.R;

public class ActionBarBaseActivty extends FragmentActivity{

	ImageView actionButtonIcon;
	RelativeLayout actionButtonLeft;
	RelativeLayout changelogViewRef;
	RelativeLayout translationsViewRef;
	RelativeLayout extrasView;
	RelativeLayout followUsView;
	RelativeLayout problemsView;
	RelativeLayout translationsView;
	RelativeLayout pacView;
	RelativeLayout changeLogView;
	ImageView actionUnlock;
	/**
	 * Default shared preferences, read in onResume to decide whether the unlock icon shows.
	 */
	SharedPreferences prefs;
	
	// mode: 0 - nothing open, 1 - extras menu, 2 - changelog, 3 - translations
	int mode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * Must be called after a layout holding these ids has been set; if a required view is missing,
	 * findViewById returns null and the next setter throws a NullPointerException.
	 */
	public void setUpActionBar(){
		// The back arrow is optional: when the layout lacks it, findViewById returns null, the
		// setter throws, and the empty catch skips it.
		try{
			ImageView actionBack = (ImageView)findViewById(R.id.action_bar_back);				
			actionBack.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}catch(Exception e){}
		ImageView actionIcon = (ImageView)findViewById(R.id.action_bar_icon);
		actionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionUnlock = (ImageView) findViewById(R.id.action_bar_unlock);
		actionUnlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActionBarBaseActivty.this,
						PaypalDialogActivity.class);
				startActivity(intent);
			}
		});
		extrasView = (RelativeLayout) findViewById(R.id.extras_view_ref);
		followUsView = (RelativeLayout) findViewById(R.id.extras_follow_us_view);
		pacView = (RelativeLayout) findViewById(R.id.extras_pac_view);
		problemsView = (RelativeLayout) findViewById(R.id.extras_problems_view);
		translationsView = (RelativeLayout) findViewById(R.id.extras_translations_view);
		changeLogView = (RelativeLayout) findViewById(R.id.extras_changelog_view);
		actionButtonLeft = (RelativeLayout) findViewById(R.id.action_bar_left_button);
		actionButtonIcon = (ImageView) findViewById(R.id.action_bar_left_icon);

		// Loaded from the app's assets; every title set below shares this one typeface.
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/HeadlineNEWS.ttf");

		TextView tv = (TextView) findViewById(R.id.extras_title);
		tv.setTypeface(tf);
		// The action bar title is optional in the same way as the back arrow.
		try {
			
			tv = (TextView) findViewById(R.id.action_bar_title);
			tv.setTypeface(tf);
		} catch (Exception ex) {
		}
		tv = (TextView) findViewById(R.id.extras_title);
		tv.setTypeface(tf);
		tv = (TextView) findViewById(R.id.changelog_title);
		tv.setTypeface(tf);
		tv = (TextView) findViewById(R.id.translations_title);
		tv.setTypeface(tf);
		// Toggles the extras menu. From mode 1 it closes everything; from any other mode it opens
		// the menu and hides both panels. For example, with the changelog open (mode 2) a tap
		// gives mode 1 with only the menu shown. The panel fields are read at tap time, and they
		// are assigned just below.
		actionButtonLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (mode == 1) {
					mode = 0;
					extrasView.setVisibility(View.GONE);
					actionButtonIcon
							.setImageResource(R.drawable.action_bar_menu_off);
					changelogViewRef.setVisibility(View.GONE);
					translationsViewRef.setVisibility(View.GONE);
				} else {
					mode = 1;
					extrasView.setVisibility(View.VISIBLE);
					actionButtonIcon
							.setImageResource(R.drawable.action_bar_menu_on);
					changelogViewRef.setVisibility(View.GONE);
					translationsViewRef.setVisibility(View.GONE);
				}
			}
		});
		changelogViewRef = (RelativeLayout) findViewById(R.id.changelog_view_ref);
		translationsViewRef = (RelativeLayout) findViewById(R.id.translations_view_ref);
		RelativeLayout translationsViewScroll = (RelativeLayout) findViewById(R.id.translations_bottom);
		// Tapping the bottom of the translations panel closes every panel and returns to mode 0.
		translationsViewScroll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = 0;
				extrasView.setVisibility(View.GONE);
				actionButtonIcon
						.setImageResource(R.drawable.action_bar_menu_off);
				changelogViewRef.setVisibility(View.GONE);
				translationsViewRef.setVisibility(View.GONE);
		}
		});
		// A tap anywhere on the changelog panel closes it the same way.
		changelogViewRef.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mode = 0;
				extrasView.setVisibility(View.GONE);
				actionButtonIcon
						.setImageResource(R.drawable.action_bar_menu_off);
				changelogViewRef.setVisibility(View.GONE);
				translationsViewRef.setVisibility(View.GONE);
			}
		});
		// The empty listener makes the menu clickable, so taps on its background are consumed
		// instead of reaching the views beneath.
		extrasView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		followUsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("http://www.facebook.com/pages/Example-Page/100000000000000"));
				startActivity(intent);
			}
		});

		// Tries the store app's market URI first; if no app handles it, startActivity throws and
		// the web store page is opened instead.
		pacView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://details?id=com.cyvalor.puzzlealarmclock"));
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("https://play.google.com/store/apps/details?id=com.cyvalor.puzzlealarmclock"));
					startActivity(intent);
				}
			}
		});

		// Opens the FAQ screen and closes the menu behind it.
		problemsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActionBarBaseActivty.this,
						FAQActivity.class);
				startActivity(intent);
				mode = 0;
				extrasView.setVisibility(View.GONE);
				actionButtonIcon
						.setImageResource(R.drawable.action_bar_menu_off);
				changelogViewRef.setVisibility(View.GONE);
			}
		});
		// Leaves the menu and shows a single panel, mode 3 for translations; the changelog item
		// below does the same with mode 2.
		translationsView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mode = 3;
				extrasView.setVisibility(View.GONE);
				actionButtonIcon
						.setImageResource(R.drawable.action_bar_menu_off);
				changelogViewRef.setVisibility(View.GONE);
				translationsViewRef.setVisibility(View.VISIBLE);
			}
		});
		changeLogView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mode = 2;
				extrasView.setVisibility(View.GONE);
				actionButtonIcon
						.setImageResource(R.drawable.action_bar_menu_off);
				changelogViewRef.setVisibility(View.VISIBLE);
				translationsViewRef.setVisibility(View.GONE);
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The preference defaults to false, which shows the icon. actionUnlock is assigned only in
		// setUpActionBar.
		if(prefs.getBoolean("use_dialpad_stock", false)){
			actionUnlock.setVisibility(View.GONE);
		}else{
			actionUnlock.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// An open menu or panel is closed first, so leaving takes two presses; in mode 0 the
		// activity finishes directly.
		if (mode == 1 || mode ==2 || mode == 3) {
			mode = 0;
			extrasView.setVisibility(View.GONE);
			actionButtonIcon.setImageResource(R.drawable.action_bar_menu_off);
			changelogViewRef.setVisibility(View.GONE);
			translationsViewRef.setVisibility(View.GONE);
		}
		else{
			finish();
		}
	}
}
