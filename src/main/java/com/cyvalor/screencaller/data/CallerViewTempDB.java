/*
 * Stores, in one SQLite table, the per-button layout rows of named caller-screen styles: each row
 * ties a style name and button type to its edge positions, visibility, behavior, resource ids,
 * font and text colour. Callers must call open() before any other method, because every query and
 * update goes through the db handle that open() sets. A style is "chosen" when its rows hold the
 * text 'true' in is_chosen, and many readers filter on that flag. Rows whose user_made is 'true'
 * are the editable copies; lookups of available looks read rows marked 'false'. Every
 * caller-supplied value goes into the WHERE strings through escape().
 */
package com.cyvalor.screencaller.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import java.util.ArrayList;

public class CallerViewTempDB{

	private static final String DATABASE_NAME = "CallerViewTemp";
	private static final String DATABASE_TABLE = "buttonsTemp";
	private static final int DATABASE_VERSION = 1;

	public static final String _ID = "_id";
	public static final String STYLE_NAME = "style_name";

	public static final String TOP = "top";
	public static final String BOTTOM = "bottom";
	public static final String RIGHT = "right";
	public static final String LEFT = "left";
	public static final String IMAGE_NAME = "image_name";
	public static final String PACKAGE = "package";
	public static final String RESOURCE_ID = "resource_id";
	public static final String RESOURCE_ON_ID = "resource_on_id";
	public static final String RESOURCE_OFF_ID = "resource_off_id";
	public static final String LOGO_ID = "logo_id";
	public static final String BUTTON_TYPE = "button_type";
	public static final String BEHAVIOR = "behavior";
	public static final String VISIBLE = "visible";
	public static final String IS_CHOSEN = "is_chosen";
	public static final String USER_MADE = "user_made";
	public static final String FONT = "font";
	public static final String TEXT_COLOR = "text_color";

	/**
	 * Creates the database file and runs onCreate on the first call to getWritableDatabase() in
	 * open().
	 */
	private DatabaseHelper DBHelper;
	/**
	 * Stays null until open() runs, so any query made before then fails on a null handle.
	 */
	private SQLiteDatabase db;

	private final Context context;

	public CallerViewTempDB(Context ctx)
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper 
	{

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Prints and swallows any SQL error, so a failed create leaves no table and the failure
		 * only shows up on later queries.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(DATABASE_CREATE);
			} catch (SQLException e) {e.printStackTrace();}
		}

		/**
		 * Drops the table and every stored row, then rebuilds it; this runs only when
		 * DATABASE_VERSION is raised above the version on disk.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}    

	/**
	 * Flags such as is_chosen and user_made are text columns that hold the strings 'true' or
	 * 'false', so filters compare them as quoted strings. Resource id columns are text too, so the
	 * ints stored by insertButton are read back and matched as strings such as '123'.
	 */
	private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + " (" 
					+ _ID + " integer primary key autoincrement, "
					+ TOP + " integer, "
					+ BOTTOM + " integer, "
					+ RIGHT + " integer, "
					+ LEFT + " integer, "
					+ BEHAVIOR + " integer, "
					+ STYLE_NAME + " text, "
					+ PACKAGE + " text, "
					+ BUTTON_TYPE + " text, "
					+ RESOURCE_ID + " text, "
					+ RESOURCE_ON_ID + " text, "
					+ RESOURCE_OFF_ID + " text, "
					+ LOGO_ID + " text, "
					+ IMAGE_NAME + " text, "
					+ IS_CHOSEN + " text, "
					+ USER_MADE + " text, "
					+ FONT + " text, "
					+ TEXT_COLOR + " text, "
					+ VISIBLE + " integer);"
					;

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escape(String value)
	{
		// For example O'Neil becomes O''Neil, so the clause reads style_name = 'O''Neil'.
		// String.valueOf turns null into the four-letter text null, so a null argument matches
		// rows holding that text rather than SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}

	//---opens the database---
	public CallerViewTempDB open() throws SQLException
	{
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//---closes the database---    
	public void close() 
	{
		// Closes the helper's shared database, which also ends the db handle set by open().
		DBHelper.close();
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails. The int resource ids go into
	 * text columns, so SQLite keeps them as their decimal text.
	 */
	public long insertButton(int posTop, int posBot, int posRig, int posLef, int resourceId, int resourceOnId, int resourceOffId, 
			String styleName, String packageName, String buttonType, int visible, String userMade, String isChoosen, String font, String colorText, String image, int behavior) 
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(TOP, posTop);
		initialValues.put(BOTTOM, posBot);
		initialValues.put(RIGHT, posRig);
		initialValues.put(LEFT, posLef);
		initialValues.put(STYLE_NAME, styleName);
		initialValues.put(PACKAGE, packageName);
		initialValues.put(IMAGE_NAME, image);
		initialValues.put(RESOURCE_ID, resourceId);
		initialValues.put(RESOURCE_ON_ID, resourceOnId);
		initialValues.put(RESOURCE_OFF_ID, resourceOffId);
		initialValues.put(BUTTON_TYPE, buttonType);
		initialValues.put(VISIBLE, visible);
		initialValues.put(IS_CHOSEN, isChoosen);
		initialValues.put(USER_MADE, userMade);
		initialValues.put(FONT, font);
		// logo_id starts at 0 for every new row; updateLogo changes it later.
		initialValues.put(LOGO_ID, 0);
		initialValues.put(TEXT_COLOR, colorText);
		initialValues.put(BEHAVIOR, behavior);
		
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public Cursor getOneStyleForCallerScreen(String styleName)
	{
		// Returns one row per button of the style, with the columns the caller screen needs to lay
		// the buttons out.
		return db.query(DATABASE_TABLE, new String[] {
				TOP, BOTTOM, RIGHT, LEFT, PACKAGE, BEHAVIOR,
				RESOURCE_ID, BUTTON_TYPE, VISIBLE, FONT, TEXT_COLOR
		}, 
		STYLE_NAME + " = '" + escape(styleName) + "'", null, null, null, null);
	}
	
	/**
	 * Adds image, user_made, on/off resource ids and logo_id to the caller-screen columns, giving
	 * a fuller copy of each row of the style.
	 */
	public Cursor getOneStyleForBackup(String styleName)
	{
		return db.query(DATABASE_TABLE, new String[] {
				TOP, BOTTOM, RIGHT, LEFT, PACKAGE, IMAGE_NAME, USER_MADE, BEHAVIOR,
				RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID, BUTTON_TYPE, VISIBLE, FONT, TEXT_COLOR, LOGO_ID
		}, 
		STYLE_NAME + " = '" + escape(styleName) + "'", null, null, null, null);
	}

	public Cursor getChosenStyleForCallerScreen()
	{
		return db.query(DATABASE_TABLE, new String[] {
				TOP, BOTTOM, RIGHT, LEFT, PACKAGE, BEHAVIOR,
				RESOURCE_ID, BUTTON_TYPE, VISIBLE, FONT, TEXT_COLOR
		}, 
		IS_CHOSEN + " = 'true'", null, null, null, null);
	}

	public Cursor getOneStyle(String styleName)
	{
		return db.query(DATABASE_TABLE, new String[] {
				TOP, BOTTOM, RIGHT, LEFT, IMAGE_NAME, PACKAGE, BEHAVIOR,
				RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID, BUTTON_TYPE, VISIBLE, FONT, IS_CHOSEN, TEXT_COLOR, LOGO_ID
		}, 
		STYLE_NAME + " = '" + escape(styleName) + "'", null, null, null, null);
	}

	/**
	 * 8 is the value of View.GONE, so this lists the button types that the style hides entirely.
	 */
	public Cursor getInvisibleButtons(String styleName)
	{
		return db.query(DATABASE_TABLE, new String[] {
				BUTTON_TYPE
		}, 
		STYLE_NAME + " = '" + escape(styleName) + "' " + "AND "+ VISIBLE +" ='8'" 
		, null, null, null, null);
	}

	public Cursor getChosenStyle()
	{
		return db.query(DATABASE_TABLE, new String[] {
				TOP, BOTTOM, RIGHT, LEFT, PACKAGE, IMAGE_NAME,
				RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID, BEHAVIOR, BUTTON_TYPE, VISIBLE, FONT, TEXT_COLOR
		}, 
		IS_CHOSEN + " = 'true'", null, null, null, null);
	}

	public Cursor getButton(String button_type, String styleName)
	{ 
		return db.query(DATABASE_TABLE, new String[] {
				PACKAGE, BEHAVIOR, IMAGE_NAME, VISIBLE, RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID
		}, 
		BUTTON_TYPE + " ='" + escape(button_type) + "'"
				+ " AND " + STYLE_NAME + " ='" + escape(styleName) + "'", null, null, null, null);
	}
	
	public Cursor getChosenButton(String button_type)
	{ 
		return db.query(DATABASE_TABLE, new String[] {
				PACKAGE, BEHAVIOR, IMAGE_NAME, VISIBLE, RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID
		}, 
		IS_CHOSEN + " = " + "'true'" 
		+ " AND " + BUTTON_TYPE + " ='" + escape(button_type) + "'", null, null, null, null);
	}

	/**
	 * Groups by name and flag, so a style appears once per distinct is_chosen value; package,
	 * user_made and logo_id come from whichever row SQLite picks inside each group.
	 */
	public Cursor getStyleList()
	{
		return db.query(DATABASE_TABLE, new String[] {
				STYLE_NAME, PACKAGE, IS_CHOSEN, USER_MADE, LOGO_ID
		}, 
		null, null, STYLE_NAME + ", " + IS_CHOSEN, null, null);
	}

	/**
	 * Reads from whichever style is chosen, so the result is empty when no row has is_chosen =
	 * 'true'.
	 */
	public Cursor getChoosenButtonPosition(String buttonType) 
	{
		return db.query(DATABASE_TABLE, new String[] {
				TOP, BOTTOM, RIGHT, LEFT, BEHAVIOR
		}, 
		IS_CHOSEN + " = " + "'true'" 
		+ " AND "+ BUTTON_TYPE +" = '"+ escape(buttonType) +"'", null, null, null, null);
	}

	public Cursor getButtonPosition(String buttonType, String styleName) 
	{
		return db.query(DATABASE_TABLE, new String[] {
				TOP, BOTTOM, RIGHT, LEFT, BEHAVIOR
		}, 
		STYLE_NAME + " = '" + escape(styleName) + "'" 
		+ " AND "+ BUTTON_TYPE +" = '"+ escape(buttonType) +"'", null, null, null, null);
	}

	/**
	 * Grouping by name gives one row per chosen style name; the first group wins, and the fixed
	 * default name is kept when nothing is chosen.
	 */
	public String getChosenStyleName()
	{
		String styleName = "Minimalistic";
			
		Cursor c = db.query(DATABASE_TABLE, new String[] {
				STYLE_NAME
		}, 
		IS_CHOSEN + " = " + "'true'", null, STYLE_NAME, null, null);

		if (c != null && c.moveToFirst()) {
			styleName = c.getString(0);
		}
		c.close();
		return styleName;
	}
	
	/**
	 * Same pattern as getChosenStyleName, grouped by package; the fixed default package name is
	 * returned when no row is chosen.
	 */
	public String getChoosenPackageName()
	{
		String packageName = "com.cyvalor.screencaller";
			
		Cursor c = db.query(DATABASE_TABLE, new String[] {
				PACKAGE
		}, 
		IS_CHOSEN + " = " + "'true'", null, PACKAGE, null, null);

		if (c != null && c.moveToFirst()) {
			packageName = c.getString(0);
		}
		c.close();
		return packageName;
	}
	
	public String getOnePackageName(String styleName)
	{
		String packageName = "com.cyvalor.screencaller";
			
		Cursor c = db.query(DATABASE_TABLE, new String[] {
				PACKAGE
		}, 
		STYLE_NAME +" ='" + escape(styleName) + "'", 
		null, PACKAGE, null, null);

		if (c != null && c.moveToFirst()) {
			packageName = c.getString(0);
		}
		c.close();
		return packageName;
	}

	/**
	 * Returns the image name of the chosen style's 'unknownCaller' row, or an empty string when
	 * there is none.
	 */
	public String getChoosenUnknownFileName() {
		String filename = "";
		Cursor c = db.query(DATABASE_TABLE, new String[] {
				IMAGE_NAME
		}, 
		IS_CHOSEN + " = " + "'true'"
		+ " AND " + BUTTON_TYPE +" ='unknownCaller'", 
		null, STYLE_NAME, null, null);
		if (c != null && c.moveToFirst()) {
			filename = c.getString(0);
		}
		c.close();
		return filename;
	}

	/**
	 * Lists the looks available for one button type from rows whose user_made is 'false', with
	 * their resource ids and packages.
	 */
	public Cursor getButtonStyles(String buttonType) {
		return db.query(DATABASE_TABLE, new String[] {
				STYLE_NAME, RESOURCE_OFF_ID, RESOURCE_ON_ID, RESOURCE_ID, PACKAGE, LOGO_ID
		}, 
		BUTTON_TYPE + " ='" + escape(buttonType) + "'"
				+ " AND " + USER_MADE + " ='false'", null, null, null, null);
	}

	/**
	 * Changes only the user_made = 'true' row for that style and type, so rows marked 'false' are
	 * never rewritten here; returns false when no such row matched.
	 */
	public boolean updateButtonStyle(String stylename, String pack, String buttonType, String resId, String resOnId, String resOffId)
	{
		ContentValues args = new ContentValues();
		args.put(RESOURCE_OFF_ID, resOffId);
		args.put(RESOURCE_ON_ID, resOnId);
		args.put(RESOURCE_ID, resId);
		args.put(PACKAGE, pack);
		return db.update(DATABASE_TABLE, args, 
				BUTTON_TYPE + " ='" + escape(buttonType) + "'"
						+ " AND " + STYLE_NAME + " ='" + escape(stylename) + "'"
						+ " AND " + USER_MADE + " ='true'", null) > 0;
	}

	/**
	 * Grouping by style while filtering on one style and type leaves at most one group, so the
	 * loop inspects the behavior of a single row picked by SQLite.
	 */
	public boolean isSlider(String buttonType, String styleName) {
		boolean isSlider = false;
		Cursor c = db.query(DATABASE_TABLE, new String[] {
				BEHAVIOR
		}, 
		BUTTON_TYPE + " ='" + escape(buttonType) + "'"
				+ " AND " + STYLE_NAME + " ='" + escape(styleName) + "'", 
				null, STYLE_NAME, null, null);
		if(c != null){
			while(c.moveToNext()){
				if(c.getInt(0) == CallerViewHelper.BEHOVIOR_SLIDER)
					isSlider =  true;
			}	
		}
		c.close();
		return isSlider;
	}

	/**
	 * Compares against View.VISIBLE (0); a row saved as View.GONE (8) or any other value reads as
	 * not visible.
	 */
	public boolean isButtonVisible(String buttonType, String styleName) {
		boolean isVisible = false;
		Cursor c = db.query(DATABASE_TABLE, new String[] {
				VISIBLE
		}, 
		BUTTON_TYPE + " ='" + escape(buttonType) + "'"
				+ " AND " + STYLE_NAME + " ='" + escape(styleName) + "'", 
				null, STYLE_NAME, null, null);
		if(c != null){
			while(c.moveToNext()){
				if(c.getInt(0) == View.VISIBLE)
					isVisible =  true;
			}	
		}
		c.close();
		return isVisible;
	}

	public boolean updateButtonLook(int posTop, int posBot, int posRig, int posLef, String styleName, 
			String packageName, String buttonType, int visible) 
	{
		ContentValues args = new ContentValues();
		args.put(TOP, posTop);
		args.put(BOTTOM, posBot);
		args.put(RIGHT, posRig);
		args.put(LEFT, posLef);
		args.put(PACKAGE, packageName);
		args.put(VISIBLE, visible);
		return db.update(DATABASE_TABLE, args, BUTTON_TYPE + " ='" + escape(buttonType) + "'" 
						+ " AND " + STYLE_NAME +" ='" + escape(styleName) + "'", null) > 0;
	}
	
	/**
	 * column is used as the key as given, so it must name a real column of the table or the update
	 * fails with an SQL error instead of returning false.
	 */
	public boolean updateButtonField(String buttonType, String styleName, String column, String val) 
	{
		ContentValues args = new ContentValues();
		args.put(column, val);
		return db.update(DATABASE_TABLE, args, BUTTON_TYPE + " ='" + escape(buttonType) + "'" 
						+ " AND " + STYLE_NAME +" ='" + escape(styleName) + "'", null) > 0;
	}


	/**
	 * Clearing every row first keeps at most one style marked as chosen. The two updates run
	 * separately, so when styleName matches no row the table ends with no chosen style and the
	 * method returns false.
	 */
	public boolean setStyleChosen(String styleName) {
		ContentValues args1 = new ContentValues();
		args1.put(IS_CHOSEN, "false");
		db.update(DATABASE_TABLE, args1,  null, null);

		ContentValues args2 = new ContentValues();
		args2.put(IS_CHOSEN, "true");
		return db.update(DATABASE_TABLE, args2, STYLE_NAME+"='"+escape(styleName)+"'", null) > 0;	
	}


	/**
	 * Only checks whether any stored row refers to that package name; it looks at nothing outside
	 * this table.
	 */
	public boolean isPackageInstalled(String packageName) {
		boolean isInstaled = false;
		Cursor c = db.query(DATABASE_TABLE, new String[] {
				PACKAGE
		}, 
		PACKAGE + " = " + "'" + escape(packageName) + "'", null, PACKAGE, null, null);
		if (c != null && c.moveToFirst()) {
			isInstaled = true;
		}
		c.close();
		return isInstaled;
	}

	/**
	 * Returns the number of rows removed, so 0 means no style used the package.
	 */
	public int deleteStyleUsingPackage(String pack) 
	{
		return db.delete(DATABASE_TABLE, PACKAGE + " = " + "'" + escape(pack) + "'", null);
	}

	public boolean deleteStyle(String styleName) 
	{
		return db.delete(DATABASE_TABLE, STYLE_NAME + " = " + "'" + escape(styleName) + "'", null) > 0;
	}
	
	/**
	 * Zero positions, behavior 0 and visible 0 (View.VISIBLE) apply to every button row of the
	 * style, while resources, package and the chosen flag stay as they are.
	 */
	public boolean resetToDefault(String styleName) 
	{
		ContentValues args = new ContentValues();
		args.put(TOP, 0);
		args.put(BOTTOM, 0);
		args.put(RIGHT, 0);
		args.put(LEFT, 0);
		args.put(BEHAVIOR, 0);
		args.put(VISIBLE, 0);
		return db.update(DATABASE_TABLE, args, STYLE_NAME + " ='" + escape(styleName) + "'", null) > 0;
	}

	/**
	 * Like updateButtonStyle, this touches only the user_made = 'true' row of that style and type,
	 * and here it sets font and text colour as well.
	 */
	public boolean updateCallerFieldStyle(String styleName, String packName, String type, String resource, String font, String txtColor) {
		ContentValues args = new ContentValues();
		args.put(FONT, font);
		args.put(TEXT_COLOR, txtColor);
		args.put(RESOURCE_ID, resource);
		args.put(PACKAGE, packName);
		return db.update(DATABASE_TABLE, args, BUTTON_TYPE + " ='" + escape(type) + "'"
				+ " AND " + STYLE_NAME + " ='" + escape(styleName) + "'" 
				+ " AND " + USER_MADE + " ='true'", null) > 0;
	}

	public Cursor getCallerFieldStyles(String buttonType) {
		return db.query(DATABASE_TABLE, new String[] {
				STYLE_NAME, RESOURCE_OFF_ID, RESOURCE_ON_ID, RESOURCE_ID, PACKAGE, LOGO_ID, FONT, TEXT_COLOR
		}, 
		BUTTON_TYPE + " ='" + escape(buttonType) + "'"
				+ " AND " + USER_MADE + " ='false'", null, null, null, null);
	}

	/**
	 * Reads the font, colour and package of the style's 'callerField' row.
	 */
	public Cursor getCallerFieldStyle(String styleName) {
		return db.query(DATABASE_TABLE, new String[] {
				PACKAGE, FONT, TEXT_COLOR
		}, 
		STYLE_NAME + " ='" + escape(styleName) + "'" 
		+ " AND " + BUTTON_TYPE + " ='callerField'", null, null, null, null);
	}

	/**
	 * Sets the same logo id on every row of the style.
	 */
	public boolean updateLogo(String styleName, int logoId) {
		ContentValues args = new ContentValues();
		args.put(LOGO_ID, logoId);
		return db.update(DATABASE_TABLE, args, STYLE_NAME + " ='" + escape(styleName) + "'", null) > 0;
	}

	/**
	 * Removes every row marked user_made = 'true' from all styles and keeps the rest; returns true
	 * when at least one row went.
	 */
	public boolean clearDB() {
		return db.delete(DATABASE_TABLE, USER_MADE + " ='true'", null) > 0;
	}

	/**
	 * Only rows whose behavior is currently 2 change to 0, so calling this again, or on a row with
	 * another behavior, returns false.
	 */
	public boolean setNoSlider(String styleName, String type) {
		ContentValues args = new ContentValues();
		args.put(BEHAVIOR, 0);
		return db.update(DATABASE_TABLE, args, STYLE_NAME + " ='" + escape(styleName) + "'" 
						+ " AND " + BUTTON_TYPE + " ='" + escape(type) + "'"
						+ " AND " + BEHAVIOR + " ='2'", null) > 0;
	}

	public Cursor getMyStyleResourceId(String button_type) 
	{ 
		return db.query(DATABASE_TABLE, new String[] {
				RESOURCE_ID, RESOURCE_OFF_ID, RESOURCE_ON_ID
		}, 
		 	USER_MADE + " ='true'" 
		 			+ " AND "+ BUTTON_TYPE +" ='"+ escape(button_type) +"'", null, null, null, null);
	}

	/**
	 * resourceArray must hold at least three entries, read in the order resource_id,
	 * resource_off_id, resource_on_id; fewer entries throw IndexOutOfBoundsException. Because the
	 * resource columns hold text, the strings must match the stored decimal text exactly.
	 */
	public Cursor getMyStylePackageName(ArrayList<String> resourceArray, String button_type) {
		return db.query(DATABASE_TABLE, new String[] {
				PACKAGE, STYLE_NAME
		}, 
		USER_MADE + " ='false'"
		 	+ " AND "+ BUTTON_TYPE +" ='"+ escape(button_type) +"'"
		 	+ " AND "+ RESOURCE_ID +" ='"+ escape(resourceArray.get(0)) +"'"
		 	+ " AND "+ RESOURCE_OFF_ID +" ='"+ escape(resourceArray.get(1)) +"'"
		 	+ " AND "+ RESOURCE_ON_ID +" ='"+ escape(resourceArray.get(2)) +"'", null, null, null, null);
	}

	/**
	 * Renames every row of the style at once, and its chosen flag carries over; if newStyleName
	 * already exists, the two styles' rows merge under one name.
	 */
	public boolean updateStyleName(String oldStyleName, String newStyleName)
	{
		ContentValues args = new ContentValues();
		args.put(STYLE_NAME, newStyleName);
		return db.update(DATABASE_TABLE, args, 
				STYLE_NAME + " ='" + escape(oldStyleName) + "'", null) > 0;
	}

}
