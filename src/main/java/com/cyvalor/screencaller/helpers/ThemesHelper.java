/*
 * Seeds, repairs and applies the on-screen call styles that are stored as button rows through an
 * ORMLite DAO, one row per style and button type. setUpStyles inserts rows for three built-in
 * styles, with absolute offsets computed from display metrics, drawable sizes and dimensions. It
 * then writes each style's caller-field font, color marker and logo, and marks one style as
 * chosen. addWhiteIcs adds a fourth style only when it has no rows yet, and resetResources renames
 * built-in rows to the current translated names before rewriting the same font, color and logo
 * fields. loadStyle reads the rows of the previewed or chosen style and dispatches on each row's
 * button type to set visibility, margins, typefaces, colors, shadows and drawables on the views
 * held by the nested holder classes. It also writes behavior codes into ButtonView objects and
 * flags into SharedPreferences.
 */
package com.cyvalor.screencaller.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.R;

import java.sql.SQLException;
import java.util.List;

/**
 * This class provides functions for loading/reseting resources for different styles.
 */
@SuppressLint("ResourceAsColor")
public class ThemesHelper {

    
	/**  
	* Defines a structure containing all the necessary elements 
	* for setting up a slider button  
	*/
	public static class ICSSlider{
		/**
		 * Only container is read in this class: setVisibility toggles it, and loadStyle gives it
		 * new layout params for an ics_background row. The other four views are only stored here
		 * by setUpButton.
		 */
		public RelativeLayout container; 
		public RelativeLayout background;
		public RelativeLayout answerArea; 
		public RelativeLayout declineArea; 
		public RelativeLayout touchButton;
		
		/** 
		 * The method for assigning the structure with all the necessary views
		 * 
		 * @param container Main container of all the button Views
		 * @param background Main background of the slider
		 * @param answerArea The area for sliding to answer
		 * @param declineArea The area for sliding to decline
		 * @param touchButton The actual slider button
		 */
		public void setUpButton(RelativeLayout container, RelativeLayout background, RelativeLayout answerArea, RelativeLayout declineArea, RelativeLayout touchButton){
			// Stores references only and makes no null checks. setVisibility and loadStyle
			// dereference container, so setUpButton must run before either of them or a
			// NullPointerException follows.
			this.container = container;
			this.background = background;
			this.answerArea = answerArea;
			this.declineArea = declineArea;
			this.touchButton = touchButton;
		}

		/**
		 * Acts on the container alone, so child views follow its state; expects one of
		 * View.VISIBLE, View.INVISIBLE or View.GONE.
		 */
		public void setVisibility(int visibility) {
			container.setVisibility(visibility);
		}
	}// End of class ICSSlider
	
	/**  
	* Defines a structure containing all the necessary elements 
	* for setting up an SMS quick reply option dialog. 
	*/
	public static class SMSbox{
		/**
		 * A plain holder whose fields are filled by setUpButton; nothing in this class reads them.
		 */
		public RelativeLayout smsRejectRL;
		public RelativeLayout smsOptionDriving; 
		public RelativeLayout smsOptionMetting;
		public RelativeLayout smsOptionBusy; 
		public RelativeLayout smsOptionCallLater;
		public RelativeLayout smsOptionCustom;
		public ImageView smsRejectButton;
		/**
		 * smsCustomText is not a setUpButton parameter, so it stays null unless it is assigned
		 * directly.
		 */
		public TextView smsCustomText;
		
		/** 
		 * The method for assigning the structure with all the necessary views
		 * 
		 * @param smsRejectRL The main RelativeLayout containing the SMS options
		 * @param smsOptionDriving The driving option button
		 * @param smsOptionMetting The at the metting option button
		 * @param smsOptionBusy The busy option button
		 * @param smsOptionCallLater The call me later option button
		 * @param smsOptionCustom The custom SMS reply option button
		 * @param smsRejectButton The main button for opening the SMS options
		 */
		public void setUpButton(
				RelativeLayout smsRejectRL,
				RelativeLayout smsOptionDriving,
				RelativeLayout smsOptionMetting,
				RelativeLayout smsOptionBusy,
				RelativeLayout smsOptionCallLater,
				RelativeLayout smsOptionCustom,
				ImageView smsRejectButton)
		{
			// Copies each argument into the field of the same name, in order, with no checks; a
			// null argument leaves a null field.
			this.smsRejectRL = smsRejectRL; 
			this.smsOptionDriving = smsOptionDriving; 
			this.smsOptionMetting = smsOptionMetting;
			this.smsOptionBusy = smsOptionBusy;
			this.smsOptionCallLater = smsOptionCallLater;
			this.smsOptionCustom = smsOptionCustom;
			this.smsRejectButton = smsRejectButton;
		}
		
	}// End of the class SMSbox

	/**  
	* Defines a structure containing all the necessary elements 
	* for setting up a CallerField. 
	*/
	public static class CallerField{
		/**
		 * loadStyle sets background's drawable, field's visibility and margins, and
		 * callerName/callerNumber's typeface, color, size and shadow. It replaces callerField's
		 * layout params only in one package-specific case.
		 */
		public RelativeLayout background;
        public RelativeLayout field;
        public RelativeLayout callerField;
        public TextView callerName;
        public TextView callerNumber;
	}// End of the class CallerField
		
	/**  
	* Defines a structure containing all the necessary elements 
	* for setting up a button. 
	*/
	public static class ButtonView{
		/**
		 * loadStyle writes field (speaker visibility and margins), slider and point (drawables),
		 * behaviorIdle and behaviorOffHook. background, sliderSide, keyChanged and behaviorRinging
		 * are not touched in this class.
		 */
		public View field;
		public View slider;
		public View point;
    	public ImageView background;		
		public boolean sliderSide, keyChanged;
		/**
		 * Behavior codes copied straight from the stored rows: for decline they come from the text
		 * and endCall rows, and for answer from the call and dialpad rows.
		 */
		public int behaviorIdle, behaviorRinging, behaviorOffHook;
	}
	
	
	/** 
	* Sets up Minimalistic, Bold and Iconic styles and chooses Minimalistic as the default one.
	* 
	* @param activty The current activity
	*/
	public static void setUpStyles(Activity activty) {		
		// Any exception, including a NullPointerException from a missing callerField row, stops
		// the whole method at that point. Rows already inserted stay in the table, and the trace
		// is only printed.
		try{  
	        // A RuntimeExceptionDao rethrows SQLException as an unchecked exception, which the
	        // catch-all below handles.
	        RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(activty).getButtonDao();
	        
	        Log.i("BIG_CALLER_ID", "Setting up styles");       
	        
	        String buttonType = "";
			// Stored in each row; loadStyle later passes the row's package to
			// getResourcesForApplication and getIdentifier, so the drawables, colors and fonts
			// named below are fetched from this package.
			String packageName = "com.cyvalor.screencaller";

	        // Pixel size of the default display. Offsets below are absolute pixels measured from
	        // its top and left edges.
	        DisplayMetrics displaymetrics = new DisplayMetrics();
	        activty.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displaymetrics);
			
	        /////////////// Minimalistic ///////////////
	        
			String styleName = activty.getString(R.string.cusotmization_minimalistic_style_name);
			
	        // Minimalistic rows keep all four offsets at 0. loadStyle applies margins only when
	        // top differs from bottom (and, for the speaker, left differs from right), so 0/0
	        // leaves these views where the layout puts them.
	        int top = 0;
	        int bottom = 0;
	        int left = 0;
	        int right = 0;
	        
	        // insertButton takes its offsets as top, bottom, right, left, so right comes before
	        // left in every call here.
	        buttonType = "answer";
	        // Each style needs one row per button type, and loadStyle dispatches on these exact
	        // strings. The argument after the button type is the stored visibility; only "mute" uses 1.
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "decline";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "text";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "endCall";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "dialpad";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "call";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "mute";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 1, "false", buttonDao);
	        
	        buttonType = "speaker";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "callerField";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "defaultCaller";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "unknownCaller";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "sliderDot";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "slider";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        // queryForFirst returns null when the style has no callerField row, and the setter
	        // then throws into the catch below. The font is an asset path that loadStyle opens
	        // with Typeface.createFromAsset.
	        PreparedQuery<Button> preparedQuerya = buttonDao.queryBuilder().where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare();
			Button callerFieldButtona = buttonDao.queryForFirst(preparedQuerya);
			callerFieldButtona.setFont("fonts/Minimalistic.ttf");
			// Stores the color resource ID, not a resolved ARGB value. loadStyle only checks it
			// for non-zero and then picks the actual color from the style name.
			callerFieldButtona.setTextColor(R.color.minimalistic_white);
			buttonDao.update(callerFieldButtona); 
			
	        // Re-queried after the callerField update, so the rows updated in the loop already
	        // carry the new font and color and do not overwrite them. Every row of the style,
	        // including callerField, gets the same logo.
	        PreparedQuery<Button> preparedQuery = buttonDao.queryBuilder().where().eq("style_name", styleName).prepare();
			List<Button> buttonList = buttonDao.query(preparedQuery);
			for(int i=0; i<buttonList.size(); i++){				
				buttonList.get(i).setLogoId(R.drawable.minimalistic_logo);
				buttonDao.update(buttonList.get(i));
			}		
	        
	        /////////////// Bold ///////////////
	        
	        styleName = activty.getString(R.string.cusotmization_bold_style_name);
			
	        // Places the answer drawable's bottom edge at a set gap above the screen bottom: for
	        // example a height of 1280, an intrinsic height of 200 and a dimension of 40 give top
	        // 1040. bottom and right are -1, so loadStyle's top != bottom test passes.
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        // getDimension returns pixels as a float, so the cast truncates any fraction.
	        left = (int) activty.getResources().getDimension(R.dimen.bold_answer_left);
	        
	        buttonType = "answer";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        // Right-aligns the decline drawable: for example a width of 720, an intrinsic width of
	        // 200 and a bold_decline_right of 30 give left 490.
	        left = (int) (displaymetrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.bold_decline_right));
	        
	        buttonType = "decline";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
 
	        // The text and endCall rows repeat the decline geometry, and dialpad and call below
	        // repeat the answer geometry. This matches loadStyle, which feeds text/endCall into
	        // the decline ButtonView and call/dialpad into answer.
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) (displaymetrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.bold_decline_right));
	        
	        buttonType = "text";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);

	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) (displaymetrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.bold_decline_right));
	        
	        buttonType = "endCall";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);

	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) activty.getResources().getDimension(R.dimen.bold_answer_left);
	        
	        buttonType = "dialpad";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);

	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) activty.getResources().getDimension(R.dimen.bold_answer_left);
	        
	        buttonType = "call";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        // The mute row gets visibility 1 and a left offset that keeps its right edge
	        // mute_right away from the screen edge.
	        top = (int) activty.getResources().getDimension(R.dimen.mute_top);
	        bottom = -1;
	        right = -1;
	        left = (int) (displaymetrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_mute_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.mute_right)); 
	        
	        buttonType = "mute";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 1, "false", buttonDao);

	        // The speaker position comes straight from two dimensions. loadStyle applies it only
	        // when top differs from bottom and left differs from right, both of which hold here.
	        top = (int) activty.getResources().getDimension(R.dimen.speaker_top);
	        bottom = -1;
	        right = -1;
	        left = (int) activty.getResources().getDimension(R.dimen.speaker_left);
	        
	        buttonType = "speaker";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        // The expression is evaluated in double before the cast. For example, 1280 - 1.25 × 2
	        // × 200 - 2 × 40 = 1280 - 500 - 80 = 700.
	        top = (int) (displaymetrics.heightPixels - 1.25 * 2 * activty.getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() - 2 * activty.getResources().getDimension(R.dimen.bold_decline_bottom));
	        bottom = -1;
	        left = -1;
	        right = -1;
	        
	        buttonType = "callerField";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        // loadStyle has no branch for defaultCaller or unknownCaller, so these rows are stored
	        // and read but never applied to a view.
	        top = -1;
	        bottom = -1;
	        left = -1;
	        right = -1;
	        
	        buttonType = "defaultCaller";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = -1;
	        bottom = -1;
	        left = -1;
	        right = -1; 
	        
	        buttonType = "unknownCaller";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        // sliderDot and slider reuse the -1 offsets still held from the block above. loadStyle
	        // reads only their package for these types, to fetch drawables.
	        buttonType = "sliderDot";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "slider";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        // Same callerField and logo pass as for Minimalistic, with the Bold font asset and
	        // color resource.
	        PreparedQuery<Button> preparedQueryb = buttonDao.queryBuilder().where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare();
			Button callerFieldButtonb = buttonDao.queryForFirst(preparedQueryb);
			callerFieldButtonb.setFont("fonts/Bold.ttf");
			callerFieldButtonb.setTextColor(R.color.bold_black);
			buttonDao.update(callerFieldButtonb);

	        PreparedQuery<Button> preparedQueryc = buttonDao.queryBuilder().where().eq("style_name", styleName).prepare();
			List<Button> buttonListc = buttonDao.query(preparedQueryc);
			for(int i=0; i<buttonListc.size(); i++){				
				buttonListc.get(i).setLogoId(R.drawable.bold_logo);
				buttonDao.update(buttonListc.get(i));
			}	
			
	        /////////////// Iconic ///////////////
	        
			styleName = activty.getString(R.string.cusotmization_iconic_style_name);
			
	        // Iconic mirrors the Bold layout but takes its answer and decline sizes and gaps from
	        // the iconic drawables and dimensions.
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_answer_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) activty.getResources().getDimension(R.dimen.iconic_answer_left);
	        
	        buttonType = "answer";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) (displaymetrics.widthPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.iconic_decline_right));
	        
	        buttonType = "decline";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) (displaymetrics.widthPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.iconic_decline_right));
	        
	        buttonType = "text";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) (displaymetrics.widthPixels - activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.iconic_decline_right));
	        
	        buttonType = "endCall";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_answer_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) activty.getResources().getDimension(R.dimen.iconic_answer_left);
	        
	        buttonType = "dialpad";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = (int) (displaymetrics.heightPixels - activty.getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() - activty.getResources().getDimension(R.dimen.iconic_answer_bottom));
	        bottom = -1;
	        right = -1;
	        left = (int) activty.getResources().getDimension(R.dimen.iconic_answer_left);
	        
	        buttonType = "call";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        // The Iconic mute and speaker rows use the same expressions as Bold, so both styles
	        // place these two buttons at the same spot.
	        top = (int) activty.getResources().getDimension(R.dimen.mute_top);
	        bottom = -1;
	        right = -1;
	        left = (int) (displaymetrics.widthPixels - activty.getResources().getDrawable(R.drawable.bold_mute_off).getIntrinsicWidth() - activty.getResources().getDimension(R.dimen.mute_right)); 
	        
	        buttonType = "mute";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 1, "false", buttonDao);

	        top = (int) activty.getResources().getDimension(R.dimen.speaker_top);
	        bottom = -1;
	        right = -1;
	        left = (int) activty.getResources().getDimension(R.dimen.speaker_left);
	        
	        buttonType = "speaker";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        // Same caller-field formula as Bold, using the iconic decline drawable and the
	        // iconic_decline_bottom gap.
	        top = (int) (displaymetrics.heightPixels - 1.25 * 2 * activty.getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() - 2 * activty.getResources().getDimension(R.dimen.iconic_decline_bottom));
	        bottom = -1;
	        left = -1;
	        right = -1;
	        
	        buttonType = "callerField";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = -1;
	        bottom = -1;
	        left = -1;
	        right = -1;
	        
	        buttonType = "defaultCaller";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        top = -1;
	        bottom = -1;
	        left = -1;
	        right = -1;
	        
	        buttonType = "unknownCaller";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "sliderDot";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        buttonType = "slider";
	        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
	        
	        PreparedQuery<Button> preparedQuerye = buttonDao.queryBuilder().where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare();
			Button callerFieldButtone = buttonDao.queryForFirst(preparedQuerye);
			// "none" makes loadStyle skip the typeface step, so the caller views keep their
			// current font.
			callerFieldButtone.setFont("none");
			callerFieldButtone.setTextColor(R.color.iconic_white);
			buttonDao.update(callerFieldButtone);

	        PreparedQuery<Button> preparedQueryf = buttonDao.queryBuilder().where().eq("style_name", styleName).prepare();
			List<Button> buttonListf = buttonDao.query(preparedQueryf);
			for(int i=0; i<buttonListf.size(); i++){				
				buttonListf.get(i).setLogoId(R.drawable.iconic_logo);
				buttonDao.update(buttonListf.get(i));
			}
		
			////////////////////// Choose Minimalistic as the default style ///////////////////
			CallerViewHelper.setStyleChosen(activty.getString(R.string.cusotmization_minimalistic_style_name), buttonDao);
		}catch(Exception ex){
			// Failures are only printed, and the caller gets no result telling it whether the
			// styles were set up.
			ex.printStackTrace();
		}
	}//End of setUpStyles
	
	
	
	/** 
	* Adds the WhiteICS style if it is not already in the database.
	* 
	* @param activty The current activity
	* @see com.cyvalor.screencaller.data.CallerViewHelper
	*/
	public static void addWhiteIcs(Activity activty) {		
		try{ 
	        RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(activty).getButtonDao();
	        
	        Log.i("BIG_CALLER_ID", "Setting up ICSstyle");       
	        
	        String buttonType = "";
			String packageName = "com.cyvalor.screencaller";

	        DisplayMetrics displaymetrics = new DisplayMetrics();
	        activty.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displaymetrics);
	        
	        // Counts the rows already stored under the translated WhiteICS name, so repeated calls
	        // insert nothing once the style exists.
	        PreparedQuery<Button> preparedQuery = buttonDao.queryBuilder().setCountOf(true).where().eq("style_name", activty.getString(R.string.cusotmization_whiteics_style_name)).prepare();
	        long countOf = buttonDao.countOf(preparedQuery);
	        
	        // Runs only when no row carries the name. Rows stored under another translation of the
	        // name are not counted and would not block a second insert.
	        if(countOf <= 0){
		        /////////////// WhiteICS ///////////////
		        
				String styleName = activty.getString(R.string.cusotmization_whiteics_style_name);
				
		        // WhiteICS stores an ics_background row in place of answer/decline/slider rows;
		        // loadStyle turns it into a top margin for the slider container. For example 1280
		        // - 15 - 300 = 965.
		        int top = displaymetrics.heightPixels - 15 - activty.getResources().getDrawable(R.drawable.whiteics_ics_background).getIntrinsicHeight();
		        int bottom = 0;
		        int left = 0;
		        int right = 0;
		        
		        buttonType = "ics_background";
		        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
		        
		        top = 0;
		        bottom = 0;
		        left = 0;
		        right = 0;
		        
		        buttonType = "mute";
		        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 1, "false", buttonDao);
		        
		        // The top is the contact background's height plus 20. With bottom 0, left 0 and
		        // right 20, loadStyle's speaker test passes: for example top 200 gives topMargin
		        // 200 and leftMargin 0.
		        top = activty.getResources().getDrawable(R.drawable.whiteics_background_contact).getIntrinsicHeight() + 20;
		        bottom = 0;
		        right = 20;
		        left = 0;
		        
		        buttonType = "speaker";
		        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
		        
		        // A top of 1 differs from bottom 0, so loadStyle applies it. Outside an activity
		        // it is then raised to the status bar height, for example from 1 to 50 pixels.
		        top = 1;
		        bottom = 0;
		        left = 0;
		        right = 0;
		        
		        buttonType = "callerField";
		        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
		        
		        top = 0;
		        bottom = 0;
		        left = 0;
		        right = 0;
		        
		        buttonType = "defaultCaller";
		        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
		        
		        top = 0;
		        bottom = 0;
		        left = 0;
		        right = 0; 
		        
		        buttonType = "unknownCaller";
		        CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, 0, "false", buttonDao);
		        
		        PreparedQuery<Button> preparedQueryb = buttonDao.queryBuilder().where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare();
				Button callerFieldButtonb = buttonDao.queryForFirst(preparedQueryb);
				callerFieldButtonb.setFont("");
				callerFieldButtonb.setTextColor(R.color.white_ics_color);
				buttonDao.update(callerFieldButtonb);
	
		        // Every WhiteICS row gets the WhiteICS logo after the callerField update, which
		        // the re-query keeps.
		        PreparedQuery<Button> preparedQueryc = buttonDao.queryBuilder().where().eq("style_name", styleName).prepare();
				List<Button> buttonListc = buttonDao.query(preparedQueryc);
				for(int i=0; i<buttonListc.size(); i++){				
					buttonListc.get(i).setLogoId(R.drawable.whiteics_logo);
					buttonDao.update(buttonListc.get(i));
				}
	        }
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}//End of addWhiteIcs
	
	
	
	/** 
	* Resets the predefined styles: updates their names to the current translations
	* and sets again their caller field fonts, text colors and logos.
	* 
	* @param activty The current activity
	* @see com.cyvalor.screencaller.data.CallerViewHelper
	*/
	public static void resetResources(Activity activty) {		
		// Covers only the three styles from setUpStyles; WhiteICS rows are not touched. A missing
		// callerField row throws here and skips every style after it.
		try{  
	        RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(activty).getButtonDao();
	        
	        Log.i("BIG_CALLER_ID", "Resetting up styles");       
	        
	        DisplayMetrics displaymetrics = new DisplayMetrics();
	        activty.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(displaymetrics);	        
			
	        /////////////// Minimalistic ///////////////
	        
			String styleName = activty.getString(R.string.cusotmization_minimalistic_style_name);
			// Rows stored under the literal English name are renamed to the current translation,
			// so the queries below, which search by the translated name, find them. When the two
			// are equal there is nothing to rename.
			if(!"Minimalistic".equals(styleName)){
				CallerViewHelper.updateStyleName("Minimalistic", styleName, buttonDao);
			}
	        PreparedQuery<Button> preparedQuerya = buttonDao.queryBuilder().where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare();
			// Rewrites the caller-field font and color marker, then the logos, in the same order
			// and for the same reason as in setUpStyles.
			Button callerFieldButtona = buttonDao.queryForFirst(preparedQuerya);
			callerFieldButtona.setFont("fonts/Minimalistic.ttf");
			callerFieldButtona.setTextColor(R.color.minimalistic_white);
			buttonDao.update(callerFieldButtona); 
			
	        PreparedQuery<Button> preparedQuery = buttonDao.queryBuilder().where().eq("style_name", styleName).prepare();
			List<Button> buttonList = buttonDao.query(preparedQuery);
			for(int i=0; i<buttonList.size(); i++){				
				buttonList.get(i).setLogoId(R.drawable.minimalistic_logo);
				buttonDao.update(buttonList.get(i));
			}
			
	        /////////////// Bold ///////////////
	        
	        styleName = activty.getString(R.string.cusotmization_bold_style_name);
	        
	        // Same rename rule as above, for Bold.
	        if(!"Bold".equals(styleName)){
				CallerViewHelper.updateStyleName("Bold", styleName, buttonDao);
			}
			
	        PreparedQuery<Button> preparedQueryb = buttonDao.queryBuilder().where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare();
			Button callerFieldButtonb = buttonDao.queryForFirst(preparedQueryb);
			callerFieldButtonb.setFont("fonts/Bold.ttf");
			callerFieldButtonb.setTextColor(R.color.bold_black);
			buttonDao.update(callerFieldButtonb);

	        PreparedQuery<Button> preparedQueryc = buttonDao.queryBuilder().where().eq("style_name", styleName).prepare();
			List<Button> buttonListc = buttonDao.query(preparedQueryc);
			for(int i=0; i<buttonListc.size(); i++){				
				buttonListc.get(i).setLogoId(R.drawable.bold_logo);
				buttonDao.update(buttonListc.get(i));
			}	
			
	        /////////////// Iconic ///////////////
	        
			styleName = activty.getString(R.string.cusotmization_iconic_style_name);
			
			// Same rename rule, for Iconic; its font is reset to "none" so loadStyle keeps the
			// default typeface.
			if(!"Iconic".equals(styleName)){
				CallerViewHelper.updateStyleName("Iconic", styleName, buttonDao);
			}
			
	        PreparedQuery<Button> preparedQuerye = buttonDao.queryBuilder().where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare();
			Button callerFieldButtone = buttonDao.queryForFirst(preparedQuerye);
			callerFieldButtone.setFont("none");
			callerFieldButtone.setTextColor(R.color.iconic_white);
			buttonDao.update(callerFieldButtone);

	        PreparedQuery<Button> preparedQueryf = buttonDao.queryBuilder().where().eq("style_name", styleName).prepare();
			List<Button> buttonListf = buttonDao.query(preparedQueryf);
			for(int i=0; i<buttonListf.size(); i++){				
				buttonListf.get(i).setLogoId(R.drawable.iconic_logo);
				buttonDao.update(buttonListf.get(i));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}//End of resetResources
	
	
	/**
	 * Loads the chosen style for the caller view.
	 * 
	 * @param prefs Instance of the SharePreferences class. Passed by the calling activity.
	 * @param buttonDao The entity DAO object. Passed by the calling activity.
	 * @param context The context of the invoking activity.
	 * @param speaker Defines a View for the speaker button. Passed by the calling activity.
	 * @param callerField Defines the caller field view that includes caller name and number. Passed by the calling activity.
	 * @param slider Defines the slider view that includes the slider handler and backgrounds.
	 * @param heigth The caller view handler height.
	 * @param width The caller view handler width
	 * @param decline Defines the ButtonView object for the decline button. Passed by the calling activity.
	 * @param answer Defines the ButtonView object for the answer button. Passed by the calling activity.
	 * @param res The Activity Resources object.
	 * @param isActivity Whether the style is loaded in an Activity.
	 * @param chronometer The connection chronometer displaying the elapsed connection time. Passed by the calling activity.
	 * @return 0 on success, 1 when the style has no rows, so there is nothing to show
	 */
	public static int loadStyle(RuntimeExceptionDao<Button, Integer> buttonDao, Context context, ButtonView speaker, CallerField callerField,
			ICSSlider slider, int heigth, int width, ButtonView decline, ButtonView answer, Resources res, boolean isActivity, Chronometer chronometer){
		// Reads the context's default SharedPreferences and delegates to the overload below, which
		// does all the work.
		return loadStyle(PreferenceManager.getDefaultSharedPreferences(context), buttonDao, context, speaker, callerField,
				slider, heigth, width, decline, answer, res, isActivity, chronometer);
	}

	/** As above, with the preferences passed in. */
	public static int loadStyle(SharedPreferences prefs, RuntimeExceptionDao<Button, Integer> buttonDao, Context context, ButtonView speaker, CallerField callerField,
			ICSSlider slider, int heigth, int width, ButtonView decline, ButtonView answer, Resources res, boolean isActivity, Chronometer chronometer){

		// Clears style_change before any query, so the flag is reset even when the method then
		// returns 1. commit writes it synchronously.
		prefs.edit().putBoolean("style_change", false).commit();
		List<Button> buttonList = null;

		try {
			// Preview mode needs both the preview preference and isActivity. The context must then
			// be an Activity whose intent has a styleName extra. A ClassCastException or
			// NullPointerException here is not caught, because the catch handles only
			// SQLException.
			if(prefs.getBoolean("preview", false) && isActivity){
				buttonList = buttonDao.query(buttonDao.queryBuilder().where().eq("style_name", ((Activity)context).getIntent().getExtras().getString("styleName")).prepare());
			}else{
				// is_chosen is compared as a string, which matches the "false"/"true" text values
				// stored by insertButton.
				buttonList = buttonDao.query(buttonDao.queryBuilder().where().eq("is_chosen", "true").prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// With no rows, for example when no style is marked chosen or the query threw
		// SQLException, nothing is applied and 1 is returned.
		if(buttonList == null || buttonList.size() == 0){
			return 1;
		}else{

			// An empty prefix is kept for any style that matches none of the four translated
			// names. Resources are then looked up by bare names such as "background_contact",
			// "dot" and "slider" in the row's package.
			String globalResourceTag = "";
			// The style name and prefix come from the first row only, and all later rows are
			// treated as belonging to the same style.
			String styleName = buttonList.get(0).getStyleName();

			if(styleName.equals(context.getString(R.string.cusotmization_bold_style_name))){
				globalResourceTag = "bold_";
			}else if(styleName.equals(context.getString(R.string.cusotmization_minimalistic_style_name))){
				globalResourceTag = "minimalistic_";
			}else if(styleName.equals(context.getString(R.string.cusotmization_iconic_style_name))){
				globalResourceTag = "iconic_";
			}else if(styleName.equals(context.getString(R.string.cusotmization_whiteics_style_name))){
				globalResourceTag = "whiteics_";
			}

			// Rows are applied in query order. When two rows touch the same view, such as
			// callerField and callerFieldNumber on callerNumber, the later row wins.
			for(int i=0; i<buttonList.size(); i++){

				String buttonType = buttonList.get(i).getButtonType();

				if(buttonType.equals("ics_background")){

					int top = buttonList.get(i).getTop();
					int bottom = buttonList.get(i).getBottom();
					// A stored top larger than heigth is rescaled to heigth × top / width;
					// otherwise it is used as it stands. For example heigth 600, width 1000 and
					// top 700 give 600 × 0.7 = 420.
					if(top > heigth){
						top = (int)((float)heigth * ((float)top/(float)width));
					}
					// Full width and centered horizontally; only the top margin comes from the
					// row.
					RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
					parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
					parms.topMargin = top;
					// Equal top and bottom, as with all-zero rows, leave the container's layout
					// params unchanged.
					if(top != bottom){ slider.container.setLayoutParams(parms);}

				} else if(buttonType.equals("speaker") && isActivity){

					// Only View.GONE hides the speaker; any other stored value shows it. The
					// choice is mirrored into show_speaker for code that reads the preference.
					if(buttonList.get(i).getVisible() == View.GONE){
						speaker.field.setVisibility(View.GONE);
						prefs.edit().putBoolean("show_speaker", false).commit();
					}else{
						speaker.field.setVisibility(View.VISIBLE);
						prefs.edit().putBoolean("show_speaker", true).commit();
					}

					// Only the long-press behavior code turns on press_hold_speaker_activation,
					// and every other code turns it off.
					if(buttonList.get(i).getBehavior() == CallerViewHelper.BEHOVIOR_LONG)
					{
						prefs.edit().putBoolean("press_hold_speaker_activation", true).commit();
					}else{
						prefs.edit().putBoolean("press_hold_speaker_activation", false).commit();
					}

					int top = buttonList.get(i).getTop();
					int bottom = buttonList.get(i).getBottom();
					int left = buttonList.get(i).getLeft();
					int right = buttonList.get(i).getRight();
					if(top > heigth){
						top = (int)((float)heigth * ((float)top/(float)width));
					}
					RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
					parms.leftMargin = left;
					parms.topMargin = top;
					// Both pairs must differ before the margins are applied; the bottom and right
					// values serve only as these markers.
					if(top != bottom  && left != right){ speaker.field.setLayoutParams(parms);}

				} else if(buttonType.equals("callerField")) {

					// Shown for every callerField row, even when the steps below fail.
					callerField.field.setVisibility(View.VISIBLE);

					try{
						//Caller Field background 
						String externalPackage = buttonList.get(i).getPackage();
						// Reassigns the res parameter to the row package's Resources. That object
						// stays in use for this row's fonts, colors and shadows and for later
						// rows. If the lookup throws, res keeps its earlier value.
						res = context.getPackageManager().getResourcesForApplication(buttonList.get(i).getPackage());
						// getIdentifier returns 0 when the name is missing; getDrawable then
						// throws and the catch leaves the background as it was.
						int resourceId = res.getIdentifier(globalResourceTag+"background_contact", "drawable", externalPackage);
						callerField.background.setBackgroundDrawable(res.getDrawable(resourceId)); 

					}catch(Exception e){ e.printStackTrace();}

					try{			
						//Caller Name font
						if(!buttonList.get(i).getFont().equals("none")){
							// The inner try lets a failed font load be logged and skipped while
							// color, size, shadow and position are still applied.
							try{
								// For one fixed package name, outside preview, text sizes are
								// forced to 30 and 25 scaled pixels. The inner caller field also
								// gets fresh wrap-content params, which drops any rules and
								// margins it had.
								if(prefs.getBoolean("preview", false) == false 
										&& CallerViewHelper.getChoosenPackageName(context).equals("com.cyvalor.christmastheme")){
									callerField.callerName.setTextSize(30);
									callerField.callerNumber.setTextSize(25);
									android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
									callerField.callerField.setLayoutParams(lp);
								}
								// The font path is resolved in the assets of the current res,
								// which is the row package's.
								Typeface tf = Typeface.createFromAsset(res.getAssets(), buttonList.get(i).getFont());  
								callerField.callerName.setTypeface(tf);
								callerField.callerNumber.setTypeface(tf);

								// The chronometer is optional and follows the caller number's
								// font, color and size whenever it is passed.
								if(chronometer != null) chronometer.setTypeface(tf);

							}catch(Exception e){
								Log.i("BIG_CALLER_ID", buttonList.get(i).getFont());
								e.printStackTrace();
							}
						}

						//Caller Name text color
						if(buttonList.get(i).getTextColor() != 0){

							// The stored value only switches this step on; the color is picked by
							// style name. A style from another package must provide
							// "caller_field_text_color", or getColor throws. That exception skips
							// the size, shadow and position steps that follow.
							int textColor = 0;

							if(styleName.equals(context.getString(R.string.cusotmization_bold_style_name))){
								textColor = res.getColor(R.color.bold_black);
							}else if(styleName.equals(context.getString(R.string.cusotmization_minimalistic_style_name))){
								textColor = res.getColor(R.color.minimalistic_white);
							}else if(styleName.equals(context.getString(R.string.cusotmization_iconic_style_name))){
								textColor = res.getColor(R.color.iconic_white);
							}else if(styleName.equals(context.getString(R.string.cusotmization_whiteics_style_name))){
								textColor = res.getColor(R.color.white_ics_color);
							}else{
								textColor = res.getColor(res.getIdentifier("caller_field_text_color", "color", buttonList.get(i).getPackage()));
							}

							callerField.callerName.setTextColor(textColor);
							callerField.callerNumber.setTextColor(textColor);	


							if(chronometer != null)chronometer.setTextColor(textColor);
						}

						//Caller Name text size
						if(buttonList.get(i).getFontSize() != 0){

							// A non-zero stored size overrides any size set earlier in this
							// branch, including the forced 30 and 25.
							callerField.callerName.setTextSize(buttonList.get(i).getFontSize());
							callerField.callerNumber.setTextSize(buttonList.get(i).getFontSize());

							if(chronometer != null) chronometer.setTextSize(buttonList.get(i).getFontSize());
						}

						//Caller Name text shadow
						try{
							// WhiteICS uses fixed shadow values from this app's colors. Other
							// styles need all four shadow resources present, and each stored value
							// is parsed as a float.
							if(buttonList.get(i).getStyleName().equals(context.getString(R.string.cusotmization_whiteics_style_name))){
								callerField.callerName.setShadowLayer(1.5f, 2f, 2f, res.getColor(R.color.caller_name_shadow_color));
								callerField.callerNumber.setShadowLayer(1.5f, 2f, 2f, res.getColor(R.color.caller_number_shadow_color));

							}else{
								int shadowRadius = res.getIdentifier("caller_name_shadow_radius", "string", buttonList.get(i).getPackage()); 
								int shadowDX = res.getIdentifier("caller_name_shadow_dx", "string", buttonList.get(i).getPackage());
								int shadowDY = res.getIdentifier("caller_name_shadow_dy", "string", buttonList.get(i).getPackage());
								int shadowColor = res.getIdentifier("caller_name_shadow_color", "color", buttonList.get(i).getPackage());

								// Any missing resource gives identifier 0 and skips the shadow. A
								// value that does not parse throws and is caught just below.
								if(shadowRadius != 0 && shadowDX != 0 && shadowDY != 0 && shadowColor != 0){
									callerField.callerName.setShadowLayer(Float.parseFloat(res.getString(shadowRadius)), 
											Float.parseFloat(res.getString(shadowDX)), Float.parseFloat(res.getString(shadowDY)),res.getColor(shadowColor));
								}
							}

						}catch(Exception e){ e.printStackTrace(); }


						// Same rescale rule as for ics_background: a top above heigth becomes
						// heigth × top / width.
						int top = buttonList.get(i).getTop();
						int bottom = buttonList.get(i).getBottom();
						if(top > heigth){
							top = (int)((float)heigth * ((float)top/(float)width));
						}

						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
						// Copies the view's current left and right coordinates from its last
						// layout pass; both are 0 if the view has not yet been laid out.
						parms.leftMargin = callerField.field.getLeft();
						parms.rightMargin = callerField.field.getRight();

						// Equal top and bottom keep the current params, so the copied side margins
						// are then not applied.
						if(top != bottom){

							if(isActivity == false){
								// Outside an activity the top is raised to at least the status bar
								// height. With a bar of 50 pixels, a top of 1 becomes 50 and a top
								// of 120 stays 120.
								int statusBarHeight = getStatusBarHeight(res);
								if(top < statusBarHeight){
									top = statusBarHeight;
								}
							}

							parms.topMargin = top;
							callerField.field.setLayoutParams(parms);
						}

					}catch(Exception e){ e.printStackTrace(); } 	

				} else if(buttonType.equals("callerFieldNumber")){

					//Caller Number font
					try{
						// Unlike callerField, each step for the number row has its own try, so one
						// failed step does not skip the rest.
						if(!buttonList.get(i).getFont().equals("none")){
							Typeface tf = Typeface.createFromAsset(res.getAssets(), buttonList.get(i).getFont());  
							callerField.callerNumber.setTypeface(tf);

							if(chronometer != null) chronometer.setTypeface(tf);
						}
					}catch(Exception e){
						Log.i("BIG_CALLER_ID", buttonList.get(i).getFont());
						e.printStackTrace();
					}

					//Caller Number text color
					try{
						// Taken only from the row package's "caller_field_number_text_color"; this
						// row has no stored color check. If the resource is missing, getColor
						// throws and the color is left unchanged.
						int textColor = res.getColor(res.getIdentifier("caller_field_number_text_color", "color", buttonList.get(i).getPackage()));
						callerField.callerNumber.setTextColor(textColor);	

						if(chronometer != null)chronometer.setTextColor(textColor);

					}catch(Exception e){ e.printStackTrace(); }

					//Caller Number text size
					try{
						if(buttonList.get(i).getFontSize() != 0){
							callerField.callerNumber.setTextSize(buttonList.get(i).getFontSize());
							if(chronometer != null) chronometer.setTextSize(buttonList.get(i).getFontSize());
						}
					}catch(Exception e){ e.printStackTrace(); }

					//Caller Number text shadow
					try{
						// Uses the same rule as the caller-name shadow: all four identifiers must
						// be non-zero before the parsed values are applied.
						int shadowRadius = res.getIdentifier("caller_number_shadow_radius", "string", buttonList.get(i).getPackage());
						int shadowDX = res.getIdentifier("caller_number_shadow_dx", "string", buttonList.get(i).getPackage());
						int shadowDY = res.getIdentifier("caller_number_shadow_dy", "string", buttonList.get(i).getPackage());
						int shadowColor = res.getIdentifier("caller_number_shadow_color", "color", buttonList.get(i).getPackage());

						if(shadowRadius != 0 && shadowDX != 0 && shadowDY != 0 && shadowColor != 0 ){
							callerField.callerNumber.setShadowLayer(Float.parseFloat(res.getString(shadowRadius)), 
									Float.parseFloat(res.getString(shadowDX)), Float.parseFloat(res.getString(shadowDY)), res.getColor(shadowColor));		
						}
					}catch(Exception e){
						e.printStackTrace();
					}

				} else if(buttonType.equals("endCall")){
					// The text and endCall rows feed the decline button's behaviors, and call and
					// dialpad feed answer's, with idle and off-hook slots as assigned below.
					decline.behaviorOffHook = buttonList.get(i).getBehavior();

				} else if(buttonType.equals("text")){
					decline.behaviorIdle = buttonList.get(i).getBehavior();

				} else if(buttonType.equals("dialpad")){
					answer.behaviorOffHook = buttonList.get(i).getBehavior();

				} else if(buttonType.equals("call")){
					answer.behaviorIdle = buttonList.get(i).getBehavior();

				} else if(buttonType.equals("sliderDot")){

					// The same drawable resource goes to both answer and decline points. Failures
					// here are swallowed without any trace.
					try{
						//Slider dot
						String externalPackage = buttonList.get(i).getPackage();
						// Reassigns res again, exactly as in the callerField branch.
						res = context.getPackageManager().getResourcesForApplication(buttonList.get(i).getPackage());
						int resourceId = res.getIdentifier(globalResourceTag+"dot", "drawable", externalPackage);
						answer.point.setBackgroundDrawable(res.getDrawable(resourceId)); 
						decline.point.setBackgroundDrawable(res.getDrawable(resourceId)); 

					}catch(Exception e){} 	

				} else if(buttonType.equals("slider")){

					// The slider backgrounds of both buttons come from the prefixed "slider"
					// drawable in the row package.
					try{
						//Slider
						String externalPackage = buttonList.get(i).getPackage();
						res = context.getPackageManager().getResourcesForApplication(buttonList.get(i).getPackage());
						int resourceId = res.getIdentifier(globalResourceTag+"slider", "drawable", externalPackage);
						answer.slider.setBackgroundDrawable(res.getDrawable(resourceId)); 
						decline.slider.setBackgroundDrawable(res.getDrawable(resourceId)); 
					}catch(Exception e){ e.printStackTrace();} 	
				}
			}
		}

		// Returns 0 once any rows were found, even if every per-row step failed inside its own
		// try.
		return 0;
	}//loadStyle
	
	/**
	 * Gets the calling screen status bar height for the system.
	 * 
	 * @param res The Resources object used for obtaining the status bar height
	 * @return The integer value of the status bar height
	 */
	public static int getStatusBarHeight(Resources res) {
		int result = 0;
		// Looks up the framework's own dimension by name in the "android" package instead of using
		// a fixed constant.
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		// A missing resource gives identifier 0, so the result stays 0. Otherwise it is the
		// dimension in whole pixels, for example 24dp at density 2.0 giving 48.
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

}//End of ThemesHelper
