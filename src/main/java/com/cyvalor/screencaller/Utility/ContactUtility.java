/*
 * Reads the phone's contacts together with this app's own per-contact data, keeps the app's
 * provider table matched to the phone's contacts, and saves or restores a zip backup on external
 * storage. GetAllContactsForList reads contacts from the system contacts provider, splits each
 * name, then adds the app's columns from ScreenCallerProvider rows with the same _id.
 * UpdateContactList inserts default rows for phone contacts the app table lacks, and deletes app
 * rows whose ids are gone from the phone. BackupToSD writes contacts, preferences and button
 * styles as a positional JSON array and zips it with photo files. BackupFromSD reads that array
 * back in the same order. Both tasks show a progress dialog that cannot be cancelled while they
 * run, and a toast with the result when they finish.
 */
package com.cyvalor.screencaller.Utility;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.widget.Toast;

import com.cyvalor.screencaller.data.CallerViewDB;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUtility 
{	
	/**
	 * Builds the list in two passes: first from the system contacts table, then by copying app
	 * fields onto entries whose id matches a ScreenCallerProvider row. The caller_field_ordering
	 * preference decides whether the display name starts with the family name. The list is empty
	 * when no contact matches, and a contact with a null name gets no name fields set.
	 */
	public static ArrayList<Contact> GetAllContactsForList( Context context, SharedPreferences prefs )
	{
		//Intializations
		ArrayList<Contact> list = new ArrayList<Contact>();
		String displayNameColumn ="display_name";
		String idColumn ="_id";
		String temp;
		int space;
		
		//Getting phone contacts 
		ContentResolver cr = context.getContentResolver();
		// Only contacts that have a phone number and belong to a visible group are read, and only
		// their id and display name columns are fetched.
		final Cursor cursor = cr.query( 
				Contacts.CONTENT_URI, 
				new String[]{idColumn, displayNameColumn}, 
				"has_phone_number>0 AND in_visible_group>0", 
				null, 
				null);
					
		if ( cursor!=null && cursor.getCount()>0 )
		{
			//Filling list with contacts
			while( cursor.moveToNext() )
			{
				Contact contact = new Contact( cursor.getLong( cursor.getColumnIndex(idColumn) )	);
				
				temp = cursor.getString( cursor.getColumnIndex( displayNameColumn ) );
					
				if (temp != null)
				{
					// The name is split at its last space: "Anna Maria Lee" gives first name "Anna
					// Maria" and family name "Lee". A single word such as "Lee" gives an empty
					// first name and "Lee" as the family name.
					space = temp.lastIndexOf( " " );
					
					if ( space==-1 )
					{
						contact.setFirst_name( "" );
						contact.setFamily_name( temp );
					}
					else
					{
						contact.setFirst_name( temp.substring(0, space) );
						contact.setFamily_name( temp.substring( space + 1 ) );
					}
					// With "family" ordering the example gives "Lee Anna Maria". trim() removes
					// the space left by an empty first name, so a one-word name stays "Lee".
					if ( prefs.getString("caller_field_ordering", "first").equals("family") )
						contact.setDisplay_name( (contact.getFamily_name() + " " + contact.getFirst_name() ).trim() );
					else
						contact.setDisplay_name( (contact.getFirst_name() + " " + contact.getFamily_name() ).trim() );
				}
				
				list.add( contact );
			}
		}
		
		//Closing connection
		new Thread("cursor"){public void run()
		{
			// The cursor is closed on another thread only after the loop above has copied every
			// value it needs into the list.
			if ( cursor != null )
				cursor.close();
		}}.start();
		
		//Getting provider contacts 
		final Cursor myprovider = cr.query( ScreenCallerProvider.CONTENT_URI, null, null, null, null);
		// Each provider row is found in the list by a linear search on id, so the cost grows with
		// list size times row count. The break stops at the first match, and provider rows whose
		// id is not in the list are ignored.
		if( myprovider.getCount()>0 )
		{
			//Filling list with additional fields from provider
			while ( myprovider.moveToNext() )
			{
				for ( int i=0; i < list.size(); i++ )
				{
					if ( list.get(i).getId() == myprovider.getLong( myprovider.getColumnIndex("_id") ) )
					{
						// These fields stay as the strings stored in the provider, for example the
						// "true"/"false" flags and the "null"/"none" placeholders that
						// UpdateContactList writes.
						list.get(i).setCan_display( myprovider.getString( myprovider.getColumnIndex("can_display") ) );
						list.get(i).setConnect_with_FB( myprovider.getString( myprovider.getColumnIndex("connect_with_fb")));
						list.get(i).setFilename( myprovider.getString( myprovider.getColumnIndex("photo_filepath") ) );
						list.get(i).setFacebook_photo( myprovider.getString( myprovider.getColumnIndex("photo_facebook") ) );
						list.get(i).setManual_photo( myprovider.getString( myprovider.getColumnIndex("photo_manual") ) );
						list.get(i).setFacebook_id( myprovider.getString( myprovider.getColumnIndex("facebook_id") ) );
						list.get(i).setFacebook_photo_url( myprovider.getString( myprovider.getColumnIndex("facebook_photo_url") ) );
						
						break;
					}
				}
			}
		}
			
		//Closing connection
		new Thread("myprovider"){public void run()
		{
			if ( myprovider != null )
				myprovider.close();
		}}.start();
		
		Log.i("BIG_CALLER_ID","List size: "+list.size());
		
		return list;
	}
	
	/**
	 * Brings the provider table in line with the phone's contacts in three steps, each with its
	 * own query. First it collects the ids already in the app table. Then it inserts default rows
	 * for phone contacts missing from that table. Last it deletes app rows whose id is no longer
	 * among the phone's contacts. The inserts run before the deletion, and the new rows survive it
	 * because their ids come from the phone.
	 */
	public static void UpdateContactList( Context context )
	{
		//Intializations
		ContentResolver cr = context.getContentResolver();
		ArrayList<Contact> tempcontactlist = new ArrayList<Contact>();
		Long id;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		String temps = "";
		Contact tempc = null;
		String idColumn ="_id";
		
		Log.i("BIG_CALLER_ID","Getting application contacts");
		//Creating list of exisitng ids
		Cursor managedCursor = cr.query( 
				ScreenCallerProvider.CONTENT_URI, 
				new String [] {idColumn},
				null, 
				null, 
				null);
		
		// Builds a quoted, comma-separated id list for an SQL IN clause: ids 3 and 7 give
		// "'3','7',", and the trim below removes the trailing comma to leave "'3','7'".
		while ( managedCursor.moveToNext() )
			temps+="\'"+managedCursor.getString(managedCursor.getColumnIndex(idColumn))+"\',";
		
		managedCursor.close();
		
		// The length check trims only when at least one id was added, so an empty string is left
		// unchanged.
		if ( temps.length() > 2 )
			temps = temps.substring( 0, temps.length()-1 );
		
		Log.i("BIG_CALLER_ID","Application contact ids: "+ temps);
		
		Log.i("BIG_CALLER_ID","Getting phone contacts to update");
		//Getting new contacts
		managedCursor = cr.query( 
				Contacts.CONTENT_URI, 
				new String [] {idColumn},
				"has_phone_number>0 AND "+idColumn+" NOT IN ( "+temps+" ) AND in_visible_group>0",
				null, 
				null);
		
		// The selection skips ids already in the app table, so only contacts new to the app are
		// collected. It uses the same phone-number and visible-group filters as
		// GetAllContactsForList.
		if( managedCursor.getCount()>0 )
		{
			//filling list with new entries
			while( managedCursor.moveToNext() )
			{
				tempc = new Contact( managedCursor.getLong( managedCursor.getColumnIndex(idColumn) ) );
				Log.i("BIG_CALLER_ID","Contact ID to update: "+tempc.getId());
				tempcontactlist.add(tempc);
			}
		}
		
		if ( managedCursor != null )
			managedCursor.close();
		
		Log.i("BIG_CALLER_ID","Adding default varibles for contacts");
		for ( int i=0; i<tempcontactlist.size(); i++ )
		{		
			// Each new row starts with no photo file and no Facebook link. can_display is "true"
			// when the use_dialpad_stock preference is set and "false" otherwise.
			ContentValues values = new ContentValues();			
			
			id = tempcontactlist.get(i).getId();
			
			values.put( "_id", id );
			values.put( "photo_filepath", "null" );
			values.put( "photo_facebook", "false" );
			
			if ( prefs.getBoolean("use_dialpad_stock",false) )
				values.put( "can_display", "true" );
			else
				values.put( "can_display", "false" );
			
			values.put( "photo_manual", "false" );
			values.put( "connect_with_fb", "false" );
			values.put( "facebook_id", "none" );
			values.put( "facebook_photo_url", "none" );
			
			cr.insert( ScreenCallerProvider.CONTENT_URI, values );			
		}
		
		//Checking if contacts are not deleted
		temps = "";
		// This query has no selection, so it gathers the ids of every phone contact, including
		// those without a phone number or outside visible groups, for the deletion check.
		managedCursor = cr.query( 
				Contacts.CONTENT_URI, 
				new String [] {idColumn},
				null, 
				null, 
				null);
		
		if ( managedCursor.getCount()>0 )
		{
			while( managedCursor.moveToNext() )
				temps+="\'"+managedCursor.getLong( managedCursor.getColumnIndex(idColumn) )+"\',";
		}
		managedCursor.close();
		
		if ( temps.length() > 2 )
			temps = temps.substring( 0, temps.length()-1 );
		
		Log.i("BIG_CALLER_ID","Deleting contacts from application which are not in phone.");
		Log.i("BIG_CALLER_ID","Contacts Ids in phone: "+ temps);
		
		// Removes app rows whose id is not in the phone id list built above. The returned row
		// count is only logged.
		int rows = cr.delete( ScreenCallerProvider.CONTENT_URI, idColumn+" NOT IN ( "+temps+" )", null );
		Log.i("BIG_CALLER_ID","Rows Deleted: "+ rows);
	}
	
	/**
	 * The constructor creates the ProgressDialog at once and passes the context to
	 * Contact.setContext. doInBackground first writes backup.bak to the root of external storage.
	 * It then packs that file and the queued photos into BIGbackup.zip and deletes the loose
	 * backup.bak. Any exception makes it return false.
	 */
	public static class BackupToSD extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog dialog;
		private Context context;
		private	SharedPreferences prefs;
		
		public BackupToSD(Context context)
		{
			this.context = context;
			this.dialog = new ProgressDialog(this.context);
			Contact.setContext( this.context );
			prefs=PreferenceManager.getDefaultSharedPreferences(this.context);
		}
		
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage( context.getString( R.string.settings_exporting_data_info ) );
			this.dialog.setIndeterminate( true );
			this.dialog.setCancelable( false );
			this.dialog.show();
		}
		/**
		 * Builds a JSON array of single-key objects in a fixed order: contacts (only when the app
		 * table has rows), then settings, then themes. BackupFromSD depends on this order, and it
		 * detects a missing contacts object to shift the other indexes down.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			try
			{
				
				Log.i("BIG_CALLER_ID","Starting backup");
				JSONArray backuparray = new JSONArray();
				JSONArray contactsarray = null, settingsarray=null;
				JSONObject temp = null;
				ArrayList<String> sourceFiles=new ArrayList<String>();
				Contact tempcon;
				Cursor cursor;
				
				//Getting all contacts 
				cursor = context.getContentResolver().query(ScreenCallerProvider.CONTENT_URI, new String []{"_id","facebook_id","facebook_photo_url"
						,"photo_manual","photo_filepath"}, null, null, null);
				// When the app table is empty, no contacts object is added, and BackupFromSD's
				// shift value detects this.
				if ( cursor.getCount()>0 ) 
				{
					contactsarray = new JSONArray();
					while ( cursor.moveToNext() )
					{
						temp = new JSONObject();
						// Names and the photo filename come from a Contact built from the row id.
						// The Facebook fields are read directly from the cursor row.
						tempcon = new Contact( context, cursor.getLong( cursor.getColumnIndex("_id") ) );
						//adding to JSON object
						temp.put( "fname", tempcon.getFirst_name() );
						temp.put( "lname", tempcon.getFamily_name()	);
						// A stored "ERROR" value is written to the backup as "none", the same
						// placeholder used for unset Facebook data.
						String checker = cursor.getString( cursor.getColumnIndex("facebook_id") );
						if ( checker.equals( "ERROR" ) )
							checker = "none";
						temp.put("fb_id", checker ); 
						
						checker = cursor.getString( cursor.getColumnIndex("facebook_photo_url") );
						if(checker.equals("ERROR"))
							checker="none";
						temp.put("fb_photo_url", checker );
						
						// Each contact falls into one of three cases. With a photo file, the
						// filename is recorded and the file is queued for zipping. With no photo
						// and both Facebook fields "none" or "ERROR", continue skips the contact
						// and nothing is written. Otherwise the entry holds only names and
						// Facebook data; for example filename "null", URL "none" and id "12" is
						// written without a filename.
						if ( !tempcon.getFilename().equals( "null" ) )
						{
							temp.put( "filename", tempcon.getFilename() );
							Log.i("BIG_CALLER_ID","Backuping up photo");
							sourceFiles.add( tempcon.getFilename() );
						}
						else if
						( 
								cursor.getString( cursor.getColumnIndex("facebook_photo_url") ).equals( "ERROR" ) ||
								cursor.getString( cursor.getColumnIndex("facebook_photo_url") ).equals( "none" )
						)
						{
							if
							(
									cursor.getString( cursor.getColumnIndex("facebook_id") ).equals( "ERROR" ) ||
									cursor.getString( cursor.getColumnIndex("facebook_id") ).equals( "none" )
							)
								continue;
						}
						
						Log.i("BIG_CALLER_ID","Contact with ID: "+cursor.getLong( cursor.getColumnIndex("_id") ) + " backed up");
						
						contactsarray.put( temp );
					}
					
					// The cursor is closed on a separate thread after the loop, since
					// contactsarray already holds every value taken from it.
					new Thread(){ public void run() {
						cursor.deactivate();
						cursor.close();
				}}.start();
					
					backuparray.put( new JSONObject().put( "contacts", contactsarray ) );
				}
				
				Log.i("BIG_CALLER_ID","Backing up application settings");
				//Settings BackUp
				settingsarray=new JSONArray();
				temp = new JSONObject();
				
				// Each preference is read with a default, so the settings object holds all eight
				// keys even for preferences never set.
				temp.put( "caller_field_ordering", prefs.getString("caller_field_ordering", "first") );
				temp.put("full_screen",prefs.getBoolean("full_screen",false));
				temp.put("show_speaker",prefs.getBoolean("show_speaker",true));
				temp.put("show_number",prefs.getBoolean("show_number",true));
				temp.put("show_name",prefs.getBoolean("show_name",true));
				temp.put("show_microphone",prefs.getBoolean("show_microphone",true));
				temp.put("show_after_call_screen",prefs.getBoolean("show_after_call_screen",true));
				temp.put("caller_field_state",prefs.getString("caller_field_state", "matched"));
				
				settingsarray.put(temp);
				
				backuparray.put(new JSONObject().put("settings", settingsarray));
				
				Log.i("BIG_CALLER_ID","Backing up themes");
				//Themes BackUp
				CallerViewDB db = new CallerViewDB(context);
				// Style names are collected and their cursor closed first. Each style's rows are
				// then fetched with a separate query.
				ArrayList<String> stylenamelist = new ArrayList<String>();
				db.open();
				JSONArray themearray=null;

				Cursor c = db.getStyleList();
				
				if(c!=null)
				{
					if(c.getCount()>0)
					{
						while(c.moveToNext())
						{
							stylenamelist.add(c.getString(c.getColumnIndex("style_name")));
						}
					}
				}
				
				c.close();
				
				themearray=new JSONArray();
				
				// Each style produces one JSON object per row (button) it returns.
				for(int i=0;i<stylenamelist.size();i++)
				{
					c=db.getOneStyleForBackup(stylenamelist.get(i));
					if(c!=null)
					{
						if(c.getCount()>0)
						{
							while(c.moveToNext())
							{
								temp = new JSONObject();
								// Every column, including the numeric ones, is stored as a string.
								// BackupFromSD reads them back with getInt, which org.json also
								// accepts for numeric strings.
								temp.put("top", c.getString(c.getColumnIndex("top")));
								temp.put("bottom", c.getString(c.getColumnIndex("bottom")));
								temp.put("right", c.getString(c.getColumnIndex("right")));
								temp.put("left", c.getString(c.getColumnIndex("left")));
								temp.put("style_name", stylenamelist.get(i));
								temp.put("package", c.getString(c.getColumnIndex("package")));
								temp.put("button_type", c.getString(c.getColumnIndex("button_type")));
								temp.put("visible", c.getString(c.getColumnIndex("visible")));
								temp.put("behavior", c.getString(c.getColumnIndex("behavior")));
								temp.put("resource_id", c.getString(c.getColumnIndex("resource_id")));
								temp.put("resource_on_id", c.getString(c.getColumnIndex("resource_on_id")));
								temp.put("resource_off_id", c.getString(c.getColumnIndex("resource_off_id")));
								temp.put("image_name", c.getString(c.getColumnIndex("image_name")));
								temp.put("user_made", c.getString(c.getColumnIndex("user_made")));
								temp.put("font", c.getString(c.getColumnIndex("font")));
								temp.put("text_color", c.getString(c.getColumnIndex("text_color")));
								temp.put("logo_id", c.getString(c.getColumnIndex("logo_id")));
								
								themearray.put(temp);
							}
						}
					}
					c.close();
				}
				
				// The themes object is added even when there are no styles, and then holds an
				// empty array.
				backuparray.put(new JSONObject().put("themes",themearray));
				
				db.close();
				
				String toSave = backuparray.toString();
				
				Log.i("BIG_CALLER_ID","Configuration backup created");
				
				try {
					/** Getting the external storage, creating file and filling output with info **/
					File root = Environment.getExternalStorageDirectory();
					// backup.bak replaces any earlier file of that name at the storage root. It
					// only serves as input for the zip step and is deleted there.
					File settings_backup = new File(root.getAbsolutePath(), "backup.bak");
					settings_backup.delete();
					FileOutputStream f = new FileOutputStream(settings_backup);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
					myOutWriter.write(toSave);
					myOutWriter.flush();
					myOutWriter.close();
					
				} catch (FileNotFoundException e) {
					Log.i("BIG_CALLER_ID","Error while creating backup (FileNotFoundExecption)");
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					Log.i("BIG_CALLER_ID","Error while creating backup (IO Execption)");
					e.printStackTrace();
					return false;
				}
				
				try 
				{
					// The zip holds each queued photo, read from .BIG_CALLER_ID/Photos on external
					// storage and stored under its saved filename, followed by backup.bak. A photo
					// that cannot be opened ends the backup with false. Data is copied in
					// 1024-byte chunks until read returns -1.
					byte[] buffer = new byte[1024];
					String outFilename = "BIGbackup.zip";
					File file = Environment.getExternalStorageDirectory();
					File temp2;
					File file2;
					file2 = new File(file.getAbsolutePath(), outFilename);
					file2.delete();
					FileOutputStream fos = new FileOutputStream( file2 );
					ZipOutputStream zos = new ZipOutputStream(fos);
					
					//Adding photos
					for ( int i=0; i<sourceFiles.size(); i++ )
					{
						temp2 = new File(file.getAbsolutePath(), "/.BIG_CALLER_ID/Photos/" + sourceFiles.get(i) );
						Log.i("BIG_CALLER_ID","Saving image "+temp2.getName());
						FileInputStream in = new FileInputStream(temp2);
						ZipEntry ze = new ZipEntry(sourceFiles.get(i));
						zos.putNextEntry(ze);
						int len;
						while ((len = in.read(buffer)) > 0) {
							zos.write(buffer, 0, len);
						}
						zos.closeEntry();
						in.close();
					}
					
					Log.i("BIG_CALLER_ID","Saving configuration file");
					//Adding backup data
					temp2 = new File(file.getAbsolutePath(), "backup.bak" );
					FileInputStream in = new FileInputStream(temp2);
					ZipEntry ze = new ZipEntry("backup.bak");
					zos.putNextEntry(ze);
					int len;
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
					zos.closeEntry();
					in.close();
					// The loose backup.bak is deleted once it has been copied into the archive,
					// just before the zip stream is closed.
					new File(file.getAbsolutePath(), "backup.bak" ).delete();
					zos.close();
				} 
				catch (FileNotFoundException e) {
					Log.i("BIG_CALLER_ID","File not found");
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					Log.i("BIG_CALLER_ID","Error while recovering data (IO exception)");
					e.printStackTrace();
					return false;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			
			Log.i("BIG_CALLER_ID","Backuping finished");
			return true;
		}
		
		@Override
        protected void onProgressUpdate(Void... progress) { }
		

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after the background work, dismissing the dialog if it is
            // still shown before reporting the result.
            if (dialog.isShowing()) 
            	dialog.dismiss();
            
            if ( result )
            	Toast.makeText(this.context, this.context.getString(R.string.backup_finished), Toast.LENGTH_SHORT).show(); 
            else
            	Toast.makeText(this.context, this.context.getString(R.string.error_backup_making), Toast.LENGTH_SHORT).show(); 
        }
		
	}
	
	/**
	 * Reads backup.bak from BIGbackup.zip at the external storage root and restores in three
	 * stages: contacts with their photos, then preferences, then themes. Any failure returns
	 * false. Stages already completed are not undone, so contacts saved before a settings error
	 * stay saved.
	 */
	public static class BackupFromSD extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Number of characters requested from the reader on each read of backup.bak.
		 */
		public final int READ_BLOCK_SIZE = 10000;
		private ProgressDialog dialog;
		private Context context;
		private	SharedPreferences prefs;
		
		public BackupFromSD (Context context)
		{
			this.context=context;
			this.dialog = new ProgressDialog( this.context );
			Contact.setContext( this.context );
			prefs=PreferenceManager.getDefaultSharedPreferences(this.context);
		}
		
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage( context.getString( R.string.settings_importing_data_info ) );
			this.dialog.setIndeterminate( true );
			this.dialog.setCancelable( false );
			this.dialog.show();
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			String zipfilename="BIGbackup.zip";
			File root;
			File file;
			InputStream is_z;
			InputStreamReader isr;

			//Settings reader 
			char[] inputBuffer = new char[READ_BLOCK_SIZE];
			int charRead;
			String jsonString_readed = "";
			String jsoString_from_file = "";
			
			try {
				
				Log.i("BIG_CALLER_ID","Getting backup from sdcard");
				//Getting backup from sdcard
				/** Getting SDCARD location**/
				root = Environment.getExternalStorageDirectory();
				file = new File(root.getAbsolutePath(), zipfilename );
				
				// The whole backup.bak entry is read into one string before any JSON parsing
				// starts.
				ZipFile zipfile = new ZipFile(file);
				ZipEntry zipentry = zipfile.getEntry("backup.bak");
				is_z = zipfile.getInputStream(zipentry);
				/** Reading data from file **/
				isr = new InputStreamReader(is_z);
				
				// Each read adds at most READ_BLOCK_SIZE characters, so a 25,000-character file
				// takes at least three reads, for example 10,000 + 10,000 + 5,000.
				while ((charRead = isr.read(inputBuffer))>0)	{
					//---convert the chars to a String---
					jsonString_readed = String.copyValueOf(inputBuffer, 0, charRead);
					jsoString_from_file += jsonString_readed;
					inputBuffer = new char[READ_BLOCK_SIZE];
				}
				zipfile.close();
			}
			catch (FileNotFoundException e) {
				
				Log.i("BIG_CALLER_ID","No file in SD card root directory");
				e.printStackTrace();
				return false;
			}  catch (IOException e) {
				Log.i("BIG_CALLER_ID","Error while reading file");
				e.printStackTrace();
				return false;
			}  
			
			try
			{
				Log.i("BIG_CALLER_ID","Recovering contacts from backup file");
				JSONObject temp;
				JSONArray contactsarray=null, settingsarray=null, temparray=null;
				Contact tempcon;
				
				//CONTACTS
				temp = new JSONArray(jsoString_from_file).getJSONObject(0);
				// A backup made with no contacts has no contacts object, so its settings and
				// themes stand one place earlier.
				int shift = temp.has("contacts") ? 0 : 1;
				// optString returns the contacts array as text, which is parsed again here. When
				// the key is missing, "[]" gives an empty array, so the restore loop does not run.
				contactsarray = new JSONArray(temp.optString("contacts", "[]"));
				JSONObject job;
				InputStream image_readed;
				
				//Restoring contacts
				for(int i=0;i<contactsarray.length();i++)
				{
					job=contactsarray.getJSONObject(i);
					// BackupToSD writes fname and lname for contacts. An entry lacking either one
					// is looked up by an "id" key instead.
					if(job.has("fname")&&job.has("lname"))
					{
						tempcon=new Contact(this.context, job.getString("fname"), job.getString("lname"));
					}
					else
					{
						tempcon=new Contact(this.context, job.getLong("id"));
					}
					if(tempcon!=null)
					{
						/** RESTORE F BOOK ID AND PHOTO URL **/
						tempcon.setFacebook_id(job.getString("fb_id"));
						// Every restored contact gets connect_with_fb "true", whatever its
						// Facebook id is.
						tempcon.setConnect_with_FB("true");
						Log.i("BIG_CALLER_ID","Recovering contact with ID: "+tempcon.getId());
						tempcon.setFacebook_photo_url(job.getString("fb_photo_url"));
						
						/** RESTORE PHOTO FROM BACKUP **/
						if(job.has("filename") && isInsidePhotoFolder(job.getString("filename")))
						{
							Log.i("BIG_CALLER_ID","Recovering photo");
							// A photo is restored only when its stored filename resolves inside
							// the photos folder: "a.jpg" passes, while "../x.jpg" does not and the
							// contact is saved without it.
							tempcon.setFilename(job.getString("filename"));
							// A new ZipFile is opened for each photo and closed once the photo is
							// saved.
							ZipFile zipfile = new ZipFile(file);
							ZipEntry zipentry = zipfile.getEntry(tempcon.getFilename());
							image_readed = zipfile.getInputStream(zipentry);
							// The photo kind comes from the Facebook fields: when both are "none"
							// it is stored as a manual photo, otherwise as a Facebook one.
							if(tempcon.getFacebook_id().equals("none")&&tempcon.getFacebook_photo_url().equals("none"))
								tempcon.setPhoto(image_readed, "manual");
							else
								tempcon.setPhoto(image_readed, "facebook");
							zipfile.close();
						}
						Log.i("BIG_CALLER_ID","Contact recovered");
						// The contact is saved whether or not a photo was restored.
						tempcon.SaveContact(this.context);
					}
				}
				
				Log.i("BIG_CALLER_ID","Recovering application settings");
				//Settings restore
				temp = new JSONArray(jsoString_from_file).getJSONObject(1 - shift);
				settingsarray = new JSONArray(temp.getString("settings"));
				temp=settingsarray.getJSONObject(0);
				
				// Each preference is committed on its own. getBoolean and getString throw
				// JSONException for a missing key, which ends the restore with false after the
				// contacts are already saved. Only caller_field_ordering falls back to "first"
				// when absent.
				prefs.edit().putBoolean("full_screen",temp.getBoolean("full_screen")).commit();
				prefs.edit().putBoolean("show_speaker",temp.getBoolean("show_speaker")).commit();
				prefs.edit().putBoolean("show_number",temp.getBoolean("show_number")).commit();
				prefs.edit().putBoolean("show_name",temp.getBoolean("show_name")).commit();
				prefs.edit().putBoolean("show_microphone",temp.getBoolean("show_microphone")).commit();
				prefs.edit().putBoolean("show_after_call_screen",temp.getBoolean("show_after_call_screen")).commit();
				prefs.edit().putString("caller_field_state", temp.getString("caller_field_state")).commit();
				prefs.edit().putString("caller_field_ordering", temp.optString("caller_field_ordering", "first")).commit();
				
				temp = new JSONArray(jsoString_from_file).getJSONObject(2 - shift);
				if(temp.has("themes"))
				{
					temparray=new JSONArray(temp.getString("themes"));
					CallerViewDB db = new CallerViewDB(this.context);
					db.open();
					
					for(int i=0;i<temparray.length();i++)
					{
						JSONObject temp2;
						temp2=temparray.getJSONObject(i);
						
						// Each button row is first passed to updateButtonFromBackup, and the same
						// values are inserted as a new row only when that call returns false.
						if(!db.updateButtonFromBackup
								(
										temp2.getInt("top"), 
										temp2.getInt("bottom"), 
										temp2.getInt("right"), 
										temp2.getInt("left"), 
										temp2.getInt("resource_id"), 
										temp2.getInt("resource_on_id"), 
										temp2.getInt("resource_off_id"), 
										temp2.getString("style_name"),
										temp2.getString("package"), 
										temp2.getString("button_type"),
										temp2.getInt("visible"),
										temp2.getString("user_made"),
										temp2.getString("image_name"),
										temp2.getString("font"),
										temp2.getInt("logo_id"),
										temp2.getString("text_color"),
										temp2.getInt("behavior")))
						{
							db.insertButtonFromBackup
										(
										temp2.getInt("top"), 
										temp2.getInt("bottom"), 
										temp2.getInt("right"), 
										temp2.getInt("left"), 
										temp2.getInt("resource_id"), 
										temp2.getInt("resource_on_id"), 
										temp2.getInt("resource_off_id"), 
										temp2.getString("style_name"),
										temp2.getString("package"), 
										temp2.getString("button_type"),
										temp2.getInt("visible"),
										temp2.getString("user_made"),
										temp2.getString("image_name"),
										temp2.getString("font"),
										temp2.getInt("logo_id"),
										temp2.getString("text_color"),
										temp2.getInt("behavior")
										);
						}
					}
					
					db.close();
				}
			} catch (JSONException e) {
				Log.i("BIG_CALLER_ID","Error while recovering data (JSON)");
				e.printStackTrace();
				return false;
			} catch (ZipException e) {
				Log.i("BIG_CALLER_ID","Error while recovering data (Zip)");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.i("BIG_CALLER_ID","Error while recovering data (IO execption)");
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			Log.i("BIG_CALLER_ID","Data retrived");
			return true;
		}
		
		/**
		 * Both paths are made canonical, which resolves "." and ".." parts, and the target must
		 * start with the base path plus a separator. So the folder itself and a sibling such as
		 * "Photos2/x" fail, as does "../../a". Throws IOException when a canonical path cannot be
		 * built.
		 */
		private static boolean isInsidePhotoFolder(String filename) throws IOException
		{
			File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/.BIG_CALLER_ID/Photos/").getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		}
		
		@Override
        protected void onProgressUpdate(Void... progress) { }
		

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread once the restore ends, dismissing the dialog if it is still
            // shown before showing the success or error toast.
            if (dialog.isShowing()) 
            	dialog.dismiss();
            
            if ( result )
            	Toast.makeText(this.context, this.context.getString(R.string.backup_data_retrived), Toast.LENGTH_SHORT).show();
            else
            	Toast.makeText(this.context, this.context.getString(R.string.error_backup_data_retriving), Toast.LENGTH_SHORT).show();
        }
		
	}
}
