/*
 * Static helpers over the buttons table (the Button entity), plus string and int constants shared
 * with the temp helper. The constants cover column names, behavior codes, button and resource
 * names. The chosen style is stored as text "true"/"false" in is_chosen on every row of that
 * style. setStyleChosen marks it, and the chosen style and package getters read the first marked
 * row, falling back to fixed defaults. Styles are tracked per package: isPackageInstalled counts a
 * package's rows and deleteStyleUsingPackage removes them. The getters obtain their DAO from
 * CallerViewDataHelper.getHelper, while the other methods take a DAO from the caller.
 */
package com.cyvalor.screencaller.data;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedDelete;

import java.sql.SQLException;
import java.util.List;

public class CallerViewHelper {
	/**
	 * These must match the columnName values on the entities, because the query builders below
	 * filter by them.
	 */
	public static final String _ID = "_id";
	public static final String TOP = "top";
	public static final String BOTTOM = "bottom";
	public static final String RIGHT = "right";
	public static final String LEFT = "left";
	public static final String STYLE_NAME = "style_name";
	public static final String PACKAGE = "package";
	public static final String BUTTON_TYPE = "button_type";
	public static final String IMAGE_NAME = "image_name";
	public static final String IS_CHOSEN = "is_chosen";
	public static final String USER_MADE = "user_made";
	public static final String VISIBLE = "visible";
	public static final String BEHAVIOR = "behavior";
	public static final String FONT = "font";
	public static final String TEXT_COLOR = "text_color";
	public static final String FONT_SIZE = "font_size";
	public static final String LOGO_ID = "logo_id";
	public static final String RESOURCE_ID = "resource_id";
	public static final String RESOURCE_ON_ID = "resource_on_id";
	public static final String RESOURCE_OFF_ID = "resource_off_id";
	
	/**
	 * Codes stored in the behavior column. CallerViewTempHelper.setNoSlider changes 2 (slider) to
	 * 0 (click).
	 */
	public static final int BEHOVIOR_CLICK = 0;
	public static final int BEHOVIOR_LONG = 1;
	public static final int BEHOVIOR_SLIDER = 2;
	
	// Button names
	public static final String ANSWER = "answer";
	public static final String CALL = "call";
	public static final String DECLINE = "decline";
	public static final String END_CALL = "endCall";
	public static final String DIALPAD = "dialpad";
	public static final String SPEAKER = "speaker";
	public static final String MUTE = "mute";
	public static final String SLIDER = "slider";
	public static final String SLIDER_DOT = "sliderDot";
	public static final String LOGO = "logo";
	public static final String CALLER_FIELD_NUMBER = "callerFieldNumber";
	public static final String CALLER_FIELD = "callerField";
	public static final String BACKGROUND_CONTACT = "background_contact";
	
	public static final String ICS_CALL = "ics_call";
	public static final String ICS_ANSWER = "ics_answer";
	public static final String ICS_BACKGROUND = "ics_background";
	public static final String ICS_END_CALL = "ics_end_call";
	public static final String ICS_ANIMATION = "ics_animation";
	public static final String ICS_TOUCH_BUTTON = "ics_touch_button";
	public static final String ICS_DECLINE = "ics_decline";
	public static final String ICS_TEXT = "ics_text";
	public static final String ICS_DIALPAD = "ics_dialpad";
	public static final String UNKNOWN_CALLER = "unknownCaller";
	public static final String DEFAULT_CALLER = "defaultCaller";
	
	public static final String CALLER_NAME_SHADOW_COLOR = "caller_name_shadow_color";
	public static final String CALLER_NUMBER_SHADOW_COLOR = "caller_number_shadow_color";
	public static final String CALLER_NAME_SHADOW_RADIUS = "caller_name_shadow_radius";
	public static final String CALLER_NUMBER_SHADOW_RADIUS = "caller_number_shadow_radius";
	public static final String CALLER_NAME_SHADOW_DX = "caller_name_shadow_dx";
	public static final String CALLER_NAME_SHADOW_DY = "caller_name_shadow_dy";
	public static final String CALLER_NUMBER_SHADOW_DX = "caller_number_shadow_dx";
	public static final String CALLER_NUMBER_SHADOW_DY = "caller_number_shadow_dy";
	
	// Resource types
	public static final String DRAWABLE = "drawable";
	public static final String STRING = "string";
	public static final String TEXT = "text";
	public static final String COLOR = "color";
	public static final String DIMEN = "dimen";
	
	/**
	 * Builds a Button with an empty image name and font, text color 0, is_chosen "false" and click
	 * behavior, then saves it.
	 */
	public static int insertButton(int posTop, int posBot, int posRig, int posLef, String styleName, String styleApk, String buttonType, int visible, String userMade, RuntimeExceptionDao<Button, Integer> buttonDao) {
		Button button = new Button();
		button.setTop(posTop);
		button.setBottom(posBot);
		button.setRight(posRig);
		button.setLeft(posLef);
		button.setStyleName(styleName);
		button.setPackageName(styleApk);
		button.setImageName("");
		button.setButtonType(buttonType);
		button.setVisible(visible);
		button.setIsChosen("false");
		button.setUserMade(userMade);
		button.setFont("");
		button.setTextColor(0);
		button.setBehavior(BEHOVIOR_CLICK);

		// create returns the number of rows inserted (1 on success), not the new id. The generated
		// id is set on the button object.
		return buttonDao.create(button);
	}
	
	/**
	 * Returns the style of the first row marked chosen. If no row is marked, or its style name is
	 * null or empty, it returns "Minimalistic".
	 */
	public static String getChosenStyleName(Context mContext) throws SQLException {
		RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(mContext).getButtonDao();
		Button button = buttonDao.queryForFirst(buttonDao.queryBuilder().where().eq(IS_CHOSEN, "true").prepare());
		String styleName = "Minimalistic";
		if (button != null && !TextUtils.isEmpty(button.getStyleName())) {
			styleName = button.getStyleName();
		}
		return styleName;
	}
	
	/**
	 * Same lookup as getChosenStyleName, but it returns the package and falls back to the app's
	 * own package name.
	 */
	public static String getChoosenPackageName(Context mContext) throws SQLException {
		RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper
				.getHelper(mContext).getButtonDao();
		Button button = buttonDao.queryForFirst(buttonDao.queryBuilder()
				.where().eq(IS_CHOSEN, "true").prepare());
		String packageName = "com.cyvalor.screencaller";
		if (button != null && !TextUtils.isEmpty(button.getPackageName())) {
			packageName = button.getPackageName();
		}
		return packageName;
	}
	
	/**
	 * Looks up the first row of the named style, whatever its chosen flag. It returns that row's
	 * package, or the app package when no row matches or the package is empty.
	 */
	public static String getOnePackageName(String styleName, Context mContext) throws SQLException {
		RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper
				.getHelper(mContext).getButtonDao();
		Button button = buttonDao.queryForFirst(buttonDao.queryBuilder()
				.where().eq(STYLE_NAME, styleName).prepare());
		String packageName = "com.cyvalor.screencaller";
		if (button != null && !TextUtils.isEmpty(button.getPackageName())) {
			packageName = button.getPackageName();
		}
		return packageName;
	}
	
	/**
	 * Two raw statements, in this order: clear every row, then mark the rows of one style.
	 * Reversing them would wipe the new mark. For example, with style A chosen and B requested,
	 * the first statement leaves all rows "false" and the second sets B's rows to "true". They do
	 * not run in one transaction, so between them no style is marked.
	 */
	public static void setStyleChosen(String styleName,
			RuntimeExceptionDao<Button, Integer> buttonDao) {
		buttonDao.updateRaw("UPDATE `buttons` SET is_chosen = 'false';");
		buttonDao.updateRaw("UPDATE `buttons` SET is_chosen = 'true' WHERE style_name = ?;",
				styleName);
	}
	
	/**
	 * A count query restricted to the package. Any matching row counts as installed.
	 */
	public static boolean isPackageInstalled(String pakage, RuntimeExceptionDao<Button, Integer> buttonDao) throws SQLException {
		return buttonDao.countOf(buttonDao.queryBuilder().setCountOf(true).where().eq(PACKAGE, pakage).prepare()) > 0;
	}
	
	/**
	 * Removes every row of the package and returns how many were deleted. where().prepare() is
	 * typed as a query, so the cast passes it to the delete overload.
	 */
	public static int deleteStyleUsingPackage(String pakage, RuntimeExceptionDao<Button, Integer> buttonDao) throws SQLException {
		return buttonDao.delete((PreparedDelete<Button>) buttonDao.deleteBuilder().where().eq(PACKAGE, pakage).prepare());
	}
	/**
	 * Loads every row of the old style name and saves each one again with the new name. If no rows
	 * match, nothing changes.
	 */
	public static void updateStyleName(String styleName, String toStyleName, RuntimeExceptionDao<Button, Integer> buttonDao) throws SQLException {
		List<Button> buttons = buttonDao.query(buttonDao.queryBuilder().where().eq(STYLE_NAME, styleName).prepare());
		if(buttons != null) {
			for (int i = 0; i < buttons.size(); i++) {
				buttons.get(i).setStyleName(toStyleName);
				buttonDao.update(buttons.get(i));
			}
		}
	}
}
