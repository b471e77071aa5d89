/*
 * Lists the built-in styles stored for one button type and lets the user apply one to the button
 * being customised. loadStyleList reads the matching Button rows through the ORMLite DAO into
 * Style items once in onCreate. StylesAdapter shows each style's name and a drawable loaded from
 * the resources of the application package the style names. A tap updates the stored button found
 * by the buttonType and styleName extras, then closes the screen.
 */
package com.cyvalor.screencaller.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the built-in styles for one button type. Picking one copies its font and text colour onto
 * the button that has the same type and style name.
 */
public class StyleChoserActivity extends ListActivity {
	private StylesAdapter adapter;
	private ArrayList<Style> list = new ArrayList<StyleChoserActivity.Style>();
	/**
	 * Both come from intent extras: buttonType selects which styles are listed, and together with
	 * styleName it locates the button a tap updates.
	 */
	private String buttonType;
	private String styleName;
	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_style_chooser);
		styleName = getIntent().getExtras().getString("styleName");
		buttonType = getIntent().getExtras().getString("buttonType");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadStyleList();
		TextView infoText = (TextView) findViewById(R.id.header_info);
		infoText.setText(getString(R.string.customization_choose_theme));
		adapter = new StylesAdapter(this, R.layout.row_style_choser, list);
		setListAdapter(adapter);

	}

	/**
	 * Only rows with user_made equal to "false" are listed, so styles the user created are left
	 * out; a query failure is logged and leaves the list empty.
	 */
	private void loadStyleList() {
		RuntimeExceptionDao<Button, Integer> dao = CallerViewDataHelper
				.getHelper(this).getButtonDao();
		list.clear();

		try {
			List<Button> buttonList = dao
					.query(dao.queryBuilder().where()
							.eq("button_type", buttonType).and()
							.eq("user_made", "false").prepare());
			for (int i = 0; i < buttonList.size(); i++) {
				Style style = new Style();
				style.styleName = buttonList.get(i).getStyleName();
				style.packageName = buttonList.get(i).getPackageName();
				// Every row of a style carries its logo, shown as the style's picture.
				style.resourceId = buttonList.get(i).getLogoId();
				// Font and colour are copied only for the "callerField" type; for any other type
				// they stay null and 0, and those values are what a tap writes onto the button.
				if (buttonType.equals("callerField")) {
					style.font = buttonList.get(i).getFont();
					style.colorId = buttonList.get(i).getTextColor();
				}
				list.add(style);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private class StylesAdapter extends ArrayAdapter<Style> implements Filterable {
		public ArrayList<Style> allItems;
		LayoutInflater layoutInflator;

		public StylesAdapter(Context context, int textViewResourceId,
				ArrayList<Style> items) {
			super(context, textViewResourceId, items);
			allItems = items;
		}

		/**
		 * Uses a view holder stored in the row's tag so reused rows skip the findViewById lookups.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			FeedViewHolder viewHolder = null;
			Style style;
			// An empty list gives a null style, which leaves the row's name, image and listener
			// untouched.
			if (allItems.size() != 0)
				style = allItems.get(position);
			else
				style = null;

			TextView name;
			LinearLayout layout;
			ImageView image;

			if (convertView == null) {
				layoutInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflator.inflate(R.layout.row_style_choser,
						parent, false);
				viewHolder = new FeedViewHolder();
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.style_choser_style_name);
				viewHolder.layout = (LinearLayout) convertView
						.findViewById(R.id.style_choser_layout);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.style_choser_image);
				convertView.setTag(viewHolder);
				name = viewHolder.name;
				layout = viewHolder.layout;
				image = viewHolder.image;
			} else {
				viewHolder = (FeedViewHolder) convertView.getTag();
				name = viewHolder.name;
				layout = viewHolder.layout;
				image = viewHolder.image;
			}
			if (style != null) {
				name.setText(style.styleName);

				try {
					// Images come from the resources of the package the style names, so a style
					// can point at drawables of another installed application.
					Resources res = getPackageManager()
							.getResourcesForApplication(style.packageName);
					// A non-zero off-state drawable takes precedence; otherwise the style's logo
					// id is used.
					if (style.resourceOffId != 0) {
						image.setBackgroundDrawable(res
								.getDrawable(style.resourceOffId));
					} else {
						image.setBackgroundDrawable(res
								.getDrawable(style.resourceId));
					}
				} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
					// If the package is not installed or the id is not found in it, the row shows
					// no image instead of failing.
					image.setBackgroundDrawable(null);
					e.printStackTrace();
				}
				final Style finalStyle = style;
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						RuntimeExceptionDao<Button, Integer> dao = CallerViewDataHelper
								.getHelper(StyleChoserActivity.this)
								.getButtonDao();
						Button button;
						try {
							// queryForFirst takes the first row matching both type and style name;
							// the chosen style's font and colour overwrite that button's values.
							button = dao.queryForFirst(dao.queryBuilder().where()
									.eq("button_type", buttonType).and()
									.eq("style_name", styleName).prepare());
							button.setFont(finalStyle.font);
							button.setTextColor(finalStyle.colorId);
							dao.update(button);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// The screen closes after a tap whether or not the update succeeded.
						finish();
					}
				});
			}

			convertView.setTag(viewHolder);

			return convertView;
		}

		class FeedViewHolder {
			TextView name;
			LinearLayout layout;
			ImageView image;

		}

	}

	/**
	 * One entry per built-in button row; the on and off drawable ids are never filled in by
	 * loadStyleList.
	 */
	private class Style {
		private String styleName;
		private String packageName;
		private int resourceId;
		private int resourceOffId;
		private int resourceOnId;
		private int colorId;
		private String font;

	}
}
