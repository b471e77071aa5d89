package com.cyvalor.screencaller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.ConnectionHelper;
import com.cyvalor.screencaller.ui.HomeActivity;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Started by the social wizard with the contacts it linked to a Facebook or Google friend. For
 * each one, the friend's full-size profile photo is downloaded, scaled to cover the screen,
 * cropped to it and saved as the contact's photo.
 */
public class DownloadPhotosIntentService extends IntentService {

	public DownloadPhotosIntentService() {
		super("DownloadPhotosIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ArrayList<Contact> list = intent.getParcelableArrayListExtra(Constants.EXTRA_LIST);
		if (list == null)
			return;
		boolean isFacebook = intent.getBooleanExtra(Constants.EXTRA_IS_FACEBOOK, false);
		boolean isGoogle = intent.getBooleanExtra(Constants.EXTRA_IS_GOOGLE, false);
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int heigth = metrics.heightPixels;

		for (Contact linked : list) {
			if (linked.getId() <= 0)
				continue;
			// The parcel carries no names or numbers, which the photo's file name is made of, so
			// the contact is loaded again and given the social data the wizard set.
			Contact contact = new Contact(this, linked.getId());
			contact.setFacebookId(linked.getFacebookId());
			contact.setGoogleId(linked.getGoogleId());
			contact.setFacebookPhotoUrl(linked.getFacebookPhotoUrl());
			contact.setGooglePhotoUrl(linked.getGooglePhotoUrl());
			contact.setCanDisplay(linked.canDisplay() ? "true" : "false");

			SocialTypeEnum type;
			String url;
			if (isFacebook && isLinked(linked.getFacebookId())) {
				type = SocialTypeEnum.Facebook;
				url = TextUtils.isEmpty(linked.getFacebookPhotoUrl())
						? "https://graph.facebook.com/" + linked.getFacebookId() + "/picture?height=" + heigth
						: linked.getFacebookPhotoUrl();
				contact.setFacebookPhotoUrl(url);
			} else if (isGoogle && isLinked(linked.getGoogleId())) {
				type = SocialTypeEnum.Google;
				url = TextUtils.isEmpty(linked.getGooglePhotoUrl())
						? "https://plus.google.com/s2/photos/profile/" + linked.getGoogleId() + "?sz=" + heigth
						: linked.getGooglePhotoUrl();
				contact.setGooglePhotoUrl(url);
			} else {
				continue;
			}
			downloadPhoto(contact, url, type, width, heigth);
			contact.saveContact(this);
		}
		HomeActivity.listReload = true;
	}

	private static boolean isLinked(String socialId) {
		return !TextUtils.isEmpty(socialId) && !socialId.equals("none") && !socialId.equals("ERROR");
	}

	/**
	 * On a failed download the source's URL is cleared, so it is not fetched again.
	 */
	private void downloadPhoto(Contact contact, String url, SocialTypeEnum type, int width, int heigth) {
		Bitmap bm = null;
		try {
			InputStream in = ConnectionHelper.getBitmapFromURL(url);
			if (in != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 halves the memory of a full-screen photo.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				try {
					bm = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
			}
			if (bm != null) {
				bm = cropToScreen(bm, width, heigth);
				contact.setPhoto(new WeakReference<Bitmap>(bm), type);
				return;
			}
		} catch (Exception | OutOfMemoryError e) {
			e.printStackTrace();
		}
		Log.i("BIG_CALLER_ID", "Could not download photo for contact ID: " + contact.getId());
		if (type == SocialTypeEnum.Facebook)
			contact.setFacebookPhotoUrl("");
		else
			contact.setGooglePhotoUrl("");
	}

	/**
	 * Scales the photo so that it covers the screen, then crops the overflow around the centre; a
	 * photo within 5% of the screen's aspect ratio is kept whole.
	 */
	private static Bitmap cropToScreen(Bitmap bm, int width, int heigth) {
		float scale = Math.min(bm.getWidth() / (float) width, bm.getHeight() / (float) heigth);
		Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(width, Math.round(bm.getWidth() / scale)),
				Math.max(heigth, Math.round(bm.getHeight() / scale)), true);
		if (scaled != bm)
			bm.recycle();
		float ratio = scaled.getWidth() / (float) scaled.getHeight();
		float screenRatio = width / (float) heigth;
		Bitmap cropped = scaled;
		if (ratio > screenRatio * 1.05)
			cropped = Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, 0, width, scaled.getHeight());
		else if (ratio < screenRatio * 0.95)
			cropped = Bitmap.createBitmap(scaled, 0, (scaled.getHeight() - heigth) / 2, scaled.getWidth(), heigth);
		if (cropped != scaled)
			scaled.recycle();
		return cropped;
	}
}
