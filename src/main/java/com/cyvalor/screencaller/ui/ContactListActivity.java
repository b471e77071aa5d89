/*
 * Lists every contact from ContactListHelper in a filterable list. Each row's checkbox marks
 * whether the caller screen may be shown for that contact, and two placeholder rows, ids -20 and
 * -40, stand for the default and unknown caller images. Ticking a row writes can_display to
 * ScreenCallerProvider; in the free version this is capped by a counter in preferences. Tapping a
 * row opens its profile or an image menu. onResume rebuilds the list when listreload is set, which
 * onPause does unless a profile was opened; in that case only that profile's row is reloaded.
 */
package com.cyvalor.screencaller.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Button;
import com.cyvalor.screencaller.data.CallerViewDataHelper;
import com.cyvalor.screencaller.data.CallerViewHelper;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.data.ScreenCallerProvider;
import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.ContactListHelper;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ContactListActivity extends ListActivity  {
        
	SharedPreferences prefs;    
	 
	 Thread thr;

    private EditText filterText = null;
    private ContactsAdapter m_adapter;
    private ArrayList<Contact> contact_list = new ArrayList<Contact>();
    /**
     * Number of contacts the free version may switch on, checked against "can_display_count" in
     * the checkbox handler.
     */
    private final int trial_count = 5;
   
    /**
     * Id of the contact whose profile was opened, with 0 meaning none. It is set before
     * ContactProfileActivity starts and cleared in onResume once that row has been refreshed.
     */
    long profileId=0;
    /**
     * Set when the whole list must be rebuilt on the next onResume.
     */
    boolean listreload=false;
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactlist);
        // Given to Contact before any contact is loaded below.
        Contact.setContext(this);     
 		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        filterText = (EditText) findViewById(R.id.contactlist_searchbox);     
        contact_list.addAll(ContactListHelper.GetAllContactsForList(this, prefs));
        // The placeholder rows are appended after the real contacts; the sort then moves them to
        // the top, unknown caller first and default caller second.
        addDefaultCallerImagePosition();
        addUnknownCallerImagePosition();
        Collections.sort(contact_list, new ContactsComparable());
        // The adapter is built on contact_list itself, so later changes to that list show after
        // notifyDataSetChanged without a new adapter.
        this.m_adapter = new ContactsAdapter(this, R.layout.contact_row_small, contact_list);           
        setListAdapter(this.m_adapter);
        filterText.addTextChangedListener(filterTextWatcher);
    }
    
    @Override
    protected void onResume()
    {    	
    	super.onResume();
    	// Clearing the search box fires the text watcher with empty text, which makes the filter
    	// show all rows again.
    	filterText.setText("");
    	if(listreload){    		
    		// Refills the same list object rather than a new one, so the adapter's allItems still
    		// points at it.
    		contact_list.clear();
            contact_list.addAll(ContactListHelper.GetAllContactsForList(this, prefs));
            addDefaultCallerImagePosition();
            addUnknownCallerImagePosition();
            Collections.sort(contact_list, new ContactsComparable());
		    m_adapter.notifyDataSetChanged();
		   listreload=false;
    	 } 	
    	// After returning from a profile, swaps the old Contact for one freshly built from its id,
    	// so edits made there show. The sort is needed because the new object goes to the end of
    	// the list.
    	if(profileId!=0){	    		 	
    		 for(int i=0; i<contact_list.size();i++){
 				if(contact_list.get(i).getId()==profileId){
 					contact_list.add(new Contact(this, contact_list.get(i).getId()));
 					// Adding before removing keeps index i pointing at the old entry, since the
 					// new entry lands at the end.
 					contact_list.remove(i);
 					profileId=0;
 					Collections.sort(contact_list, new ContactsComparable());
 					m_adapter.notifyDataSetChanged();
 					break;
 				}
 			}
    	}
    	
    	// The tutorial opens on the first visit only; the flag is saved right after starting it.
    	if(prefs.getBoolean("first_list_screen_launch", true)){
			Intent i = new Intent(this, TutorialActivity.class);
	     	 i.putExtra("tutorial", "list");
			startActivity(i);
			prefs.edit().putBoolean("first_list_screen_launch", false).commit();
		}
    	 	
	}
    
    private void addDefaultCallerImagePosition(){
    	// The ids -20 and -40 are the values that getView, the click handlers and
    	// ContactsComparable test for to recognise the placeholder rows.
    	Contact defaultCallerPhoto = new Contact(-20);
    	defaultCallerPhoto.setDisplayName(getString(R.string.listview_default_caller_image));
    	contact_list.add(defaultCallerPhoto);  
    }
    
    /**
     * Adds a placeholder row with id -40 whose filename is the chosen unknown-caller image.
     */
    private void addUnknownCallerImagePosition(){
    	Contact unknownCallerPhoto = new Contact(-40);
    	unknownCallerPhoto.setDisplayName(getString(R.string.listview_unknown_caller_image));
		unknownCallerPhoto.setFilename(chosenImageName(CallerViewHelper.UNKNOWN_CALLER));
    	contact_list.add(unknownCallerPhoto);
    }

    /** The image name of the chosen style's button of this type; "" when none is set. */
    private String chosenImageName(String buttonType){
    	// Takes the first button of the given type whose is_chosen column is "true". A query error
    	// is printed and ends in "", the same as no match or a null image name.
    	RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(this).getButtonDao();
    	try{
    		Button button = buttonDao.queryForFirst(buttonDao.queryBuilder().where().eq("button_type", buttonType).and().eq("is_chosen", "true").prepare());
    		if(button != null && button.getImageName() != null) return button.getImageName();
    	}catch(java.sql.SQLException e){
    		e.printStackTrace();
    	}
    	return "";
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Detaches the watcher added in onCreate.
        filterText.removeTextChangedListener(filterTextWatcher);
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
       	 // Each keystroke runs the filter; its result arrives in publishResults, which swaps the
       	 // list the adapter shows.
       	 m_adapter.getFilter().filter(s);
        }

        
            };

        
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater blowup= getMenuInflater();
		blowup.inflate(R.menu.listmenu, menu);
    	return true;
    }
    
public boolean onOptionsItemSelected(final MenuItem item){
    	
    	boolean handled=false;
    	switch(item.getItemId()){
    
    	case R.id.list_show_tutorial:
		Intent i = new Intent(this, TutorialActivity.class);
     	 i.putExtra("tutorial", "list");
    	startActivity(i); 
    	handled=true;
    	break;
    	case R.id.list_select_all:
    	// Only the full version may switch on every contact at once; the free version starts the
    	// dialog activity instead.
    	if(prefs.getBoolean(Constants.FULL_VERSION, false)){	// full version
    	ContentValues cv = new ContentValues();
    	cv.put("can_display", "true");
    	// A null selection updates every row in the provider.
    	getContentResolver().update(ScreenCallerProvider.CONTENT_URI, cv, null, null); 
    	m_adapter.notifyDataSetChanged();
  	 	// Setting listreload and then calling onResume directly rebuilds the list from the
  	 	// provider, so the checkboxes show the new value; notifyDataSetChanged alone would only
  	 	// redraw the old Contact objects.
  	 	listreload=true;
  	 	onResume();
  	 	}
    	else{	// free version	
    		Intent intentPaypal = new Intent(this, PaypalDialogActivity.class);
	        	startActivity(intentPaypal);  
    	}
  	 	handled=true;
    	break;
     	case R.id.list_select_none:
     	{
     		ContentValues cv = new ContentValues();
     		cv.put("can_display", "false");
     	getContentResolver().update(ScreenCallerProvider.CONTENT_URI, cv, null, null); 
     	// No contact is shown any more, so the free version's count starts again from zero.
     	prefs.edit().putInt("can_display_count", 0).commit();
     	 m_adapter.notifyDataSetChanged();   
     	listreload=true;
     	onResume();    	
     	handled=true;
     	break;
     	}
    default:
    	// Items not handled here fall through to the default handling.
    	handled = super.onOptionsItemSelected(item);
    }
    	
    	return handled;
    }
    
    

    /** Saves the can_display flag of one contact's row in the app's provider. */
    private void updateCanDisplay(long id, String value){
    	ContentValues cv = new ContentValues();
    	cv.put("can_display", value);
    	// The selection limits the update to the row whose _id equals this contact's id.
    	getContentResolver().update(ScreenCallerProvider.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
    }

    @Override
	protected void onPause() {
		super.onPause();
		// When a profile was opened, profileId is still set, so the next onResume refreshes just
		// that row instead of reloading everything.
		if(profileId==0)
		 listreload=true;
	}

	private class ContactsAdapter extends ArrayAdapter<Contact> implements Filterable{
    	
    	 LayoutInflater layoutInflator;
     	/**
     	 * subItems is what the list shows and may be a filtered list; allItems stays the full list
     	 * that filtering starts from. Both begin as the same list passed in.
     	 */
     	public ArrayList<Contact> subItems;
     	public ArrayList<Contact> allItems;

         public ContactsAdapter(Context context, int textViewResourceId, ArrayList<Contact> items) {
         	super(context,textViewResourceId,items);
         	this.subItems=items;
         	this.allItems=subItems;
         }
         
         /**
          * Counts only the filtered rows, so the positions given to getView index into subItems.
          */
         public int getCount(){
       	 return subItems.size();
        }
         
        
         
        /**
         * Holds a row's views so a recycled row need not look them up again.
         */
        class FeedViewHolder{
         	ImageView photo;
     		ImageView facebook_status;
     		TextView dispname;
     		LinearLayout layout;
     		CheckBox status;
     	}
         
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
         	final FeedViewHolder feedViewHolder;
         	View view=null;
         	CheckBox status=null;
     		ImageView facebook_status=null;
     		LinearLayout layout=null;
     		ImageView photo = null;
     		TextView dispname=null;
     		final Contact c;
     		// An empty subItems leaves c null, and the row is then returned without being filled
     		// in.
     		if(subItems.size()!=0)
     		c = subItems.get(position);
     		else c =null;
             // A new row is inflated and its holder stored in the tag; a recycled row reads the
             // holder back.
             if (convertView == null) {
                 layoutInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                 convertView = layoutInflator.inflate(R.layout.contact_row_small, parent, false);
                 feedViewHolder = new FeedViewHolder();
                 feedViewHolder.dispname=(TextView) convertView.findViewById(R.id.contact_lastname);
                 feedViewHolder.layout= (LinearLayout)convertView.findViewById(R.id.contact_layout);
                 feedViewHolder.photo = (ImageView)convertView.findViewById(R.id.contact_image);
                 feedViewHolder.status = (CheckBox)convertView.findViewById(R.id.contact_showbutton);
                 feedViewHolder.facebook_status = (ImageView)convertView.findViewById(R.id.contact_FB_status);
                 convertView.setTag(feedViewHolder);
         		
                 status=feedViewHolder.status;
         		facebook_status=feedViewHolder.facebook_status;
                 dispname=feedViewHolder.dispname;
         		layout= feedViewHolder.layout;
         		 photo = feedViewHolder.photo;
             }
             
             else {
            feedViewHolder = (FeedViewHolder) convertView.getTag();
            status=feedViewHolder.status;
			facebook_status=feedViewHolder.facebook_status;
            dispname=feedViewHolder.dispname;
			layout= feedViewHolder.layout;
			  photo = feedViewHolder.photo;
            }
            
            if(c !=null){  
            view=convertView;   
            // The status icon starts hidden on each bind, since a recycled row may still show the
            // previous contact's icon.
            facebook_status.setVisibility(view.GONE);
            dispname.setText(c.getDisplayName());  
            PhotoHelper.loadPhoto(photo, ContactListActivity.this, c.getFilename(), c.getId()!=-40, null);
            // The default-caller row has no checkbox, the unknown-caller row mirrors
            // "show_unknown_caller", and every other row mirrors canDisplay.
            if(c.getId()==-20)
            	status.setVisibility(View.GONE);   
            else if(c.getId()==-40){
            	status.setVisibility(View.VISIBLE);   
            	status.setChecked(prefs.getBoolean("show_unknown_caller", false));
            	}
            else{
            	status.setVisibility(View.VISIBLE);
            	if(c.canDisplay())
                status.setChecked(true);
            	else status.setChecked(false);
            	
            // These checks run in order and each one can overwrite the icon, so when several
            // apply, the last matching image is the one shown.
            if(c.getFacebookId()!=null && !c.getFacebookId().equals("ERROR") && !c.getFacebookId().equals("none")){
                facebook_status.setImageResource(R.drawable.fb_icon);
                facebook_status.setVisibility(view.VISIBLE);
            }
            if("ERROR".equals(c.getFacebookPhotoUrl()))
            {
                facebook_status.setImageResource(R.drawable.no_fb_photo);
                facebook_status.setVisibility(view.VISIBLE);
            }
            // Date.parse of the GMT string gives the current time in milliseconds, so a difference
            // above -21600000 means the last sync was under six hours ago. A sync 2 hours ago
            // gives -7200000 and passes; one 7 hours ago gives -25200000 and does not.
            if(prefs.getLong("last_facebook_sync", 0)-Date.parse(new Date().toGMTString())>-21600000 && "ERROR".equals(c.getFacebookId())){
                facebook_status.setImageResource(R.drawable.no_fb);
                facebook_status.setVisibility(view.VISIBLE);
            }
           }
            
            // The listener is set again on every bind, so it acts on the contact now in the row
            // rather than the one a recycled view showed before.
            status.setOnClickListener(new View.OnClickListener(){
     	        public void onClick(View v){
     	        	 CheckBox cb = (CheckBox) v ;
     	        	// For the unknown-caller row, the full version stores the box's state, while
     	        	// the free version forces it off and starts the dialog activity.
     	        	if(c.getId()==-40){
     	        		if(prefs.getBoolean(Constants.FULL_VERSION, false)){	// full version
     	        		prefs.edit().putBoolean("show_unknown_caller", cb.isChecked()).commit();
     	        		}
     	                else{	// free version
     	                	cb.setChecked(false);
     	                	prefs.edit().putBoolean("show_unknown_caller", false).commit();
     	                	Intent intentPaypal = new Intent(ContactListActivity.this, PaypalDialogActivity.class);
     	                	ContactListActivity.this.startActivity(intentPaypal);
     	                }
     	        	}
     	        	else{
     	        		if(!c.canDisplay()){
     	        			if(!prefs.getBoolean(Constants.FULL_VERSION, false)){	// free version
     	        				// In the free version a contact may be switched on while count+1
     	        				// stays within trial_count. With a count of 4, the new total of 5
     	        				// is allowed and saved; with a count of 5, the total of 6 exceeds
     	        				// 5, so the box is unticked and the dialog activity opens.
     	        				if((prefs.getInt("can_display_count", 0)+1)>trial_count){
     	        					c.setCanDisplay("false");
     	        					cb.setChecked(false);
                    				Intent intentPaypal = new Intent(ContactListActivity.this, PaypalDialogActivity.class);
     	                	ContactListActivity.this.startActivity(intentPaypal);
     	           
     	        				}else{
     	        					SharedPreferences.Editor editor = prefs.edit();
     	        					editor.putInt("can_display_count", prefs.getInt("can_display_count", 0)+1);
     	        					editor.commit();	 
     	        					c.setCanDisplay("true");
     	           					cb.setChecked(true);
     	        				}
     	        			}
     	        			else{
     	        				// The full version increments the same counter but never compares
     	        				// it with trial_count.
     	        				SharedPreferences.Editor editor = prefs.edit();
    	        					editor.putInt("can_display_count", prefs.getInt("can_display_count", 0)+1);
    	        					editor.commit();
     	        				c.setCanDisplay("true");
  	               	  		cb.setChecked(true);
     	        			}
     	        		
     	        		}else{ 
     	        			// Switching a contact off lowers the counter by one.
     	        			SharedPreferences.Editor editor = prefs.edit();
	        				editor.putInt("can_display_count", prefs.getInt("can_display_count", 0)-1);
	        				editor.commit();
     	        			c.setCanDisplay("false");
  	               	  		cb.setChecked(false);  	               	  		
     	        		}
     	        		// Writes the final state to the provider, including the refused case,
     	        		// where it stays "false".
     	        		if(c.canDisplay())
         	 			updateCanDisplay(c.getId(), "true"); 	 
         	 		else
         	 			updateCanDisplay(c.getId(), "false");
     	        	}  
     	        }
     			  });
            
                
            layout.setOnClickListener(new View.OnClickListener(){
     	        public void onClick(View v){
     	        	// profileId is set before startActivity, so onPause sees it and skips the full
     	        	// reload.
     	        	if(c.getId()!=-20 && c.getId()!=-40){ // regular contact
	    	       Intent i = new Intent(ContactListActivity.this, ContactProfileActivity.class);
	    	       profileId = c.getId();
	    	       i.putExtra("id", c.getId());
	    	       startActivity(i);
                   }
     	        	else{	// default or unknown caller image entry
     	        		
    	        		// "Minimalistic" is used when the chosen style cannot be read.
    	        		String chosenStyle = "Minimalistic";
    	        		try{
    	        			chosenStyle = CallerViewHelper.getChosenStyleName(ContactListActivity.this);
    	        		}catch(java.sql.SQLException e){
    	        			e.printStackTrace();
    	        		}
    	        		// A final copy so the dialog listeners below can use it.
    	        		final String styleName = chosenStyle;
    	       
    	        		String buttonType="defaultCaller";
    	        		if(c.getId()==-40)
    	        			buttonType="unknownCaller";
    	        		
    	        		 // An empty imageName means no custom image is set for this style, so the menu
    	        		 // offers "change"; a set image gets "reset" instead.
    	        		String imageName=chosenImageName(buttonType);

    					
    	               // An empty imageName means no custom image is set for this style, so the
    	               // menu offers to change it; a set image gets a reset option instead.
    	               if(imageName.equals("")){
    	            	   String[] items;
    	            	   if(c.getId()==-40)
    	            	   items = new String[] {getString(R.string.customization_change_unknown_photo)}; 
    	 	     		  else items = new String[] {getString(R.string.customization_change_default_photo)}; 
	    	 	     	AlertDialog.Builder builder = new AlertDialog.Builder(ContactListActivity.this);
	    	 	     builder.setTitle(getString(R.string.common_menu));
	    	 	     builder.setItems(items, new DialogInterface.OnClickListener() {
	    	 	         public void onClick(DialogInterface dialog, int item) {
	    	 	             if(item==0){
	    	 	        	 // Opens ImageResizerActivity with id 0 and mode 1 for the current
	    	 	        	 // style; "default" is true for the default-caller row and false for
	    	 	        	 // the unknown-caller row.
	    	 	        	 Intent i = new Intent(ContactListActivity.this, ImageResizerActivity.class);
	    	 	        	i.putExtra("id", 0l);
	    	 	        	i.putExtra("mode", 1);
	    	 	        	i.putExtra("extra_social_type", SocialTypeEnum.None.toString());
	    	 	        	i.putExtra("styleName",styleName);
	    	 	        	if(c.getId()==-40)
	    	 	        	i.putExtra("default", false);
	    	 	        	else i.putExtra("default", true);
	    	 			   startActivity(i);
	    	 	             }
	    	 	         }          
	    	 	        });
	    	 	     
	    	 	     AlertDialog contextMenu = builder.create();
	    	 	     contextMenu.show(); 
    	               }
    	               else{
    	            	   String[] items;
     	            	   if(c.getId()==-40)
     	            		  items = new String[] {getString(R.string.customization_reset_unknown_photo)};
     	 	     		  else items = new String[] {getString(R.string.customization_reset_default_photo)}; 
    	            	   
	    	 	     	AlertDialog.Builder builder = new AlertDialog.Builder(ContactListActivity.this);
	    	 	     builder.setTitle(getString(R.string.common_menu));
	    	 	     builder.setItems(items, new DialogInterface.OnClickListener() {
	    	 	         public void onClick(DialogInterface dialog, int item) {
	    	 	             if(item==0){
	    	 	            	 // Asks for confirmation before clearing the image.
	    	 	            	 AlertDialog.Builder builder = new AlertDialog.Builder(ContactListActivity.this);
	  	            		   builder.setMessage(getString(R.string.customization_reset_to_default))
	  	            		          .setCancelable(false)
	  	            		          .setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
	  	               		           public void onClick(DialogInterface dialog, int id) {
	  	            		                
	  	            		        	   String buttonType="defaultCaller";
	  	    	    	        		if(c.getId()==-40)
	  	    	    	        			buttonType="unknownCaller";	  	        			
	  	    	    	        		RuntimeExceptionDao<Button, Integer> buttonDao = CallerViewDataHelper.getHelper(ContactListActivity.this).getButtonDao();
	  	    	    	        		try{
	  	    	    	        			// This looks the button up by the current style's
	  	    	    	        			// style_name, while chosenImageName matched on
	  	    	    	        			// is_chosen. Setting the name to "" makes the menu
	  	    	    	        			// offer "change" the next time.
	  	    	    	        			Button button = buttonDao.queryForFirst(buttonDao.queryBuilder().where().eq("button_type", buttonType).and().eq("style_name", styleName).prepare());
	  	    	    	        			button.setImageName("");
	  	    	    	        			buttonDao.update(button);
	  	    	    	        		}catch(java.sql.SQLException e){
	  	    	    	        			e.printStackTrace();
	  	    	    	        		}
	  	    	    	        		// Rebuilds the list so the unknown-caller row picks up its
	  	    	    	        		// cleared filename.
	  	    	    	        		listreload=true;
	  	    	    	        		onResume();
	  	            		           }
	  	            		       })
	  	            		       .setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {
	  	            		           public void onClick(DialogInterface dialog, int id) {
	  	            		                dialog.cancel();
	  	            		           }
	  	            		       }); 
	  	            		AlertDialog contextMenu = builder.create();
	  	            		contextMenu.show();
	    	 	             }
	    	 	         }          
	    	 	        });
	    	 	     
	    	 	     AlertDialog contextMenu = builder.create();
	    	 	     contextMenu.show();
    	               }
     	        	} 
     	        }
     	            		    });
            
            }
            convertView.setTag(feedViewHolder);
            return convertView;
         }
         
         
         
         @Override
         public Filter getFilter() {
             // The filter is created once on first use and reused after that.
             if (filter == null)
                 filter = new PTypeFilter();
             return filter;
         }

         private PTypeFilter filter;
         private class PTypeFilter extends Filter {

             @SuppressWarnings("unchecked")
             @Override
             protected void publishResults(CharSequence prefix, FilterResults results) {
                     // Only subItems is replaced; allItems keeps the full list for the next
                     // search.
                     subItems = (ArrayList<Contact>)results.values;
                 notifyDataSetChanged();
             }

             @Override
             protected FilterResults performFiltering(CharSequence prefix) {
                 FilterResults results = new FilterResults();

                 // A null or empty prefix returns the full list itself rather than a copy.
                 if (prefix == null || prefix.toString().length() <= 0) { 
                     synchronized (allItems) {
                     results.values = allItems;
                     results.count = allItems.size();
                     }
                 } else {
                     ArrayList<Contact> matchedItems = new ArrayList<Contact>(); 
                     for (int i = 0; i < allItems.size(); i++) {
                         Contact item = allItems.get(i);               
                         // Matches the text anywhere in the display name, ignoring case, so "ann"
                         // matches "Joanna".
                         if (item.getDisplayName().toLowerCase().
                                 contains(prefix.toString().toLowerCase()) ) {
                             matchedItems.add(item);
                         }
                     }
                     results.values = matchedItems;
                     results.count = matchedItems.size();
                 }

                 return results;
             }
         }
 
     }
    
    /**
     * Puts the unknown-caller row (-40) first, then the default-caller row (-20), then the others
     * by lowercased display name; null entries go last.
     */
    public class ContactsComparable implements Comparator<Contact> {
		 public int compare(Contact o1, Contact o2) {	
			 if(o2==null) return -1;
			 else if(o1==null) return 1;
			 else if(o1.getId()==-40) return -1;
			 else if(o2.getId()==-40) return 1;
			 else if(o1.getId()==-20) return -1;
			 else if(o2.getId()==-20) return 1;
			 else return o1.getDisplayName().toLowerCase().compareTo(o2.getDisplayName().toLowerCase());
		 }
		 
    }
    
}
