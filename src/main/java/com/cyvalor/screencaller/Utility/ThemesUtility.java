/*
 * Seeds and restores the database rows that describe three built-in caller-screen styles, and
 * rebinds drawable ids for the user's own theme. setUpStyles inserts one row per screen element
 * per style, computing pixel positions from the display size and drawable sizes. It then sets each
 * style's caller-field font, text colour string and logo, and finally marks the first style as
 * chosen. resetResources rewrites only the ids, fonts, colours and logos of rows that already
 * exist, renaming stored style names to the localized ones first when they differ.
 * updateMyStyleButtonResource finds which style and package a my-theme element came from and looks
 * up the matching drawable name in that package.
 */
package com.cyvalor.screencaller.Utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cyvalor.screencaller.data.CallerViewDB;
import com.cyvalor.screencaller.R;

import java.util.ArrayList;

/**
 * Stateless holder of static helpers; each public method builds its own CallerViewDB from the
 * given activity, so nothing is shared between calls.
 */
public class ThemesUtility {
	
	/**
	 * Sets up styles in the DB for first use. This is necessary because bounds
	 * of the buttons depends on device screen size and resolution.
	 * 
	 * @param activty
	 * 			Activity used for resources and display metrics.
	 */
	public static void setUpStyles(Activity activty) {
		// A new database helper per call, unusable until open() below; every insert and update in
		// this method runs between that open and the close at the end.
		CallerViewDB db = new CallerViewDB(activty);
		
		Log.i("BIG_CALLER_ID","Setting up styles");
		
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills metrics with the default display's size in pixels; heightPixels and widthPixels
		// feed every computed position in the second and third styles.
		activty.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    // Must come before any insert or update; the matching close() is the last statement of the
	    // method.
	    db.open();

	    // Rows are keyed by the localized style name, so the same resource string must be used
	    // wherever these rows are later looked up or updated.
	    String styleName = activty.getString(R.string.cusotmization_minimalistic_style_name);
	    // Stored in every row; updateMyStyleButtonResource compares a stored package against this
	    // same literal to decide whether drawable names carry a style prefix.
	    String packageName = "com.cyvalor.screencaller";
	    
	    // Default button looks with zero positions.
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_answer, 0, R.drawable.minimalistic_answer_off, styleName, packageName, "answer", 0, "false");
	    // First style: all four position slots are 0. The seventh argument is the off drawable and
	    // the fifth the normal one, with the sixth left 0 for plain buttons.
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_decline, 0, R.drawable.minimalistic_decline_off, styleName, packageName, "decline", 0, "false");
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_text, 0, R.drawable.minimalistic_text_off, styleName, packageName, "text", 0, "false");
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_end_call, 0, R.drawable.minimalistic_end_call_off, styleName, packageName, "endCall", 0, "false");
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_dialpad, 0, R.drawable.minimalistic_dialpad_off, styleName, packageName, "dialpad", 0, "false");
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_call, 0, R.drawable.minimalistic_call_off, styleName, packageName, "call", 0, "false");
	    // Mute and speaker put their on drawable in the sixth slot and leave the fifth 0; mute is
	    // the only row in each style that passes 1 in the slot after the element name.
	    db.insertButtonLook(0, 0, 0, 0, 0, R.drawable.minimalistic_mute_on, R.drawable.minimalistic_mute_off, styleName, packageName, "mute", 1, "false");
	    db.insertButtonLook(0, 0, 0, 0, 0, R.drawable.minimalistic_speaker_on, R.drawable.minimalistic_speaker_off, styleName, packageName, "speaker", 0, "false");
	    // Caller field, both caller pictures, the slider dot and the slider carry a single
	    // drawable in the fifth slot and 0 in the other two id slots.
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_background_contact, 0, 0, styleName, packageName, "callerField", 0, "false");
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.default_caller, 0, 0, styleName, packageName, "defaultCaller", 0, "false");
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.default_caller, 0, 0, styleName, packageName, "unknownCaller", 0, "false");
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_dot, 0, 0, styleName, packageName, "sliderDot", 0, "false");
	    db.insertButtonLook(0, 0, 0, 0, R.drawable.minimalistic_slider, 0, 0, styleName, packageName, "slider", 0, "false");

	    // Runs after the callerField insert above so the row it targets exists; insertButtonLook
	    // takes no font or colour, so these are set separately.
	    db.updateButtonField("callerField", styleName, "font","fonts/Minimalistic.ttf");
	    // The colour is written as a decimal string literal; resetResources and the text_color
	    // branch of updateMyStyleButtonResource write the same literal for this style, so a change
	    // here must be mirrored in both.
	    db.updateButtonField("callerField", styleName, "text_color","2131099656");
	    
	    // The logo is stored per style name, not per element row.
	    db.updateLogo(styleName, R.drawable.minimalistic_logo);

	    // Second style, with positions in pixels taken from the screen. The first argument is
	    // heightPixels less the drawable height and a bottom dimension: with 1920, a 200 px
	    // drawable and 60 px, answer gets 1660. Right-side buttons take widthPixels less drawable
	    // width and a right margin as the fourth argument, e.g. 1080-200-40 = 840. The caller
	    // field subtracts 2.5 drawable heights and two bottom margins: 1920-500-120 = 1300. Float
	    // results are truncated by the int cast. Slots two and three are -1, as are all four for
	    // the picture, dot and slider rows.
	    styleName = activty.getString(R.string.cusotmization_bold_style_name);
	    
	    // Default answer button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)activty.getResources().getDimension(R.dimen.bold_answer_left), R.drawable.bold_answer, 0, R.drawable.bold_answer_off, styleName, packageName, "answer", 0, "false");
	    
	    // Default decline button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)(metrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.bold_decline_right)), R.drawable.bold_decline, 0, R.drawable.bold_decline_off, styleName, packageName, "decline", 0, "false");
	    
	    // Default text button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)(metrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.bold_decline_right)), R.drawable.bold_text, 0, R.drawable.bold_text_off, styleName, packageName, "text", 0, "false");
	    
	    // Default end call button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)(metrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.bold_decline_right)), R.drawable.bold_end_call, 0, R.drawable.bold_end_call_off, styleName, packageName, "endCall", 0, "false");
	    
	    // Default dialpad button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)activty.getResources().getDimension(R.dimen.bold_answer_left), R.drawable.bold_dialpad, 0, R.drawable.bold_dialpad_off, styleName, packageName, "dialpad", 0, "false");
	    
	    // Default call button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)activty.getResources().getDimension(R.dimen.bold_answer_left), R.drawable.bold_call, 0, R.drawable.bold_call_off, styleName, packageName, "call", 0, "false");
	    
	    // Default mute button position.
	    db.insertButtonLook((int)activty.getResources().getDimension(R.dimen.mute_top), -1, -1, (int) (metrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_mute_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.mute_right)), 0, R.drawable.bold_mute_on, R.drawable.bold_mute_off, styleName, packageName, "mute", 1, "false");
	    
	    // Default speaker button position.
	    db.insertButtonLook((int)activty.getResources().getDimension(R.dimen.speaker_top), -1, -1, (int) activty.getResources().getDimension(R.dimen.speaker_left), 0, R.drawable.bold_speaker_on, R.drawable.bold_speaker_off, styleName, packageName, "speaker", 0, "false");
	    
	    // Default caller field position.
	    db.insertButtonLook((int) (metrics.heightPixels - 2.5*activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() - 2*activty.getResources().getDimension(R.dimen.bold_decline_bottom)),
	    		-1, -1, -1, R.drawable.bold_background_contact, 0, 0, styleName, packageName, "callerField", 0, "false");
	    
	    // Default caller picture.
	    db.insertButtonLook(-1, -1, -1, -1, R.drawable.default_caller, 0, 0, styleName, packageName, "defaultCaller", 0, "false");
	    
	    // Unknown caller picture.
	    db.insertButtonLook(-1, -1, -1, -1, R.drawable.default_caller, 0, 0, styleName, packageName, "unknownCaller", 0, "false");
	    
	    // Default slider dot.
	    db.insertButtonLook(-1, -1, -1, -1, R.drawable.bold_dot, 0, 0, styleName, packageName, "sliderDot", 0, "false");
	    
	    // Default slider.
	    db.insertButtonLook(-1, -1, -1, -1, R.drawable.bold_slider, 0, 0, styleName, packageName, "slider", 0, "false");

	    // Font is stored as an asset-relative path string; resetResources writes the same path for
	    // this style.
	    db.updateButtonField("callerField", styleName, "font","fonts/Bold.ttf");
	    // Same literal as the bold branch of updateMyStyleButtonResource and of resetResources.
	    db.updateButtonField("callerField", styleName, "text_color","2131099652");
	    
	    // Set after the rows so the style's logo matches the drawables just inserted.
	    db.updateLogo(styleName, R.drawable.bold_logo);
	    

	    // Third style, using the same formulas with its own drawables and dimensions. Its mute and
	    // speaker rows reuse the second style's drawables and margins, so changing those resources
	    // moves or restyles both styles; resetResources repeats this reuse.
	    styleName = activty.getString(R.string.cusotmization_iconic_style_name);
	    
	    // Default answer button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_answer_bottom)),
	    		-1, -1, (int)activty.getResources().getDimension(R.dimen.iconic_answer_left), R.drawable.iconic_answer, 0, R.drawable.iconic_answer_off, styleName, packageName, "answer", 0, "false");
	    
	    // Default decline button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)(metrics.widthPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.iconic_decline_right)), R.drawable.iconic_decline, 0, R.drawable.iconic_decline_off, styleName, packageName, "decline", 0, "false");
	    
	    // Default text button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)(metrics.widthPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.iconic_decline_right)), R.drawable.iconic_text, 0, R.drawable.iconic_text_off, styleName, packageName, "text", 0, "false");
	    
	    // Default end call button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, (int)(metrics.widthPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.iconic_decline_right)), R.drawable.iconic_end_call, 0, R.drawable.iconic_end_call_off, styleName, packageName, "endCall", 0, "false");
	    
	    // Default dialpad button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_answer_bottom)),
	    		-1, -1, (int)activty.getResources().getDimension(R.dimen.iconic_answer_left), R.drawable.iconic_dialpad, 0, R.drawable.iconic_dialpad_off, styleName, packageName, "dialpad", 0, "false");
	    
	    // Default call button position.
	    db.insertButtonLook((int) (metrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_answer_bottom)),
	    		-1, -1, (int)activty.getResources().getDimension(R.dimen.iconic_answer_left), R.drawable.iconic_call, 0, R.drawable.iconic_call_off, styleName, packageName, "call", 0, "false");
	    
	    // Default mute button position.
	    db.insertButtonLook((int)activty.getResources().getDimension(R.dimen.mute_top), -1, -1, (int) (metrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_mute_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.mute_right)), 0, R.drawable.bold_mute_on, R.drawable.bold_mute_off, styleName, packageName, "mute", 1, "false");
	    
	    // Default speaker button position.
	    db.insertButtonLook((int)activty.getResources().getDimension(R.dimen.speaker_top), -1, -1, (int) activty.getResources().getDimension(R.dimen.speaker_left), 0, R.drawable.bold_speaker_on, R.drawable.bold_speaker_off, styleName, packageName, "speaker", 0, "false");
	    
	    // Default caller field position.
	    db.insertButtonLook((int) (metrics.heightPixels - 2.5*activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() - 2*activty.getResources().getDimension(R.dimen.iconic_decline_bottom)),
	    		-1, -1, -1, R.drawable.iconic_background_contact, 0, 0, styleName, packageName, "callerField", 0, "false");
	    
	    // Default caller picture.
	    db.insertButtonLook(-1, -1, -1, -1, R.drawable.default_caller, 0, 0, styleName, packageName, "defaultCaller", 0, "false");
	    
	    // Unknown caller picture.
	    db.insertButtonLook(-1, -1, -1, -1, R.drawable.default_caller, 0, 0, styleName, packageName, "unknownCaller", 0, "false");
	    
	    // Default slider dot.
	    db.insertButtonLook(-1, -1, -1, -1, R.drawable.iconic_dot, 0, 0, styleName, packageName, "sliderDot", 0, "false");
	    
	    // Default slider.
	    db.insertButtonLook(-1, -1, -1, -1, R.drawable.iconic_slider, 0, 0, styleName, packageName, "slider", 0, "false");


	    // This style stores the string "none" rather than a font path; resetResources writes the
	    // same value.
	    db.updateButtonField("callerField", styleName, "font","none");
	    // Literal kept in step with resetResources and the iconic branch of
	    // updateMyStyleButtonResource.
	    db.updateButtonField("callerField", styleName, "text_color","2131099654");
	    
	    // Completes the third style; after this all three styles have rows, font, colour and logo.
	    db.updateLogo(styleName, R.drawable.iconic_logo);


	    // styleName is switched back to the first style so it, not the last one set up, is
	    // recorded as chosen.
	    styleName = activty.getString(R.string.cusotmization_minimalistic_style_name);
	    
	    // Must run while the database is still open, before the close below.
	    db.setStyleChosen(styleName);
	    
	    // Ends the session opened above; later work needs a new open().
	    db.close();

	}
	
	
	/**
	 * Resets the resources of the built-in styles.
	 * 
	 * @param activty
	 * 			Activity used for resources and display metrics.
	 */
	public static void  resetResources(Activity activty) {
		// Own helper instance, opened below and closed at the end like setUpStyles.
		CallerViewDB db = new CallerViewDB(activty);
		
		Log.i("BIG_CALLER_ID","Resetting up styles");
		
		DisplayMetrics metrics = new DisplayMetrics();
		activty.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    // Every rename and reset below depends on this open.
	    db.open();

	    String styleName = activty.getString(R.string.cusotmization_minimalistic_style_name);
	    // If the localized name differs from the English literal, rows stored under "Minimalistic"
	    // are renamed to the localized name first, so the following resets, keyed by the localized
	    // name, find them; when the two match, nothing is renamed.
	    if (!"Minimalistic".equals(styleName))
	    	db.updateStyleName("Minimalistic", styleName);
	    
	    // Takes the same three drawable slots as insertButtonLook, in the same order, plus style
	    // and element name; no position arguments are passed, so the stored positions are not part
	    // of this call.
	    db.resetButtonResoruces(R.drawable.minimalistic_answer, 0, R.drawable.minimalistic_answer_off, styleName, "answer");
	    db.resetButtonResoruces(R.drawable.minimalistic_decline, 0, R.drawable.minimalistic_decline_off, styleName, "decline");
	    db.resetButtonResoruces(R.drawable.minimalistic_text, 0, R.drawable.minimalistic_text_off, styleName, "text");
	    db.resetButtonResoruces(R.drawable.minimalistic_end_call, 0, R.drawable.minimalistic_end_call_off, styleName, "endCall");
	    db.resetButtonResoruces(R.drawable.minimalistic_dialpad, 0, R.drawable.minimalistic_dialpad_off, styleName, "dialpad");
	    db.resetButtonResoruces(R.drawable.minimalistic_call, 0, R.drawable.minimalistic_call_off, styleName, "call");
	    // Mute and speaker again use the second and third slots; the extra flag that setUpStyles
	    // passes for mute is not part of this call.
	    db.resetButtonResoruces(0, R.drawable.minimalistic_mute_on, R.drawable.minimalistic_mute_off, styleName, "mute");
	    db.resetButtonResoruces(0, R.drawable.minimalistic_speaker_on, R.drawable.minimalistic_speaker_off, styleName, "speaker");
	    db.resetButtonResoruces(R.drawable.minimalistic_background_contact, 0, 0, styleName, "callerField");
	    db.resetButtonResoruces(R.drawable.default_caller, 0, 0, styleName, "defaultCaller");
	    db.resetButtonResoruces(R.drawable.default_caller, 0, 0, styleName, "unknownCaller");
	    db.resetButtonResoruces(R.drawable.minimalistic_dot, 0, 0, styleName, "sliderDot");
	    db.resetButtonResoruces(R.drawable.minimalistic_slider, 0, 0, styleName, "slider");

	    // Font, colour and logo values match setUpStyles for this style; the two lists must be
	    // kept identical or a reset would differ from a fresh setup.
	    db.updateButtonField("callerField", styleName, "font","fonts/Minimalistic.ttf");
	    db.updateButtonField("callerField", styleName, "text_color","2131099656");
	    
	    db.updateLogo(styleName, R.drawable.minimalistic_logo);

	    styleName = activty.getString(R.string.cusotmization_bold_style_name);
	    // Same rename-before-reset rule for the second style, compared against the literal "Bold".
	    if (!"Bold".equals(styleName))
	    	db.updateStyleName("Bold", styleName);
	    
	    // The ids match the second style's inserts in setUpStyles, element for element.
	    db.resetButtonResoruces(R.drawable.bold_answer, 0, R.drawable.bold_answer_off, styleName, "answer");
	    db.resetButtonResoruces(R.drawable.bold_decline, 0, R.drawable.bold_decline_off, styleName, "decline");
	    db.resetButtonResoruces(R.drawable.bold_text, 0, R.drawable.bold_text_off, styleName, "text");
	    db.resetButtonResoruces(R.drawable.bold_end_call, 0, R.drawable.bold_end_call_off, styleName, "endCall");
	    db.resetButtonResoruces(R.drawable.bold_dialpad, 0, R.drawable.bold_dialpad_off, styleName, "dialpad");
	    db.resetButtonResoruces(R.drawable.bold_call, 0, R.drawable.bold_call_off, styleName, "call");
	    db.resetButtonResoruces(0, R.drawable.bold_mute_on, R.drawable.bold_mute_off, styleName, "mute");
	    db.resetButtonResoruces(0, R.drawable.bold_speaker_on, R.drawable.bold_speaker_off, styleName, "speaker");
	    db.resetButtonResoruces(R.drawable.bold_background_contact, 0, 0, styleName, "callerField");
	    db.resetButtonResoruces(R.drawable.default_caller, 0, 0, styleName, "defaultCaller");
	    db.resetButtonResoruces(R.drawable.default_caller, 0, 0, styleName, "unknownCaller");
	    db.resetButtonResoruces(R.drawable.bold_dot, 0, 0, styleName, "sliderDot");
	    db.resetButtonResoruces(R.drawable.bold_slider, 0, 0, styleName, "slider");

	    // Second style's font path and colour literal, the same values setUpStyles writes.
	    db.updateButtonField("callerField", styleName, "font","fonts/Bold.ttf");
	    db.updateButtonField("callerField", styleName, "text_color","2131099652");
	    
	    db.updateLogo(styleName, R.drawable.bold_logo);

	    // Same rename-before-reset rule for the third style, compared against the literal
	    // "Iconic".
	    styleName = activty.getString(R.string.cusotmization_iconic_style_name);
	    if (!"Iconic".equals(styleName))
	    	db.updateStyleName("Iconic", styleName);
	    
	    db.resetButtonResoruces(R.drawable.iconic_answer, 0, R.drawable.iconic_answer_off, styleName, "answer");
	    db.resetButtonResoruces(R.drawable.iconic_decline, 0, R.drawable.iconic_decline_off, styleName, "decline");
	    db.resetButtonResoruces(R.drawable.iconic_text, 0, R.drawable.iconic_text_off, styleName, "text");
	    db.resetButtonResoruces(R.drawable.iconic_end_call, 0, R.drawable.iconic_end_call_off, styleName, "endCall");
	    db.resetButtonResoruces(R.drawable.iconic_dialpad, 0, R.drawable.iconic_dialpad_off, styleName, "dialpad");
	    db.resetButtonResoruces(R.drawable.iconic_call, 0, R.drawable.iconic_call_off, styleName, "call");
	    // As in setUpStyles, the third style's mute and speaker rows are reset to the second
	    // style's drawables.
	    db.resetButtonResoruces(0, R.drawable.bold_mute_on, R.drawable.bold_mute_off, styleName, "mute");
	    db.resetButtonResoruces(0, R.drawable.bold_speaker_on, R.drawable.bold_speaker_off, styleName, "speaker");
	    db.resetButtonResoruces(R.drawable.iconic_background_contact, 0, 0, styleName, "callerField");
	    db.resetButtonResoruces(R.drawable.default_caller, 0, 0, styleName, "defaultCaller");
	    db.resetButtonResoruces(R.drawable.default_caller, 0, 0, styleName, "unknownCaller");
	    db.resetButtonResoruces(R.drawable.iconic_dot, 0, 0, styleName, "sliderDot");
	    db.resetButtonResoruces(R.drawable.iconic_slider, 0, 0, styleName, "slider");

	    // The third style again stores "none" for its font.
	    db.updateButtonField("callerField", styleName, "font","none");
	    db.updateButtonField("callerField", styleName, "text_color","2131099654");
	    
	    db.updateLogo(styleName, R.drawable.iconic_logo);

	    // Closes after the last reset; nothing here reads the database afterwards.
	    db.close();

	}
	
	
	/**
	 * Updates the resource ids of a button in the user's own theme.
	 */
	private static boolean updateMyStyleButtonResource(String buttonName, CallerViewDB db, Activity activity) throws PackageManager.NameNotFoundException {
		// Reused for two queries in turn; each result is closed before the next is assigned.
		Cursor c;
		ArrayList<String> resourceNames = new ArrayList<String>();
		
		// First query: the first row's three string columns, in order 0 to 2, become
		// resourceNames. If the cursor has no row the list stays empty and is still passed to the
		// next query.
		c = db.getMyStyleResourceId(buttonName);

		if (c != null && c.moveToFirst()) {
			resourceNames.add(c.getString(0));
			resourceNames.add(c.getString(1));
			resourceNames.add(c.getString(2));
		} 
		c.close();

		// Empty strings act as "not found" markers, tested after the second query.
		String packageName = "";
		String resourceStyleName = "";

		// Second query, keyed by those names and the element, yields the source package in column
		// 0 and the source style name in column 1.
		c = db.getMyStylePackageName(resourceNames, buttonName);

		if (c != null && c.moveToFirst()) {
			packageName = c.getString(0);
			resourceStyleName = c.getString(1);
		} 
		c.close();
		
		// If either value is missing, the method returns true without writing anything.
		if (resourceStyleName.equals("") || packageName.equals(""))
			return true;

		// PackageManager throws NameNotFoundException when no installed package has this name; the
		// method declares it, so the caller must handle it.
		Resources res = activity.getPackageManager().getResourcesForApplication(packageName);
		
		String stylePrefix = "";
		// Only the built-in package names its drawables with a style prefix: a stored style
		// "iconic" with endCall looks up "iconic_end_call". Other packages are searched for bare
		// names such as "end_call".
		if (packageName.equals("com.cyvalor.screencaller"))
			stylePrefix = resourceStyleName +  "_";

		// Mute and speaker get both an off and an on id from element name plus "_off" or "_on".
		// getIdentifier returns 0 when a name is absent, and that 0 is stored as the string "0".
		if (buttonName == "speaker" || buttonName == "mute" ) {
			db.updateButtonField(buttonName, activity.getString(R.string.customization_my_theme), "resource_off_id", "" + res.getIdentifier( stylePrefix + buttonName  + "_off", "drawable", packageName));
			db.updateButtonField(buttonName, activity.getString(R.string.customization_my_theme), "resource_on_id", "" + res.getIdentifier( stylePrefix + buttonName + "_on", "drawable", packageName));
		} else if (buttonName == "endCall") {
			// The element name and the drawable name differ here, so the lookup uses "end_call";
			// only the off slot is written.
			db.updateButtonField(buttonName, activity.getString(R.string.customization_my_theme), "resource_off_id", "" + res.getIdentifier( stylePrefix + "end_call", "drawable", packageName));
		} else if (buttonName == "callerField") {
			// The caller field maps to a "background_contact" drawable in the source package.
			db.updateButtonField(buttonName, activity.getString(R.string.customization_my_theme), "resource_off_id", "" + res.getIdentifier( stylePrefix +"background_contact", "drawable", packageName));
		} else if (buttonName == "defaultCaller") {
			// The default caller picture is always looked up without a style prefix, in whichever
			// package supplied it.
			db.updateButtonField(buttonName, activity.getString(R.string.customization_my_theme), "resource_off_id", "" + res.getIdentifier("default_caller", "drawable", packageName));
		} else if (buttonName == "unknownCaller") {
			// From the built-in package the unknown caller reuses "default_caller"; other packages
			// supply "unknown_caller". This is the only branch that returns updateButtonField's
			// own result.
			if (packageName.equals("com.cyvalor.screencaller"))
				return db.updateButtonField(buttonName, activity.getString(R.string.customization_my_theme), "resource_off_id", "" + res.getIdentifier("default_caller", "drawable", "com.cyvalor.screencaller"));
			else 
				return db.updateButtonField(buttonName, activity.getString(R.string.customization_my_theme), "resource_off_id", "" + res.getIdentifier("unknown_caller", "drawable", packageName));
		} else if (buttonName == "sliderDot") {
			// Looks up a "slider_dot" name, with the style prefix when it comes from the built-in
			// package.
			db.updateButtonField(buttonName, activity.getString(R.string.customization_my_theme), "resource_off_id", "" + res.getIdentifier(stylePrefix + "slider_dot",  "drawable", packageName));
		} else if (buttonName == "text_color") {
			// This branch writes to the callerField row, not the element named by buttonName.
			// Known built-in style names get the same literals setUpStyles uses; any other source
			// gets the package's "caller_field_text_color" colour id.
			if (resourceStyleName.equals(activity.getString(R.string.cusotmization_bold_style_name)))
				db.updateButtonField("callerField", activity.getString(R.string.customization_my_theme), "text_color", "2131099652");
			else if (resourceStyleName.equals(activity.getString(R.string.cusotmization_minimalistic_style_name)))
				db.updateButtonField("callerField", activity.getString(R.string.customization_my_theme), "text_color", "2131099656");
			else if (resourceStyleName.equals(activity.getString(R.string.cusotmization_iconic_style_name)))
				db.updateButtonField("callerField", activity.getString(R.string.customization_my_theme), "text_color", "2131099654");
			else	
				db.updateButtonField("callerField", activity.getString(R.string.customization_my_theme), "text_color", "" + res.getIdentifier( "caller_field_text_color", "color", packageName));
		}
		
		// Reached by every branch except the unknown caller, and by element names with no branch,
		// such as "answer" or "slider", which write nothing.
		return true;
	}
}
