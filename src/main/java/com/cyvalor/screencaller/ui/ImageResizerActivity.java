/*
 * Lets the user frame a photo for a contact, or a default caller image, and then save what is on
 * screen. The "mode" extra picks the source: a social-network download, the contact's current
 * photo or a gallery pick, or a shared stream. onStart, onActivityResult and the DownloadBitmap
 * task each load a bitmap, scale it to cover the screen, centre it, and copy the result into
 * savedMatrix. Touch and button handlers then change the shared matrix, and each gesture starts
 * from savedMatrix. The OK button runs SaveBitmap, which draws the view as shown into a new
 * bitmap, stores it, and finishes.
 */
package com.cyvalor.screencaller.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.ConnectionHelper;
import com.cyvalor.screencaller.helpers.PhotoHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

@SuppressLint("NewApi")
public class ImageResizerActivity extends Activity implements OnTouchListener {

	private static final String TAG = "Touch";
	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts. Each move event rebuilds matrix from this
	 * snapshot, so offsets and scales are measured from the gesture's start and do not pile up.
	 */
	Matrix savedMatrix = new Matrix();
	ImageView view;
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Holds NONE, DRAG or ZOOM. ACTION_DOWN and ACTION_POINTER_DOWN set it, ACTION_MOVE reads it,
	 * and any pointer going up resets it to NONE.
	 */
	int mode = NONE;
	/**
	 * Contact id from the intent. In SaveBitmap an id of 0 means a default or unknown-caller image
	 * rather than a contact photo.
	 */
	long id;
	/**
	 * Picks the load path in onStart: 0 downloads from a social network, 1 uses the contact's
	 * photo or the gallery, and 2 uses streamURI. SaveBitmap also reads it.
	 */
	int modeExtra;
	DownloadBitmap downloadBitmapTask = null;
	/**
	 * Static, so the value is shared by all instances and outlives a single activity. The exit
	 * paths reset it to false; if it stayed true, the next instance's onStart would skip loading.
	 */
	static boolean isImageLoaded = false;
	// Set while the gallery picker is open: onStart runs again before its result arrives.
	boolean isPickerOpen = false;
	String url;
	SocialTypeEnum socialType;
	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch began. ACTION_MOVE divides the current spacing by it to get
	 * the zoom factor.
	 */
	float oldDist = 1f;
	Uri streamURI;
	SharedPreferences prefs;

	/**
	 * Returns the power-of-subsampling factor from the bounds already placed in options.outWidth
	 * and outHeight. It uses the smaller rounded ratio, so the decoded image stays at least about
	 * as large as the request on one side. Example: a 3000x4000 image with a 1080x1920 request
	 * gives widthRatio round(2.78)=3 and heightRatio round(2.08)=2, so the result is 2. An image
	 * that fits in both dimensions gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			Log.i("BIG_CALLER_ID", "heightRatio: " + heightRatio + " widthRatio: " + widthRatio);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		Log.i("BIG_CALLER_ID", " height: " + height + " width: " + width);
		return inSampleSize;
	}

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Contact.setContext(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved preference can lock this screen to landscape. The display metrics read later
		// then report landscape width and height.
		if (prefs.getBoolean("is_landscape", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.activity_image_resizer);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		view = (ImageView) findViewById(R.id.imageresizer_image);
		view.setOnTouchListener(this);
		ImageView ok_but = (ImageView) findViewById(R.id.imageresizer_ok_button);
		ok_but.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts a new save task on every tap. The task's dialog cannot be cancelled, so
				// it blocks further taps while the save runs.
				new SaveBitmap(ImageResizerActivity.this).execute();

			}
		});
		ImageView rotate_but = (ImageView) findViewById(R.id.imageresizer_rotate_button);
		rotate_but.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView view = (ImageView) findViewById(R.id.imageresizer_image);
				// Rotates a quarter turn about the view centre. Syncing savedMatrix afterwards
				// means the next drag starts from the rotated state instead of undoing the
				// rotation.
				matrix.postRotate(90f, view.getWidth() / 2f, view.getHeight() / 2f);
				savedMatrix.set(matrix);
				view.setImageMatrix(matrix);
			}
		});

		ImageView zoom_in = (ImageView) findViewById(R.id.imageresizer_zoom_in);
		zoom_in.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView view = (ImageView) findViewById(R.id.imageresizer_image);
				// Zooms about the view centre. Zoom in and zoom out are not exact inverses: 1.1 ×
				// 0.9 = 0.99, so an in-then-out pair leaves the image 1% smaller.
				matrix.postScale(1.1f, 1.1f, view.getWidth()/2f, view.getHeight()/2f);
				savedMatrix.set(matrix);
				view.setImageMatrix(matrix);
			}
		});
		ImageView zoom_out = (ImageView) findViewById(R.id.imageresizer_zoom_out);
		zoom_out.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView view = (ImageView) findViewById(R.id.imageresizer_image);
				matrix.postScale(0.9f, 0.9f, view.getWidth()/2f, view.getHeight()/2f);
				savedMatrix.set(matrix);
				view.setImageMatrix(matrix);
			}
		});
		ImageView cancel = (ImageView) findViewById(R.id.imageresizer_cancel_button);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This flag is cleared here and set to true only after a successful save of a
				// downloaded photo (mode 0). The pickers read it to tell whether a photo was chosen.
				Constants.social_photo_choosed=false;
				// Finishing does not clear the static flag; the next line does that, so a later
				// launch loads its image again.
				ImageResizerActivity.this.finish();
				isImageLoaded = false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// getExtras() must not be null here, since every extra is read from it. These values are
		// read again each time onStart runs.
		id = getIntent().getExtras().getLong("id");
		modeExtra = getIntent().getExtras().getInt("mode");
		url = getIntent().getExtras().getString("extra_url");
		// Enum.valueOf throws when the extra is missing or names no constant, so callers must
		// always pass a valid social type.
		socialType = SocialTypeEnum.valueOf(getIntent().getExtras().getString("extra_social_type"));
		streamURI = getIntent().getExtras().getParcelable("streamURI");
		// onStart runs again after the picker returns, before onActivityResult. Without these
		// guards the picker would reopen, or the matrix would be scaled a second time.
		if (!isImageLoaded && !isPickerOpen) {
			switch (modeExtra) {
			// ADD PICTURE FROM GALERY
			case 1:
				if(url != null){
					DisplayMetrics dm = new DisplayMetrics();
					// "contactlist" asks to edit the contact's existing photo, which comes from
					// the contacts provider by id. Any other url, or a null one, opens the gallery
					// picker instead.
					if (url.equals("contactlist")) {
						Uri uri = ContentUris.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI, id);
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						Bitmap bm = null;
						try {
							// Passing false reads the contact photo stream rather than a plain
							// content stream. Both Exception and Error are caught so that a failed
							// decode reaches the null check below instead of crashing.
							bm = decodeSampledBitmapFromResource(uri,
									dm.widthPixels, dm.heightPixels, false);
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						}

						// A failed decode shows a message and finishes. break leaves the switch,
						// so the scaling code is skipped.
						if (bm == null) {
							Toast
									.makeText(
											ImageResizerActivity.this,
											getString(R.string.error_could_not_load_picture),
											Toast.LENGTH_SHORT).show();
							finish();
							isImageLoaded = false;
							break;
						}
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int width = dm.widthPixels;
						int height = dm.heightPixels;

						// Takes the larger of the two ratios, so the image covers the whole screen
						// and overflows in one direction. Example: a 1500x1000 bitmap on a
						// 1080x1920 screen gives scale_width 0.72 and scale_height 1.92, so scale
						// is 1.92.
						float scale_height = (float) height / bm.getHeight();
						float scale_width = (float) width / bm.getWidth();

						float scale = scale_width;
						if (scale_height > scale_width) {
							scale = scale_height;
						}

						matrix.postScale(scale, scale);

						// Centres the overflowing dimension. Continuing the example, 1500×1.92 =
						// 2880, and (2880−1080)/2 gives a shift of −900 in x. A 500x1000 bitmap
						// instead takes scale 2.16, reaches a height of 2160, and shifts −120 in
						// y. Square images are always centred horizontally.
						if (bm.getWidth() == bm.getHeight()) {
							matrix.postTranslate(
									-(int) (((bm.getWidth() * scale) - width) / 2f),
									0);
						} else if (bm.getWidth() > bm.getHeight()) {
							matrix.postTranslate(
									-(int) (((bm.getWidth() * scale) - width) / 2f),
									0);
						} else {
							matrix.postTranslate(
									0,
									-(int) (((bm.getHeight() * scale) - height) / 2f));
						}

						view.setImageBitmap(bm);

						savedMatrix.set(matrix);
						view.setImageMatrix(matrix);
						isImageLoaded = true;
					} else {
						// Request code 1 matches the case handled in onActivityResult.
						// isPickerOpen stops the next onStart from opening the picker again.
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
						photoPickerIntent.setType("image/*");
						startActivityForResult(photoPickerIntent, 1);
						isPickerOpen = true;
					}
				} else{
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, 1);
					isPickerOpen = true;
				}
				
				break;
			// DOWNLOAD PICTURE FROM SOCIAL NETWORK
			case 0:
				// The reference is kept so that onStop and the dialog's cancel listener can cancel
				// the download.
				downloadBitmapTask = (DownloadBitmap) new DownloadBitmap(this)
						.execute();
				break;
			case 2:
				DisplayMetrics dm = new DisplayMetrics();
			
				// With no streamURI, mode 2 loads nothing and leaves an empty view.
				if(streamURI != null){
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					
					// getPath returns null when the provider gives no DATA row; the file decode
					// then yields no bitmap and the null branch below runs.
					Bitmap bm = decodeSampledBitmapFromResource(getPath(streamURI),
							dm.widthPixels, dm.heightPixels);
	
					if (bm == null) {
						Toast
								.makeText(
										ImageResizerActivity.this,
										getString(R.string.error_could_not_load_picture),
										Toast.LENGTH_SHORT).show();
						finish();
						isImageLoaded = false;
						break;
					}
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int width = dm.widthPixels;
					int height = dm.heightPixels;
	
					float scale_height = (float) height / bm.getHeight();
					float scale_width = (float) width / bm.getWidth();
	
					float scale = scale_width;
					if (scale_height > scale_width) {
						scale = scale_height;
					}
	
					matrix.postScale(scale, scale);
	
					if (bm.getWidth() == bm.getHeight()) {
						matrix.postTranslate(
								-(int) (((bm.getWidth() * scale) - width) / 2f), 0);
					} else if (bm.getWidth() > bm.getHeight()) {
						matrix.postTranslate(
								-(int) (((bm.getWidth() * scale) - width) / 2f), 0);
					} else {
						matrix.postTranslate(
								0,
								-(int) (((bm.getHeight() * scale) - height) / 2f));
					}
	
					view.setImageBitmap(bm);
	
					savedMatrix.set(matrix);
					view.setImageMatrix(matrix);
					isImageLoaded = true;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clearing the image drops the view's reference to the bitmap before the activity
		// finishes.
		view.setImageBitmap(null);
		finish();
		isImageLoaded = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking with ACTION_MASK removes the pointer-index bits, so secondary-finger down and up
		// events match ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		ImageView view = (ImageView) v;
		// Handle touch events here...
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// A first finger starts a drag from the current matrix.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			Log.d(TAG, "mode=DRAG"); // write to LogCat
			mode = DRAG;
			break;
		// Lifting any finger ends the gesture. After a pinch, the remaining finger does not drag
		// until it is lifted and pressed again.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			mode = NONE;
			Log.d(TAG, "mode=NONE");
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			Log.d(TAG, "oldDist=" + oldDist);
			// Spacings of 10 pixels or less are ignored, because such a small divisor would make
			// the zoom factor jump.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				Log.d(TAG, "mode=ZOOM");
			}
			break;

		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {
				// Resetting to the snapshot and then translating by the total offset from start
				// moves the image exactly with the finger.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				Log.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// The factor is relative to the pinch start. Example: fingers moving from 200
					// to 300 pixels apart give 1.5, applied about the midpoint recorded at pinch
					// start.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}

		// The matrix is pushed to the view after every event, including those that do not change
		// it.
		view.setImageMatrix(matrix);
		return true; // indicate event was handled
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Uses pointers 0 and 1, so it must only be called while at least two pointers are down.
		// The handlers call it only on a second pointer down or in ZOOM mode.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared before the result is handled, so a later onStart may open the picker again if no
		// image was loaded.
		isPickerOpen = false;
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				case 1:
					Uri selectedImageUri = data.getData();

					if(selectedImageUri == null){
						Toast
						.makeText(
								ImageResizerActivity.this,
								getString(R.string.error_while_getting_file_path),
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The raw URI path serves as a fallback when the media provider has no DATA
					// column value for the chosen item.
					String filemanagerstring = selectedImageUri.getPath();

					// MEDIA GALLERY
					String selectedImagePath = getPath(selectedImageUri);
					if (selectedImagePath == null && filemanagerstring != null) {
						selectedImagePath = filemanagerstring;
					} else if (selectedImagePath == null) {
						Toast
								.makeText(
										ImageResizerActivity.this,
										getString(R.string.error_while_getting_file_path),
										Toast.LENGTH_SHORT).show();
						return;
					}
					Log.i("BIG_CALLER_ID", "selectedImagePath: " + selectedImagePath);
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					Bitmap bm;
					try{
						// A path containing "picasa" is decoded through a content stream from the
						// URI, because it is not a local file that decodeFile can read.
						if(selectedImagePath.contains("picasa")){
							bm = decodeSampledBitmapFromResource(selectedImageUri, dm.widthPixels, dm.heightPixels, true);
						} else{
							bm = decodeSampledBitmapFromResource(selectedImagePath,
									dm.widthPixels, dm.heightPixels);
						}
					} catch(OutOfMemoryError e){
						Toast
						.makeText(
								ImageResizerActivity.this,
								getString(R.string.error_not_enough_memory),
								Toast.LENGTH_SHORT).show();
						finish();
						isImageLoaded = false;
						return;
					}
					
					if (bm == null) {
						Toast
								.makeText(
										ImageResizerActivity.this,
										getString(R.string.error_could_not_load_picture),
										Toast.LENGTH_SHORT).show();
						finish();
						isImageLoaded = false;
						break;
					}
					int width = dm.widthPixels;
					int height = dm.heightPixels;

					// Uses the same cover-and-centre scaling as onStart, so a gallery pick is
					// framed the same way as the other sources.
					float scale_height = (float) height / bm.getHeight();
					float scale_width = (float) width / bm.getWidth();

					float scale = scale_width;
					if (scale_height > scale_width) {
						scale = scale_height;
					}

					matrix.postScale(scale, scale);
					if (bm.getWidth() == bm.getHeight()) {
						matrix.postTranslate(
								-(int) (((bm.getWidth() * scale) - width) / 2f),
								0);
					} else if (bm.getWidth() > bm.getHeight()) {
						matrix.postTranslate(
								-(int) (((bm.getWidth() * scale) - width) / 2f),
								0);
					} else {
						matrix.postTranslate(
								0,
								-(int) (((bm.getHeight() * scale) - height) / 2f));
					}

					view.setImageBitmap(bm);

					savedMatrix.set(matrix);
					view.setImageMatrix(matrix);

					isImageLoaded = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// A cancelled or failed pick closes the screen, because there is nothing to edit.
			finish();
		}
	}

	/**
	 * Asks the system to kill every background process except those whose names contain
	 * "com.android", "com.cyvalor", "system" or "acore". This runs before each decode.
	 */
	private void killBackgroundProcess(){
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
		List<RunningAppProcessInfo> list = am.getRunningAppProcesses(); 

		for (RunningAppProcessInfo item : list) { 
			// Process names are matched by substring, so any name containing one of the four
			// markers is spared. killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES
			// permission.
			if(!((item.processName.contains("com.android"))||(item.processName.contains("com.cyvalor"))||(item.processName.contains("system"))||(item.processName.contains("acore")))){
				am.killBackgroundProcesses(item.processName);
			}
		} 
	}
	
	/**
	 * Decodes in two passes: first bounds only, then pixels with the computed inSampleSize. A
	 * stream can only be read once, so it is opened again for the second pass.
	 */
	public Bitmap decodeSampledBitmapFromResource(Uri uri, int reqWidth,
			int reqHeight, boolean isPicassa) throws FileNotFoundException {
		
		killBackgroundProcess();
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream stream;

		if (isPicassa) {
			stream = getApplicationContext().getContentResolver()
					.openInputStream(uri);
		} else {
			// From Ice Cream Sandwich on, the three-argument call asks for the high-resolution
			// contact photo when one exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				stream = Contacts.openContactPhotoInputStream(
						getContentResolver(), uri, true);
			} else {
				stream = Contacts.openContactPhotoInputStream(
						getContentResolver(), uri);
			}
		}
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
		// pixels.
		BitmapFactory.decodeStream(stream, null, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		Log.i("BIG_CALLER_ID", "inSampleSize: " + options.inSampleSize + " reqWidth: " + reqWidth + " reqHeight: " + reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Turning off density scaling keeps the decoded size equal to the source size divided by
		// inSampleSize.
		options.inScaled = false;
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves memory but drops
		// alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		if (isPicassa) {
			stream = getApplicationContext().getContentResolver()
					.openInputStream(uri);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				stream = Contacts.openContactPhotoInputStream(
						getContentResolver(), uri, true);
			} else {
				stream = Contacts.openContactPhotoInputStream(
						getContentResolver(), uri);
			}
		}
		return BitmapFactory.decodeStream(stream, null, options);
	}

	
	/**
	 * The file-path version of the same two-pass decode. decodeFile reopens the file itself, so no
	 * stream is handled here.
	 */
	public Bitmap decodeSampledBitmapFromResource(String filePath, int reqWidth,
			int reqHeight) {
		
		killBackgroundProcess();
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		Log.i("BIG_CALLER_ID", "inSampleSize: " + options.inSampleSize + " reqWidth: " + reqWidth + " reqHeight: " + reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		return BitmapFactory.decodeFile(filePath, options);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, which still leaves findViewById able to reach the layout
		// root for unbinding.
		PhotoHelper.unbindDrawables(findViewById(R.id.imageresizer_base_RL));
		System.gc();
	}

	/**
	 * Asks the content provider for the MediaStore DATA column of the URI. It returns null when
	 * the cursor is null or empty. getColumnIndexOrThrow throws IllegalArgumentException if the
	 * column is absent.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		String toReturn = null;
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				toReturn = cursor.getString(column_index);
			}
			cursor.close();
		}
		return toReturn;
	}
	
	@Override
	public void onStop() {
		// Cancelling a running download means its onCancelled runs instead of onPostExecute, and
		// that handler finishes the activity.
		if (downloadBitmapTask != null) {
			try {
				downloadBitmapTask.cancel(true);
			} catch (Exception ex) {
			}
		}
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Downloads a social-network photo for the contact off the UI thread. doInBackground returns 0
	 * on success, 1 on a missing contact, bad URL or failed fetch, and 2 when memory runs out.
	 * onPostExecute acts on that code on the UI thread.
	 */
	private class DownloadBitmap extends AsyncTask<Void, Void, Integer> {
		private Context context;
		int width;
		int height;

		private float scale;
		private Bitmap bm;
		private DownloadProgressDialog dialog;

		public DownloadBitmap(Context context) {
			this.context = context;
			dialog = new DownloadProgressDialog(this.context);
			// Cancelling the dialog also cancels the task, which reaches the same onCancelled path
			// as onStop.
			dialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (downloadBitmapTask != null) {
						try {
							downloadBitmapTask.cancel(true);
						} catch (Exception ex) {
						}
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			Log.i("BIG_CALLER_ID", "Preparing Download Task");
			dialog
					.setMessage(getString(R.string.image_resizer_downloading_picture));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.show();

			// Screen size is read here on the UI thread. doInBackground uses it for the Facebook
			// picture height and for the fill scale.
			DisplayMetrics dm = new DisplayMetrics();
			ImageResizerActivity.this.getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			this.width = dm.widthPixels;
			this.height = dm.heightPixels;
		}

		@Override
		protected Integer doInBackground(Void... urls) {
			Log.i("BIG_CALLER_ID", "Starting task");
			Log.i("BIG_CALLER_ID", "Contact ID: " + id);
			// A contact whose id comes back as 0 is treated as not found.
			Contact contact = new Contact(this.context, id);
			if (contact.getId() == 0) {
				Log.i("BIG_CALLER_ID", "no Contact, leaving");
				return 1;
			}
			// With no url given, only Facebook builds a default profile picture URL. Other types
			// keep whatever URL the contact already holds.
			if(url == null || url.equals("none") || url.equals("")){
				Log.i("BIG_CALLER_ID", "Getting profile photo");
				switch(socialType){
				case Facebook:
					// The height query parameter requests a picture about as tall as the screen in
					// pixels.
					contact.setFacebookPhotoUrl("https://graph.facebook.com/" + contact.getFacebookId() + "/picture?height=" + height);
					break;
				default:
					break;
				}
			} else{
				switch(socialType){
				case Facebook:
					contact.setFacebookPhotoUrl(url);
					break;
				case Google:
					contact.setGooglePhotoUrl(url);
					break;
				case Dropbox:
					contact.setDropboxPhotoUrl(url);
					break;
				default:
					break;
				}
			}
			try {
				// The chosen URL is saved to the contact before the fetch, so it is stored even if
				// the download later fails.
				contact.saveContact(context);
				Log.i("BIG_CALLER_ID", "URL: " + contact.getDropboxPhotoUrl());
				// Stops with code 1 when the URL for the selected network is null or a "none" or
				// "ERROR" marker.
				if (((contact.getFacebookPhotoUrl() == null || contact
						.getFacebookPhotoUrl().equals("ERROR") || contact
						.getFacebookPhotoUrl().equals("none")) && socialType == SocialTypeEnum.Facebook)
						|| ((contact.getGooglePhotoUrl() == null
								|| contact.getGooglePhotoUrl().equals("ERROR")
								|| contact.getGooglePhotoUrl().equals("none")) && socialType == SocialTypeEnum.Google) || (
								(socialType == SocialTypeEnum.Dropbox && (contact.getDropboxPhotoUrl() == null 
								|| contact.getDropboxPhotoUrl().equals("none") 
								|| contact.getDropboxPhotoUrl().equals("none"))))){
					Log.i("BIG_CALLER_ID", "URL error, leaving");
					return 1;
				}
				String photoUrl;
				try {
					// Any type other than Facebook or Dropbox falls to the Google URL.
					switch (socialType) {
					case Facebook:
						photoUrl = contact.getFacebookPhotoUrl();
						break;
					case Dropbox:
						photoUrl = contact.getDropboxPhotoUrl();
						break;
					default:
						photoUrl = contact.getGooglePhotoUrl();
						break;
					}
					Log.i("BIG_CALLER_ID", "URL: " + photoUrl);
					// Decodes at full size with no options, so the only memory guard is the
					// OutOfMemoryError catch.
					bm = BitmapFactory.decodeStream(
							ConnectionHelper.fetchSecure(photoUrl), null, null);
				} catch(OutOfMemoryError e){
					return 2;
				}
				if (bm == null) {
					Log.i("BIG_CALLER_ID", "Error while downloading, leaving");
					return 1;
				}
				// Only the fill scale is computed here. The matrix and the view are changed in
				// onPostExecute, because they belong to the UI thread.
				float scale_height = (float) height / bm.getHeight();
				float scale_width = (float) width / bm.getWidth();

				scale = scale_width;
				if (scale_height > scale_width) {
					scale = scale_height;
				}

				return 0;
			} catch (Exception e) {
				return 1;

			}
		}

		@Override
		protected void onCancelled() {

			Log.i("BIG_CALLER_ID", "Task Cancelled");
			// Runs instead of onPostExecute after cancel(), so the progress dialog is not
			// dismissed there.
			isImageLoaded = false;
			finish();
		}

		@Override
		protected void onPostExecute(Integer result) {
				try {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					

				}
			// Applies the same cover-and-centre transform as the other load paths, using the scale
			// and screen size kept in the task's fields.
			if (result == 0) {
				Log.i("BIG_CALLER_ID", "Scaling Picture");
				matrix.postScale(scale, scale);

				if (bm.getWidth() == bm.getHeight()) {
					matrix.postTranslate(
							-(int) (((bm.getWidth() * scale) - width) / 2f), 0);
				} else if (bm.getWidth() > bm.getHeight()) {
					matrix.postTranslate(
							-(int) (((bm.getWidth() * scale) - width) / 2f), 0);
				} else {
					matrix.postTranslate(
							0,
							-(int) (((bm.getHeight() * scale) - height) / 2f));
				}
				view.setImageBitmap(bm);

				savedMatrix.set(matrix);
				view.setImageMatrix(matrix);
				isImageLoaded = true;
			} else if (result == 1) {
				Toast.makeText(context,
						getString(R.string.error_downloading_photo),
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (result == 2){
				Toast.makeText(context,
						getString(R.string.error_not_enough_memory),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Pressing back on the progress dialog cancels the download as well as closing the dialog.
	 */
	private class DownloadProgressDialog extends ProgressDialog {
		public DownloadProgressDialog(Context context) {
			super(context);
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
			downloadBitmapTask.cancel(true);
		}
	}

	/**
	 * Saves exactly what the user framed: the ImageView, drawn with its current matrix, is
	 * rendered into a bitmap of the view's size. The work runs in the background, then the screen
	 * finishes.
	 */
	private class SaveBitmap extends AsyncTask<Void, Void, Void> {
		private Context context;
		private ProgressDialog dialog;

		public SaveBitmap(Context context) {
			this.context = context;
			dialog = new ProgressDialog(this.context);
		}

		@Override
		protected void onPreExecute() {
			dialog
					.setMessage(getString(R.string.image_resizer_saving_picture));
			dialog.setIndeterminate(true);
			// Not cancellable, so the user cannot leave the screen while the contact or default
			// image is being written.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... source) {
			try {
				// The local keeps the bitmap strongly reachable until it is recycled below.
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
						Bitmap.Config.RGB_565);
				// The save helpers take this weak reference. It stays valid because the local
				// variable above holds the bitmap strongly.
				WeakReference<Bitmap> bm = new WeakReference<Bitmap>(bitmap);
				Canvas canvas = new Canvas(bitmap);
				// Drawing the view reproduces its current pan, zoom and rotation. Parts outside
				// the view are lost.
				view.draw(canvas);
				Contact contact = new Contact(ImageResizerActivity.this, id);
				// Downloaded photos are stored on the contact for the chosen social type.
				if (modeExtra == 0) {
					Log.i("BIG_CALLER_ID", "Saving FB image");
					contact.setPhoto(bm, socialType);
				} else {
					// Id 0 saves a style-wide default image under the "styleName" extra. The
					// "default" extra selects the default image or the unknown-caller image, and
					// the task returns without touching any contact.
					if (id == 0) {
						if (getIntent().getExtras().getBoolean("default")) {
							Log.i("BIG_CALLER_ID", "Saving Default caller image");
						} else {
							Log.i("BIG_CALLER_ID", "Saving Unknown caller image");
						}
						PhotoHelper.saveDefaultImage(bm, getIntent()
								.getExtras().getString("styleName"), context,
								getIntent().getExtras().getBoolean("default"));
						bitmap.recycle();
						isImageLoaded = false;
						// Signals HomeActivity to reload its list after a default image changes.
						HomeActivity.listReload = true;
						return null;
					}
					Log.i("BIG_CALLER_ID", "Saving gallery image for contact ID: " + id);
					contact.setPhoto(bm, socialType);
				}
				
				// Writes the new photo set by setPhoto above to the contact.
				contact.saveContact(ImageResizerActivity.this);
				
				bitmap.recycle();
			} catch(OutOfMemoryError e){
				e.printStackTrace();
			}
			isImageLoaded = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skipped when the activity is already finishing, so the result flag is only set for a
			// screen that is still open.
			if (!isFinishing()) {
				try {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				view.setImageBitmap(null);
				// True only after saving a downloaded photo (mode 0). Every other save, and
				// cancel, leaves it false.
				Constants.social_photo_choosed = modeExtra == 0;
				finish();
				isImageLoaded = false;
			}
		}

	}
}
