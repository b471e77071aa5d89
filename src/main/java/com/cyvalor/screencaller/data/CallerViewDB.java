/*
 * Stores call-screen styles in one SQLite table, where each row describes one on-screen element of
 * one named style (its position, behaviour, visibility, resources, font and colour). A style is
 * the set of rows sharing a style name, and the active style is marked by writing the text "true"
 * into every one of its rows. The helper class creates or rebuilds the table, and open() must run
 * before any other method because every query goes through the handle it sets. Query methods hand
 * back raw cursors that the caller reads by column position and must close. The lookup methods
 * that return a single value close their cursors themselves.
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

public class CallerViewDB {

    private static final String DATABASE_NAME = "CallerView";
    private static final String DATABASE_TABLE = "buttons";
    /**
     * Raising this value makes onUpgrade drop and recreate the table on the next open, so all
     * stored styles are lost.
     */
    private static final int DATABASE_VERSION = 11;
    public static final String _ID = "_id";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String TOP = "top";
    public static final String BEHAVIOR = "behavior";
    public static final String PACKAGE = "package";
    public static final String STYLE_NAME = "style_name";
    public static final String BUTTON_TYPE = "button_type";
    public static final String RESOURCE_ID = "resource_id";
    public static final String RESOURCE_ON_ID = "resource_on_id";
    public static final String RESOURCE_OFF_ID = "resource_off_id";
    public static final String IMAGE_NAME = "image_name";
    public static final String LOGO_ID = "logo_id";
    public static final String IS_CHOSEN = "is_chosen";
    public static final String USER_MADE = "user_made";
    public static final String VISIBLE = "visible";
    public static final String FONT = "font";
    public static final String TEXT_COLOR = "text_color";
    /**
     * Values stored in the behavior column; insert paths default to 0 (click), and
     * isSlider/setNoSlider test for 2.
     */
    public static final int BEHOVIOR_CLICK = 0;
    public static final int BEHOVIOR_LONG = 1;
    public static final int BEHOVIOR_SLIDER = 2;
    /**
     * These hold the same strings as the unsuffixed constants below, so either set matches the
     * same button_type rows.
     */
    public final static String DECLINE_BUTTON = "decline";
    public final static String CALL_BUTTON = "call";
    public final static String ANWSER_BUTTON = "answer";
    public final static String ENDCALL_BUTTON = "endCall";
    public final static String DIALPAD_BUTTON = "dialpad";
    public final static String SPEAKER_BUTTON = "speaker";
    public final static String TEXT_BUTTON = "text";

    public final static String DECLINE = "decline";
    public final static String CALL = "call";
    public final static String ANSWER = "answer";
    public final static String END_CALL = "endCall";
    public final static String DIALPAD = "dialpad";
    public final static String SPEAKER = "speaker";
    public final static String MUTE = "mute";
    public final static String TEXT = "text";
    public final static String LOGO = "logo";
    public final static String SLIDER = "slider";
    public final static String DEFAULT_CALLER = "defaultCaller";
    public final static String UNKNOWN_CALLER = "unknownCaller";
    public final static String CALLER_FIELD = "callerField";
    public final static String SLIDER_DOT = "sliderDot";
    public final static String BACKGROUND_CONTACT = "background_contact";

    public final static String DRAWABLE = "drawable";

    private final Context context;
    /**
     * Created in the constructor, but no database file is opened until open() asks it for a
     * writable handle.
     */
    private DatabaseHelper DBHelper;
    /**
     * Null until open() runs, so calling any query or update before open() fails.
     */
    private SQLiteDatabase db;

    /**
     * No unique constraint covers style name plus button type, so nothing here prevents duplicate
     * rows for one element. is_chosen and user_made are text columns holding "true" or "false",
     * which is why the queries compare them with quoted literals.
     */
    private static final String DATABASE_CREATE = "create table "
            + DATABASE_TABLE + " ("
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
            + VISIBLE + " integer);";

    public CallerViewDB(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // If creation fails, the error is only printed, and later queries then run against a
            // missing table.
            try {
                db.execSQL(DATABASE_CREATE);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration: any version change discards every row and starts with an
            // empty table.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    // Selection arguments; a null value is matched as the text "null"
    private static String[] whereArgs(String... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    //---opens the database---
    public CallerViewDB open() throws SQLException {
        // Gets a writable handle so that the same connection serves both reads and writes; later
        // calls reuse it until close().
        db = DBHelper.getWritableDatabase();
        db.setLockingEnabled(false);
        return this;
    }

    //---closes the database---
    public void close() {
        db.close();
    }

    public long insertButtonLook(int posTop, int posBot, int posRig, int posLef, int resourceId, int resourceOnId, int resourceOffId, String styleName, String packageName, String buttonType, int visible, String user_made) {
        // Adds one element row that is not chosen and uses click behaviour, with empty image, font
        // and text colour and logo 0. It returns the new row id, or -1 if the insert fails.
        ContentValues values = new ContentValues();
        values.put(TOP, posTop);
        values.put(BOTTOM, posBot);
        values.put(RIGHT, posRig);
        values.put(LEFT, posLef);
        values.put(STYLE_NAME, styleName);
        values.put(PACKAGE, packageName);
        values.put(IMAGE_NAME, "");
        values.put(RESOURCE_ID, resourceId);
        values.put(RESOURCE_ON_ID, resourceOnId);
        values.put(RESOURCE_OFF_ID, resourceOffId);
        values.put(BUTTON_TYPE, buttonType);
        values.put(VISIBLE, visible);
        values.put(IS_CHOSEN, "false");
        values.put(USER_MADE, user_made);
        values.put(FONT, "");
        values.put(LOGO_ID, 0);
        values.put(TEXT_COLOR, "");
        values.put(BEHAVIOR, 0);

        return db.insert(DATABASE_TABLE, null, values);
    }

    /**
     * Like insertButtonLook, but it restores the image, font, logo, text colour and behaviour from
     * the caller's values. The row is still stored as not chosen, so a restored style becomes
     * active only through setStyleChosen.
     */
    public long insertButtonFromBackup(int posTop, int posBot, int posRig, int posLef, int resourceId, int resourceOnId, int resourceOffId, String styleName, String packageName, String buttonType, int visible, String user_made, String imageName, String font, int logo_id, String textColor, int behavior) {
        ContentValues values = new ContentValues();
        values.put(TOP, posTop);
        values.put(BOTTOM, posBot);
        values.put(RIGHT, posRig);
        values.put(LEFT, posLef);
        values.put(STYLE_NAME, styleName);
        values.put(PACKAGE, packageName);
        values.put(IMAGE_NAME, imageName);
        values.put(RESOURCE_ID, resourceId);
        values.put(RESOURCE_ON_ID, resourceOnId);
        values.put(RESOURCE_OFF_ID, resourceOffId);
        values.put(BUTTON_TYPE, buttonType);
        values.put(VISIBLE, visible);
        values.put(IS_CHOSEN, "false");
        values.put(USER_MADE, user_made);
        values.put(FONT, font);
        values.put(LOGO_ID, logo_id);
        values.put(TEXT_COLOR, textColor);
        values.put(BEHAVIOR, behavior);

        return db.insert(DATABASE_TABLE, null, values);
    }

    public boolean updateButtonFromBackup(int posTop, int posBot, int posRig, int posLef, int resourceId, int resourceOnId, int resourceOffId, String styleName, String packageName, String buttonType, int visible, String user_made,String imageName, String font, int logo_id, String textColor, int behavior) {
        // Overwrites every stored attribute of the matching element except its style name, package
        // and chosen flag. It returns false when no row has this button type and style name, so
        // the caller can tell that nothing was there to update.
        ContentValues values = new ContentValues();
        values.put(TOP, posTop);
        values.put(BOTTOM, posBot);
        values.put(RIGHT, posRig);
        values.put(LEFT, posLef);
        values.put(IMAGE_NAME, imageName);
        values.put(RESOURCE_ID, resourceId);
        values.put(RESOURCE_ON_ID, resourceOnId);
        values.put(RESOURCE_OFF_ID, resourceOffId);
        values.put(BUTTON_TYPE, buttonType);
        values.put(VISIBLE, visible);
        values.put(USER_MADE, user_made);
        values.put(FONT, font);
        values.put(LOGO_ID, logo_id);
        values.put(TEXT_COLOR, textColor);
        values.put(BEHAVIOR, behavior);
        String where = BUTTON_TYPE + "=? AND " + STYLE_NAME + "=?";
        boolean result = db.update(DATABASE_TABLE, values, where, whereArgs(buttonType, styleName)) > 0;

        return result;
    }

    public long insertCustomButton(int resourceId, int resourceOnId, int resourceOffId, String styleName, String packageName, String buttonType, int visible, String user_made, String font, int textColour, int logoIdForConstantLogo) {
        // Positions start at 0 and behaviour at click. textColour is an int written into a text
        // column, so SQLite keeps it as its decimal text form.
        ContentValues values = new ContentValues();
        values.put(TOP, 0);
        values.put(BOTTOM, 0);
        values.put(RIGHT, 0);
        values.put(LEFT, 0);
        values.put(STYLE_NAME, styleName);
        values.put(PACKAGE, packageName);
        values.put(IMAGE_NAME, "");
        values.put(RESOURCE_ID, resourceId);
        values.put(RESOURCE_ON_ID, resourceOnId);
        values.put(RESOURCE_OFF_ID, resourceOffId);
        values.put(BUTTON_TYPE, buttonType);
        values.put(VISIBLE, visible);
        values.put(IS_CHOSEN, "false");
        values.put(USER_MADE, user_made);
        values.put(FONT, font);
        values.put(LOGO_ID, logoIdForConstantLogo);
        values.put(TEXT_COLOR, textColour);
        values.put(BEHAVIOR, 0);

        return db.insert(DATABASE_TABLE, null, values);
    }

    public Cursor getOneStyleForCallerScreen(String styleName) {
        String where = STYLE_NAME + " = ?";
        // The projection order fixes the column indexes the caller reads: index 0 is top, index 7
        // is button type, and so on.
        Cursor c = db.query(DATABASE_TABLE, new String[]{TOP, BOTTOM, RIGHT, LEFT, PACKAGE, BEHAVIOR, RESOURCE_ID, BUTTON_TYPE, VISIBLE, FONT, TEXT_COLOR}, where, whereArgs(styleName), null, null, null);
        return c;
    }

    public Cursor getOneStyleForBackup(String styleName) {
        String where = STYLE_NAME + " = ?";
        // Returns every element of the style with all columns needed to recreate it through
        // insertButtonFromBackup or updateButtonFromBackup, except the style name, which the
        // caller already has.
        Cursor c = db.query(DATABASE_TABLE, new String[]{TOP, BOTTOM, RIGHT, LEFT, PACKAGE, IMAGE_NAME, USER_MADE, BEHAVIOR, RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID, BUTTON_TYPE, VISIBLE, FONT, TEXT_COLOR, LOGO_ID}, where, whereArgs(styleName), null, null, null);

        return c;
    }

    public Cursor getChosenStyleForCallerScreen() {
        // Selects the rows of whichever style setStyleChosen last marked; the cursor is empty when
        // no style is marked.
        String where = IS_CHOSEN + " = 'true'";
        Cursor c = db.query(DATABASE_TABLE, new String[]{TOP, BOTTOM, RIGHT, LEFT, PACKAGE, BEHAVIOR, RESOURCE_ID, BUTTON_TYPE, VISIBLE, FONT, TEXT_COLOR}, where, null, null, null, null);

        return c;
    }

    public Cursor getOneStyle(String styleName) {
        String where = STYLE_NAME + " = ?";
        Cursor c = db.query(DATABASE_TABLE, new String[]{TOP, BOTTOM, RIGHT, LEFT, IMAGE_NAME, PACKAGE, BEHAVIOR, RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID, BUTTON_TYPE, VISIBLE, FONT, IS_CHOSEN, TEXT_COLOR, LOGO_ID}, where, whereArgs(styleName), null, null, null);
        return c;
    }

    public Cursor getInvisibleButtons(String styleName) {
        // Compares the integer visible column with 8, which is the value of Android's View.GONE.
        // Rows with any other visibility value are not returned.
        String where = STYLE_NAME + " = ? AND visible ='8'";
        Cursor c = db.query(DATABASE_TABLE, new String[]{BUTTON_TYPE}, where, whereArgs(styleName), null, null, null);
        return c;
    }

    public Cursor getChosenStyle() {
        String where = IS_CHOSEN + " = 'true'";
        Cursor c = db.query(DATABASE_TABLE, new String[]{TOP, BOTTOM, RIGHT, LEFT, PACKAGE, IMAGE_NAME, RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID, BEHAVIOR, BUTTON_TYPE, VISIBLE, FONT, TEXT_COLOR}, where, null, null, null, null);

        return c;
    }

    public Cursor getButton(String button_type, String styleName) {
        String where = BUTTON_TYPE + "=? AND " + STYLE_NAME + "=?";
        // Expected to match one row per button type and style; the cursor is empty if the style
        // lacks that element.
        Cursor c = db.query(DATABASE_TABLE, new String[]{PACKAGE, BEHAVIOR, IMAGE_NAME, VISIBLE, RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID}, where, whereArgs(button_type, styleName), null, null, null);

        return c;
    }

    public Cursor getChosenButton(String button_type) {
        String where = IS_CHOSEN + " = 'true' AND " + BUTTON_TYPE + "=?";
        Cursor c = db.query(DATABASE_TABLE, new String[]{PACKAGE, BEHAVIOR, IMAGE_NAME, VISIBLE, RESOURCE_ID, RESOURCE_ON_ID, RESOURCE_OFF_ID}, where, whereArgs(button_type), null, null, null);

        return c;
    }

    public Cursor getStyleList() {
        // Groups by style name and chosen flag, giving one row per style as long as all of its
        // rows share the flag, which setStyleChosen keeps true. Package, user_made and logo come
        // from one row of each group.
        Cursor c = db.query(DATABASE_TABLE, new String[]{STYLE_NAME, PACKAGE, IS_CHOSEN, USER_MADE, LOGO_ID}, null, null, STYLE_NAME + ", " + IS_CHOSEN, null, null);
        return c;
    }

    public Cursor getChoosenButtonPosition(String buttonType) {
        String where = IS_CHOSEN + " = 'true' AND " + BUTTON_TYPE + " = ?";
        Cursor c = db.query(DATABASE_TABLE, new String[]{TOP, BOTTOM, RIGHT, LEFT, BEHAVIOR}, where, whereArgs(buttonType), null, null, null);

        return c;
    }

    public Cursor getButtonPosition(String buttonType, String styleName) {
        String where = STYLE_NAME + " = ? AND " + BUTTON_TYPE + " = ?";
        Cursor c = db.query(DATABASE_TABLE, new String[]{TOP, BOTTOM, RIGHT, LEFT, BEHAVIOR}, where, whereArgs(styleName, buttonType), null, null, null);
        return c;
    }

    public String getChosenStyleName() {
        // Falls back to "Minimalistic" when no row is marked chosen, for example after
        // setStyleChosen was given a name with no rows.
        String styleName = "Minimalistic";
        // Grouping by style name collapses the chosen rows into one result row per style, and only
        // the first result row is read.
        Cursor c = db.query(DATABASE_TABLE, new String[]{STYLE_NAME}, IS_CHOSEN + " = 'true'", null, STYLE_NAME, null, null);
        if ((c != null) && (c.moveToFirst())) {
            styleName = c.getString(0);
        }
        c.close();
        return styleName;
    }

    public String getChoosenPackageName() {
        // Default used when no chosen row exists.
        String packageName = "com.cyvalor.screencaller";
        Cursor c = db.query(DATABASE_TABLE, new String[]{PACKAGE}, IS_CHOSEN + " = 'true'", null, PACKAGE, null, null);
        if ((c != null) && (c.moveToFirst())) {
            packageName = c.getString(0);
        }
        c.close();
        return packageName;
    }

    public String getOnePackageName(String styleName) {
        String packageName = "com.cyvalor.screencaller";
        // If the style has rows with different packages, grouping yields one row per package and
        // only the first is returned.
        Cursor c = db.query(DATABASE_TABLE, new String[]{PACKAGE}, STYLE_NAME + " =?", whereArgs(styleName), PACKAGE, null, null);
        if ((c != null) && (c.moveToFirst())) {
            packageName = c.getString(0);
        }
        c.close();
        return packageName;
    }

    public String getChoosenUnknownFileName() {
        String filename = "";
        // Reads the image name of the chosen style's unknownCaller row, or returns an empty string
        // when there is no such row.
        Cursor c = db.query(DATABASE_TABLE, new String[]{IMAGE_NAME}, IS_CHOSEN + " = 'true' AND " + BUTTON_TYPE + " ='" + UNKNOWN_CALLER + "'", null, STYLE_NAME, null, null);
        if ((c != null) && (c.moveToFirst())) {
            filename = c.getString(0);
        }
        c.close();
        return filename;
    }

    public Cursor getButtonStyles(String buttonType) {
        // Lists this element from every style whose rows are not user-made, giving the choices for
        // restyling one element.
        Cursor c = db.query(DATABASE_TABLE, new String[]{STYLE_NAME, RESOURCE_OFF_ID, RESOURCE_ON_ID, RESOURCE_ID, PACKAGE, LOGO_ID}, BUTTON_TYPE + " =? AND " + USER_MADE + " ='false'", whereArgs(buttonType), null, null, null);
        return c;
    }

    public boolean updateButtonStyle(String styleName, String packageName, String buttonType, String resourceID, String resourceOnID, String resourceOffID) {
        ContentValues values = new ContentValues();

        values.put(RESOURCE_OFF_ID, resourceOffID);
        values.put(RESOURCE_ON_ID, resourceOnID);
        values.put(RESOURCE_ID, resourceID);
        values.put(PACKAGE, packageName);

        // Only rows flagged user-made can be changed here, so the built-in styles keep their
        // resources.
        String where = BUTTON_TYPE + "=? AND " + STYLE_NAME + "=? AND " + USER_MADE + "='true'";

        boolean result = db.update(DATABASE_TABLE, values, where, whereArgs(buttonType, styleName)) > 0;

        return result;
    }

    public boolean isSlider(String buttonType, String styleName) {
        Boolean check = false;
        // Grouping by style name, while the style is fixed by the filter, leaves at most one
        // result row. The loop therefore checks one behaviour value and returns false when the
        // element is missing.
        Cursor c = db.query(DATABASE_TABLE, new String[]{BEHAVIOR}, BUTTON_TYPE + "=? AND " + STYLE_NAME + "=?", whereArgs(buttonType, styleName), STYLE_NAME, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int behavior = c.getInt(0);
                if (behavior == BEHOVIOR_SLIDER) {
                    check = true;
                }
            }
        }
        c.close();
        return check;
    }

    /**
     * Uses the same grouped single-row lookup as isSlider and returns true only when the stored
     * value equals View.VISIBLE (0).
     */
    public boolean isButtonVisible(String buttonType, String styleName) {
        Boolean check = false;
        Cursor c = db.query(DATABASE_TABLE, new String[]{VISIBLE}, BUTTON_TYPE + "=? AND " + STYLE_NAME + "=?", whereArgs(buttonType, styleName), STYLE_NAME, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int visible = c.getInt(0);
                if (visible == View.VISIBLE) {
                    check = true;
                }
            }
        }
        c.close();
        return check;
    }

    public boolean updateButtonLook(int posTop, int posBot, int posRig, int posLef, String styleName, String packageName, String buttonType, int visible) {
        // Changes only layout-related columns (position, package and visibility); resources,
        // behaviour and flags stay as they were.
        ContentValues values = new ContentValues();
        values.put(TOP, posTop);
        values.put(BOTTOM, posBot);
        values.put(RIGHT, posRig);
        values.put(LEFT, posLef);
        values.put(PACKAGE, packageName);
        values.put(VISIBLE, visible);
        boolean result = db.update(DATABASE_TABLE, values, BUTTON_TYPE + "=? AND " + STYLE_NAME + "=?", whereArgs(buttonType, styleName)) > 0;

        return result;
    }

    /**
     * field is used as the column name, so it must be one of the column constants above. newValue
     * is stored as text in that column.
     */
    public boolean updateButtonField(String buttonType, String styleName, String field, String newValue) {
        ContentValues values = new ContentValues();

        values.put(field, newValue);

        boolean result = db.update(DATABASE_TABLE, values, BUTTON_TYPE + "=? AND " + STYLE_NAME + "=?", whereArgs(buttonType, styleName)) > 0;

        return result;
    }

    /**
     * Makes one style the active style.
     */
    public boolean setStyleChosen(String styleName) {
        boolean result;
        // Clears the flag on every row first, so that at most one style stays marked. The two
        // updates are separate statements. If styleName has no rows, the result is false and no
        // style is left chosen.
        ContentValues values = new ContentValues();
        values.put(IS_CHOSEN, "false");
        db.update(DATABASE_TABLE, values, null, null);

        ContentValues values2 = new ContentValues();
        values2.put(IS_CHOSEN, "true");
        result = db.update(DATABASE_TABLE, values2, STYLE_NAME + "=?", whereArgs(styleName)) > 0;

        return result;
    }

    /**
     * Only checks whether any stored row uses this package name; it does not ask the system about
     * installed apps.
     */
    public boolean isPackageInstalled(String packageName) {
        boolean isInstaled = false;
        Cursor c = db.query(DATABASE_TABLE, new String[]{PACKAGE}, PACKAGE + " = ?", whereArgs(packageName), PACKAGE, null, null);
        if ((c != null) && (c.moveToFirst())) {
            isInstaled = true;
        }
        c.close();
        return isInstaled;
    }

    public int deleteStyleUsingPackage(String packageName) {
        // Returns the number of rows removed, which is 0 when no style uses the package.
        return db.delete(DATABASE_TABLE, PACKAGE + " = ?", whereArgs(packageName));
    }

    public boolean deleteStyle(String styleName) {
        boolean result;
        result = db.delete(DATABASE_TABLE, STYLE_NAME + " = ?", whereArgs(styleName)) > 0;
        return result;
    }

    /**
     * Zeroes the positions and behaviour of every element of the style and sets visible to 0
     * (View.VISIBLE). Resources, fonts and flags are left unchanged.
     */
    public boolean resetToDefault(String styleName) {
        boolean result;
        ContentValues values = new ContentValues();
        values.put(TOP, 0);
        values.put(BOTTOM, 0);
        values.put(RIGHT, 0);
        values.put(LEFT, 0);
        values.put(BEHAVIOR,0);
        values.put(VISIBLE,0);
        String where = STYLE_NAME + "=?";
        result = db.update(DATABASE_TABLE, values, where, whereArgs(styleName)) > 0;
        return result;
    }

    public boolean updateCallerFieldStyle (String styleName, String packageName, String buttonType, String resourceID, String font, String colorText) {
        ContentValues values = new ContentValues();

        values.put(FONT, font);
        values.put(TEXT_COLOR, colorText);
        values.put(RESOURCE_ID, resourceID);
        values.put(PACKAGE, packageName);

        // As in updateButtonStyle, only user-made rows are touched, so built-in caller fields
        // cannot be restyled through this method.
        String where = BUTTON_TYPE + "=? AND " + STYLE_NAME + "=? AND " + USER_MADE + "='true'";

        boolean result = db.update(DATABASE_TABLE, values, where, whereArgs(buttonType, styleName)) > 0;

        return result;
    }

    public Cursor getCallerFieldStyles(String buttonType){
        // Same selection as getButtonStyles, with font and text colour added for the caller-field
        // choices.
        Cursor c = db.query(DATABASE_TABLE, new String[]{STYLE_NAME, RESOURCE_OFF_ID, RESOURCE_ON_ID, RESOURCE_ID, PACKAGE, LOGO_ID, FONT, TEXT_COLOR}, BUTTON_TYPE + " =? AND " + USER_MADE + " ='false'", whereArgs(buttonType), null, null, null);
        return c;
    }

    public Cursor getCallerFieldStyle (String styleName) {
        // Fetches the callerField element of one style; the button type is placed directly in the
        // SQL as a quoted constant.
        Cursor c = db.query(DATABASE_TABLE, new String[]{PACKAGE, FONT, TEXT_COLOR}, STYLE_NAME + " =? AND " + BUTTON_TYPE + " ='" + CALLER_FIELD + "'", whereArgs(styleName), null, null, null);
        return c;
    }

    public boolean updateLogo (String styleName, int logoId) {
        ContentValues values = new ContentValues();

        // Sets the same logo on every row of the style rather than on one element.
        values.put(LOGO_ID, logoId);

        String where = STYLE_NAME + "=?";

        boolean result = db.update(DATABASE_TABLE, values, where, whereArgs(styleName)) > 0;

        return result;
    }

    public boolean setNoSlider(String styleName, String buttonType){
        ContentValues values = new ContentValues();
        values.put(BEHAVIOR, 0);
        // Only a row whose behaviour is 2 (slider) is reset to click, so the result is false when
        // the element was not a slider or does not exist.
        String where = STYLE_NAME + " = ? AND " + BUTTON_TYPE + " =? AND " + BEHAVIOR +" ='2'";

        boolean result = db.update(DATABASE_TABLE, values, where, whereArgs(styleName, buttonType))>0;

        return result;
    }

    /**
     * Tries to overwrite the element's resources first; an update count of zero means the style
     * has no such row yet.
     */
    public boolean resetButtonResoruces(int resourceID, int resourceOnID, int resourceOffID, String styleName, String buttonType){
        ContentValues values = new ContentValues();
        values.put(RESOURCE_ID, resourceID);
        values.put(RESOURCE_ON_ID, resourceOnID);
        values.put(RESOURCE_OFF_ID, resourceOffID);
        boolean result;
        String where = BUTTON_TYPE + " =? AND " + STYLE_NAME + " =?";
        result = db.update(DATABASE_TABLE, values, where, whereArgs(buttonType, styleName)) > 0;
        if(result){
            return true;
        }else {
            // Creates the missing row with positions -1, the app's own package, visible 0 and the
            // not-user-made flag. Success is judged by the insert not returning -1.
            long temp = insertButtonLook(-1, -1, -1, -1, resourceID, resourceOnID, resourceOffID, styleName, "com.cyvalor.screencaller", buttonType, 0, "false");
            if(temp != -1){
                return true;
            }
        }
        return false;
    }

    public Cursor getMyStyleResourceId(String buttonType){
        // Lists the resource triples this element uses in user-made styles.
        Cursor c = db.query(DATABASE_TABLE, new String[]{RESOURCE_ID, RESOURCE_OFF_ID, RESOURCE_ON_ID}, USER_MADE + " ='true' AND " + BUTTON_TYPE + " =?", whereArgs(buttonType), null, null, null);

        return c;
    }

    public Cursor getMyStylePackageName(ArrayList<String> resourcesArray, String buttonType){
        // resourcesArray must hold at least three entries, in this order: index 0 is matched to
        // resource_id, 1 to resource_off_id and 2 to resource_on_id. The values are compared as
        // text against non-user-made rows.
        Cursor c = db.query(DATABASE_TABLE, new String[]{PACKAGE, STYLE_NAME}, USER_MADE + " ='false' AND " + BUTTON_TYPE + " =? AND " + RESOURCE_ID + " =? AND " + RESOURCE_OFF_ID + " =? AND " + RESOURCE_ON_ID + " =?", whereArgs(buttonType, resourcesArray.get(0), resourcesArray.get(1), resourcesArray.get(2)), null, null, null);

        return c;
    }

    public boolean updateStyleName(String styleName, String newStyleName){
        ContentValues values = new ContentValues();
        // Renames every row of the style. If newStyleName is already in use, the two sets of rows
        // then share one name and act as one style.
        values.put(STYLE_NAME, newStyleName);
        boolean result;
        result = db.update(DATABASE_TABLE, values, STYLE_NAME + " =?", whereArgs(styleName)) > 0;
        return result;
    }

    public boolean updateFromTemp(int posTop, int posBot, int posRig, int posLef, int resourceId, int resourceOnId, int resourceOffId, String styleName, String packageName, String buttonType, int visible, String user_made, String isChoosen, String font, String textColour, String image, int behavior) {
        // Overwrites all attributes except style name and button type, including the chosen flag.
        // The logo is always reset to 0. It returns false when the element does not exist.
        ContentValues values = new ContentValues();
        values.put(TOP, posTop);
        values.put(BOTTOM, posBot);
        values.put(RIGHT, posRig);
        values.put(LEFT, posLef);
        values.put(PACKAGE, packageName);
        values.put(IMAGE_NAME, image);
        values.put(RESOURCE_ID, resourceId);
        values.put(RESOURCE_ON_ID, resourceOnId);
        values.put(RESOURCE_OFF_ID, resourceOffId);
        values.put(VISIBLE, visible);
        values.put(IS_CHOSEN, isChoosen);
        values.put(USER_MADE, user_made);
        values.put(FONT, font);
        values.put(LOGO_ID, 0);
        values.put(TEXT_COLOR, textColour);
        values.put(BEHAVIOR, behavior);
        boolean result = db.update(DATABASE_TABLE, values, BUTTON_TYPE + "=? AND " + STYLE_NAME + "=?", whereArgs(buttonType, styleName)) > 0;

        return result;
    }
}
