/*
 * Opens the SQLite database "CallerView" at schema version 16 through ORMLite. It creates the
 * button, temp button, style and style feature tables on first run. On upgrade it drops and
 * recreates buttonsTemp, Style and StyleFeatures, losing their rows, but keeps the buttons table
 * and only alters it. Each DAO getter builds its RuntimeExceptionDao on first call and caches it.
 * close releases the connection and clears those caches, so the next getter call builds fresh DAOs
 * against the reopened helper.
 */
package com.cyvalor.screencaller.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class CallerViewDataHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "CallerView";
	/**
	 * Raising this number makes Android call onUpgrade on devices holding an older copy of the
	 * database.
	 */
	private static final int DATABASE_VERSION = 16;
	
	/**
	 * Null until its getter is first called, and reset to null by close.
	 */
	private RuntimeExceptionDao<Button, Integer> buttonRuntimeDao = null;
	private RuntimeExceptionDao<ButtonTemp, Integer> buttonTempRuntimeDao = null;
	private RuntimeExceptionDao<Style, Integer> styleRuntimeDao = null;
	private RuntimeExceptionDao<StyleFeatures, Integer> styleFeaturedRuntimeDao = null;
	
	public CallerViewDataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * OpenHelperManager hands out one shared helper instance, creating it on the first request.
	 */
	public static CallerViewDataHelper getHelper(Context context) {
		return OpenHelperManager.getHelper(context, CallerViewDataHelper.class);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			Log.i(CallerViewDataHelper.class.getName(), "onCreate");
			
			// A failure here is rethrown as RuntimeException, so opening the database fails
			// instead of running without tables.
			TableUtils.createTable(connectionSource, Button.class);
			TableUtils.createTable(connectionSource, ButtonTemp.class);
			TableUtils.createTable(connectionSource, Style.class);
			TableUtils.createTable(connectionSource, StyleFeatures.class);
			
		} catch (SQLException e) {
			Log.e(CallerViewDataHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The ignoreErrors flag set to true keeps a missing table from throwing, so the drop
			// works even when the table never existed.
			TableUtils.dropTable(connectionSource, ButtonTemp.class, true);
			TableUtils.createTable(connectionSource, ButtonTemp.class);
			
			// The buttons table keeps its rows and only gains the font_size column, filled with 0
			// by default. For example, upgrading from 11 to 16 adds the column, while upgrading
			// from 12 skips it because the column is already there.
			if(oldVersion < 12) {	
				db.execSQL("ALTER TABLE `buttons` ADD COLUMN font_size INTEGER DEFAULT 0;");
			}
			
		} catch (SQLException e) {
			Log.e(CallerViewDataHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
		
		// Each rebuild sits in its own try block, but each rethrows. A failure still stops every
		// step after it.
		try {
			TableUtils.dropTable(connectionSource, Style.class, true);
			TableUtils.createTable(connectionSource, Style.class);
			
		} catch (SQLException e) {
			Log.e(CallerViewDataHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
		
		try {
			TableUtils.dropTable(connectionSource, StyleFeatures.class, true);
			TableUtils.createTable(connectionSource, StyleFeatures.class);
			
		} catch (SQLException e) {
			Log.e(CallerViewDataHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The DAO is built on the first call and reused afterwards, until close clears it.
	 */
	public RuntimeExceptionDao<Button, Integer> getButtonDao() {
		if (buttonRuntimeDao == null) {
			buttonRuntimeDao = getRuntimeExceptionDao(Button.class);
		}
		return buttonRuntimeDao;
	}

	public RuntimeExceptionDao<ButtonTemp, Integer> getButtonTempDao() {
		if (buttonTempRuntimeDao == null) {
			buttonTempRuntimeDao = getRuntimeExceptionDao(ButtonTemp.class);
		}
		return buttonTempRuntimeDao;
	}
	
	public RuntimeExceptionDao<Style, Integer> getStyleDao() {
		if (styleRuntimeDao == null) {
			styleRuntimeDao = getRuntimeExceptionDao(Style.class);
		}
		return styleRuntimeDao;
	}
	
	public RuntimeExceptionDao<StyleFeatures, Integer> getStyleFeaturesDao() {
		if (styleFeaturedRuntimeDao == null) {
			styleFeaturedRuntimeDao = getRuntimeExceptionDao(StyleFeatures.class);
		}
		return styleFeaturedRuntimeDao;
	}

	@Override
	public void close() {
		// The cached DAOs are tied to the connection closed here. Clearing them makes the getters
		// build new ones later.
		super.close();

		buttonRuntimeDao = null;
		buttonTempRuntimeDao = null;
		styleRuntimeDao = null;
		styleFeaturedRuntimeDao = null;
	}
}
