package com.cyvalor.screencaller.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own data per system contact, one row keyed by the contact id (_id): whether the big
 * caller screen shows for it (can_display, "0" or "true" = shows), its photo file and its social
 * links. Callers use CONTENT_URI with raw selections.
 */
public class ScreenCallerProvider extends ContentProvider {

	/**
	 * Must equal the authority this provider is declared with in the manifest.
	 */
	public static final String AUTHORITY = "com.cyvalor.screencaller.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");
	private static final String TABLE = "contacts";

	private SQLiteOpenHelper dbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 1, and onUpgrade does nothing, so raising the version leaves the existing
			// table unchanged.
			super(context, "ScreenCaller", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// photo_filepath defaults to the text 'null', the "no photo" value every reader and
			// the "without photo" selections use. The last three columns are the oldest screens'.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, can_display TEXT,"
					+ " photo_filepath TEXT DEFAULT 'null', facebook_id TEXT, facebook_photo_url TEXT,"
					+ " google_id TEXT, google_photo_url TEXT, social_photo_type TEXT, dropbox_photo_url TEXT,"
					+ " photo_facebook TEXT, photo_manual TEXT, connect_with_fb TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		// SQLiteOpenHelper opens or creates the database on first use, not here.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri is not examined; every call works on the one contacts table.
		return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** A row whose _id is already stored is not inserted; the result is then null. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_IGNORE turns a duplicate _id into a -1 result instead of an exception, so a
		// repeated sync can insert the same ids again.
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		return id == -1 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// One dir type for any uri, since there is only the one table.
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".contact";
	}
}
