package com.cyvalor.screencaller.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.cyvalor.screencaller.data.CallerViewDB;
import com.cyvalor.screencaller.helpers.PhotoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Reads and writes style photos in the hidden .BIG_CALLER_ID/Photos folder on external storage.
 */
public class PhotoUtility
{
	//save default images for given style
	public static void SaveDefaultImage(WeakReference<Bitmap>  Temp_Photo, String styleName, Context context, boolean defaultImage)
	{
		//database helper
		CallerViewDB db = new CallerViewDB(context);
		//check sdcard availability
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		//sdcard may be mounted in different ways, make sure its savable
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}

		// Nothing is saved or recorded when storage is not writable, and the caller is not told.
		if(mExternalStorageWriteable) {
			try
			{
				String filename;//create object to store on a sdcard file
				String buttonType;
				if(defaultImage)
				{
					// The file name depends only on the style and the kind of image, so saving
					// again overwrites the earlier file.
					filename = new String(styleName+"_default"+".jpeg");
					buttonType = "defaultCaller";
				}
				else
				{
					filename = new String(styleName+"_unknown"+".jpeg");
					buttonType = "unknownCaller";
				}
				//get api to do that
				File sdCard = Environment.getExternalStorageDirectory();
				File dir = new File (PhotoHelper.getDiskPath(sdCard));
				//make sure the directory exists
				dir.mkdirs();
				//create file
				File file = new File(dir, filename);
				//prepare to save file on sdcard
				FileOutputStream fOut = new FileOutputStream(file);
				//use Bitmap assigned to temp_photo to create file
				Bitmap photo = Temp_Photo.get();
				photo.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
				//recycle temp photo
				photo.recycle();
				fOut.close();
				//save photoAttributes
				db.open();
				// The database row is updated only after compress and close return without an
				// exception.
				db.updateButtonField(buttonType, styleName, "image_name", filename);
				db.close();
			}
			catch (IOException e){
				// If the file cannot be opened the database is never opened, so there is nothing
				// to close.
				e.printStackTrace();
			}
		}
	}

	//App <<Big Caller ID>> shall provide default styles photos so this method provide global access for those photos
	//this method will acces defined directory and load photo from there
	public static Bitmap getDefaultPhoto(Context context, String filename, BitmapFactory.Options options)
	{
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		//sdcard may be mounted in different ways, make sure its readable
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable =  true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}

		// Read-only media is enough here, unlike in SaveDefaultImage.
		if(mExternalStorageAvailable) {

			File sdCard = Environment.getExternalStorageDirectory();
			//using directory path on SD card where image is placed
			File mFile = new File(PhotoHelper.getDiskPath(sdCard) + "/" + filename);

			if(mFile.exists())
			{
				try
				{
					// If decoding runs out of memory the method returns null, the same as when the
					// file is missing.
					return  BitmapFactory.decodeFile(mFile.getPath(), options);
				}
				catch(OutOfMemoryError e)
				{
					//we can do nothin here
				}
			}

		}
		return null;
	}

	//recursive method for unbinding all views from app
	public static void unbindDrawables(View view) {
		// Clearing the background callback removes the drawable's reference to the view; child
		// views are handled by recursion before removeAllViews detaches them.
		if (view.getBackground() != null) { 
			view.getBackground().setCallback(null); 
		} 
		if (view instanceof ViewGroup) { 
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { 
				unbindDrawables(((ViewGroup) view).getChildAt(i)); 
			} 
			((ViewGroup) view).removeAllViews(); 
		} 
	}
}
