/*
 * Lets the user pick which contact accounts to display, stored as a comma-separated list of
 * "name=type" entries under the "contacts_to_display" preference. onCreate asks Contact for the
 * device accounts, builds one ContactType per account, and marks it set when its pair appears in
 * the preference. ContactsTypeAdapter shows these rows, and each checkbox click rewrites the
 * preference at once. onStop then has Contact recompute the account ids to display, and onCreate
 * sets HomeActivity.listReload.
 */
package com.cyvalor.screencaller.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity for choosing contacts to display.
 */
public class ContactsToDisplayActivity extends Activity{
	
	/**
	 * One entry per account, in the order Contact returned them; the adapter uses this same list
	 * object as its rows.
	 */
	ArrayList<ContactType> contactTypeList;
	Button next;
	/**
	 * Simple class for holding contact types.
	 */
	class ContactType{
		String Name;
		String Type;
		/**
		 * Left false unless a matching preference entry is found.
		 */
		boolean isSet;
	}
	
	ListView listView;
	SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_to_display);
		// Kept in a field because the adapter's checkbox listeners read and write it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		next = (Button) findViewById(R.id.contacts_to_display_button);
		next.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Only closes the screen; selections were already saved by the checkbox clicks.
				ContactsToDisplayActivity.this.finish();
			}
		});

		listView = (ListView) findViewById(R.id.contacts_to_display_list);
		ArrayList<String> accountNames = new ArrayList<String>();
		ArrayList<String> accountTypes = new ArrayList<String>();
		List<String> temp = new ArrayList<String>(Arrays.asList(
				prefs.getString("contacts_to_display","").split(",")));
		// Fills the two lists in parallel, so index i of each describes the same account.
		Contact.GetAccountTypes(ContactsToDisplayActivity.this, accountNames, accountTypes);
		contactTypeList = new ArrayList<ContactsToDisplayActivity.ContactType>();
		
		/*
		 * Matching with type with prefs settings.
		 */
		for(int i=0;i<accountNames.size();i++)
		{
			ContactType contactType = new ContactType();
			contactType.Name = accountNames.get(i);
			contactType.Type = accountTypes.get(i);
			
			for(int j=0;j<temp.size();j++)
			{
				// An entry matches when its trimmed text before "=" equals the name and its text
				// after "=" equals the type; the first match ends the search.
				if(temp.get(j).split("=")[0].trim().equals(contactType.Name.trim()) && 
					temp.get(j).split("=")[1].trim().equals(contactType.Type.trim()))
				{
					contactType.isSet = true;
					break;
				}
			}
			contactTypeList.add(contactType);
		}
		ContactsTypeAdapter adapter = new ContactsTypeAdapter(this,0,contactTypeList);
		listView.setAdapter(adapter);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Each row gets 70 scaled pixels, so the list is tall enough for all rows. For example,
		// density 2.0 and 3 accounts gives 140 * 3 = 420 px.
		int padding = (int) (70 * metrics.scaledDensity);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, contactTypeList.size()*padding);
		// New layout params replace the ones from the layout file, so the rule that places the
		// list below the title is added again.
		params.addRule(RelativeLayout.BELOW, R.id.wizard_step_title_one);
		listView.setLayoutParams(params);
		HomeActivity.listReload = true;
	}

	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); 
	}
	/**
	 * Ends the analytics session and refreshes the account ids to display.
	 */
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);  
		// Runs on every stop, so any boxes ticked before leaving are applied.
		Contact.getAccountIdsToDisplay(this,true);
	}
	
	/**
	 * Adapter for displaying contact types.
	 */
	public class ContactsTypeAdapter extends ArrayAdapter<ContactType>{

		Context context;
		LayoutInflater layoutInflator;
		ArrayList<ContactType> allItems;
		/**
		 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		class FeedViewHolder {
			TextView upText;
			TextView downText;
			ImageView icon;
			CheckBox status;
		}
	    
		public ContactsTypeAdapter(Context context, int textViewResourceId, ArrayList<ContactType> items) {
	        super(context, textViewResourceId, items);
	        this.context = context;
	        allItems = items;
	    }
		
		public int getCount(){
			return allItems.size(); 
		}
		
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			FeedViewHolder feedViewHolder = null;
	        if(convertView == null)
	            feedViewHolder = new FeedViewHolder();
	        else
	            feedViewHolder = (FeedViewHolder)convertView.getTag();

	        final ContactType rowItem;
	          // rowItem is null only for an empty list, and the row is then returned without
	          // content.
	          if(allItems.size() != 0)
	            rowItem = allItems.get(position);
	          else
	              rowItem = null;
	       
			if(convertView == null){
				layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflator.inflate(R.layout.contacts_type_item, parent, false);
				feedViewHolder.upText = (TextView) convertView.findViewById(R.id.contact_type_uptext);
				feedViewHolder.downText = (TextView) convertView.findViewById(R.id.contact_type_downtext); 
				feedViewHolder.icon = (ImageView)convertView.findViewById(R.id.contact_type_icon);
				feedViewHolder.status = (CheckBox) convertView.findViewById(R.id.contact_type_status);
			}
			if(rowItem != null)
			{
				// If type name is null, it means it is AddressBook name.
				if(!rowItem.Name.trim().equals("null"))
					feedViewHolder.upText.setText(Contact.getLabelForAccount(rowItem.Type, 
						AccountManager.get(context),context));
				else
					feedViewHolder.upText.setText(R.string.phone_storage);
				
				if(!rowItem.Name.trim().equals("null"))
					feedViewHolder.downText.setText(rowItem.Name);
				else
					feedViewHolder.downText.setText("");

				// Setting proper logo for service type.
				Drawable icon = Contact.getIconForAccount(
						rowItem.Type, 
						AccountManager.get(context),context);
				
				feedViewHolder.icon.setImageDrawable(icon);
				feedViewHolder.status.setChecked(rowItem.isSet);
				// A new listener is set on every bind, so a recycled row's checkbox updates the
				// item now at this position.
				feedViewHolder.status.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						rowItem.isSet = ((CheckBox)v).isChecked();
						// Reads the preference fresh on each click, so changes from earlier clicks
						// on other rows are kept.
						List<String> temp = new ArrayList<String>(Arrays.asList(
								prefs.getString("contacts_to_display","").split(",")));
				
						// Check if item is selected
						if(rowItem.isSet)
							temp.add(allItems.get(position).Name+"="+allItems.get(position).Type);
						else
							temp.remove(allItems.get(position).Name+"="+allItems.get(position).Type);

						// Rebuilding string pattern
						String toSave="";
						// Joins entries with commas, then drops the trailing one: ["a=x","b=y"]
						// becomes "a=x,b=y," and then "a=x,b=y".
						for(int i=0;i<temp.size();i++)
							toSave += temp.get(i) +",";
						// commit writes the change synchronously before the listener returns.
						prefs.edit().putString("contacts_to_display",
								toSave.isEmpty() ? "" : toSave.substring(0, toSave.length() - 1)).commit();
					}
				});
			}
			convertView.setTag(feedViewHolder);
			return convertView;
		}
	}
}
