/*
 * Static helpers that write ButtonTemp rows in buttonsTemp through a DAO supplied by the caller.
 * They reuse CallerViewHelper's column names and behavior codes. insertButton copies each argument
 * onto a new row. setNoSlider changes a slider button's behavior to click.
 */
package com.cyvalor.screencaller.data;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;

public class CallerViewTempHelper {
	/**
	 * Returns the count of rows inserted (1 on success), widened to long, not the generated id.
	 */
	public static long insertButton(int posTop, int posBot, int posRig, int posLef, String styleName,
			String styleApk, String buttonType, int visible, String isChosen, String font, int fontSize, int textColor, String imageName, int behavior,
			RuntimeExceptionDao<ButtonTemp, Integer> buttonDao) {
		ButtonTemp button = new ButtonTemp();
		button.setTop(posTop);
		button.setBottom(posBot);
		button.setRight(posRig);
		button.setLeft(posLef);
		button.setStyleName(styleName);
		button.setPackage(styleApk);
		button.setImageName(imageName);
		button.setButtonType(buttonType);
		button.setVisible(visible);
		button.setIsChosen(isChosen);
		button.setFont(font);
		button.setFontSize(fontSize);
		button.setTextColor(textColor);
		button.setBehavior(behavior);
		
		return buttonDao.create(button);
	}
	
	/**
	 * Turns the matching slider button into a click one; false when there is no such slider.
	 */
	public static boolean setNoSlider(String styleName, String buttonType, RuntimeExceptionDao<ButtonTemp, Integer> buttonTempDao) throws SQLException {
		// All three conditions must match. Only the first matching row is changed, so any other
		// slider rows with the same style and type stay as they are.
		ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where().eq(CallerViewHelper.STYLE_NAME, styleName).and().eq(CallerViewHelper.BUTTON_TYPE, buttonType).and().eq(CallerViewHelper.BEHAVIOR, CallerViewHelper.BEHOVIOR_SLIDER).prepare());
		if (button == null) return false;
		button.setBehavior(CallerViewHelper.BEHOVIOR_CLICK);
		// True only when the update touched at least one row.
		return buttonTempDao.update(button) > 0;
	}
	
}
