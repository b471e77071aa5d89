package com.cyvalor.screencaller.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.ButtonTemp;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Lists the elements hidden in the style being edited (its rows in the temp table with visibility
 * GONE; the caller pictures are no elements). Picking one returns its button type to
 * CustomizationActivity, with null packageName and styleName: an element of the same style.
 */
public class ButtonListActivity extends ListActivity {
	/**
	 * Kept in the same order as the labels, so a list position indexes both lists.
	 */
	private ArrayList<String> buttonTypes = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_button_list);
		String styleName = getIntent().getExtras().getString("styleName");
		RuntimeExceptionDao<ButtonTemp, Integer> buttonTempDao = CallerViewDataHelper.getHelper(this).getButtonTempDao();
		ArrayList<String> labels = new ArrayList<String>();
		try {
			for (ButtonTemp button : buttonTempDao.query(buttonTempDao.queryBuilder().where()
					.eq(CallerViewHelper.STYLE_NAME, styleName).and()
					.eq(CallerViewHelper.VISIBLE, View.GONE).and()
					.notIn(CallerViewHelper.BUTTON_TYPE, CallerViewHelper.DEFAULT_CALLER, CallerViewHelper.UNKNOWN_CALLER)
					.prepare())) {
				// Several rows can share a button type, and each type is listed once.
				if (!buttonTypes.contains(button.getButtonType())) {
					buttonTypes.add(button.getButtonType());
					// Only the speaker gets a translated label; other types show their stored
					// name.
					labels.add(CallerViewHelper.SPEAKER.equals(button.getButtonType())
							? getString(R.string.button_list_speaker) : button.getButtonType());
				}
			}
		} catch (SQLException e) {
			// If the query fails, the list shows whatever types were collected before the failure.
			e.printStackTrace();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		// The position indexes buttonTypes, not the shown label, so the speaker returns its type
		// and not the translated text.
		data.putExtra("buttonType", buttonTypes.get(position));
		data.putExtra("packageName", (String) null);
		data.putExtra("styleName", (String) null);
		setResult(RESULT_OK, data);
		finish();
	}
}
