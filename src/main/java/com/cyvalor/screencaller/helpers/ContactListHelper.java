/*
 * Builds the caller list by joining the phone's contacts provider with the app's own
 * ScreenCallerProvider table, keeps that table in step with the phone, and backs it up to or
 * restores it from a zip on external storage. GetAllContactsForList and LoadListTask both pick
 * contacts that have a phone number and whose ids are in Contact.getAccountIdsToDisplay, split
 * each display name at its last space, then read can_display and photo_filepath from the app table
 * for each contact. UpdateContactList inserts default rows for new phone contacts and deletes rows
 * for contacts gone from the phone. BackupToSD writes the table as JSON into BIGbackup.zip
 * together with the photos it names, and BackupFromSD reads that same zip back. ContactsComparable
 * supplies the order when names are shown family name first.
 */
package com.cyvalor.screencaller.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.ui.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListHelper {

	/**
	 * Runs on the caller's thread and returns a new list; any exception is printed and the list
	 * built so far is returned, so the result may be partial or empty.
	 */
	public static ArrayList<Contact> GetAllContactsForList(Context context, SharedPreferences prefs) {

		ArrayList<Contact> list = new ArrayList<Contact>();
		ContentResolver cr = context.getContentResolver();
		// Only the value "family" selects family-name-first; a missing preference or any other
		// value is treated as first-name-first.
		boolean isFamilyFirst = prefs.getString("caller_field_ordering", "first").equals("family");

		try {

			// With family-first the query passes no sort order, because the family-first display
			// name is only built below and the list is sorted at the end instead.
			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
					ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0" + " AND " + ContactsContract.Contacts._ID + " IN ( " + Contact.getAccountIdsToDisplay(context, false) + " )", null,
					(isFamilyFirst ? null : ContactsContract.Contacts.DISPLAY_NAME));// extract all contacts

			if (cursor != null) {

				if (cursor.getCount() > 0) {

					while (cursor.moveToNext()) {
						// Loaded whole, as saveContact writes every stored column back.
						Contact contact = new Contact(context, cursor.getLong(0));

						String temp = cursor.getString(1);// contact display
															// name

						if (temp != null) {

							// The name splits at its last space: "Mary Ann Smith" gives first
							// "Mary Ann" and family "Smith", while "Cher" gives first "" and
							// family "Cher", which trim() turns into the display name "Cher".
							int space = temp.lastIndexOf(" ");

							if (space == -1) {
								contact.setFirstName("");
								contact.setFamilyName(temp);
							} else {
								contact.setFirstName(temp.substring(0, space));
								contact.setFamilyName(temp.substring(space + 1));
							}

							if (isFamilyFirst) {
								contact.setDisplayName((contact.getFamilyName() + " " + contact.getFirstName()).trim());
							} else {
								contact.setDisplayName((contact.getFirstName() + " " + contact.getFamilyName()).trim());
							}

						}

						// get applications variables
						Cursor myprovider = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "can_display", "photo_filepath" }, "_id = "
								+ contact.getId(), null, null);

						// One app-table query per contact; if no row matches the id, can_display
						// and the filename keep whatever the Contact constructor set.
						if (myprovider != null) {

							if (myprovider.moveToFirst()) {
								contact.setCanDisplay(myprovider.getString(0));
								contact.setFilename(myprovider.getString(1));
							}
							myprovider.close();
						}

						list.add(contact);// add contact to list

					}
				}

				cursor.close();
			}

			Log.i("BIG_CALLER_ID", "List size: " + list.size());

			// Sorting happens only here for family-first, since the other ordering already comes
			// sorted from the contacts query.
			if (isFamilyFirst) {
				Collections.sort(list, new ContactsComparable());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Works in three steps on the caller's thread: collect the app-table ids, insert defaults for
	 * phone contacts missing from them, then delete app rows whose contact no longer exists.
	 */
	public static void UpdateContactList(Context context) {

		ContentResolver cr = context.getContentResolver();
		ArrayList<Contact> list = new ArrayList<Contact>();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The return value is not used here; only the call's own effects matter.
		Contact.getAccountIdsToDisplay(context, true);

		Log.i("BIG_CALLER_ID", "Getting application contacts");
		// query all application contacts
		Cursor managedCursor = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "_id" }, null, null, null);

		String idColumn = BaseColumns._ID;

		String notin = "";

		while (managedCursor.moveToNext()) {

			try {
				// Builds a quoted, comma-separated id list such as "'3','7',"; a row that throws
				// is skipped.
				notin += "'" + managedCursor.getString(managedCursor.getColumnIndex(idColumn)) + "',";
			} catch (Exception e) {

			}

		}
		managedCursor.close();

		// Drops the trailing comma, so "'3','7'," becomes "'3','7'" and is ready for the NOT IN
		// clause.
		if (notin.length() > 2) {
			notin = notin.substring(0, notin.length() - 1);
		}

		Log.i("BIG_CALLER_ID", "Application contact ids: " + notin);
		Log.i("BIG_CALLER_ID", "Getting phone contacts to update");
		// query all phone contacts which are not in application
		Cursor mainCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0" + " AND "
				+ ContactsContract.Contacts._ID + " NOT IN ( " + notin + " )", null, null);

		if (mainCursor.getCount() > 0) {
			while (mainCursor.moveToNext()) {

				// Only the id is needed to insert a default row, so the one-argument constructor
				// is used.
				Contact contact = new Contact(mainCursor.getLong(mainCursor.getColumnIndex(idColumn)));
				Log.i("BIG_CALLER_ID", "Contact ID to update: " + contact.getId());
				list.add(contact);// add contact to list

			}
		}

		mainCursor.close();

		Log.i("BIG_CALLER_ID", "Adding default varibles for contacts");
		// Each new row stores photo_filepath as the literal string "null", which BackupToSD treats
		// as having no photo; can_display is the string "true" or "false" taken from
		// use_dialpad_stock.
		for (int i = 0; i < list.size(); i++) {// Add contact to application

			ContentValues values = new ContentValues();

			values.put("_id", list.get(i).getId());
			values.put("photo_filepath", "null");

			if (prefs.getBoolean("use_dialpad_stock", false)) {
				values.put("can_display", "true");
			} else {
				values.put("can_display", "false");
			}

			cr.insert(ScreenCallerProvider.CONTENT_URI, values);

		}

		String in = "";
		// Get contacts ids in phone
		managedCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, null, null, null);

		// This query has no phone-number filter, so a row is deleted only when its contact has
		// been removed from the phone entirely.
		if (managedCursor.getCount() > 0) {
			while (managedCursor.moveToNext()) {

				in += "'" + managedCursor.getLong(managedCursor.getColumnIndex(idColumn)) + "',";

			}
		}

		managedCursor.close();

		if (in.length() > 2) {
			in = in.substring(0, in.length() - 1);
		}

		Log.i("BIG_CALLER_ID", "Deleting contacts from application which are not in phone.");
		Log.i("BIG_CALLER_ID", "Contacts Ids in phone: " + in);
		// Deletes app rows whose id is not in the phone's id list; the number of rows removed is
		// logged.
		int rows = cr.delete(ScreenCallerProvider.CONTENT_URI, "_id NOT IN ( " + in + " )", null);
		Log.i("BIG_CALLER_ID", "Rows Deleted: " + rows);
		// Query for contacts backed up to application, which are not in phone.
		// Next delete them.

	}

	/**
	 * Restores contacts from BIGbackup.zip in the external storage root, reporting success or
	 * failure as a Boolean that picks the toast shown afterwards.
	 */
	public static class BackupFromSD extends AsyncTask<Void, Void, Boolean> {

		public final int READ_BLOCK_SIZE;
		private Context context;
		private ProgressDialog dialog;
		private SharedPreferences prefs;

		public BackupFromSD(Context activity) {
			// Number of chars read from the backup entry per read call.
			READ_BLOCK_SIZE = 10000;
			this.context = activity;
			dialog = new ProgressDialog(context);
			// Sets Contact's static context, which is shared by every Contact user, not only this
			// task.
			Contact.setContext(activity);
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}

		/** progress dialog to show user that the backup is processing. */
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(context.getString(R.string.settings_importing_data_info));
			this.dialog.setIndeterminate(true);
			this.dialog.setCancelable(false);
			this.dialog.show();

		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			File sdCard;

			// Same file name that BackupToSD writes.
			String zipFileName = "BIGbackup.zip";
			sdCard = Environment.getExternalStorageDirectory();
			File backupfile = new File(sdCard.getAbsolutePath(), zipFileName);

			String str = "";// Read text from file

			try {

				Log.i("BIG_CALLER_ID", "Getting backup from sdcard");

				ZipFile file = new ZipFile(backupfile);
				ZipEntry zipentry = file.getEntry("backup.bak");
				InputStream input = file.getInputStream(zipentry);

				InputStreamReader isr = new InputStreamReader(input);

				char[] inputBuffer = new char[READ_BLOCK_SIZE];
				String s = "";
				int charRead;

				// Reads in chunks until read returns -1: 25000 chars take reads of 10000, 10000
				// and 5000 before the loop ends.
				while ((charRead = isr.read(inputBuffer)) > 0) {
					// char to string conversion
					String readstring = String.copyValueOf(inputBuffer, 0, charRead);
					s += readstring;
					inputBuffer = new char[READ_BLOCK_SIZE];
				}

				str = s;
				file.close();

			} catch (FileNotFoundException e) {
				Log.i("BIG_CALLER_ID", "No file in SD card root directory");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.i("BIG_CALLER_ID", "Error while reading file");
				e.printStackTrace();
				return false;
			}

			try {
				Log.i("BIG_CALLER_ID", "Recovering contacts from backup file");
				// Expects the shape BackupToSD writes, [{"contacts":[...]}]: the nested array is
				// fetched as text and then parsed again.
				JSONArray jarray = new JSONArray(str);
				JSONObject jobject = jarray.getJSONObject(0);
				jarray = new JSONArray(jobject.getString("contacts"));

				for (int i = 0; i < jarray.length(); i++) {

					jobject = jarray.getJSONObject(i);

					Contact contact;

					// Name keys take priority; otherwise a numeric _id is required, and if it is
					// missing a JSONException ends the whole restore with false.
					if ((jobject.has("fname")) && (jobject.has("lname"))) {
						contact = new Contact(context, jobject.getString("fname"), jobject.getString("lname"));
					} else {
						contact = new Contact(context, jobject.getLong("_id"));

					}

					if (jobject.has("facebook_id")) {
						contact.setFacebookId(jobject.getString("facebook_id"));
					}

					if (jobject.has("facebook_photo_url")) {
						contact.setFacebookPhotoUrl(jobject.getString("facebook_photo_url"));
					}

					if (jobject.has("google_id")) {
						contact.setGoogleId(jobject.getString("google_id"));
					}

					if (jobject.has("google_photo_url")) {
						contact.setGooglePhotoUrl(jobject.getString("google_photo_url"));
					}

					if (jobject.has("dropbox_photo_url")) {
						contact.setDropboxPhotoUrl(jobject.getString("dropbox_photo_url"));
					}

					if (jobject.has("can_display")) {
						contact.setCanDisplay(jobject.getString("can_display"));
					}

					// The social photo type must be set before setPhoto below, which receives it
					// as an argument.
					if (jobject.has("social_photo_type")) {
						contact.setSocialPhotoType(jobject.getString("social_photo_type"));
					}

					Log.i("BIG_CALLER_ID", "Recovering contact with ID: " + contact.getId());

					// The photo's zip entry is named by the stored filename itself, matching the
					// entry names BackupToSD uses; the zip is opened again for each photo.
					if (jobject.has("photo_filepath")) {

						Log.i("BIG_CALLER_ID", "Recovering photo");

						contact.setFilename(jobject.getString("photo_filepath"));
						ZipFile file = new ZipFile(backupfile);
						ZipEntry zipentry = file.getEntry(contact.getFilename());
						InputStream input = file.getInputStream(zipentry);

						contact.setPhoto(input, contact.getSocialPhotoType());
						file.close();

					}
					Log.i("BIG_CALLER_ID", "Contact recovered");
					// Each contact is saved as soon as it is parsed, so a failure part way through
					// keeps the contacts restored before it.
					contact.saveContact(context);

				}

			} catch (JSONException e) {
				Log.i("BIG_CALLER_ID", "Error while recovering data (JSON)");
				e.printStackTrace();
				return false;
			} catch (ZipException e) {
				Log.i("BIG_CALLER_ID", "Error while recovering data (Zip)");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.i("BIG_CALLER_ID", "Error while recovering data (IO execption)");
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			Log.i("BIG_CALLER_ID", "Data retrived");
			return true;

		}

		@Override
		protected void onProgressUpdate(Void... progress) {

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Runs on the UI thread after any result; it sets the static reload flag and refreshes
			// the list only when the context is a HomeActivity.
			HomeActivity.listReload = true;
			if (context instanceof HomeActivity) ((HomeActivity) context).refreshList();

			if (dialog.isShowing()) {
				// dismiss can throw if the dialog's window has already gone, so that error is
				// ignored.
				try {
					this.dialog.dismiss();
				} catch (Exception e) {

				}
			}

			if (result) {
				Toast.makeText(context, context.getString(R.string.backup_data_retrived), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, context.getString(R.string.error_backup_data_retriving), Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Exports every app-table row to JSON, writes it to a temporary backup.bak, then zips that
	 * file with the referenced photos into BIGbackup.zip.
	 */
	public static class BackupToSD extends AsyncTask<Void, Void, Boolean> {

		private Context context;
		private ProgressDialog dialog;
		private SharedPreferences prefs;

		public BackupToSD(Context activity) {
			this.context = activity;
			this.dialog = new ProgressDialog(context);
			Contact.setContext(activity);
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}

		/** progress dialog to show user that the backup is processing. */
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(context.getString(R.string.settings_exporting_data_info));
			this.dialog.setIndeterminate(true);
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			Log.i("BIG_CALLER_ID", "Starting backup");

			FileOutputStream fOut;
			OutputStreamWriter osw;
			File sdCard;

			ArrayList<String> sourceFiles = new ArrayList<String>();
			JSONArray jarray = new JSONArray();
			JSONObject jobject;
			JSONArray tosavearray = new JSONArray();
			// Final because it is closed from the anonymous thread further down.
			final Cursor cursor = context.getContentResolver().query(ScreenCallerProvider.CONTENT_URI, new String[] { "_id" }, null, null, null);

			if (cursor.getCount() > 0) {
				Contact contact;
				jarray = new JSONArray();

				while (cursor.moveToNext()) {

					try {

						jobject = new JSONObject();
						// Loads the stored fields for this id so that every backed-up value comes
						// from the contact itself.
						contact = new Contact(context, cursor.getLong(cursor.getColumnIndex("_id")));

						jobject.put("fname", contact.getFirstName());
						jobject.put("lname", contact.getFamilyName());
						jobject.put("can_display", contact.canDisplay());
						jobject.put("facebook_id", contact.getFacebookId());
						jobject.put("facebook_photo_url", contact.getFacebookPhotoUrl());
						jobject.put("google_id", contact.getGoogleId());
						jobject.put("google_photo_url", contact.getGooglePhotoUrl());
						jobject.put("social_photo_type", contact.getSocialPhotoType());
						jobject.put("dropbox_photo_url", contact.getDropboxPhotoUrl());

						// Photos are included only for a filename that is non-null, non-empty and
						// not the string "null" that UpdateContactList stores by default.
						if ((contact.getFilename() != null) && (!contact.getFilename().equals("")) && (!contact.getFilename().equals("null"))) {
							jobject.put("photo_filepath", contact.getFilename());
							Log.i("BIG_CALLER_ID", "Backuping up photo");
							sourceFiles.add(contact.getFilename());
						}
						Log.i("BIG_CALLER_ID", "Contact with ID: " + cursor.getLong(cursor.getColumnIndex("_id")) + " backed up");
						jarray.put(jobject);

					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}

				new Thread() {
					@Override
					public void run() {
						cursor.deactivate();
						cursor.close();
					}
				}.start();

				try {
					// Wraps the contacts as [{"contacts":[...]}], the shape BackupFromSD parses.
					tosavearray.put(new JSONObject().put("contacts", jarray));
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

			}

			try {

				Log.i("BIG_CALLER_ID", "Configuration backup created");

				sdCard = Environment.getExternalStorageDirectory();
				// The JSON goes first to a plain backup.bak in the storage root; it is copied into
				// the zip below and then deleted.
				File file = new File(sdCard.getAbsolutePath(), "backup.bak");
				file.delete();
				fOut = new FileOutputStream(file);

				osw = new OutputStreamWriter(fOut);
				osw.write(tosavearray.toString());
				osw.flush();
				osw.close();

			} catch (FileNotFoundException e) {
				Log.i("BIG_CALLER_ID", "Error while creating backup (FileNotFoundExecption)");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.i("BIG_CALLER_ID", "Error while creating backup (IO Execption)");
				e.printStackTrace();
				return false;
			}

			try {

				String zipFileName = "BIGbackup.zip";
				sdCard = Environment.getExternalStorageDirectory();
				File file = new File(sdCard.getAbsolutePath(), zipFileName);
				file.delete();
				fOut = new FileOutputStream(file);

				FileInputStream fin;
				ZipOutputStream zout;
				File toadd;

				byte[] buffer = new byte[1024];

				zout = new ZipOutputStream(fOut);

				for (int i = 0; i < sourceFiles.size(); i++) {

					// Photos are read from .BIG_CALLER_ID/Photos under the storage root, but each
					// entry is named by the bare filename, which is the name BackupFromSD looks
					// up.
					toadd = new File(sdCard.getAbsolutePath(), "/.BIG_CALLER_ID/Photos/" + sourceFiles.get(i));
					Log.i("BIG_CALLER_ID", "Saving image " + toadd.getName());
					fin = new FileInputStream(toadd);

					zout.putNextEntry(new ZipEntry(sourceFiles.get(i)));

					int length;
					// Copies in 1024-byte blocks until read returns -1.
					while ((length = fin.read(buffer)) > 0) {
						zout.write(buffer, 0, length);
					}

					zout.closeEntry();
					fin.close();
				}

				Log.i("BIG_CALLER_ID", "Saving configuration file");

				toadd = new File(sdCard.getAbsolutePath(), "backup.bak");
				fin = new FileInputStream(toadd);

				// Entry name must stay "backup.bak", since BackupFromSD fetches the JSON by that
				// exact name.
				zout.putNextEntry(new ZipEntry("backup.bak"));

				int length;

				while ((length = fin.read(buffer)) > 0) {
					zout.write(buffer, 0, length);
				}

				zout.closeEntry();
				fin.close();
				// Deleting the temporary file is safe here because its input stream was already
				// closed.
				new File(sdCard.getAbsolutePath(), "backup.bak").delete();
				zout.close();

			} catch (FileNotFoundException e) {
				Log.i("BIG_CALLER_ID", "File not found");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.i("BIG_CALLER_ID", "Error while recovering data (IO exception)");
				e.printStackTrace();
				return false;
			}

			Log.i("BIG_CALLER_ID", "Backuping finished");

			return true;

		}

		@Override
		protected void onProgressUpdate(Void... progress) {

		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (dialog.isShowing()) {
				try {
					this.dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (result) {
				Toast.makeText(context, context.getString(R.string.backup_finished), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, context.getString(R.string.error_backup_making), Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Orders contacts by display name ignoring case: "baker tom" sorts before "Smith Ann" because
	 * both are compared lowercased.
	 */
	public static class ContactsComparable implements Comparator<Contact> {

		@Override
		public int compare(Contact lhs, Contact rhs) {

			// A null contact sorts after any non-null one, whichever side it is on.
			if (rhs == null)
				return -1;

			if (lhs == null)
				return 1;

			return lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase());

		}

	}

	/**
	 * Asynchronous form of GetAllContactsForList that fills the caller's own list and adapter as
	 * it goes, refreshing the view every ten contacts.
	 */
	public static class LoadListTask extends AsyncTask<Void, Void, Void> {
		SharedPreferences prefs;
		Activity activity;
		ArrayList<Contact> contactList;
		ArrayAdapter<Contact> contactsAdapter;

		public LoadListTask(Activity activity, SharedPreferences prefs, ArrayAdapter<Contact> contactsAdapter, ArrayList<Contact> contactList) {
			this.activity = activity;
			this.prefs = prefs;
			this.contactsAdapter = contactsAdapter;
			this.contactList = contactList;
		}

		@Override
		protected Void doInBackground(Void... urls) {

			ContentResolver cr = activity.getContentResolver();
			boolean isFamilyFirst = prefs.getString("caller_field_ordering", "first").equals("family");

			try {
				Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
						ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0" + " AND " + ContactsContract.Contacts._ID + " IN ( " + Contact.getAccountIdsToDisplay(activity, false) + " )",
						null, (isFamilyFirst ? null : ContactsContract.Contacts.DISPLAY_NAME));// extract
																															// all
																															// contacts

				if (cursor != null) {
					if (cursor.getCount() > 0) {
						int i = 0;
						while (cursor.moveToNext()) {
							// The one-argument constructor is used here, unlike
							// GetAllContactsForList, so only the id and the fields set below are
							// filled.
							final Contact contact = new Contact(cursor.getLong(0));// create
																					// contact
																					// object
							i = i + 1;
							String temp = cursor.getString(1);// contact display name

							if (temp != null) {

								int space = temp.lastIndexOf(" ");
								if (space == -1) {
									contact.setFirstName("");
									contact.setFamilyName(temp);
								} else {
									contact.setFirstName(temp.substring(0, space));
									contact.setFamilyName(temp.substring(space + 1));
								}

								if (isFamilyFirst) {
									contact.setDisplayName((contact.getFamilyName() + " " + contact.getFirstName()).trim());
								} else {
									contact.setDisplayName((contact.getFirstName() + " " + contact.getFamilyName()).trim());
								}
							}

							// get applications variables
							Cursor myprovider = cr.query(ScreenCallerProvider.CONTENT_URI,
									new String[] { "can_display", "photo_filepath" }, "_id = " + contact.getId(), null, null);
							if (myprovider != null) {
								if (myprovider.moveToFirst()) {
									contact.setCanDisplay(myprovider.getString(0));
									contact.setFilename(myprovider.getString(1));
								}
								myprovider.close();
							}

							// The list backs the adapter, so it is only changed on the UI thread;
							// each add is posted in cursor order.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									contactList.add(contact);
								}
							});

							// Publishes after every tenth contact (i = 10, 20, ...), which leads
							// to onProgressUpdate on the UI thread.
							if (i % 10 == 0) {
								publishProgress();
							}

						}
					}

					cursor.close();
				}
				// The logged size can lag behind, because the posted adds may not have run yet.
				Log.i("BIG_CALLER_ID", "List size: " + contactList.size());

				// The sort is posted after all the add runnables, so it runs once they have been
				// applied.
				if (isFamilyFirst) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Collections.sort(contactList, new ContactsComparable());
						}
					});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Invalidates the adapter so the view redraws with the contacts added so far; a null
			// adapter is skipped.
			if (contactsAdapter != null) {

				activity.runOnUiThread(new Runnable() {
					public void run() {
						contactsAdapter.notifyDataSetInvalidated();
					}
				});

			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Final refresh after loading, so that contacts added since the last tenth-contact
			// update are shown too.
			if (contactsAdapter != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						contactsAdapter.notifyDataSetInvalidated();
					}
				});
			}
		}
	}

}
