package com.cyvalor.screencaller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.helpers.SocialConnectionHelper;
import com.cyvalor.screencaller.ui.HomeActivity;

import java.util.ArrayList;

/**
 * Started by the social wizard with the contacts it linked to a Facebook or Google friend. For
 * each one, the friend's full-size profile photo is downloaded, scaled to cover the screen,
 * cropped to it and saved as the contact's photo.
 */
public class DownloadPhotosIntentService extends IntentService {

	/**
	 * The name only labels the worker thread; intents are handled one at a time on it, so the
	 * downloads below never block the main thread.
	 */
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
			// Ids of zero or below are not stored contacts and are skipped.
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

			// Facebook wins when both flags are set and both ids are linked; a contact linked to
			// neither chosen network is skipped.
			String url;
			if (isFacebook && isLinked(linked.getFacebookId())) {
				// A built URL asks for a picture as tall as the screen, for example "?height=1920"
				// on a 1920 pixel tall display, and is stored on the contact either way.
				url = TextUtils.isEmpty(linked.getFacebookPhotoUrl())
						? "https://graph.facebook.com/" + linked.getFacebookId() + "/picture?height=" + heigth
						: linked.getFacebookPhotoUrl();
				contact.setFacebookPhotoUrl(url);
			} else if (isGoogle && isLinked(linked.getGoogleId())) {
				url = TextUtils.isEmpty(linked.getGooglePhotoUrl())
						? "https://plus.google.com/s2/photos/profile/" + linked.getGoogleId() + "?sz=" + heigth
						: linked.getGooglePhotoUrl();
				contact.setGooglePhotoUrl(url);
			} else {
				continue;
			}
			// Downloads, scales and crops the photo to the screen, stores it and saves the contact.
			SocialConnectionHelper.downloadAndResizePhoto(contact, this, width, heigth);
		}
		// Set even when nothing was downloaded, so the home list reloads anyway.
		HomeActivity.listReload = true;
	}

	/**
	 * The texts "none" and "ERROR" count as no link, like an empty id.
	 */
	private static boolean isLinked(String socialId) {
		return !TextUtils.isEmpty(socialId) && !socialId.equals("none") && !socialId.equals("ERROR");
	}
}
