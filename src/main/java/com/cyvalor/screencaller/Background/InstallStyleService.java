/*
 * Worker that takes a style package name plus a screen width and height from each intent. If the
 * buttons table has no rows for that package, it loads the package's resources and inserts one row
 * for each visual element: call buttons, caller field, caller images, toggle buttons, dialpad keys
 * and slider. Positions for the placed buttons come from getDimension, which combines the
 * package's edge dimens with the drawable size and turns them into top and left offsets against
 * the screen size held in the fields for the current intent. The style name read first is the key
 * that the later field and logo updates use.
 */
package com.cyvalor.screencaller.Background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.R;

import java.sql.SQLException;

/**
 * Reads button drawables and dimensions from an installed style package and stores them in
 * the buttons table, skipping packages already recorded.
 */
public class InstallStyleService extends IntentService {
	/**
	 * Set from each intent before getDimension reads them. IntentService handles intents one at a
	 * time on its worker thread, so they are not overwritten in the middle of an install.
	 */
	int width, heigth;	
	String packageName;
	
	public static final String PACKAGE_NAME = "package_name";
	public static final String WIDTH = "width";
	public static final String HEIGTH = "heigth";
	
	public InstallStyleService() {
		super("InstallStyleService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ButtonTable db = new ButtonTable(this);		
		
		/**
		 * Get data from intent
		 */
		width = intent.getIntExtra(WIDTH, 480);
		heigth = intent.getIntExtra(HEIGTH, 800);
		packageName = intent.getStringExtra(PACKAGE_NAME);
		
		db.open();
		/**
		 * Check if application with that name is already installed
		 */
		if(!db.isPackageInstalled(packageName)){
			// getResourcesForApplication throws NameNotFoundException when the package is not
			// installed; in that case nothing is stored and control goes to the catch.
			try {
				/**
				 * Get resources for that apk
				 */
				Resources res = 
						getPackageManager().getResourcesForApplication(packageName);
				/**
				 * Get string resource to get style name
				 */				
				int nameId = res.getIdentifier("style_name", "string", packageName);
				// Throws if the package has no style_name string (it is no style); that is caught
				// below before any row is stored.
				String styleName = res.getString(nameId);
				/**
				 * Now lets get all Images resource from this apk and save
				 * those values to db
				 */					
				int onID= 0;				
				// getIdentifier returns 0 for a missing name, so a style that lacks a drawable
				// still gets its row, with a zero id.
				int offID = 0;
				int imageID = 0;
				String buttonName = "";
				
				/**
				 * First lets generate answer button
				 */
				buttonName = "answer";
				imageID = res.getIdentifier("answer", "drawable", packageName);
				offID = res.getIdentifier("answer_off", "drawable", packageName);
				// The top argument comes from getDimension(true) and the left from
				// getDimension(false). Bottom and right stay 0 because getDimension already
				// converts bottom and right offsets into top and left ones.
				db.insertButtonLook(
						getDimension(buttonName, imageID, true), 
						0, 0, 
						getDimension(buttonName, imageID, false), 
						imageID, 0, offID, 
						styleName, packageName, buttonName, 0, "false");
				/**
				 * Now dialpad button
				 */
				buttonName = "dialpad";
				offID = res.getIdentifier("dialpad_off", "drawable", packageName);
				imageID = res.getIdentifier("dialpad", "drawable", packageName);
				db.insertButtonLook(
						getDimension(buttonName, imageID, true), 
						0, 0, 
						getDimension(buttonName, imageID, false), 
						imageID, 0, offID, 
						styleName, packageName, buttonName, 0, "false");
				/**
				 * Call button
				 */
				buttonName = "call";
				offID = res.getIdentifier("call_off", "drawable", packageName);
				imageID = res.getIdentifier("call", "drawable", packageName);
				db.insertButtonLook(
						getDimension(buttonName, imageID, true), 
						0, 0,
						getDimension(buttonName, imageID, false), 
						imageID, 0, offID, 
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * decline Button
				 */
				buttonName = "decline";
				offID = res.getIdentifier("decline_off", "drawable", packageName);
				imageID = res.getIdentifier("decline", "drawable", packageName);
				db.insertButtonLook(
						getDimension(buttonName, imageID, true), 
						0, 0,
						getDimension(buttonName, imageID, false), 
						imageID, 0, offID, 
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Text button
				 */
				buttonName = "text";
				offID = res.getIdentifier("text_off", "drawable", packageName);
				imageID = res.getIdentifier("text", "drawable", packageName);
				db.insertButtonLook(
						getDimension(buttonName, imageID, true), 
						0, 0,
						getDimension(buttonName, imageID, false), 
						imageID, 0, offID, 
						styleName, packageName, buttonName, 0, "false");
				/**
				 * End Call button
				 */
				buttonName = "endCall";				
				offID = res.getIdentifier("end_call_off", "drawable", packageName);
				imageID = res.getIdentifier("end_call", "drawable", packageName);
				// Dimens are looked up under "end_call", the resource naming, while the row's type
				// is "endCall".
				db.insertButtonLook(
						getDimension("end_call", imageID, true), 
						0, 0,
						getDimension("end_call", imageID, false), 
						imageID, 0, offID, 
						styleName, packageName, buttonName, 0, "false");
				
				/**
				 * Callerfield image
				 */
				buttonName = "callerField";
				imageID = res.getIdentifier("background_contact", "drawable", packageName);
				// Passing id 0 makes getDimension size the field from this app's own
				// caller_filed_heigth dimen instead of from a drawable. The left offset is fixed
				// at 0.
				db.insertButtonLook(
						getDimension("caller_field", 0, true), 
						0, 0,
						0, 
						imageID, 0, 0, 
						styleName, packageName, buttonName, 0, "false");
				
				/**
				 * Caller field texts
				 */
				nameId = res.getIdentifier("caller_field_font", "string", packageName);
				// These updates must follow the callerField insert, because an UPDATE only changes
				// rows that already exist.
				int colorId = res.getIdentifier("caller_field_text_color", "color", packageName);
				
				// The font is optional: without one the row keeps its empty font.
				if (nameId != 0) db.updateButtonField("callerField", styleName, "font", res.getString(nameId));
				// Stores the resource id as text, not the resolved color; it is "0" when the style
				// defines no such color.
				db.updateButtonField("callerField", styleName, "text_color", colorId+"");
				
				/**
				 * Default image
				 */
				buttonName = "defaultCaller";
				imageID = res.getIdentifier("default_caller", "drawable", packageName);
				db.insertButtonLook(
						0, 
						0, 0,
						0, 
						imageID, 0, 0, 
						styleName, packageName, buttonName, 0, "false");
				
				/**
				 * Unknown caller image
				 */
				buttonName = "unknownCaller";
				imageID = res.getIdentifier("unknown_caller", "drawable", packageName);
				db.insertButtonLook(
						0, 
						0, 0,
						0, 
						imageID, 0, 0, 
						styleName, packageName, buttonName, 0, "false");
				/**
				 * Mute button
				 */
				buttonName = "mute";
				onID = res.getIdentifier("mute_on", "drawable", packageName);
				offID = res.getIdentifier("mute_off", "drawable", packageName);
				// Toggle buttons are measured and placed using their off drawable. Their main
				// image id is 0, and the on and off ids carry the looks.
				db.insertButtonLook(
						getDimension(buttonName, offID, true), 
						0, 0,
						getDimension(buttonName, offID, false), 
						0, onID, offID, 
						styleName, packageName, buttonName, 0, "false");
				/**
				 * Speaker button
				 */
				buttonName = "speaker";
				onID = res.getIdentifier("speaker_on", "drawable", packageName);
				offID = res.getIdentifier("speaker_off", "drawable", packageName);
				db.insertButtonLook(
						getDimension(buttonName, offID, true), 
						0, 0,
						getDimension(buttonName, offID, false), 
						0, onID, offID, 
						styleName, packageName, buttonName, 0, "false");
				
				/**
				 * Dialpads object
				 */					
				/**
				 * Dialpad 0
				 */
				buttonName = "dialpad0";
				imageID = res.getIdentifier("dialpad_00", "drawable", packageName);
				// Dialpad keys and slider parts are stored with all four offsets 0, since no
				// dimens are read for them.
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 1
				 */
				buttonName = "dialpad1";
				imageID = res.getIdentifier("dialpad_01", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 2
				 */
				buttonName = "dialpad2";
				imageID = res.getIdentifier("dialpad_02", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 3
				 */
				buttonName = "dialpad3";
				imageID = res.getIdentifier("dialpad_03", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 4
				 */
				buttonName = "dialpad4";
				imageID = res.getIdentifier("dialpad_04", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 5
				 */
				buttonName = "dialpad5";
				imageID = res.getIdentifier("dialpad_05", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 6
				 */
				buttonName = "dialpad6";
				imageID = res.getIdentifier("dialpad_06", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 7
				 */
				buttonName = "dialpad7";
				imageID = res.getIdentifier("dialpad_07", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 8
				 */
				buttonName = "dialpad8";
				imageID = res.getIdentifier("dialpad_08", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad 9
				 */
				buttonName = "dialpad9";
				imageID = res.getIdentifier("dialpad_09", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad Star
				 */
				buttonName = "dialpadStar";
				imageID = res.getIdentifier("dialpad_star", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");	
				/**
				 * Dialpad Hide
				 */
				buttonName = "dialpadHide";
				imageID = res.getIdentifier("dialpad_hide", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");
				/**
				 * Dialpad Hash
				 */
				buttonName = "dialpadHash";
				imageID = res.getIdentifier("dialpad_hash", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");
				
				/**
				 * Slider
				 */
				buttonName = "sliderDot";
				imageID = res.getIdentifier("slider_dot", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");
				
				/**
				 * Slider back
				 */
				buttonName = "slider";
				imageID = res.getIdentifier("slider", "drawable", packageName);
				db.insertButtonLook(
						0,0,0,0, 
						imageID, 0, 0,
						styleName, packageName, buttonName, 0, "false");
				
				/**
				 * Logo
				 */
				imageID = res.getIdentifier("logo", "drawable", packageName);
				// Sets the logo on every row of this style, so it has to come after all the
				// inserts above.
				db.updateLogo(styleName, imageID);
				
			} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {				
				e.printStackTrace();
			}
		}
		
		// The database is closed even after NameNotFoundException or a missing style name because
		// those exceptions are caught inside.
		db.close();		
	}
	
	/**
	 * Returns a top offset (top true) or a left offset (top false) in pixels for imageName. It
	 * reads imageName_top or _left from the style package and falls back to _bottom or _right.
	 * Bottom and right values are converted against the screen size from the intent. Returns -1 on
	 * any failure, and that value is stored as is.
	 */
	private int getDimension(String imageName, int id, boolean top){
		try{
			Resources res = 
					getPackageManager().getResourcesForApplication(packageName);
			
			int height;
			int width;
			
			// With id 0, both height and width come from this app's caller_filed_heigth dimen, so
			// the element is treated as a square of that size.
			if(id != 0){
				height = res.getDrawable(id).getIntrinsicHeight();
				width = res.getDrawable(id).getIntrinsicWidth();
			}else{
				height = (int) getResources().getDimension(R.dimen.caller_filed_heigth);
				width = (int) getResources().getDimension(R.dimen.caller_filed_heigth);
			}
			
			
			int dimensionId;
			String orientation;
			
			// getIdentifier returns 0 when the resource is missing, so fall back to the opposite edge
			if(top){
				dimensionId = res.getIdentifier(imageName+"_top", "dimen", packageName);
				orientation = "top";
				if(dimensionId == 0){
					dimensionId = res.getIdentifier(imageName+"_bottom", "dimen", packageName);
					orientation = "bottom";
				}				
			}else{
				dimensionId = res.getIdentifier(imageName+"_left", "dimen", packageName);
				orientation = "left";
				if(dimensionId == 0){
					dimensionId = res.getIdentifier(imageName+"_right", "dimen", packageName);
					orientation = "right";
				}				
				
			}
			
			// If neither dimen exists, dimensionId is 0 and getDimension throws
			// Resources.NotFoundException, which the catch turns into -1.
			float dim = res.getDimension(dimensionId);
			
			// Example: bottom with screen heigth 800, drawable height 120 and dim 30 gives
			// 800-120-30 = 650. Right with screen width 480, drawable width 100 and dim 20 gives
			// 480-100-20 = 360. this.width is needed because the local width shadows the field.
			if(orientation.equals("top"))
				return (int)dim;
			else if(orientation.equals("bottom"))
				return heigth-height-(int)dim;
			else if(orientation.equals("left"))
				return (int)dim;
			else if(orientation.equals("right"))
				return this.width-width-(int)dim;
			
		}catch(Exception e){
			return -1;
		}
		
		// Reached only if orientation matches none of the four cases, which the assignments above
		// never allow; it satisfies the compiler.
		return -1;
	}

	/**
	 * The buttons table through the OrmLite helper, in the calls this service makes (the older
	 * CallerViewDB opens the same file at an older version). The drawable ids are not stored: the
	 * call screens look drawables up by name.
	 */
	private static class ButtonTable {
		/**
		 * OrmLite's RuntimeExceptionDao rethrows SQL errors unchecked, so the update methods below
		 * declare no checked exceptions.
		 */
		private final RuntimeExceptionDao<Button, Integer> dao;

		ButtonTable(Context context) {
			dao = CallerViewDataHelper.getHelper(context).getButtonDao();
		}

		/**
		 * open and close do nothing, so the calls in onHandleIntent only mark where the table is
		 * in use.
		 */
		void open() {
		}

		void close() {
		}

		boolean isPackageInstalled(String packageName) {
			try {
				return CallerViewHelper.isPackageInstalled(packageName, dao);
			} catch (SQLException e) {
				return false;
			}
		}

		void insertButtonLook(int top, int bottom, int right, int left, int resourceId, int resourceOnId, int resourceOffId,
				String styleName, String packageName, String buttonType, int visible, String userMade) {
			CallerViewHelper.insertButton(top, bottom, right, left, styleName, packageName, buttonType, visible, userMade, dao);
		}

		void updateButtonField(String buttonType, String styleName, String field, String value) {
			// field is spliced into the statement text, so only a column name may be passed; the
			// value and both keys are bound as parameters. Every row with that type and style name
			// is updated, whatever its package.
			dao.updateRaw("UPDATE `buttons` SET " + field + " = ? WHERE button_type = ? AND style_name = ?", value, buttonType, styleName);
		}

		void updateLogo(String styleName, int logoId) {
			// The logo id is bound as a string and set on every row that has the style name.
			dao.updateRaw("UPDATE `buttons` SET logo_id = ? WHERE style_name = ?", String.valueOf(logoId), styleName);
		}
	}
}
