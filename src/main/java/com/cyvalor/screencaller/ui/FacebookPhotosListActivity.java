/*
 * Shows the photos of one Facebook album as a two-column grid of thumbnails and opens
 * ImageResizerActivity on a photo's source URL when its cell is tapped. onCreate reads the album
 * id and contact id from the intent and binds the adapter to the shared list. It then starts
 * LoadPhotoListTask, either at once or after login through the loginSuccess callback. The task
 * parses the album response, downloads each thumbnail in the background and hands photos one at a
 * time to the UI thread, which appends them to the list and refreshes the grid. onResume frees the
 * bitmaps and closes the screen once Constants.social_photo_choosed is set.
 */
package com.cyvalor.screencaller.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.ConnectionHelper;
import com.cyvalor.screencaller.helpers.FacebookHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPhotosListActivity extends ActionBarFragmentBaseActivity
		implements FacebookHelper.FacebookListener {

	FacebookHelper facebook;
	String albumId;
	long id;
	SharedPreferences prefs;
	/**
	 * Shared by the adapter and the task; it only grows in onProgressUpdate, which runs on the UI
	 * thread, so the grid never sees it change mid-draw.
	 */
	private ArrayList<Photo> list = new ArrayList<Photo>();
	private ImageAdapter m_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		facebook = new FacebookHelper(this,this);
		setContentView(R.layout.activity_facebook_photo_list);

		// A missing albumId extra leaves null here, and the equals call in doInBackground then
		// throws; the task's catch turns that into a false result and the error toast.
		albumId = this.getIntent().getExtras().getString("albumId");
		id = this.getIntent().getExtras().getLong("id");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		GridView gridview = (GridView) findViewById(R.id.gridview);

		m_adapter = new ImageAdapter(this, list);
		gridview.setAdapter(m_adapter);
		// When the helper is not ready, login is started instead, and loginSuccess starts the same
		// task once it succeeds.
		if(facebook.isOk())
		{
			Log.i("BIG_CALLER_ID", "Session Invalid. Reauthorizing");
			new LoadPhotoListTask(this).execute();
		}
		else
		{
			facebook.login();
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each bitmap is recycled and then nulled, so the adapter never draws a recycled bitmap
		// before the activity finishes.
		if(Constants.social_photo_choosed) {
			for(Photo ph : list) {
				if(ph.getThumb()!=null)
				{
					ph.getThumb().recycle();
					ph.setThumb(null);
				}
			}
			this.finish();
		}
	}
	@Override
	public void loginFailed() {

	}

	@Override
	public void inProgress() {

	}

	@Override
	public void loginSuccess() {
		new LoadPhotoListTask(this).execute();
	}

	@Override
	public void verified() {

	}


	public class ImageAdapter extends BaseAdapter {


		int padding = 3;

		private Context mContext;
		int screen_width;

		public ArrayList<Photo> allItems;

		public ImageAdapter(Context context, ArrayList<Photo> items) {
			mContext = context;
			allItems = items;

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screen_width = dm.widthPixels;
		}

		public int getCount() {
			return allItems.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {



			Photo o;


			if(allItems.size()!=0)
			{
				o = allItems.get(position);
			}
			else
			{
				o=null;
			}

			final Photo photo = o;
			ImageView imageView;


			if (convertView == null) { // if it's not recycled, initialize some
				// attributes
				imageView = new ImageView(mContext);

				// Cells are square at half the screen width minus the padding; a 1080 px wide
				// screen gives 1080 / 2 - 3 = 537 px per side.
				imageView.setLayoutParams(new GridView.LayoutParams(screen_width
						/ 2 - padding, screen_width / 2 - padding));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			} else {
				imageView = (ImageView) convertView;
			}

			if (o != null) {

				if (imageView != null) {

					// Only a photo's first display fades in over 1000 ms; clearing the flag keeps
					// recycled views from replaying the fade on later scrolls.
					if (o.isNew() == true) {
						imageView.setVisibility(View.INVISIBLE);

						Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);


						fadeIn.setFillAfter(true);

						fadeIn.setInterpolator(new DecelerateInterpolator());
						fadeIn.setDuration(1000);

						imageView.setAnimation(fadeIn);

						imageView.setImageBitmap(o.getThumb());
						imageView.getAnimation().start();
						o.setNew(false);
					} else
						imageView.setImageBitmap(o.getThumb());


				}


				// The listener uses the final copy of the photo, so each cell opens the resizer
				// with its own source URL, the contact id, mode 0 and the Facebook type name.
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.i("BIG_CALLER_ID", "User chosen Picture with URL" + photo.getPhoto_url());
						Intent resizerIntent = new Intent(FacebookPhotosListActivity.this,ImageResizerActivity.class);
						resizerIntent.putExtra("extra_url", photo.getPhoto_url());
						resizerIntent.putExtra("id",id);
						resizerIntent.putExtra("mode", 0);
						resizerIntent.putExtra("extra_social_type", SocialTypeEnum.Facebook.toString());
						startActivity(resizerIntent);
					}
				});
			}
			return imageView;
		}
	}


	private class LoadPhotoListTask extends AsyncTask<Void, Photo, Boolean> {

		private ArrayList<Photo> listTask = new ArrayList<Photo>();
		private Context context;
		private ProgressDialog dialog ;

		public LoadPhotoListTask(Context context) {

			this.context = context;
			dialog = new ProgressDialog(this.context);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.facebook_list_getting_photos));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

		protected Boolean doInBackground(Void... urls) {
			Log.i("BIG_CALLER_ID", "Starting picture download for album:" + albumId);
			try {

				// An empty album id ends the task with false, before any network call.
				if(albumId.equals(""))
					return false;

				String response = facebook.getAlbumPhotos(albumId);
				JSONObject facebook_response = new JSONObject(response);
				// Every entry must have "picture" and "source" keys; one missing key throws and
				// ends the whole load before any thumbnail is published.
				JSONArray photoList = new JSONArray(facebook_response.getString("data"));
				JSONObject json_data;

				for (int i = 0; i < photoList.length(); i++) {
					json_data = photoList.getJSONObject(i);

					Photo photo = new Photo();

					photo.setThumb_url(json_data.getString("picture"));
					photo.setPhoto_url(json_data.getString("source"));

					listTask.add(photo);

				}

				for (Photo photo : listTask) {

					Log.i("BIG_CALLER_ID", "Downloading Picture:" + photo.getThumb_url());
					try {
						// Running out of memory skips only this photo, which is then never
						// published; any other exception reaches the outer catch and stops the
						// remaining downloads.
						photo.setThumb(BitmapFactory.decodeStream(ConnectionHelper.getBitmapFromURL(photo.getThumb_url())));

						// Each photo travels with its own progress update, so none is lost when
						// the next download finishes first.
						this.publishProgress(photo);

					} catch (OutOfMemoryError er) {
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}


		protected void onProgressUpdate(Photo... progress) {
			// The first arriving photo dismisses the dialog, so the spinner only covers the wait
			// for the first thumbnail.
			if (progress[0] != null) {
				if (dialog.isShowing())
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
				list.add(progress[0]);

				m_adapter.notifyDataSetChanged();
			}
		}

		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing())
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			// Photos already published stay in the grid even when the task fails later.
			if (!result)
				Toast.makeText(context, R.string.error_downloading_photo, Toast.LENGTH_SHORT).show();
		}
	}
	private class Photo {

		private String photo_url;
		private String thumb_url;

		private Bitmap thumb = null;
		/**
		 * True until the adapter first shows this photo.
		 */
		private boolean isNew = true;

		public void setThumb(Bitmap thumb) {
			this.thumb = thumb;
		}

		public Bitmap getThumb() {
			return thumb;
		}



		public void setPhoto_url(String photo_url) {
			this.photo_url = photo_url;
		}

		public String getPhoto_url() {
			return photo_url;
		}

		public void setThumb_url(String thumb_url) {
			this.thumb_url = thumb_url;
		}

		public String getThumb_url() {
			return thumb_url;
		}

		public boolean isNew() {
			return isNew;
		}

		public void setNew(boolean isNew) {
			this.isNew = isNew;
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the helper finish a login that ran through another activity.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
}
