/*
 * Lets the user rearrange and restyle one call-screen style by dragging its elements over the
 * in-call layout. onCreate copies the style's saved Button rows into the ButtonTemp table, and the
 * edits made here go to that temp copy: loadStyleFromDB turns rows into layout margins, and
 * saveButtons turns the views' current bounds back into rows. A long click arms dragging. onTouch
 * then moves the view in steps, while isViewOverlapping and saveSafePosition keep the last free
 * position in the shared rect. A horizontal swipe on the background cycles screenState, which
 * decides which row types the answer and decline slots stand for. Only the Yes choice of the back
 * dialog writes the temp rows back to the saved table, through copyTempDBtoDB.
 */
package com.cyvalor.screencaller.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.ButtonTemp;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.data.CallerViewTempHelper;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.cyvalor.screencaller.helpers.PrefHelper;
import com.cyvalor.screencaller.helpers.ThemesHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * Registered as the touch listener of each draggable slot, so onTouch below serves answer,
 * decline, speaker, caller field and the slider root alike, telling them apart by view id.
 */
public class CustomizationActivity extends ActionBarFragmentBaseActivity implements OnTouchListener {
	/**
	 * Finger position of the most recent ACTION_DOWN, in the touched view's own coordinates. Both
	 * onTouch and ChangeStateOnTouchListener overwrite it, so a drag and a background swipe can't
	 * be measured at the same time.
	 */
	PointF start = new PointF();
	
	/**
	 * Per-slot drag state. view is found once in onCreate, drag is set by
	 * ButtonOnLongClickListener and cleared on ACTION_UP, and buttonType is rewritten on each
	 * touch or click from the view id and, for the answer and decline slots, from screenState.
	 */
	private class Button {
		View view;
		boolean drag;
		String buttonType;
	}
	
	/**
	 * The answer and decline slots are each one view reused for three row types: answer/decline
	 * when screenState is 1, dialpad/endCall when it is 2, and call/text when it is 0.
	 * icsSliderOnTouch wraps the slider root so it can be dragged like the other slots.
	 */
	Button answer = new Button(), decline = new Button(), speaker = new Button(), callerField = new Button(), icsSliderOnTouch = new Button();
	/**
	 * Holds the slider's root, background, answer area, decline area and touch button once
	 * onCreate has passed them to setUpButton; changeScreenState swaps their drawables.
	 */
	ThemesHelper.ICSSlider icsSlider = new ThemesHelper.ICSSlider();
	RelativeLayout baseView, callerFieldBackground;
	ImageView speakerBackground, callerImage;
	TextView callerName, callerNumber;
	/**
	 * Display size in pixels, read once in onCreate. Dragging clamps views inside it, the speaker
	 * grid search stops at it, and getDimension turns bottom and right distances into top and left
	 * positions with it.
	 */
	int heigth;
	int width;
	/**
	 * buttonDao holds the saved rows; buttonTempDao holds the working copy that edits go to until
	 * the back dialog's Yes copies it back.
	 */
	RuntimeExceptionDao<com.cyvalor.screencaller.data.Button, Integer> buttonDao;
	RuntimeExceptionDao<ButtonTemp, Integer> buttonTempDao;
	/**
	 * Which call screen the answer and decline slots show: 1, 2 or 0. saveButtons, loadStyleFromDB
	 * and the behavior menu all pick row types from it, so it must change only after the old
	 * state's positions are saved.
	 */
	int screenState;
	/**
	 * True when the saved table has an ics_background row for this style. In that mode the answer
	 * and decline views are hidden and the slider root is dragged instead. saveButtons then writes
	 * only the ics_background row in place of the slot pair.
	 */
	boolean isICSSlider = false;
	
	/**
	 * Defaults only; onCreate replaces styleName and packageName with the intent extras. Every row
	 * query here filters on styleName, and packageName is stamped on each temp row that is
	 * written.
	 */
	String styleName = "default";
	String packageName = "com.cyvalor.screencaller";
	/**
	 * Stays "false" in the shown code and is only forwarded to ButtonListActivity.
	 */
	String userMade = "false";
	
	/**
	 * Last bounds that saveSafePosition found free of other elements. ACTION_UP and the speaker
	 * grid search lay a view back into it, so saveSafePosition must refresh it before each such
	 * layout call reads it.
	 */
	Rect rect = new Rect();
	/**
	 * Armed on ACTION_DOWN so the slider hint toast in onTouch shows at most once per press, and
	 * cleared on ACTION_UP. The set_button_position menu item also uses it to decide whether to
	 * toast.
	 */
	boolean showSliderNotification = false;
	
	/**
	 * Returns the in-call screen layout, whose view ids onCreate looks up.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.activity_incall;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The DAOs are fetched before super.onCreate. The countOf query below uses buttonDao
		// because the temp table is not filled until copyDBtoTempDB runs near the end of this
		// method.
		buttonTempDao = CallerViewDataHelper.getHelper(this).getButtonTempDao();
		buttonDao = CallerViewDataHelper.getHelper(this).getButtonDao();
		
		// setTheme and the orientation request come before super.onCreate, as a theme has to be
		// set before any view is created.
		if (PrefHelper.showNotificationBar()) setTheme(android.R.style.Theme_NoTitleBar);
		
		if (PrefHelper.isLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		super.onCreate(savedInstanceState);
		
		// Starts on state 1, so the first loadStyleFromDB and saveButtons deal with the answer and
		// decline rows.
		screenState = 1;
		
		// The extras bundle must be present; without it getExtras returns null and this line
		// throws.
		styleName = getIntent().getExtras().getString("styleName");
		packageName = getIntent().getExtras().getString("packageName");
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		heigth = metrics.heightPixels;
		width = metrics.widthPixels;
		
		baseView = (RelativeLayout) findViewById(R.id.incoming_base_RL);
		// Any failure of the count leaves isICSSlider false, so the activity falls back to the
		// separate answer and decline buttons.
		try {
			isICSSlider = buttonDao.countOf(buttonDao.queryBuilder().setCountOf(true).where().eq("button_type", "ics_background")
					.and().eq("style_name", styleName).prepare()) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		callerImage = (ImageView) findViewById(R.id.incoming_image);
		
		answer.view = findViewById(R.id.incoming_RL_call_buts_answer);
		decline.view = findViewById(R.id.incoming_RL_call_buts_decline);
		
		icsSlider.setUpButton((RelativeLayout) findViewById(R.id.ics_slider_root), (RelativeLayout) findViewById(R.id.ics_slider_background),
				(RelativeLayout) findViewById(R.id.ics_slider_answer_area), (RelativeLayout) findViewById(R.id.ics_slider_decline_area),
				(RelativeLayout) findViewById(R.id.ics_slider_touch_button));
		// The three bringToFront calls run in this order so the touch button ends up above both
		// areas, which sit above the slider background.
		icsSlider.answerArea.bringToFront();
		icsSlider.declineArea.bringToFront();
		icsSlider.touchButton.bringToFront();
		icsSliderOnTouch.view = findViewById(R.id.ics_slider_root);
		
		// Only one of the two control kinds gets listeners. The slider root can be dragged but has
		// no click menu, while answer and decline get touch, click and long-click listeners.
		if (isICSSlider) {
			icsSliderOnTouch.view.setOnTouchListener(this);
			icsSliderOnTouch.view.setOnLongClickListener(new ButtonOnLongClickListener());
			answer.view.setVisibility(View.GONE);
			decline.view.setVisibility(View.GONE);
		} else {
			icsSliderOnTouch.view.setVisibility(View.GONE);
			answer.view.setOnTouchListener(this);
			decline.view.setOnTouchListener(this);
			answer.view.setOnClickListener(new ButtonOnClickListener());
			decline.view.setOnClickListener(new ButtonOnClickListener());
			answer.view.setOnLongClickListener(new ButtonOnLongClickListener());
			decline.view.setOnLongClickListener(new ButtonOnLongClickListener());
		}
		
		speaker.view = findViewById(R.id.incoming_RL_speaker);
		this.speakerBackground = (ImageView) findViewById(R.id.incoming_but_speaker);
		
		callerField.view = findViewById(R.id.incoming_RL_middle);
		this.callerFieldBackground = (RelativeLayout) findViewById(R.id.incoming_caller_field);
		
		this.callerName = (TextView) findViewById(R.id.incoming_text_caller);
		this.callerNumber = (TextView) findViewById(R.id.incoming_text_number);
		// Needs callerFieldBackground, so it runs after that view is found.
		setCallerFieldState();
		
		speaker.view.setOnTouchListener(this);
		callerField.view.setOnTouchListener(this);
		speaker.view.setOnClickListener(new ButtonOnClickListener());
		callerField.view.setOnClickListener(new ButtonOnClickListener());
		speaker.view.setOnLongClickListener(new ButtonOnLongClickListener());
		callerField.view.setOnLongClickListener(new ButtonOnLongClickListener());
		
		// Order matters: copyDBtoTempDB refills the temp table from the saved rows, and
		// loadStyleFromDB reads only that table.
		copyDBtoTempDB();
		loadStyleFromDB(styleName);
		
		// The background has both a swipe listener, which cycles screenState, and a click
		// listener. The swipe listener returns true on the release after a swipe, which keeps that
		// gesture from counting as a click.
		baseView.setOnTouchListener(new ChangeStateOnTouchListener());
		baseView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add-element menu is offered only while the speaker is hidden, as
				// addButtonToView can only bring back the speaker.
				if (speaker.view.getVisibility() != View.VISIBLE) {
					final CharSequence[] items = {getString(R.string.common_add_element)};
					AlertDialog.Builder builder = new AlertDialog.Builder(CustomizationActivity.this);
					builder.setTitle(getString(R.string.common_menu));
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							
							if (item == 0) {
								Intent intent = new Intent(CustomizationActivity.this, ButtonListActivity.class);
								intent.putExtra("styleName", styleName);
								intent.putExtra("userMade", userMade);
								// Request code 1 is not checked in onActivityResult; any RESULT_OK
								// result is handled as an added element.
								startActivityForResult(intent, 1);
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		
		// Logs an analytics event that the editor was opened.
		FlurryAgent.logEvent("customization_screen_entered");
	}
	
	/**
	 * Applies the caller_field_state preference to the caller field background. "transparent"
	 * drops the background drawable but keeps the layout, "stretched" makes it fill the width, and
	 * "matched" wraps its content and centers it. Any other value changes nothing, and the
	 * preference is read again for each comparison.
	 */
	private void setCallerFieldState() {
		if (prefs.getString("caller_field_state", "stretched").equals("transparent")) {
			callerFieldBackground.setBackgroundDrawable(null);
		} else if (prefs.getString("caller_field_state", "stretched").equals("stretched")) {
			callerFieldBackground.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (prefs.getString("caller_field_state", "stretched").equals("matched")) {
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			parms.addRule(RelativeLayout.CENTER_IN_PARENT);
			callerFieldBackground.setLayoutParams(parms);
		}
	}
	
	/**
	 * Runs before onResume when returning from ButtonListActivity, so the changeScreenState call
	 * in onResume saves the speaker change made by addButtonToView into the temp table. The extras
	 * buttonType, packageName and styleName come from the result intent; a result other than
	 * RESULT_OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			addButtonToView(data.getExtras().getString("buttonType"), data.getExtras().getString("packageName"), data.getExtras().getString("styleName"));
		}
	}
	
	/**
	 * Only the speaker can be re-added. If the speaker's default spot overlaps something, the
	 * screen is scanned on a 20 px grid, and the speaker is laid at the first free offset.
	 */
	private void addButtonToView(String buttonType, String packageName, String styleName) {
		// Both package and style null means a built-in element was picked; a result naming a
		// package or style leaves the screen unchanged. Of the built-in elements, only "speaker"
		// is handled.
		if (packageName == null && styleName == null) {
			if (buttonType.equals("speaker")) {
			speaker.view.setVisibility(View.VISIBLE);
			// Persists that the speaker is shown; saveButtons writes the temp row's visibility
			// later.
			prefs.edit().putBoolean("show_speaker", true).commit();
				// Zero offsets test the speaker where it stands now.
				if (isViewOverlapping(speaker.view, 0, 0, 0, 0)) {
					// The offsets are added to the speaker's current bounds, so the grid is
					// relative to where it stands, not to the screen corner, and i starts at 20,
					// so no purely vertical shift is tried. For a speaker at left 100, top 50, the
					// first test is left 120, top 50, then left 120, top 70. The first free spot
					// fills rect and the labeled break leaves both loops; if none is free, the
					// speaker stays where it was.
					search:
					for (int i = 20; i < width; i += 20) {
						for (int j = 0; j < heigth; j += 20) {
							if (!saveSafePosition(speaker.view, i, j, i, j)) {
								// rect was just filled by saveSafePosition with the free bounds.
								speaker.view.layout(rect.left, rect.top, rect.right, rect.bottom);
								break search;
							}
						}
					}
				}
			}
			
		}
	}

	/**
	 * Moves a long-pressed slot in steps that follow the finger. Returning drag on ACTION_DOWN
	 * lets a fresh press fall through to the view's own handling, which detects the click and the
	 * long click. MOVE events are consumed, and ACTION_UP returns false so the view still sees the
	 * release.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Button button = null;
		Log.i("BIG_CALLER_ID", "onTouch");
		// For answer and decline, the slot type depends on screenState and matches the row that
		// saveButtons and the slider check below look up. With state 1 the answer slot is
		// "answer", with 2 it is "dialpad", and otherwise it is "call".
		if (v.getId() == answer.view.getId()) {
			button = answer;
			if (screenState == 1) button.buttonType = "answer";
			else if (screenState == 2) button.buttonType = "dialpad";
			else button.buttonType = "call";
		} else if (v.getId() == decline.view.getId()) {
			button = decline;
			if (screenState == 1) button.buttonType = "decline";
			else if (screenState == 2) button.buttonType = "endCall";
			else button.buttonType = "text";
		} else if (v.getId() == speaker.view.getId()) {
			button = speaker;
			button.buttonType = "speaker";
		} else if (v.getId() == callerField.view.getId()) {
			button = callerField;
			button.buttonType = "callerField";
		} else if (v.getId() == icsSliderOnTouch.view.getId()) {
			button = icsSliderOnTouch;
			button.buttonType = "ics_background";
		}
		
		Log.i("BIG_CALLER_ID", "button.drag:" + button.drag);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			{
				// Re-applies the margins from the temp rows, which saveButtons updated at the last
				// ACTION_UP, before a new drag starts from them.
				loadStyleFromDB(styleName);
				Log.i("BIG_CALLER_ID", "ACTION_DOWN");
				// Raised above its siblings so the dragged view draws over anything it passes.
				v.bringToFront();
				showSliderNotification = true;
				start.set(event.getX(), event.getY());
				// Records the starting bounds in rect as the fallback. If they already overlap
				// something, rect keeps its older value.
				saveSafePosition(v, 0, 0, 0, 0);
				return button.drag;
			}
		case MotionEvent.ACTION_UP:
			Log.i("BIG_CALLER_ID", "ACTION_UP");
			// Ends the drag; another long click is needed to move the view again.
			button.drag = false;
			showSliderNotification = false;
			// If the view was dropped over another element, it jumps back to the last free bounds
			// found during the move.
			if (isViewOverlapping(v, 0, 0, 0, 0)) {
				v.layout(rect.left, rect.top, rect.right, rect.bottom);
			}
			try {
				// Writes every slot's current bounds to the temp rows. A failure is only printed,
				// so the screen and the rows can then differ.
				saveButtons();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i("BIG_CALLER_ID", "ACTION_MOVE");
			try {
				// Moves only after ButtonOnLongClickListener has set drag for this slot; before
				// that, a MOVE does nothing but is still consumed.
				if (button.drag) {
					// horizontal step; its final value is also used as the vertical threshold
					int x = 10;
					if (v.getId() != callerField.view.getId() || v.getId() != icsSliderOnTouch.view.getId()) {
						// When this slot's temp row has slider behavior, the view is not moved
						// sideways. A drag of more than 60 px either way only shows the slider
						// hint, once per press.
						if (buttonTempDao.countOf(buttonTempDao.queryBuilder().setCountOf(true).where().eq("button_type", button.buttonType)
								.and().eq("style_name", styleName).and().eq("behavior", CallerViewHelper.BEHOVIOR_SLIDER).prepare()) > 0) {
							int minLength = 60; // short length of trail for notification
							if (event.getX() - start.x > minLength || event.getX() - start.x < -minLength) {
								if (showSliderNotification) {
									Toast.makeText(this, getString(R.string.customization_slider_move_notification), Toast.LENGTH_SHORT).show();
									showSliderNotification = false;
								}
							}
						} else if (event.getX() - start.x > 10 || event.getX() - start.x < -10) {
							if ((int) (event.getX() - start.x) > 0) {	
								if ((int) (event.getX() - start.x) > 20)
									x = 20;
								if ((int) (event.getX() - start.x) > 100)
									x = 100;
								if ((int) (event.getX() - start.x) > 200)
									x = 200;
								// Stores the shifted bounds in rect when they are free. The result
								// is not used here, so the step happens even over another element,
								// and only ACTION_UP puts the view back.
								saveSafePosition(v, x, 0, x, 0);
								// The clamp test adds the finger distance, not the step. With
								// width 720, right 700 and a distance of 30, 730 is not below 720,
								// so the view is pinned flush to the right edge using its measured
								// width.
								if (v.getRight() + (int) (event.getX() - start.x) < width) {
									v.layout(v.getLeft() + x, v.getTop(), v.getRight() + x, v.getBottom());
								} else {
									v.layout(width - v.getMeasuredWidth(), v.getTop(), width, v.getBottom());
								}
							} else {
							// Here the distance is negative, so the steps mirror the rightward ones.
							if ((int) (event.getX() - start.x) < -20)
								x = 20;
							if ((int) (event.getX() - start.x) < -100)
								x = 100;
							if ((int) (event.getX() - start.x) < -200)
								x = 200;
							// Negative offsets test the bounds shifted left.
							saveSafePosition(v, -x, 0, -x, 0);
							// If the finger distance would take the left edge to 0 or past it, the
							// view is pinned to the left edge instead of stepping.
							if (v.getLeft() + (int) (event.getX() - start.x) > 0) {
								v.layout(v.getLeft() - x, v.getTop(), v.getRight() - x, v.getBottom());
							} else {
								v.layout(0, v.getTop(), v.getMeasuredWidth(), v.getBottom());
							}
							}
						}
					}
					// The vertical threshold is the horizontal step just taken. With no sideways
					// step it is 10 px, but after a 200 px step the finger must be more than 200
					// px above or below to move vertically in the same event. Slider rows keep it
					// at 10.
					if (event.getY() - start.y > x || event.getY() - start.y < -x) {
						// Vertical steps follow the same 10, 20, 100 and 200 px scale as
						// horizontal ones.
						int y = 10;
						if ((int) (event.getY() - start.y) > 0) {
							if ((int) (event.getY() - start.y) > 20)
								y = 20;
							if ((int) (event.getY() - start.y) > 100)
								y = 100;
							if ((int) (event.getY() - start.y) > 200)
								y = 200;
							saveSafePosition(v, 0, y, 0, y);
							// Pinned to the bottom edge when the finger distance would carry the
							// bottom to heigth or past it.
							if (v.getBottom() + (int) (event.getY() - start.y) < heigth) {
								v.layout(v.getLeft(), v.getTop() + y, v.getRight(), v.getBottom() + y);
							} else {
								v.layout(v.getLeft(), heigth - v.getMeasuredHeight(), v.getRight(), heigth);
							}
						} else {
							// As on the horizontal axis, the distance is negative here.
							if ((int) (event.getY() - start.y) < -20)
								y = 20;
							if ((int) (event.getY() - start.y) < -100)
								y = 100;
							if ((int) (event.getY() - start.y) < -200)
								y = 200;
							// Negative offsets test the bounds shifted upward.
							saveSafePosition(v, 0, -y, 0, -y);
							// Pinned to the top edge when the finger distance would carry the top
							// to 0 or above.
							if (v.getTop() + (int) (event.getY() - start.y) > 0) {
								v.layout(v.getLeft(), v.getTop() - y, v.getRight(), v.getBottom() - y);
							} else {
								v.layout(v.getLeft(), 0, v.getRight(), v.getMeasuredHeight());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		// Reached for ACTION_UP and any other action, letting the view handle them too.
		return false;
	}
	
	/**
	 * Returns true, leaving rect untouched, when the view shifted by the given offsets would
	 * overlap another element. Otherwise it copies those shifted bounds into rect and returns
	 * false. Callers pass the same amount for left and right and for top and bottom, so the bounds
	 * are translated, not resized.
	 */
	private boolean saveSafePosition(View view, int left, int top, int right, int bottom) {
		if (isViewOverlapping(view, left, top, right, bottom)) return true;
		else {
			int t = view.getTop() + top;
			int b = view.getBottom() + bottom;
			int l = view.getLeft() + left;
			int r = view.getRight() + right;
			rect.bottom = b;
			rect.top = t;
			rect.left = l;
			rect.right = r;
			Log.i("BIG_CALLER_ID", "bottom:" + b + " top:" + t + " left:" + l + " right:" + r);
		}
		return false;
	}
	
	/**
	 * Shifts the view's bounds by the offsets and tests them against each other slot that is
	 * visible and is not the view itself. For each slot, four cases count as overlap: the top edge
	 * lies within its vertical range with the left or right edge within its horizontal range; the
	 * same holds for the bottom edge; the slot lies wholly inside; or the view lies wholly inside.
	 * Slots that are not visible are skipped, so the slider root counts only in slider mode.
	 */
	private boolean isViewOverlapping(View view, int left, int top, int right, int bottom) {
		int t = view.getTop() + top;
		int b = view.getBottom() + bottom;
		int l = view.getLeft() + left;
		int r = view.getRight() + right;
		// Answer and decline are tested with a 1 px margin: their vertical range is widened by 1
		// and their horizontal range narrowed by 1. A view whose right edge equals the answer
		// view's left is therefore clear sideways, while one whose top lies one pixel below the
		// answer view's bottom still counts. Since && binds tighter than ||, each slot's block
		// carries its own self-and-visibility guard.
		return
		view.getId() != speaker.view.getId() && speaker.view.getVisibility() == View.VISIBLE &&
			((t >= speaker.view.getTop() && t <= speaker.view.getBottom() &&
			((r >= speaker.view.getLeft() && r <= speaker.view.getRight()) ||
				(l >= speaker.view.getLeft() && l <= speaker.view.getRight())))
			 ||
			(b >= speaker.view.getTop() && b <= speaker.view.getBottom() &&
			((l >= speaker.view.getLeft() && l <= speaker.view.getRight()) ||
			(r >= speaker.view.getLeft() && r <= speaker.view.getRight())))
			 ||
			(speaker.view.getTop() >= t && speaker.view.getBottom() <= b &&
			speaker.view.getLeft() >= l && speaker.view.getRight() <= r)
			||
			(t >= speaker.view.getTop() && b <= speaker.view.getBottom() && 
			l >= speaker.view.getLeft() && r <= speaker.view.getRight()))
		||
		view.getId() != answer.view.getId() && answer.view.getVisibility() == View.VISIBLE &&
			((t >= answer.view.getTop() - 1 && t <= answer.view.getBottom() + 1 &&
			((l >= answer.view.getLeft() + 1 && l <= answer.view.getRight() - 1) ||
				(r >= answer.view.getLeft() + 1 && r <= answer.view.getRight() - 1)))
			 ||
			(b >= answer.view.getTop() - 1 && b <= answer.view.getBottom() + 1 &&
			((l >= answer.view.getLeft() + 1 && l <= answer.view.getRight() - 1) ||
			(r >= answer.view.getLeft() + 1 && r <= answer.view.getRight() - 1)))
			 ||
			(answer.view.getTop() - 1 >= t && answer.view.getBottom() + 1 <= b &&
			answer.view.getLeft() + 1 >= l && answer.view.getRight() - 1 <= r)
			||
			(t >= answer.view.getTop() - 1 && b <= answer.view.getBottom() + 1 && 
			l >= answer.view.getLeft() + 1 && r <= answer.view.getRight() - 1))
		||
		view.getId() != callerField.view.getId() && callerField.view.getVisibility() == View.VISIBLE &&
			((t >= callerField.view.getTop() && t <= callerField.view.getBottom() &&
			((l >= callerField.view.getLeft() && l <= callerField.view.getRight()) ||
				(r >= callerField.view.getLeft() && r <= callerField.view.getRight())))
			 ||
			(b >= callerField.view.getTop() && b <= callerField.view.getBottom() &&
			((l >= callerField.view.getLeft() && l <= callerField.view.getRight()) ||
			(r >= callerField.view.getLeft() && r <= callerField.view.getRight())))
			 ||
			(callerField.view.getTop() >= t && callerField.view.getBottom() <= b &&
			callerField.view.getLeft() >= l && callerField.view.getRight() <= r)
			||
			(t >= callerField.view.getTop() && b <= callerField.view.getBottom() && 
			l >= callerField.view.getLeft() && r <= callerField.view.getRight()))
		||
		view.getId() != icsSliderOnTouch.view.getId() && icsSliderOnTouch.view.getVisibility() == View.VISIBLE &&
			((t >= icsSliderOnTouch.view.getTop() && t <= icsSliderOnTouch.view.getBottom() &&
			((l >= icsSliderOnTouch.view.getLeft() && l <= icsSliderOnTouch.view.getRight()) ||
				(r >= icsSliderOnTouch.view.getLeft() && r <= icsSliderOnTouch.view.getRight())))
			 ||
			(b >= icsSliderOnTouch.view.getTop() && b <= icsSliderOnTouch.view.getBottom() &&
			((l >= icsSliderOnTouch.view.getLeft() && l <= icsSliderOnTouch.view.getRight()) ||
			(r >= icsSliderOnTouch.view.getLeft() && r <= icsSliderOnTouch.view.getRight())))
			 ||
			(icsSliderOnTouch.view.getTop() >= t && icsSliderOnTouch.view.getBottom() <= b &&
			icsSliderOnTouch.view.getLeft() >= l && icsSliderOnTouch.view.getRight() <= r)
			||
			(t >= icsSliderOnTouch.view.getTop() && b <= icsSliderOnTouch.view.getBottom() && 
			l >= icsSliderOnTouch.view.getLeft() && r <= icsSliderOnTouch.view.getRight()))
		||
		view.getId() != decline.view.getId() && decline.view.getVisibility() == View.VISIBLE &&
			((t >= decline.view.getTop() - 1 && t <= decline.view.getBottom() + 1 &&
			((l >= decline.view.getLeft() + 1 && l <= decline.view.getRight() - 1) ||
				(r >= decline.view.getLeft() + 1 && r <= decline.view.getRight() - 1)))
			 ||
			(b >= decline.view.getTop() - 1 && b <= decline.view.getBottom() + 1 &&
			((l >= decline.view.getLeft() + 1 && l <= decline.view.getRight() - 1) ||
			(r >= decline.view.getLeft() + 1 && r <= decline.view.getRight() - 1)))
			 ||
			(decline.view.getTop() - 1 >= t && decline.view.getBottom() + 1 <= b &&
			decline.view.getLeft() + 1 >= l && decline.view.getRight() - 1 <= r)
			||
			(t >= decline.view.getTop() - 1 && b <= decline.view.getBottom() + 1 && 
			l >= decline.view.getLeft() + 1 && r <= decline.view.getRight() - 1))
		;
	}
	
	/**
	 * Shows the element menu for a tapped slot. The speaker menu offers removal and behavior, and
	 * the caller field menu offers its display state. Answer and decline offer behavior, with the
	 * click, long click and slider choices written into the temp row that screenState maps the
	 * slot to.
	 */
	private class ButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(final View v) {
			Button button = null;

			// The type set here is not read later in this method; the menus work out their own row
			// types.
			if (v.getId() == answer.view.getId()) {
				button = answer;
				button.buttonType = "answer";
			} else if (v.getId() == decline.view.getId()) {
				button = decline;
				button.buttonType = "decline";
			} else if (v.getId() == speaker.view.getId()) {
				button = speaker;
				button.buttonType = "speaker";
			} else if (v.getId() == callerField.view.getId()) {
				button = callerField;
				button.buttonType = "callerField";
			}
			
			assert button != null;
			
			if (v.getId() == speaker.view.getId()) {
				// Items: 0 removes the speaker, 1 opens the behavior choice.
				CharSequence[] items = {getString(R.string.customization_remove_button), getString(R.string.customization_behavior)};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CustomizationActivity.this);
				builder.setTitle(getString(R.string.customization_menu_button));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The behavior dialog is built on every pick but shown only for item 1.
						final CharSequence[] items = {getString(R.string.customization_click), getString(R.string.customization_long_click)};
						AlertDialog.Builder builder = new AlertDialog.Builder(CustomizationActivity.this);
						builder.setTitle(getString(R.string.customization_menu_button_behavior));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								String buttonName = "";
								// v is the speaker in this branch, so the row looked up is always
								// the speaker row.
								if (speaker.view.getId() == v.getId()) {
									buttonName = "speaker";
								}
								
								if (item == 0) {
									try {
										ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", buttonName)
												.and().eq("style_name", styleName).prepare());
										button.setBehavior(CallerViewHelper.BEHOVIOR_CLICK);
										buttonTempDao.update(button);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} 
								
								if (item == 1) {
									try {
										ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", buttonName)
												.and().eq("style_name", styleName).prepare());
										button.setBehavior(CallerViewHelper.BEHOVIOR_LONG);
										buttonTempDao.update(button);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} 
							}
						});
						
						// Removal hides the speaker in the temp row, in the show_speaker
						// preference and on screen. The background's add-element menu can bring it
						// back.
						if (item == 0) {
							if (v.getId() == speaker.view.getId()) {
								try {
									ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", "speaker")
											.and().eq("style_name", styleName).prepare());
									button.setVisible(View.GONE);
									prefs.edit().putBoolean("show_speaker", false).commit();
									buttonTempDao.update(button);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
							v.setVisibility(View.GONE);
						}
						if (item == 1) {
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// The caller field's one item opens the state choice; answer and decline get the
				// behavior choice.
				CharSequence[] items;
				if (v.getId() != callerField.view.getId()) {
					String temp2[] = {getString(R.string.customization_behavior)};
					items = temp2;
				} else {
					String temp2[] = {getString(R.string.customization_caller_field_state)};
					items = temp2;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CustomizationActivity.this);
				builder.setTitle(getString(R.string.customization_menu_button));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Behavior items: 0 is click, 1 is long click, 2 is slider.
						final CharSequence[] items = {getString(R.string.customization_click), getString(R.string.customization_long_click), getString(R.string.customization_slider)};
						AlertDialog.Builder builder = new AlertDialog.Builder(CustomizationActivity.this);
						builder.setTitle(getString(R.string.customization_menu_button_behavior));
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								String buttonName = "";
								// Any slot other than answer maps to the decline-side type for the
								// state, so the row name matches what saveButtons writes.
								if (screenState == 1) {
									if (answer.view.getId() == v.getId()) {
										buttonName = "answer";
									} else {
										buttonName = "decline";
									}
								} else if (screenState == 2) {	
									if (answer.view.getId() == v.getId()) {
										buttonName = "dialpad";
									} else {
										buttonName = "endCall";
									}
								} else if (screenState == 0) {
									if (answer.view.getId() == v.getId()) {
										buttonName = "call";
									} else {
										buttonName = "text";
									}
								}
								
								if (item == 0) {
									try {
										ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", buttonName)
												.and().eq("style_name", styleName).prepare());
										button.setBehavior(CallerViewHelper.BEHOVIOR_CLICK);
										buttonTempDao.update(button);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} 
								
								if (item == 1) {
									try {
										ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", buttonName)
												.and().eq("style_name", styleName).prepare());
										if (button != null) {
											button.setBehavior(CallerViewHelper.BEHOVIOR_LONG);
											buttonTempDao.update(button);
										}
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} 
								
								// A slider must touch the left or right screen edge. Away from
								// both, a helper overlay fades from opaque to transparent over 3
								// seconds, staying faded because of setFillAfter, and a warning
								// toast shows; the row is not changed. With left 0 the test is
								// false and the row gets slider behavior.
								if (item == 2) {
									if (v.getLeft() != 0 && v.getRight() != width) {
										RelativeLayout customizationSlider = (RelativeLayout) findViewById(R.id.customization_slider);
										customizationSlider.setVisibility(View.VISIBLE);
										Animation anim = new AlphaAnimation(1.0f, 0.0f);
										anim.setDuration(3000);
										anim.setFillAfter(true);
										customizationSlider.startAnimation(anim);
										Toast.makeText(CustomizationActivity.this, getString(R.string.customization_slider_warning), Toast.LENGTH_SHORT).show();
									} else {
										try {
											ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", buttonName)
													.and().eq("style_name", styleName).prepare());
											if (button != null) {
												button.setBehavior(CallerViewHelper.BEHOVIOR_SLIDER);
												buttonTempDao.update(button);
											}
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								}
							}
						});
						
						// The display and value arrays are matched by index, so picking entry n
						// stores value n in caller_field_state. changeScreenState then re-applies
						// it without changing the state.
						AlertDialog.Builder builderCallerFieldState = new AlertDialog.Builder(CustomizationActivity.this);
						builderCallerFieldState.setTitle(getString(R.string.customization_caller_field_state));
						builderCallerFieldState.setItems(getResources().getStringArray(R.array.caller_filed_state_display), 
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									String[] callerFieldStateValues = getResources().getStringArray(R.array.caller_filed_state_value);
									prefs.edit().putString("caller_field_state", callerFieldStateValues[item]).commit();
									changeScreenState(screenState);
								}
						});
						

						// For the caller field the behavior dialog is never shown; only item 0
						// opens the state dialog.
						if (v.getId() != callerField.view.getId()) {
							AlertDialog alert = builder.create();
							alert.show();
						} else if (item == 0) {
								AlertDialog alertCallerFiledState = builderCallerFieldState.create();
								alertCallerFiledState.show();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Arms dragging for the pressed slot, so the MOVE events that follow in onTouch move it.
	 * Returning true consumes the long click.
	 */
	private class ButtonOnLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			Button button = null;
			
			if (v.getId() == answer.view.getId()) {
				button = answer;
				button.buttonType = "answer";
			} else if (v.getId() == decline.view.getId()) {
				button = decline;
				button.buttonType = "decline";
			} else if (v.getId() == speaker.view.getId()) {
				button = speaker;
				button.buttonType = "speaker";
			} else if (v.getId() == callerField.view.getId()) {
				button = callerField;
				button.buttonType = "callerField";
			} else if (v.getId() == icsSliderOnTouch.view.getId()) {
				button = icsSliderOnTouch;
				button.buttonType = "ics_background";
			}
			
			assert button != null;
			button.drag = true;
			return true;
		}
	}
	
	/**
	 * Loads the default caller picture from the style's defaultCaller temp row. A stored image
	 * name goes through PhotoHelper; an empty one uses the default_caller drawable from the row's
	 * package. Then changeScreenState re-saves and re-lays the current state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where().eq("style_name", styleName)
					.and().eq("button_type", "defaultCaller").prepare());
			if (button != null) {
				String imageName = button.getImageName();
				// Cleared first so a failed lookup below leaves no stale picture.
				callerImage.setImageBitmap(null);
				if (!imageName.equals("")) {
					callerImage.setImageBitmap(PhotoHelper.getDefaultPhoto(imageName, null));
				} else {
					try {
						String packageName = button.getPackage();
						Resources res = getPackageManager().getResourcesForApplication(button.getPackage());
						assert res != null;
						// If the package has no default_caller drawable, the id is 0 and
						// getDrawable throws. The outer catch absorbs it, and changeScreenState
						// below still runs.
						int resourceId = res.getIdentifier("default_caller", "drawable", packageName);
						callerImage.setImageDrawable(res.getDrawable(resourceId));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on every resume, including the one after onActivityResult, so positions and
		// visibility changed in the meantime are saved before the layout is rebuilt.
		changeScreenState(screenState);
		
		// The tutorial overlay shows on the first visit only. The flag is cleared as soon as the
		// overlay is shown, whether or not the user taps it away.
		if (prefs.getBoolean("first_customization_screen_launch", true)) {
			final LinearLayout tutorial = (LinearLayout) findViewById(R.id.tutorial_view);
			tutorial.setVisibility(View.VISIBLE);
			tutorial.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tutorial.setVisibility(View.GONE);
				}
			});
			prefs.edit().putBoolean("first_customization_screen_launch", false).commit();
		}
	}
	
	/**
	 * Cycles screenState when the finger moves sideways across the background by more than half
	 * the screen width. A rightward swipe goes 0 to 2, 2 to 1 and 1 to 0; a leftward one goes the
	 * other way round. With width 720 the threshold is 360 px, so a 400 px swipe right from state
	 * 1 shows state 0.
	 */
	private class ChangeStateOnTouchListener implements OnTouchListener {
		/**
		 * Limits each gesture to one state change; cleared on the ACTION_UP that ends it.
		 */
		boolean hasBeenDraged = false;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				{
					// Returning false here lets the background's own touch handling start, so a
					// tap without a swipe still reaches its click listener.
					start.set(event.getX(), event.getY());
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					int actionLength = (int) (0.5 * width);
					int moveLength = (int) (event.getX() - start.x);
					if (!hasBeenDraged) {
						if (moveLength > actionLength) {
							if (screenState == 0) changeScreenState(2);
							else if (screenState == 2) changeScreenState(1);
							else if (screenState == 1) changeScreenState(0);
							hasBeenDraged = true;
							return true;
						}
						if (moveLength < -actionLength) {
							if (screenState == 0) changeScreenState(1);
							else if (screenState == 2) changeScreenState(0);
							else if (screenState == 1) changeScreenState(2);
							hasBeenDraged = true;
							return true;
						}
					}
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					if (hasBeenDraged) {
						hasBeenDraged = false;
						// Consuming the release after a swipe keeps it from counting as a click,
						// which would open the add-element menu.
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Asks whether to keep the changes. Yes saves the current bounds, copies the temp rows onto
	 * the saved rows, sets style_change and closes. The neutral No closes without copying, leaving
	 * the saved rows as they were, and Cancel keeps editing. The dialog can't be cancelled by the
	 * back key.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.common_are_you_sure_exit)).setCancelable(false)
				.setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// style_change is set only on this path, before the copy.
						prefs.edit().putBoolean("style_change", true).commit();
						try {
							saveButtons();
						} catch (Exception e) {
							e.printStackTrace();
						}
						copyTempDBtoDB();
						FlurryAgent.logEvent("customization_screen_changes_saved");
						finish();
					}
				}).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNeutralButton(R.string.common_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							FlurryAgent.logEvent("customization_screen_changes_not_saved");
							dialog.cancel();
							finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Looks up a drawable in the package of the style's first temp row. Any failure, including a
	 * resource id of 0, returns null, and the caller's setBackgroundDrawable then clears the
	 * background.
	 */
	private Drawable getResource(String buttonName, boolean buttonState) {
		try {
			Resources res = getPackageManager().getResourcesForApplication(getButtonPackageName());
			assert res != null;
			return res.getDrawable(getResourceId(buttonName, buttonState));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Falls back to this app's package when the query fails or finds no row: getPackage on the
	 * null result throws, and the catch keeps the default.
	 */
	private String getButtonPackageName() {
		String pack = "com.cyvalor.screencaller";
		try {
			pack = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where()
					.eq("style_name", styleName).prepare()).getPackage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pack;
	}

	/**
	 * Builds a drawable name from a prefix, picked by matching styleName to the style names in the
	 * string resources, and resolves it in the style's package. callerField maps to
	 * background_contact, endCall to end_call_on or end_call_off, and any other name to name_on or
	 * name_off, then to the bare name if that is missing. For the bold style, "answer" with
	 * buttonState false becomes bold_answer_off. Returns 0 when nothing matches or a lookup fails.
	 */
	private int getResourceId(String buttonName, boolean buttonState) {
		try {
			Resources res = getPackageManager().getResourcesForApplication(getButtonPackageName());
			String stylePrefix = "";
			if (styleName.equals(getString(R.string.cusotmization_bold_style_name))) {
				stylePrefix = "bold_";
			} else if (styleName.equals(getString(R.string.cusotmization_minimalistic_style_name))) {
				stylePrefix = "minimalistic_";
			} else if (styleName.equals(getString(R.string.cusotmization_iconic_style_name))) {
				stylePrefix = "iconic_";
			} else if (styleName.equals(getString(R.string.cusotmization_whiteics_style_name))) {
				stylePrefix = "whiteics_";
			}
			int ID;
			if (buttonName.equals("callerField")) {
				ID = res.getIdentifier(stylePrefix + "background_contact", "drawable", getButtonPackageName());
			} else if (buttonName.equals("endCall")) {
				if (!buttonState) {
					ID = res.getIdentifier(stylePrefix + "end_call_off", "drawable", getButtonPackageName());
				} else {
					ID = res.getIdentifier(stylePrefix + "end_call_on", "drawable", getButtonPackageName());
				}
			} else {
				if (!buttonState) {
					ID = res.getIdentifier(stylePrefix + buttonName + "_off", "drawable", getButtonPackageName());
				} else {
					ID = res.getIdentifier(stylePrefix + buttonName + "_on", "drawable", getButtonPackageName());
				}
				if (ID == 0) ID = res.getIdentifier(stylePrefix + buttonName, "drawable", getButtonPackageName());
			}
			return ID;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Saving comes first because saveButtons picks the answer and decline rows from the state
	 * still held in screenState; switching first would write the old screen's positions into the
	 * new screen's rows. Then the slot drawables for the new state are set, the caller field's
	 * text and shape are re-applied, and loadStyleFromDB lays out the slots from the new state's
	 * rows.
	 */
	private void changeScreenState(int state) {
		try {
			saveButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (state == 0) {
			// In slider mode only the slider drawables change and screenState is left as it is;
			// the rest of the branch applies in both modes.
			if (isICSSlider) {
				icsSlider.background.setBackgroundDrawable(getResource("ics_background", true));
				icsSlider.answerArea.setBackgroundDrawable(getResource("ics_call", false));
				icsSlider.declineArea.setBackgroundDrawable(getResource("ics_text", false));
				icsSlider.touchButton.setBackgroundDrawable(getResource("ics_touch_button", false));
			} else {
				// Set before the drawables so that the closing loadStyleFromDB reads the call and
				// text rows.
				screenState = 0;
				answer.view.setBackgroundDrawable(getResource("call", false));
				decline.view.setBackgroundDrawable(getResource("text", false));
			}
			Toast.makeText(this, getString(R.string.customization_after_call_screen), Toast.LENGTH_SHORT).show();
			callerFieldBackground.setBackgroundDrawable(getResource("callerField", true));
			speaker.view.setBackgroundDrawable(getResource("speaker", false));
		} else if (state == 2) {
			if (isICSSlider) {
				icsSlider.background.setBackgroundDrawable(getResource("ics_background", true));
				icsSlider.answerArea.setBackgroundDrawable(getResource("ics_dialpad", false));
				icsSlider.declineArea.setBackgroundDrawable(getResource("ics_end_call", false));
				icsSlider.touchButton.setBackgroundDrawable(getResource("ics_touch_button", false));
			} else {
				screenState = 2;
				answer.view.setBackgroundDrawable(getResource("dialpad", false));
				decline.view.setBackgroundDrawable(getResource("endCall", false));
			}
			Toast.makeText(this, getString(R.string.customization_during_call_screen), Toast.LENGTH_SHORT).show();
			callerFieldBackground.setBackgroundDrawable(getResource("callerField", true));
			speaker.view.setBackgroundDrawable(getResource("speaker", false));
		} else if (state == 1) {
			if (isICSSlider) {
				icsSlider.background.setBackgroundDrawable(getResource("ics_background", true));
				icsSlider.answerArea.setBackgroundDrawable(getResource("ics_answer", false));
				icsSlider.declineArea.setBackgroundDrawable(getResource("ics_decline", false));
				icsSlider.touchButton.setBackgroundDrawable(getResource("ics_touch_button", false));
			} else {
				screenState = 1;
				answer.view.setBackgroundDrawable(getResource("answer", false));
				decline.view.setBackgroundDrawable(getResource("decline", false));
			}
			Toast.makeText(this, getString(R.string.customization_incoming_call_screen), Toast.LENGTH_SHORT).show();
			callerFieldBackground.setBackgroundDrawable(getResource("callerField", true));
			speaker.view.setBackgroundDrawable(getResource("speaker", false));
		}
		// Text styling, caller field shape and positions are redone for every state change, after
		// the drawables.
		setCallerField();
		setCallerFieldState();
		loadStyleFromDB(styleName);
	}
	
	/**
	 * Takes the font and text color from the first temp row of the style, whatever its type. A
	 * font of "none" is skipped, as is a color of 0. Here the stored color is used directly as a
	 * color value, and a font that fails to load leaves the current typeface.
	 */
	private void setCallerField() {
		try {
			ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where()
					.eq("style_name", styleName).prepare());
			if (button != null) {
				try {
					Resources res = getPackageManager().getResourcesForApplication(button.getPackage());
					if (!button.getFont().equals("none")) {
						try {
							Typeface tf = Typeface.createFromAsset(res.getAssets(), button.getFont());
							callerNumber.setTypeface(tf);
							callerName.setTypeface(tf);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						if (button.getTextColor() != 0) {
							callerName.setTextColor(button.getTextColor());
							callerNumber.setTextColor(button.getTextColor());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Applies each temp row of the style to its view. Rows for the answer and decline slots are
	 * used only when their state matches screenState. A stored -1 for left or top means the margin
	 * comes from the right or bottom value instead. Margins are set only when top differs from
	 * bottom and left from right, so a row with equal pairs, such as all zeros, keeps the layout's
	 * own position. Any exception ends the loop, leaving later rows unapplied.
	 */
	private void loadStyleFromDB(String styleName) {
		Log.i("BIG_CALLER_ID", "loadStyleFromDB");
		try {
			List<ButtonTemp> list = buttonTempDao.query(buttonTempDao.queryBuilder().where()
					.eq("style_name", styleName).prepare());

			java.util.ListIterator<ButtonTemp> itr = list.listIterator(0);

			while (itr.hasNext()) {
				ButtonTemp button = itr.next();
				String buttonType = button.getButtonType();

					if (buttonType.equals("answer") && screenState == 1) {
						this.answer.view.setVisibility(View.VISIBLE);
						int top = button.getTop();
						int bottom = button.getBottom();
						int left = button.getLeft();
						int right = button.getRight();

						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// For top 900, bottom -1, left 0 and right -1 this gives leftMargin 0 and
						// topMargin 900. Since 900 differs from -1 and 0 differs from -1, the
						// params are applied.
						if (left != -1) {
							parms.leftMargin = left;
						} else
							parms.rightMargin = right;

						if (top != -1) {
							parms.topMargin = top;
						} else
							parms.bottomMargin = bottom;

						if (top != bottom && left != right)
							this.answer.view.setLayoutParams(parms);
					} else if (buttonType.equals("dialpad") && screenState == 2) {
						this.answer.view.setVisibility(View.VISIBLE);
						int top = button.getTop();
						int bottom = button.getBottom();
						int left = button.getLeft();
						int right = button.getRight();

						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						if (left != -1) {
							parms.leftMargin = left;
						} else
							parms.rightMargin = right;

						if (top != -1) {
							parms.topMargin = top;
						} else
							parms.bottomMargin = bottom;

						if (top != bottom && left != right)
							this.answer.view.setLayoutParams(parms);
					} else if (buttonType.equals("call") && screenState == 0) {
						this.answer.view.setVisibility(View.VISIBLE);
						int top = button.getTop();
						int bottom = button.getBottom();
						int left = button.getLeft();
						int right = button.getRight();

						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						if (left != -1) {
							parms.leftMargin = left;
						} else
							parms.rightMargin = right;

						if (top != -1) {
							parms.topMargin = top;
						} else
							parms.bottomMargin = bottom;

						if (top != bottom && left != right)
							this.answer.view.setLayoutParams(parms);
					} else if (buttonType.equals("decline") && screenState == 1) {
						this.decline.view.setVisibility(View.VISIBLE);
						int top = button.getTop();
						int bottom = button.getBottom();
						int left = button.getLeft();
						int right = button.getRight();

						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						if (left != -1) {
							parms.leftMargin = left;
						} else
							parms.rightMargin = right;

						if (top != -1) {
							parms.topMargin = top;
						} else
							parms.bottomMargin = bottom;

						if (top != bottom && left != right)
							this.decline.view.setLayoutParams(parms);
					} else if (buttonType.equals("endCall") && screenState == 2) {
						this.decline.view.setVisibility(View.VISIBLE);
						int top = button.getTop();
						int bottom = button.getBottom();
						int left = button.getLeft();
						int right = button.getRight();

						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						if (left != -1) {
							parms.leftMargin = left;
						} else
							parms.rightMargin = right;

						if (top != -1) {
							parms.topMargin = top;
						} else
							parms.bottomMargin = bottom;

						if (top != bottom && left != right)
							this.decline.view.setLayoutParams(parms);
					} else if (buttonType.equals("text") && screenState == 0) {
						this.decline.view.setVisibility(View.VISIBLE);
						int top = button.getTop();
						int bottom = button.getBottom();
						int left = button.getLeft();
						int right = button.getRight();

						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						if (left != -1) {
							parms.leftMargin = left;
						} else
							parms.rightMargin = right;

						if (top != -1) {
							parms.topMargin = top;
						} else
							parms.bottomMargin = bottom;

						if (top != bottom && left != right)
							this.decline.view.setLayoutParams(parms);
				} else if (buttonType.equals("speaker")) {
					// The speaker's visibility comes from its row, while the other slots are made
					// visible whenever their row is applied.
					if (button.getVisible() == View.VISIBLE) {
						this.speaker.view.setVisibility(View.VISIBLE);
					}
					else {
						this.speaker.view.setVisibility(View.GONE);
					}
					int top = button.getTop();
					int bottom = button.getBottom();
					int left = button.getLeft();
					int right = button.getRight();
					
					RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (left != -1) {
						parms.leftMargin = left;
					}
					else  
						parms.rightMargin = right;
					
					if (top != -1) {
						parms.topMargin = top;
					}
					else 
						parms.bottomMargin = bottom;
					
					if (top != bottom && left != right)
						this.speaker.view.setLayoutParams(parms);
				} else if (buttonType.equals("ics_background")) {
					// Only top and bottom are read from the row. A stored top greater than the
					// screen height is multiplied by heigth/width before use.
					icsSlider.container.setVisibility(View.VISIBLE);
					int top = button.getTop();
					int bottom = button.getBottom();
					
					if(top > heigth)
						top = (int)(heigth*((float)top/(float)width));
					
					RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					// The left margin is taken from the container's current layout bounds, so only
					// topMargin comes from the stored row.
					parms.leftMargin = this.icsSlider.container.getLeft();
					parms.topMargin = top;

					// As with the other slots, equal top and bottom leave the container where the
					// layout put it.
					if (top != bottom)
						this.icsSlider.container.setLayoutParams(parms);
				} else if (buttonType.equals("callerField")) {
					// The caller field spans the parent width, so only its vertical margin is
					// taken from the row.
					this.callerField.view.setVisibility(View.VISIBLE);
					int top = button.getTop();
					int bottom = button.getBottom();

					RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (top != -1) {
						parms.topMargin = top;
					} else
						parms.bottomMargin = bottom;

					if (top != bottom)
						this.callerField.view.setLayoutParams(parms);
					
					// Here the text color is read as a color resource id inside the row's package,
					// and a nonzero font size is applied in TextView's default scaled-pixel unit.
					// A missing package ends the whole loop through the outer catch.
					Resources res = getPackageManager().getResourcesForApplication(button.getPackage());
					if (button.getTextColor() != 0) {
						this.callerName.setTextColor(res.getColor(button.getTextColor()));
						this.callerNumber.setTextColor(res.getColor(button.getTextColor()));
					}
					if (button.getFontSize() != 0) {
						this.callerName.setTextSize(button.getFontSize());
						this.callerNumber.setTextSize(button.getFontSize());
					}
					
				} else if (buttonType.equals("callerFieldNumber")) {
					// Styles only the number line. Font, color and size each have their own try,
					// so one failing property doesn't stop the others.
					try {
						Resources res = getPackageManager().getResourcesForApplication(button.getPackage());
						
						try {
							if (!button.getFont().equals("none")) {
								Typeface tf = Typeface.createFromAsset(res.getAssets(), button.getFont());
								this.callerNumber.setTypeface(tf);
							}
						} catch (Exception e) {
							Log.i("BIG_CALLER_ID", button.getFont());
							e.printStackTrace();
						}
						
						try {
							this.callerNumber.setTextColor(res.getColor(button.getTextColor()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							if (button.getFontSize() != 0) this.callerNumber.setTextSize(button.getFontSize());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} else if (buttonType.equals("defaultCaller")) {
					callerImage.setVisibility(View.VISIBLE);
					try {
						String imageName = button.getImageName();
						if (!imageName.equals("")) callerImage.setImageBitmap(PhotoHelper.getDefaultPhoto(imageName, null));
						else {
							String packageName = button.getPackage();
							Resources res = getPackageManager().getResourcesForApplication(packageName);
							// A missing default_caller drawable gives id 0, and the exception from
							// getDrawable is not the one caught here, so it ends the loop through
							// the outer catch.
							int resourceId = res.getIdentifier("default_caller", "drawable", packageName);
							callerImage.setImageDrawable(res.getDrawable(resourceId));
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the whole temp table, for every style, then inserts one temp row per saved row of
	 * styleName. Each copy is stamped with the packageName from the intent rather than the saved
	 * row's own package. insertButton receives the bounds in the order top, bottom, right, left.
	 */
	private void copyDBtoTempDB() {
		try {
			// Clearing first means a second call can't leave duplicate rows for queryForFirst to
			// pick between.
			buttonTempDao.delete(buttonTempDao.deleteBuilder().prepare());
			List<com.cyvalor.screencaller.data.Button> list = buttonDao.query(buttonDao.queryBuilder().where().eq("style_name", styleName).prepare());
			java.util.ListIterator<com.cyvalor.screencaller.data.Button> itr = list.listIterator(0);
			while (itr.hasNext()) {
				com.cyvalor.screencaller.data.Button button = itr.next();
				CallerViewTempHelper.insertButton(button.getTop(), button.getBottom(), button.getRight(),
						button.getLeft(), styleName, packageName, button.getButtonType(), button.getVisible(), 
						button.getIsChosen(), button.getFont(), button.getFontSize(), button.getTextColor(),
						button.getImageName(), button.getBehavior(), buttonTempDao);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes every temp row back onto the matching saved row, found by style and button type, as
	 * copyDBtoTempDB read them; the saved rows keep their own package.
	 */
	private void copyTempDBtoDB() {
		try {
			// After copyDBtoTempDB the temp table holds only this style's rows, so reading all of
			// them is enough.
			List<ButtonTemp> list = buttonTempDao.queryForAll();
			java.util.ListIterator<ButtonTemp> itr = list.listIterator(0);
			while (itr.hasNext()) {
				ButtonTemp buttonTemp = itr.next();
				com.cyvalor.screencaller.data.Button button = buttonDao.queryForFirst(buttonDao.queryBuilder().where().eq("style_name", styleName).and()
						.eq("button_type", buttonTemp.getButtonType()).prepare());
				button.setTop(buttonTemp.getTop());
				button.setBottom(buttonTemp.getBottom());
				button.setRight(buttonTemp.getRight());
				button.setLeft(buttonTemp.getLeft());
				button.setButtonType(buttonTemp.getButtonType());
				button.setVisible(buttonTemp.getVisible());
				button.setIsChosen(buttonTemp.getIsChosen());
				button.setFont(buttonTemp.getFont());
				button.setFontSize(buttonTemp.getFontSize());
				button.setTextColor(buttonTemp.getTextColor());
				button.setImageName(buttonTemp.getImageName());
				button.setBehavior(buttonTemp.getBehavior());
				buttonDao.update(button);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies each slot view's current frame into its temp row. Top and left are stored as laid
	 * out; bottom is top plus measured height and right is left plus measured width. Visibility
	 * and the intent's package are stored too. For the slot pair, only the rows of the current
	 * screenState are written, or only ics_background in slider mode. Speaker and callerField are
	 * always written, and defaultCaller is marked GONE. A missing row makes queryForFirst return
	 * null and the next setter throw, which every caller here catches.
	 */
	private void saveButtons() throws SQLException {
		if (isICSSlider) {
			ButtonTemp button = buttonTempDao
					.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", "ics_background")
							.and().eq("style_name", styleName).prepare());
			button.setTop(icsSliderOnTouch.view.getTop());
			button.setBottom(icsSliderOnTouch.view.getMeasuredHeight() + icsSliderOnTouch.view.getTop());
			button.setLeft(icsSliderOnTouch.view.getLeft());
			button.setRight(icsSliderOnTouch.view.getMeasuredWidth() + icsSliderOnTouch.view.getLeft());
			button.setVisible(icsSliderOnTouch.view.getVisibility());
			button.setPackage(packageName);
			buttonTempDao.update(button);
		} else {
			// Rows for the other states keep whatever they held, so their positions change only
			// when the user switches to them or uses set_button_position.
			if (screenState == 1) {
				ButtonTemp button = buttonTempDao
						.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", "answer").and()
								.eq("style_name", styleName).prepare());
				// An answer view laid at top 900 with measured height 120 is stored as top 900 and
				// bottom 1020. After a save both edges are real coordinates, so loadStyleFromDB
				// uses the top and left margins.
				button.setTop(answer.view.getTop());
				button.setBottom(answer.view.getMeasuredHeight()
						+ answer.view.getTop());
				button.setLeft(answer.view.getLeft());
				button.setRight(answer.view.getMeasuredWidth()
						+ answer.view.getLeft());
				button.setVisible(answer.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
				button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where()
						.eq("button_type", "decline").and().eq("style_name", styleName).prepare());
				button.setTop(decline.view.getTop());
				button.setBottom(decline.view.getMeasuredHeight()
						+ decline.view.getTop());
				button.setLeft(decline.view.getLeft());
				button.setRight(decline.view.getMeasuredWidth()
						+ decline.view.getLeft());
				button.setVisible(decline.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
			}
			if (screenState == 0) {
				ButtonTemp button = buttonTempDao
						.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", "call").and()
								.eq("style_name", styleName).prepare());
				button.setTop(answer.view.getTop());
				button.setBottom(answer.view.getMeasuredHeight()
						+ answer.view.getTop());
				button.setLeft(answer.view.getLeft());
				button.setRight(answer.view.getMeasuredWidth()
						+ answer.view.getLeft());
				button.setVisible(answer.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
	
				button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where()
						.eq("button_type", "text").and().eq("style_name", styleName).prepare());
				button.setTop(decline.view.getTop());
				button.setBottom(decline.view.getMeasuredHeight()
						+ decline.view.getTop());
				button.setLeft(decline.view.getLeft());
				button.setRight(decline.view.getMeasuredWidth()
						+ decline.view.getLeft());
				button.setVisible(decline.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
			}
			if (screenState == 2) {
				ButtonTemp button = buttonTempDao
						.queryForFirst(buttonTempDao.queryBuilder().where().eq("button_type", "dialpad")
								.and().eq("style_name", styleName).prepare());
				button.setTop(answer.view.getTop());
				button.setBottom(answer.view.getMeasuredHeight() + answer.view.getTop());
				button.setLeft(answer.view.getLeft());
				button.setRight(answer.view.getMeasuredWidth() + answer.view.getLeft());
				button.setVisible(answer.view.getVisibility());
				button.setPackage(packageName);
				
				buttonTempDao.update(button);
				
				button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where()
						.eq("button_type", "endCall").and().eq("style_name", styleName).prepare());
				button.setTop(decline.view.getTop());
				button.setBottom(decline.view.getMeasuredHeight() + decline.view.getTop());
				button.setLeft(decline.view.getLeft());
				button.setRight(decline.view.getMeasuredWidth() + decline.view.getLeft());
				button.setVisible(decline.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
			}
		}
		
		ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where()
				.eq("button_type", "speaker").and().eq("style_name", styleName).prepare());
		button.setTop(speaker.view.getTop());
		button.setBottom(speaker.view.getMeasuredHeight() + speaker.view.getTop());
		button.setLeft(speaker.view.getLeft());
		button.setRight(speaker.view.getMeasuredWidth() + speaker.view.getLeft());
		button.setVisible(speaker.view.getVisibility());
		button.setPackage(packageName);
		buttonTempDao.update(button);
		
		button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where()
				.eq("button_type", "callerField").and().eq("style_name", styleName).prepare());
		button.setTop(callerField.view.getTop());
		button.setBottom(callerField.view.getMeasuredHeight() + callerField.view.getTop());
		button.setLeft(callerField.view.getLeft());
		button.setRight(callerField.view.getMeasuredWidth() + callerField.view.getLeft());
		button.setVisible(callerField.view.getVisibility());
		button.setPackage(packageName);
		buttonTempDao.update(button);
		
		button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder().where()
				.eq("button_type", "defaultCaller").and().eq("style_name", styleName).prepare());
		// The default caller row is stored as hidden here, whatever callerImage shows.
		button.setVisible(View.GONE);
		button.setPackage(packageName);
		buttonTempDao.update(button);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customizationmenu, menu);
		return true;
	}
	
	/**
	 * reset_to_default rewrites the style's slot rows with default positions, setting bottom and
	 * right to -1 so that top and left are used, then lays out the screen from them.
	 * set_button_position copies the current answer and decline frames to the rows of all three
	 * states.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.reset_to_default) {
			// Fresh display metrics are read here rather than the heigth and width fields.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The three built-in styles are matched by fixed English names and positioned from
			// this app's drawables and dimensions. Any other style is positioned from dimension
			// resources in its own package through getDimension.
			if (styleName.equals("Minimalistic")) {
				try {
					ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "answer").and().eq("style_name", styleName).prepare());
					// With a screen height of 1280, a drawable 150 px tall and a bottom dimension
					// of 30 px, top is 1280 - 150 - 30 = 1100, so the button sits 30 px above the
					// bottom edge. Left 0 puts it on the left edge.
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.minimalistic_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.minimalistic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(0);
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "decline").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.minimalistic_decline_off).getIntrinsicHeight()) - getResources().getDimension(R.dimen.minimalistic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					// The decline button's left is the screen width minus its drawable's width, so
					// its right edge meets the screen's right edge.
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.minimalistic_decline_off).getIntrinsicWidth())));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);


					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "dialpad").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.minimalistic_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.minimalistic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(0);
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "endCall").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.minimalistic_decline_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.minimalistic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.minimalistic_decline_off).getIntrinsicWidth())));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "call").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.minimalistic_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.minimalistic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(0);
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "text").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.minimalistic_decline_off).getIntrinsicHeight()) - getResources().getDimension(R.dimen.minimalistic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.minimalistic_decline_off).getIntrinsicWidth())));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "speaker").and().eq("style_name", styleName).prepare());
					button.setTop(0);
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(0);
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare());
					// The caller field goes above the buttons, at the screen height less two and a
					// half decline heights and two bottom gaps. Its -1 left and right are not
					// read, as loadStyleFromDB uses only the caller field's vertical margins.
					button.setTop((int) (metrics.heightPixels - 2.5*(getResources().getDrawable(R.drawable.minimalistic_decline_off).getIntrinsicHeight()) - 2*getResources().getDimension(R.dimen.minimalistic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(-1);
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (styleName.equals("Bold")) {
				try {
					ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "answer").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (getResources().getDimension(R.dimen.bold_answer_left)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "decline").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight()) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					// Bold and Iconic keep a gap from the right edge, given by their decline_right
					// dimension.
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth()) - getResources().getDimension(R.dimen.bold_decline_right)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);


					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "dialpad").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (getResources().getDimension(R.dimen.bold_answer_left)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "endCall").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth()) - getResources().getDimension(R.dimen.bold_decline_right)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "call").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.bold_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (getResources().getDimension(R.dimen.bold_answer_left)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "text").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicWidth()) - getResources().getDimension(R.dimen.bold_decline_right)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "speaker").and().eq("style_name", styleName).prepare());
					button.setTop((int) (getResources().getDimension(R.dimen.speaker_top)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (getResources().getDimension(R.dimen.speaker_left)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - 2.5*(getResources().getDrawable(R.drawable.bold_decline_off).getIntrinsicHeight()) - 2*getResources().getDimension(R.dimen.bold_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(-1);
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (styleName.equals("Iconic")) {
				try {
					ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "answer").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (getResources().getDimension(R.dimen.iconic_answer_left)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "decline").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight()) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth()) - getResources().getDimension(R.dimen.iconic_decline_right)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);


					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "dialpad").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (getResources().getDimension(R.dimen.iconic_answer_left)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "endCall").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth()) - getResources().getDimension(R.dimen.iconic_decline_right)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "call").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.iconic_answer_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (getResources().getDimension(R.dimen.iconic_answer_left)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "text").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - (getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight() ) - getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (metrics.widthPixels - (getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicWidth()) - getResources().getDimension(R.dimen.iconic_decline_right)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "speaker").and().eq("style_name", styleName).prepare());
					button.setTop((int) (getResources().getDimension(R.dimen.speaker_top)));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft((int) (getResources().getDimension(R.dimen.speaker_left)));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare());
					button.setTop((int) (metrics.heightPixels - 2.5*(getResources().getDrawable(R.drawable.iconic_decline_off).getIntrinsicHeight()) - 2*getResources().getDimension(R.dimen.iconic_decline_bottom)));
					button.setBottom(-1);
					button.setLeft(-1);
					button.setRight(-1);
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Dimension and drawable names are looked up in the style's package. A missing
					// package throws here, before any row is written, so the catch leaves this
					// branch's rows unchanged.
					Resources res = getPackageManager().getResourcesForApplication(packageName);
					int drawableId = res.getIdentifier("answer", "drawable", packageName);
					ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "answer").and().eq("style_name", styleName).prepare());
					// The drawable's size lets getDimension turn a bottom or right distance into a
					// top or left position; a result of -1 means no dimension was found.
					button.setTop(getDimension("answer", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("answer", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);


					drawableId = res.getIdentifier("decline", "drawable", packageName);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "decline").and().eq("style_name", styleName).prepare());
					button.setTop(getDimension("decline", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("decline", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					drawableId = res.getIdentifier("dialpad", "drawable", packageName);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "dialpad").and().eq("style_name", styleName).prepare());
					button.setTop(getDimension("dialpad", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("dialpad", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					
					drawableId = res.getIdentifier("end_call", "drawable", packageName);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "endCall").and().eq("style_name", styleName).prepare());
					button.setTop(getDimension("end_call", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("end_call", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					
					drawableId = res.getIdentifier("call", "drawable", packageName);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "call").and().eq("style_name", styleName).prepare());
					button.setTop(getDimension("call", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("call", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);

					drawableId = res.getIdentifier("text", "drawable", packageName);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "text").and().eq("style_name", styleName).prepare());
					button.setTop(getDimension("text", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("text", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
								
					// Only this branch resets a mute row. If the style has none, queryForFirst
					// returns null, the setter throws, and the speaker and callerField rows after
					// it are left as they were.
					drawableId = res.getIdentifier("mute_off", "drawable", packageName);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "mute").and().eq("style_name", styleName).prepare());
					button.setTop(getDimension("mute", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("mute", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
					

					drawableId = res.getIdentifier("speaker_off", "drawable", packageName);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "speaker").and().eq("style_name", styleName).prepare());
					button.setTop(getDimension("speaker", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("speaker", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);

					drawableId = res.getIdentifier("background_contact", "drawable", packageName);
					button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
							.where().eq("button_type", "callerField").and().eq("style_name", styleName).prepare());
					// The caller field uses dimension names starting with caller_field, and the
					// background_contact drawable for its size.
					button.setTop(getDimension("caller_field", drawableId, true));
					button.setBottom(-1);
					button.setRight(-1);
					button.setLeft(getDimension("caller_field", drawableId, false));
					button.setVisible(View.VISIBLE);
					button.setPackage(packageName);
					buttonTempDao.update(button);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Applies the new rows at once; they reach the saved table only through the back
			// dialog.
			loadStyleFromDB(styleName);
		} else if (item.getItemId() == R.id.set_button_position) {
			// The same answer frame goes to the answer, call and dialpad rows, and the same
			// decline frame goes to decline, text and endCall, so all three screens share one
			// layout. Visibility and package are copied too.
			try {
				ButtonTemp button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
						.where().eq("button_type", "answer").and()
						.eq("style_name", styleName).prepare());
				button.setTop(answer.view.getTop());
				button.setBottom(answer.view.getMeasuredHeight()
						+ answer.view.getTop());
				button.setLeft(answer.view.getLeft());
				button.setRight(answer.view.getMeasuredWidth()
						+ answer.view.getLeft());
				button.setVisible(answer.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
				button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
						.where().eq("button_type", "decline").and()
						.eq("style_name", styleName).prepare());
				button.setTop(decline.view.getTop());
				button.setBottom(decline.view.getMeasuredHeight()
						+ decline.view.getTop());
				button.setLeft(decline.view.getLeft());
				button.setRight(decline.view.getMeasuredWidth()
						+ decline.view.getLeft());
				button.setVisible(decline.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
				
				
				button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
						.where().eq("button_type", "call").and()
						.eq("style_name", styleName).prepare());
				button.setTop(answer.view.getTop());
				button.setBottom(answer.view.getMeasuredHeight()
						+ answer.view.getTop());
				button.setLeft(answer.view.getLeft());
				button.setRight(answer.view.getMeasuredWidth()
						+ answer.view.getLeft());
				button.setVisible(answer.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
				button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
						.where().eq("button_type", "text").and()
						.eq("style_name", styleName).prepare());
				button.setTop(decline.view.getTop());
				button.setBottom(decline.view.getMeasuredHeight()
						+ decline.view.getTop());
				button.setLeft(decline.view.getLeft());
				button.setRight(decline.view.getMeasuredWidth()
						+ decline.view.getLeft());
				button.setVisible(decline.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
				
				
				button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
						.where().eq("button_type", "dialpad").and()
						.eq("style_name", styleName).prepare());
				button.setTop(answer.view.getTop());
				button.setBottom(answer.view.getMeasuredHeight()
						+ answer.view.getTop());
				button.setLeft(answer.view.getLeft());
				button.setRight(answer.view.getMeasuredWidth()
						+ answer.view.getLeft());
				button.setVisible(answer.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
				button = buttonTempDao.queryForFirst(buttonTempDao.queryBuilder()
						.where().eq("button_type", "endCall").and()
						.eq("style_name", styleName).prepare());
				button.setTop(decline.view.getTop());
				button.setBottom(decline.view.getMeasuredHeight()
						+ decline.view.getTop());
				button.setLeft(decline.view.getLeft());
				button.setRight(decline.view.getMeasuredWidth()
						+ decline.view.getLeft());
				button.setVisible(decline.view.getVisibility());
				button.setPackage(packageName);
				buttonTempDao.update(button);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Repositioned answer or decline buttons that no longer touch either screen edge
				// lose slider behavior in all three states, as the behavior menu allows sliders
				// only at an edge. The user is told once if any row changed.
				if (answer.view.getLeft() != 0 && answer.view.getRight() != width) {
					if (CallerViewTempHelper.setNoSlider(styleName, "answer", buttonTempDao)) showSliderNotification = true;
					if (CallerViewTempHelper.setNoSlider(styleName, "dialpad", buttonTempDao)) showSliderNotification = true;
					if (CallerViewTempHelper.setNoSlider(styleName, "call", buttonTempDao)) showSliderNotification = true;
				}
				if (decline.view.getLeft() != 0 && decline.view.getRight() != width) {
					if (CallerViewTempHelper.setNoSlider(styleName, "decline", buttonTempDao)) showSliderNotification = true;
					if (CallerViewTempHelper.setNoSlider(styleName, "endCall", buttonTempDao)) showSliderNotification = true;
					if (CallerViewTempHelper.setNoSlider(styleName, "text", buttonTempDao)) showSliderNotification = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (showSliderNotification) {
				Toast.makeText(this, getString(R.string.customization_no_longer_slider_notification), Toast.LENGTH_SHORT).show();
			}
		}
		// Every item, including ones not handled here, is reported as handled.
		return true;
	}

	/**
	 * Finds an element's position from dimension resources in the style's package. For
	 * positionType true it looks for dimenName_top, then dimenName_bottom; for false,
	 * dimenName_left, then dimenName_right. Top and left values are returned as they are. A bottom
	 * distance becomes heigth minus the drawable height minus the value, and a right distance
	 * becomes width minus the drawable width minus the value. With heigth 800, a drawable 120 px
	 * tall and answer_bottom of 40 px, the result is 640. Returns -1 if neither name exists or
	 * anything throws.
	 */
	private int getDimension (String dimenName, int drawableId, boolean positionType) {
		try {
			Resources res = getPackageManager().getResourcesForApplication(packageName);
			int drawableHeigth, drawableWidth;
			// With drawableId 0, both height and width are taken from this app's
			// caller_filed_heigth dimension.
			if (drawableId != 0) {
				drawableHeigth = res.getDrawable(drawableId).getIntrinsicHeight();
				drawableWidth = res.getDrawable(drawableId).getIntrinsicWidth();
			} else {
				drawableHeigth = (int) (getResources().getDimension(R.dimen.caller_filed_heigth));
				drawableWidth = (int) (getResources().getDimension(R.dimen.caller_filed_heigth));
			}
			int ID;
			String aliment;
			if (positionType) {
				ID = res.getIdentifier(dimenName + "_top", "dimen", packageName);
				if (ID == 0) {
					ID = res.getIdentifier(dimenName + "_bottom", "dimen", packageName);
					if (ID == 0) return -1;
					else aliment = "bottom";
				} else aliment = "top";
			}
			else {
				ID = res.getIdentifier(dimenName + "_left", "dimen", packageName);
				if (ID == 0) {
					ID = res.getIdentifier(dimenName + "_right", "dimen", packageName);
					if (ID == 0) return -1;
					else aliment = "right";
				} else aliment = "left";
			}
			// getDimension returns pixels for the current display, truncated here to an int.
			int result = (int) res.getDimension(ID);
			if (!aliment.equals("top")) {
				if (aliment.equals("bottom")) result = heigth - drawableHeigth - result;
				else if (!aliment.equals("left")) {
					if (aliment.equals("right")) result = width - drawableWidth - result;
					else result = -1;
				}
			}
			return result;
		} catch (Exception e) {
			return -1;
		}
	}
}
