package com.cyvalor.screencaller.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.services.InstallStyleService;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Lists the installed styles, one row per style name and package in the buttons table, with the
 * chosen one marked. A tap on a style offers to use it, to customize it or to preview it.
 */
public class CustomizationListActivity extends ListActivity {
	/**
	 * Distinct style and package rows for the list come from the buttons table through this DAO.
	 */
	private RuntimeExceptionDao<Button, Integer> buttonDao;
	/**
	 * The adapter holds this very list, so it is only cleared and refilled, never replaced.
	 */
	private ArrayList<Button> styles = new ArrayList<Button>();
	private String chosenStyleName;
	private StylesAdapter adapter;
	SharedPreferences prefs;

	/**
	 * InstallStyleService broadcasts once a style's rows are written; the list then shows it.
	 */
	private BroadcastReceiver styleInstalledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadStyles();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		buttonDao = CallerViewDataHelper.getHelper(this).getButtonDao();
		adapter = new StylesAdapter();
		setListAdapter(adapter);
		// The drawer's "new" badge beside this screen stays until the screen has been seen.
		prefs.edit().putBoolean(Constants.NEW_STYLE, false).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered only while the screen is resumed. The reload below picks up
		// styles installed while it was paused.
		registerReceiver(styleInstalledReceiver, new IntentFilter(InstallStyleService.STYLE_INSTALLED));
		loadStyles();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(styleInstalledReceiver);
		super.onPause();
	}

	private void loadStyles() {
		styles.clear();
		// Reset first, so no row is marked when the query fails or no row is chosen.
		chosenStyleName = null;
		try {
			// Only the style name and package are selected, so each Button here has just those two
			// fields set. A name installed under two packages gives two rows.
			styles.addAll(buttonDao.query(buttonDao.queryBuilder().distinct()
					.selectColumns(CallerViewHelper.STYLE_NAME, CallerViewHelper.PACKAGE).prepare()));
			// The chosen flag is stored as the string "true".
			Button chosen = buttonDao.queryForFirst(buttonDao.queryBuilder().where()
					.eq(CallerViewHelper.IS_CHOSEN, "true").prepare());
			if (chosen != null)
				chosenStyleName = chosen.getStyleName();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// This runs even after a failed query, so the list then shows empty instead of stale rows.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Button style = styles.get(position);
		final CharSequence[] items = {getString(R.string.customization_list_use),
				getString(R.string.customization_list_customize), getString(R.string.customization_list_preview)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(style.getStyleName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The item indexes follow the order of items above: 0 is use, 1 is customize, 2 is
				// preview.
				if (item == 0) {
					CallerViewHelper.setStyleChosen(style.getStyleName(), buttonDao);
					loadStyles();
				} else if (item == 1) {
					Intent intent = new Intent(CustomizationListActivity.this, CustomizationActivity.class);
					intent.putExtra(Constants.EXTRA_STYLENAME, style.getStyleName());
					// CustomizationActivity saves back only rows carrying exactly this package.
					intent.putExtra("packageName", style.getPackage());
					startActivity(intent);
				} else {
					// InCallActivity shows the style named in the extra, with PREVIEW_CALLER as
					// the caller, while the preview preference is set; it clears the preference
					// when it closes.
					prefs.edit().putBoolean(Constants.PREVIEW, true).commit();
					Constants.PREVIEW_CALLER = getPreviewCaller();
					Intent intent = new Intent(CustomizationListActivity.this, InCallActivity.class);
					intent.putExtra(Constants.EXTRA_STYLENAME, style.getStyleName());
					startActivity(intent);
				}
			}
		});
		builder.create().show();
	}

	/**
	 * The first contact with a saved photo, so the preview shows a big photo; null (a placeholder
	 * number and the style's default picture) when there is none.
	 */
	private Contact getPreviewCaller() {
		// Excludes SQL NULL as well as the empty string and the literal text "null", which also
		// mean no photo.
		Cursor cursor = getContentResolver().query(ScreenCallerProvider.CONTENT_URI, new String[] {"_id"},
				"photo_filepath IS NOT NULL AND photo_filepath NOT IN (?, ?)", new String[] {"", "null"}, null);
		if (cursor == null)
			return null;
		try {
			// Only the first match is used. The finally closes the cursor even if building the
			// Contact throws.
			if (cursor.moveToFirst())
				return new Contact(this, cursor.getLong(0));
		} finally {
			cursor.close();
		}
		return null;
	}

	private class StylesAdapter extends ArrayAdapter<Button> {
		StylesAdapter() {
			// The row layout has two lines. getView sets both, so the item's own text is never
			// shown.
			super(CustomizationListActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, styles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Button style = getItem(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(style.getStyleName());
			((TextView) view.findViewById(android.R.id.text2)).setText(
					TextUtils.equals(style.getStyleName(), chosenStyleName) ? getString(R.string.customization_list_chosen) : "");
			return view;
		}
	}
}
