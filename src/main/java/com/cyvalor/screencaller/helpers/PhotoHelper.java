package com.cyvalor.screencaller.helpers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

@SuppressLint("ResourceAsColor")
public class PhotoHelper{
	private static final String PEOPLE = "People://";

	/**
	 * Shows the style's default image first, then overlays the contact's own photo if a real
	 * filename is given. A filename "People://<contactId>" stands for that contact's saved photo.
	 */
	public static void loadPhoto(ImageView photo, Context context, String filename, boolean isDefault, String styleName){
		// The image loader is set up here on first use, whichever screen or service comes first.
		if (!ImageLoader.getInstance().isInited()) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			ImageLoader.getInstance().init(getConfigurationForSize(context, dm.heightPixels, dm.widthPixels));
		}
		if (filename != null && filename.startsWith(PEOPLE)) {
			filename = getSavedPhotoName(context, filename.substring(PEOPLE.length()));
		}
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		File sdCard = Environment.getExternalStorageDirectory();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}
		
		// Errors are caught as well so that a failure such as running out of memory on the default
		// image cannot stop the contact photo from loading.
		try{
			loadPhotoDefault(photo, context, isDefault, styleName, mExternalStorageAvailable, sdCard);
			
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		
		if (filename != null) {
			// The literal "null" is treated like a missing filename.
			if(!filename.equals("null") && !filename.equals("")){
				if (mExternalStorageAvailable) {
					ImageLoader.getInstance().displayImage("file://" + getDiskPath(sdCard)
					 + "/" + filename, photo);
				}
			}
		}
	}
	
	/** The photo file name stored in the app's provider row of a contact, or null. */
	private static String getSavedPhotoName(Context context, String contactId) {
		String name = null;
		Cursor cursor = context.getContentResolver().query(ScreenCallerProvider.CONTENT_URI,
				new String[] { "photo_filepath" }, "_id = ?", new String[] { contactId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) name = cursor.getString(0);
			cursor.close();
		}
		return name;
	}

	/** Shows only the default (or unknown-caller) picture of the chosen style or of styleName. */
	public static void loadPhotoDefault(ImageView photo, Context context, boolean isDefault, String styleName) {
		loadPhoto(photo, context, null, isDefault, styleName);
	}

	/** The folder of the app's photos under the given storage root. */
	public static String getDiskPath(File root) {
		return root.getAbsolutePath() + "/" + Constants.APP_FOLDER_NAME  + "/" + "Photos";
	}

	/**
	 * Downloader for content and other non-HTTP URIs; a missing source yields an empty stream
	 * instead of an exception.
	 */
	public static class OtherPackageImageDownloader extends BaseImageDownloader {

		private Context context;

		public OtherPackageImageDownloader(Context context) {
			super(context);
			this.context = context.getApplicationContext();
		}

		@Override
		protected InputStream getStreamFromOtherSource(String imageUri,
				Object extra) {
			ContentResolver res = context.getContentResolver();
			Uri uri = Uri.parse(imageUri.toString());
			InputStream is;
			try {
				is = res.openInputStream(uri);
			} catch (FileNotFoundException e) {
				is = new ByteArrayInputStream(new byte[0]);
			}
			return is;
		}

	}
	
	/**
	 * RGB_565 halves the memory per pixel compared with ARGB_8888; w and h cap the cached bitmap
	 * size.
	 */
	public static ImageLoaderConfiguration getConfigurationForSize(Context context, int h, int w) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.delayBeforeLoading(0)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build(); // default =
																// ARGB_8888

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(w, h) // max width, max height
				.memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(options)
				.imageDownloader(new OtherPackageImageDownloader(context)).build();

		return config;
	}
	
	/**
	 * Picks the button row for caller type and either the chosen style (styleName null) or the
	 * named style; throws NullPointerException if no row matches.
	 */
	public static void loadPhotoDefault(ImageView photo, Context context, boolean isDefault, String styleName, boolean mExternalStorageAvailable, File sdCard) throws SQLException, PackageManager.NameNotFoundException{
		com.j256.ormlite.dao.RuntimeExceptionDao<Button, Integer> buttonInformationDao = CallerViewDataHelper.getHelper(
			    context).getButtonDao();
	    
	    com.cyvalor.screencaller.data.Button tempButton = null;
	    
	    if(styleName == null){
	    	tempButton = buttonInformationDao.queryForFirst(
					buttonInformationDao.queryBuilder().where()
							.eq("button_type", isDefault ? "defaultCaller" : "unknownCaller").and()
							.eq("is_chosen", "true").prepare());
	    }else{
	    	tempButton = buttonInformationDao.queryForFirst(
					buttonInformationDao.queryBuilder().where()
							.eq("button_type", isDefault ? "defaultCaller" : "unknownCaller").and()
							.eq("style_name", styleName).prepare());
	    }
	    
	    String imageName = tempButton.getImageName();
		// An empty image name means no saved photo, so the drawable is taken from the style's
		// package instead.
		if (!imageName.equals(""))
		{
			if (mExternalStorageAvailable){
				ImageLoader.getInstance().displayImage("file://" + getDiskPath(sdCard)
				 + "/" + imageName, photo);
			}
		}else{
			String stylePackage = tempButton.getPackage();
			
			Resources styleResources = context.getPackageManager().getResourcesForApplication(stylePackage);
			int resourceId = 0;
			
			// The whiteics style has one image for both default and unknown callers.
			if(tempButton.getStyleName().equals(context.getString(R.string.cusotmization_whiteics_style_name))){
				resourceId = styleResources.getIdentifier("whiteics_default_caller", "drawable", stylePackage);
			}else{
				resourceId = styleResources.getIdentifier(isDefault ? "default_caller" : "unknown_caller", "drawable", stylePackage);
			}
			
			// If getIdentifier finds nothing, resourceId is 0 and the resulting URI points to no
			// drawable.
			ImageLoader.getInstance().displayImage("android.resource://" + stylePackage + "/drawable/" + resourceId, photo);
		}
	}

	/**
	 * Returns null when storage is unmounted, the file is absent, or decoding runs out of memory.
	 */
	public static Bitmap getDefaultPhoto(String filename, BitmapFactory.Options options){
        boolean mExternalStorageAvailable = false;
		File sdCard = null;
		Bitmap photo = null;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}
		if(mExternalStorageAvailable){
			sdCard = Environment.getExternalStorageDirectory();
        	
            File myPath = new File(getDiskPath(sdCard) + "/" + filename);
            if(myPath.exists()){
                try{
    				photo = BitmapFactory.decodeFile(myPath.getPath(), options);
    			}catch(OutOfMemoryError e){
    				
    			}
            }
		}
		return photo;
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 90 and records the filename on the matching button row;
	 * needs writable storage.
	 */
	public static void saveDefaultImage(WeakReference<Bitmap> photoWeak, String styleName, Context context, boolean isDefault){
		com.j256.ormlite.dao.RuntimeExceptionDao<Button, Integer> buttonInformationDao = CallerViewDataHelper.getHelper(
				context).getButtonDao();
        
        boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			mExternalStorageWriteable = false;
		}
		if(mExternalStorageWriteable){
			try {
				
				String filename = "";
	            String photoType = "";
	            
	            if(isDefault){
	            	filename = styleName + "_default.jpeg";
	            	photoType = "defaultCaller";
	            }else{
	            	filename = styleName + "_unknown.jpeg";
	            	photoType = "unknownCaller";
	            }
	            
				File sdCard = Environment.getExternalStorageDirectory();
		        File dir = new File(getDiskPath(sdCard));
		        // Creates the hidden Photos folder if needed; the existing file of the same name
		        // is overwritten.
		        dir.mkdirs();
		        File file = new File(dir, filename);
		        FileOutputStream fOut = new FileOutputStream(file);
			    // The bitmap may be collected before this point; the row is still updated to the
			    // filename even if nothing was written.
			    Bitmap photo = photoWeak.get();
			    if(photo != null){
		            photo.compress(
				            Bitmap.CompressFormat.JPEG, 90, fOut);
		            // Recycles the caller's bitmap, so it must not be drawn again afterwards.
		            photo.recycle();
			    }
			    fOut.close();
				Button buttonInformation = buttonInformationDao
						.queryForFirst(buttonInformationDao
								.queryBuilder()
								.where()
								.eq("button_type", photoType)
								.and()
								.eq("style_name", styleName)
								.prepare());
				buttonInformation.setImageName(filename);
				// A saved custom photo always sets the text color to minimalistic_white.
				buttonInformation.setTextColor(R.color.minimalistic_white);
				buttonInformationDao.update(buttonInformation);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
     * This method is to unbind drawables and thereby decreasing memory consumption
     * @param view
     */
    public static void unbindDrawables(View view) {
        // Clearing the callback and removing children releases references from drawables back to
        // the views so they can be collected.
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
