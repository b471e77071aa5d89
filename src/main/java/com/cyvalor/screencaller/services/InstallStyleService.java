/*
 * Installs a caller-screen style from another installed application. For the package named in the
 * intent, it reads that package's resources by name, turns its position dimens into pixel offsets
 * for the current display, and writes one Button row per screen element through the ORMLite DAO.
 * onHandleIntent fills the width, heigth and packageName fields first, and both installStyle and
 * getDimension read them, so they must be set before either runs. installStyle inserts the rows,
 * then patches text settings on the two caller field rows and stamps the logo on every row of the
 * style, then shows a toast and broadcasts STYLE_INSTALLED.
 */
package com.cyvalor.screencaller.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.Receiver.InstallNewStyleReceiver;

import java.sql.SQLException;
import java.util.List;

public class InstallStyleService extends IntentService {
	public static final String STYLE_INSTALLED = "com.cyvalor.screencaller.intent.STYLE_INSTALLED";
	public static final String PACKAGE_NAME = "package_name";

	/**
	 * Default display size in pixels, read again for each intent; getDimension uses these to turn
	 * bottom and right margins into offsets from the top and left edges.
	 */
	int width;
	int heigth;

	/**
	 * Style package whose resources are read, set from the PACKAGE_NAME extra before any lookup.
	 */
	String packageName;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public InstallStyleService() {
		super("InstallStyleService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every failure in handling ends here with nothing more done for this intent, including a
		// missing ACTION extra: getStringExtra then returns null and the equals call throws.
		try {
			RuntimeExceptionDao<Button, Integer> dao = CallerViewDataHelper
					.getHelper(this).getButtonDao();

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			width = display.getWidth();
			heigth = display.getHeight();

			packageName = intent.getStringExtra(PACKAGE_NAME);

			// Only this exact action skips a style that is already installed. Any other action
			// value reinstalls: the existing rows for the package are deleted first, so the
			// inserts do not add a second set, and the chosen style is chosen again afterwards.
			if (intent.getStringExtra(InstallNewStyleReceiver.ACTION).equals(
					InstallNewStyleReceiver.INSTALL_NEW_STYLE)) {
				if (!CallerViewHelper.isPackageInstalled(packageName, dao)) {
					installStyle(dao);
				}
			} else {
				// Read before the old rows are deleted, so setStyleChosen can mark the same style
				// again once the new rows exist.
				String chosenStyleName = CallerViewHelper.getChosenStyleName(this);
				if (CallerViewHelper.isPackageInstalled(packageName, dao)) {
					CallerViewHelper.deleteStyleUsingPackage(
							packageName, dao);
				}
				installStyle(dao);
				CallerViewHelper.setStyleChosen(chosenStyleName, dao);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Builds all rows for the style in a fixed order. A package with both answer and answer_off
	 * drawables gets six call buttons (answer, dialpad, call, decline, text, endCall) with top and
	 * left offsets, and any other package gets one ics_background row. Every package then gets
	 * callerField, callerFieldNumber, defaultCaller, unknownCaller, mute, speaker, bluetooth,
	 * sliderDot and slider rows.
	 */
	private void installStyle(
			RuntimeExceptionDao<Button, Integer> dao) throws SQLException {

		try {
			Resources r = getPackageManager().getResourcesForApplication(
					packageName);

			int backgroundId;
			int topDimen;
			int leftDimen;
			// getIdentifier returns 0 when the name is absent, and getString(0) then throws
			// Resources.NotFoundException; that is not caught here, so it reaches onHandleIntent
			// before any row is inserted.
			int styleNameId = r.getIdentifier("style_name", "string",
					packageName);
			String styleName = r.getString(styleNameId);

			int answerId = r.getIdentifier("answer", "drawable", packageName);
			int answerDownId = r.getIdentifier("answer_off", "drawable",
					packageName);
			if (answerId != 0 && answerDownId != 0) {
				// The first and fourth insertButton arguments carry these offsets; when the
				// package defines neither answer_top nor answer_bottom, getDimension returns -1
				// and that is stored as is.
				topDimen = getDimension("answer", answerId, true);
				leftDimen = getDimension("answer", answerId, false);

				CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
						styleName, packageName, "answer", 0, "false", dao);

				int dialpadDownId = r.getIdentifier("dialpad_off",
						"drawable", packageName);
				int dialpadId = r.getIdentifier("dialpad", "drawable",
						packageName);

				topDimen = getDimension("dialpad", dialpadId, true);
				leftDimen = getDimension("dialpad", dialpadId, false);

				CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
						styleName, packageName, "dialpad", 0, "false", dao);

				int callDownId = r.getIdentifier("call_off", "drawable",
						packageName);
				int callId = r.getIdentifier("call", "drawable", packageName);

				topDimen = getDimension("call", callId, true);
				leftDimen = getDimension("call", callId, false);

				CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
						styleName, packageName, "call", 0, "false", dao);

				int declineDownId = r.getIdentifier("decline_off",
						"drawable", packageName);
				int declineId = r.getIdentifier("decline", "drawable",
						packageName);

				topDimen = getDimension("decline", declineId, true);
				leftDimen = getDimension("decline", declineId, false);

				CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
						styleName, packageName, "decline", 0, "false", dao);

				int textDownId = r
						.getIdentifier("text_off", "drawable", packageName);
				int textId = r.getIdentifier("text", "drawable", packageName);

				topDimen = getDimension("text", textId, true);
				leftDimen = getDimension("text", textId, false);

				CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
						styleName, packageName, "text", 0, "false", dao);

				int endCallDownId = r.getIdentifier("end_call_off",
						"drawable", packageName);
				int endCallId = r.getIdentifier("end_call", "drawable",
						packageName);

				topDimen = getDimension("end_call", endCallId, true);
				leftDimen = getDimension("end_call", endCallId, false);

				// The stored type is "endCall" while the resource prefix is "end_call", so queries
				// for this row must use the camel-case name.
				CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
						styleName, packageName, "endCall", 0, "false", dao);
			} else {

				// Only a vertical offset is computed for the background; the horizontal slot is
				// passed as -1.
				backgroundId = r.getIdentifier("ics_background",
						"drawable", packageName);

				topDimen = getDimension("ics_background", backgroundId,
						true);

				CallerViewHelper.insertButton(topDimen, -1, -1, -1, styleName,
						packageName, "ics_background", 0, "false", dao);
			}

			int cfBackgroundId = r.getIdentifier("background_contact",
					"drawable", packageName);

			// Passing 0 as the drawable makes getDimension size the field from this app's own
			// caller_filed_heigth dimen for both height and width, while caller_field_top or
			// caller_field_bottom in the style package gives the margin.
			topDimen = getDimension("caller_field",
					0, true);

			CallerViewHelper.insertButton(topDimen, -1, -1, -1, styleName,
					packageName, "callerField", 0, "false", dao);

			// Each text setting has its own try, so a style lacking the font string still gets its
			// color and size. The row is looked up again by type and style name, and on any
			// failure it keeps what insertButton wrote.
			try {

				Button button = dao.queryForFirst(dao.queryBuilder().where()
						.eq("button_type", "callerField").and()
						.eq("style_name", styleName).prepare());
				int font = r.getIdentifier("caller_field_font", "string",
						packageName);
				button.setFont(r.getString(font));
				dao.update(button);
			} catch (Exception e) {

			}

			try {

				Button button = dao.queryForFirst(dao.queryBuilder().where()
						.eq("button_type", "callerField").and()
						.eq("style_name", styleName).prepare());
				int color = r.getIdentifier("caller_field_text_color",
						"color", packageName);

				// The value stored is the identifier inside the style package's resources, so it
				// only has meaning together with packageName.
				button.setTextColor(color);
				dao.update(button);
			} catch (Exception e) {

			}

			try {

				Button button = dao.queryForFirst(dao.queryBuilder().where()
						.eq("button_type", "callerField").and()
						.eq("style_name", styleName).prepare());
				int sizeId = r.getIdentifier("caller_field_text_size", "dimen",
						packageName);
				// getDimension returns a float pixel size that the cast truncates, so a dimen
				// resolving to 36.5 px is stored as 36.
				button.setFontSize((int) r.getDimension(sizeId));
				dao.update(button);
			} catch (Exception e) {

			}

			// Same caller_field dimens and fallback size as the name row, so both rows start at
			// the same top offset.
			topDimen = getDimension("caller_field",
					0, true);

			CallerViewHelper.insertButton(topDimen, -1, -1, -1, styleName,
					packageName, "callerFieldNumber", 0, "false", dao);

			try {

				Button button = dao.queryForFirst(dao.queryBuilder().where()
						.eq("button_type", "callerFieldNumber").and()
						.eq("style_name", styleName).prepare());
				int font = r.getIdentifier("caller_field_number_font",
						"string", packageName);
				button.setFont(r.getString(font));
				dao.update(button);
			} catch (Exception e) {

			}

			try {

				Button button = dao.queryForFirst(dao.queryBuilder().where()
						.eq("button_type", "callerFieldNumber").and()
						.eq("style_name", styleName).prepare());
				int color = r.getIdentifier("caller_field_number_text_color",
						"color", packageName);

				button.setTextColor(color);
				dao.update(button);
			} catch (Exception e) {

			}

			try {

				Button button = dao.queryForFirst(dao.queryBuilder().where()
						.eq("button_type", "callerFieldNumber").and()
						.eq("style_name", styleName).prepare());
				int sizeId = r.getIdentifier("caller_field_number_text_size",
						"dimen", packageName);
				button.setFontSize((int) r.getDimension(sizeId));
				dao.update(button);
			} catch (Exception e) {

			}

			int defCallerId = r.getIdentifier("default_caller", "drawable",
					packageName);

			// These rows get zero positions; no dimens are looked up for them.
			CallerViewHelper.insertButton(0, 0, 0, 0, styleName, packageName,
					"defaultCaller", 0, "false", dao);

			int unkCallerId = r.getIdentifier("unknown_caller", "drawable",
					packageName);

			CallerViewHelper.insertButton(0, 0, 0, 0, styleName, packageName,
					"unknownCaller", 0, "false", dao);

			int muteDownId = r.getIdentifier("mute_on", "drawable",
					packageName);
			int muteId = r.getIdentifier("mute_off", "drawable", packageName);

			// The position is measured with the mute_off drawable's size and the
			// mute_top/mute_bottom and mute_left/mute_right dimens.
			topDimen = getDimension("mute", muteId, true);
			leftDimen = getDimension("mute", muteId, false);

			CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
					styleName, packageName, "mute", 1, "false", dao);

			int speakerDownId = r.getIdentifier("speaker_on", "drawable",
					packageName);
			int speakerId = r.getIdentifier("speaker_off", "drawable",
					packageName);

			topDimen = getDimension("speaker", speakerId, true);
			leftDimen = getDimension("speaker", speakerId, false);

			CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
					styleName, packageName, "speaker", 0, "false", dao);

			int bluetoothDownId = r.getIdentifier("bluetooth_on",
					"drawable", packageName);
			int bluetoothId = r.getIdentifier("bluetooth_off", "drawable",
					packageName);

			topDimen = getDimension("bluetooth", bluetoothId, true);
			leftDimen = getDimension("bluetooth", bluetoothId, false);

			CallerViewHelper.insertButton(topDimen, -1, -1, leftDimen,
					styleName, packageName, "bluetooth", 1, "false", dao);

			int sliderDotId = r.getIdentifier("slider_dot", "drawable",
					packageName);

			CallerViewHelper.insertButton(0, 0, 0, 0, styleName, packageName,
					"sliderDot", 0, "false", dao);

			int sliderId = r
					.getIdentifier("slider", "drawable", packageName);

			CallerViewHelper.insertButton(0, 0, 0, 0, styleName, packageName,
					"slider", 0, "false", dao);

			int logoId = r.getIdentifier("logo", "drawable", packageName);

			// The filter is on style_name alone, so every row with this name gets logoId. logoId
			// is 0 when the package has no logo drawable.
			List<Button> buttons = dao.query(dao.queryBuilder().where()
					.eq("style_name", styleName).prepare());

			for (int i = 0; i < buttons.size(); i++) {
				buttons.get(i).setLogoId(logoId);
				dao.update(buttons.get(i));
			}

			Toast.makeText(this,
					R.string.cusotmization_theme_is_ready_to_use,
					Toast.LENGTH_SHORT).show();

			// Sent only after all inserts and updates, so a receiver that reads the table sees the
			// complete style.
			sendBroadcast(new Intent(STYLE_INSTALLED));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	// Returns a pixel position read from the style package's "<name>_top/_bottom"
	// (vertical == true) or "<name>_left/_right" dimens, or -1 if none is defined.
	private int getDimension(String buttonName, int drawableId, boolean vertical) {
		Resources r = null;
		int dimen = 0;
		String Aligment;
		int drawableHeigth = 0;
		int drawableWidth = 0;

		try {
			r = getPackageManager().getResourcesForApplication(packageName);

			// A real drawable gives its intrinsic size; for drawableId 0, this app's
			// caller_filed_heigth dimen is used for both height and width.
			if (drawableId != 0) {
				drawableHeigth = r.getDrawable(drawableId).getIntrinsicHeight();
				drawableWidth = r.getDrawable(drawableId).getIntrinsicWidth();
			} else {
				drawableHeigth = (int) getResources().getDimension(
						R.dimen.caller_filed_heigth);
				drawableWidth = (int) getResources().getDimension(
						R.dimen.caller_filed_heigth);
			}

		} catch (Exception e) {
			// -1 is the "no position" result, returned here when the package or the drawable
			// cannot be loaded.
			return -1;
		}

		// With vertical set, the result is a vertical position: top is used first, and bottom
		// only if top is missing. Otherwise the result is horizontal: left is used first, then
		// right.
		if (vertical) {
			dimen = r.getIdentifier(buttonName + "_top", "dimen", packageName);
			if (dimen == 0) {
				dimen = r.getIdentifier(buttonName + "_bottom", "dimen",
						packageName);
				if (dimen == 0) {
					return -1;
				}
				Aligment = "bottom";
			} else {
				Aligment = "top";
			}
		} else {
			dimen = r.getIdentifier(buttonName + "_left", "dimen", packageName);
			if (dimen == 0) {
				dimen = r.getIdentifier(buttonName + "_right", "dimen",
						packageName);
				if (dimen == 0) {
					return -1;
				}
				Aligment = "right";
			} else {
				Aligment = "left";
			}
		}

		int viewDimen = 0;
		try {
			// Resources.getDimension converts the dimen to pixels with the style package's display
			// metrics, and the cast drops the fraction.
			viewDimen = (int) r.getDimension(dimen);
		} catch (Exception e) {
			return -1;
		}

		// Worked example with width 720, heigth 1280 and a 200×100 drawable: bottom 40 gives
		// 1280-100-40 = 1140; left -5 gives 360-200 = 160, putting the right edge on the center
		// line; right -5 gives 360, putting the left edge there; right 20 gives 720-200-20 = 500.
		int offset = -1;
		if (Aligment.equals("top"))
			offset = viewDimen;
		else if (Aligment.equals("bottom"))
			offset = heigth - drawableHeigth - viewDimen;
		else if (Aligment.equals("left"))
			offset = viewDimen < 0 ? width / 2 - drawableWidth : viewDimen;
		else if (Aligment.equals("right"))
			offset = viewDimen < 0 ? width / 2 : width - drawableWidth
					- viewDimen;

		return offset;

	}
}
