/*
 * Lists the user's Facebook friends so that one can be linked to a contact and used as that
 * contact's photo source. onCreate restores a saved token or starts authorization, and each
 * successful path starts LoadList, which fetches the friends off the UI thread and hands them to
 * FriendsAdapter in onPostExecute. The adapter keeps the full list and a filtered view of it, and
 * the search box refilters on every change. Tapping a friend saves the Facebook id on the contact
 * and offers the profile picture or the album list as the image source.
 */
package com.cyvalor.screencaller.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.cyvalor.screencaller.Constants;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookListActivity extends ListActivity{
	
	private FriendsAdapter adapter;
	/**
	 * Contact id from the launching intent, passed on to the contact and to both image screens.
	 */
	private long id;
	private EditText filterText = null;
	/**
	 * Backing list shared with the adapter's allItems, so refilling it in onPostExecute also
	 * refills what the filter searches.
	 */
	private ArrayList<Friend> list = new ArrayList<Friend>();
	SharedPreferences prefs;
	
	/**
	 * Facebook session client shared by the token restore, the authorization flow and the friend
	 * request.
	 */
	Facebook facebook =  new Facebook("YOUR_FACEBOOK_APP_ID");
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebookfriendlist);
		// The launching intent must carry extras with a long "id"; without any extras getExtras
		// returns null and this line throws.
		id = getIntent().getExtras().getLong("id");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		filterText = (EditText) findViewById(R.id.FBfriend_searchbox);
		filterText.addTextChangedListener(filterTextWatcher);	
		
    	adapter = new FriendsAdapter(this,R.layout.facebookfriendlistrow,this.list);
        setListAdapter(adapter);
        
    	String access_token = prefs.getString("access_token", null);
        Long expires = prefs.getLong("access_expires", -1);

        // A saved token is restored only when both the token and its expiry were stored; -1 marks
        // an expiry that was never saved.
        if(access_token != null && expires != -1) {
            facebook.setAccessToken(access_token);
            facebook.setAccessExpires(expires);
        }

        // With no valid session, the authorization flow runs and the load waits for its success
        // callback; otherwise the friends load at once.
        if(!facebook.isSessionValid()){
	        facebook.authorize(this, Constants.FB_PERMISSIONS, new Facebook.DialogListener() {
	
	            @Override
	            public void onComplete(Bundle values) {
	                // handle success
	                String token = facebook.getAccessToken();
	                long token_expires = facebook.getAccessExpires();
	                // The token and expiry are persisted so that a later launch can skip
	                // authorization.
	                prefs.edit().putLong("access_expires", token_expires).commit();
	                prefs.edit().putString("access_token", token).commit();
	                
	                LoadList loadlist = new FacebookListActivity.LoadList(FacebookListActivity.this);
	                loadlist.execute();
	            }
	
				@Override
				public void onFacebookError(FacebookError e) {
				}
				
				@Override
				public void onError(DialogError e) {
				}
				
				@Override
				public void onCancel() {
				}
	        });
        }
        else{
        	LoadList loadlist = new FacebookListActivity.LoadList(this);
            loadlist.execute();
        }        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set elsewhere once a photo has been picked from a social source. It closes
		// this list on return and is cleared so it acts only once.
		if(Constants.social_photo_choosed){
			Constants.social_photo_choosed = false;
			finish();
		}
	}
	  	  
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);  
	      // Hands the activity result back to the Facebook client so it can complete the flow
	      // started by authorize, then reloads the list.
	      facebook.authorizeCallback(requestCode, resultCode, data);
	      LoadList loadlist = new FacebookListActivity.LoadList(this);
          loadlist.execute();
	  }
	  
	/**
	 * Every keystroke refilters the adapter with the whole text of the box.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		    public void afterTextChanged(Editable s) {
		    }
		    public void beforeTextChanged(
		            CharSequence s, int start, int count, int after) {
		    }

		    public void onTextChanged(
		            CharSequence s, int start, int before, int count) {
		    	adapter.getFilter().filter(s);
		    }
	};
	
	private class LoadList extends AsyncTask<Void,Void,Boolean>{
		
		private ProgressDialog dialog;
		private Context context;
		private ArrayList<Friend> friends = new ArrayList<Friend>();
		
		
		public LoadList(Context ctx)
		{
			this.context = ctx;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.facebook_list_getting_friends));
			dialog.setIndeterminate(true);
			// Not cancelable, so the screen stays blocked until the load ends; show is guarded in
			// case the window cannot display it.
			dialog.setCancelable(false);
			try{
				dialog.show();
			}catch(Exception ex){}
		}

		@Override
		protected Boolean doInBackground(Void... urls) {
			
			try
			{				
				// The friends are gathered in the task's own list; the adapter's backing list is
				// replaced only in onPostExecute, on the UI thread that reads it.
            	
                JSONObject facebook_response = new JSONObject(facebook.request("me/friends"));
                // The response is an object whose "data" field holds the friends array; each entry
                // supplies an "id" and a "name".
                JSONArray friendlist = new JSONArray(facebook_response.getString("data"));  
                
                for(int i = 0; i<friendlist.length();i++)
                {
	                JSONObject json_data = friendlist.getJSONObject(i);
	                
	                Friend friend = new Friend();
	                friend.setId(json_data.getString("id"));
	                friend.setName(json_data.getString("name"));
	                
	                if(!friends.contains(friend))
	                {
	                	friends.add(friend);
		            }
                }   
			}
			catch (Exception e)
	        {			
				// Any network or parse error returns false, and onPostExecute then finishes the
				// activity.
				e.printStackTrace();
	            return false;    
	        }
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) { }

		@Override
		protected void onPostExecute(Boolean result) {
			
			try{
				if (dialog.isShowing()) 
				{
					dialog.dismiss();
				}
			}catch(Exception ex){}
			
			// On success the loaded friends replace the list and are sorted by name; the search
			// text is then applied again, which notifies. An empty load leaves the list and the
			// adapter untouched.
			if (result)
			{
				if(friends.size()>0)
				{
					list.clear();
					list.addAll(friends);
					try
					{
						Collections.sort(list, new FacebookListActivity.FriendComparable());
					}
					catch(Exception ex){}
					adapter.getFilter().filter(filterText.getText());
				}
				
			}
			else {
				// A failed load closes the screen.
				FacebookListActivity.this.finish();
			}
		}	
	}
	
	/**
	 * Filters friends by name. allItems points to the full list and subItems to what is displayed;
	 * getCount and getView read subItems, so the latest filter result decides which rows appear.
	 */
	private class FriendsAdapter extends ArrayAdapter<Friend> implements Filterable {
		
		public ArrayList<Friend> subItems;
		public ArrayList<Friend> allItems;
		

		public FriendsAdapter(Context context, int textViewResourceId, ArrayList<Friend> items) {
			super(context, textViewResourceId, items);
			// Both fields start as the activity's own list, the same object and not a copy.
			subItems = items;
			allItems = subItems;	
		}

		@Override
		public int getCount() {
			return subItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as is; only a new row is inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.facebookfriendlistrow, null);
			}
			
			final Friend o = subItems.get(position);
			if (o != null) {
					TextView name = (TextView) v.findViewById(R.id.fb_friend_name);
					LinearLayout layout = (LinearLayout) v.findViewById(R.id.fb_friend_layout);

					if (name != null) {
						  name.setText(o.getName());
					}
					// The listener is set again on each getView so that it binds the friend now
					// shown at this position.
					layout.setOnClickListener(new View.OnClickListener() {
	                      @Override
	                      public void onClick(View v) {
	                    	  // The contact is saved before the source is chosen, so it keeps the
	                    	  // Facebook id even if the dialog is dismissed.
	                    	  Contact contact = new Contact(FacebookListActivity.this, id);
	                    	  contact.setFacebookId(o.getId());
	                          contact.saveContact(FacebookListActivity.this);
	                          
	                          CharSequence[] itemsFacebook = {getString(R.string.image_resizer_profile_picutre),
	  							getString(R.string.image_resizer_albums)};
	  						  AlertDialog.Builder builderFacebook = new AlertDialog.Builder(FacebookListActivity.this);
	  					
	                          builderFacebook.setTitle(getString(R.string.common_source));
	                          builderFacebook.setItems(itemsFacebook, new DialogInterface.OnClickListener() {
	                              public void onClick(DialogInterface dialog, int item) {
	                            	  // Item 0 is the profile picture; any other item opens the
	                            	  // album list.
	                            	  if(item == 0)
	                            	  {
	                            		    Intent intent = new Intent(FacebookListActivity.this, ImageResizerActivity.class);
	                            		    intent.putExtra("id", id);
				  							// "none" with the Facebook type tells the resizer to
				  							// use the Facebook profile picture rather than a URL.
				  							intent.putExtra("extra_url", "none");
				  							intent.putExtra("extra_social_type", "Facebook");
				  							startActivity(intent);
	                            	  }
	                            	  else
	                            	  {
	                            		  	Intent intent = new Intent(FacebookListActivity.this, FacebookAlbumListActivity.class);
	                            		  	intent.putExtra("id", id);
				  							startActivity(intent);
	                            	  }
	                              }
	                          });
	                          AlertDialog alert = builderFacebook.create();
	                          alert.show();
	                          
	                      }
	                  });
				}
			return v;
		}
		
		  @Override
		  public Filter getFilter() {
		     // Created lazily, then reused for every query.
		     if(this.filter == null)
		    	 this.filter = new PTypeFilter();
			  return this.filter;
		  }	
		  private PTypeFilter filter;
		 
		    private class PTypeFilter extends Filter 
		    {
		  
		    	  @Override
		    	  protected void publishResults( CharSequence prefix, FilterResults results) 
		    	  {
		    		  // performFiltering runs on a worker thread; its result is swapped in here on
		    		  // the UI thread and the rows are redrawn.
		    		  subItems = (ArrayList<Friend>) results.values;
		    		  notifyDataSetChanged();
		    	  }

		    	  @Override
		    	  protected FilterResults performFiltering(CharSequence prefix) 
		    	  {
		    		  FilterResults results = new FilterResults();
		    		  ArrayList<Friend> matches = new ArrayList<Friend>();
		    		  // Non-empty text keeps the names that contain it, ignoring case: "an" keeps
		    		  // "Ann" and "Dan" but not "Bob". Empty or null text returns the full list
		    		  // itself.
		    		  if(prefix != null && prefix.toString().length() > 0) 
		    		  {
		    			  for(int index = 0; index < allItems.size(); index++) 
		    			  {
		    				  Friend si = allItems.get(index);
		    				  if(si.getName().toLowerCase().contains(prefix.toString().toLowerCase())) 
		    				  {
		    					  matches.add(si);
		    				  }
		    			  }
		    			  results.values = matches;
		    			  results.count = matches.size();
		    		  }
		    		  else 
		    		  {
		    			  synchronized(allItems) 
		    			  {
		    				  results.values = allItems;
		    				  results.count = allItems.size();
		    			  }

		    		  }
		    		  return results;
		    	  }
		  
		     }
		}
	
	public class FriendComparable implements Comparator<Friend> {

        /**
         * Orders by lowercase name so that case does not split the list, e.g. "alice" sorts before
         * "Bob"; a null friend sorts after any non-null one.
         */
        public int compare(Friend o1, Friend o2) {
                if(o1 == null)
                        return 1;
                else if(o2 == null)
                        return -1;
                else 
                	return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
	}
	
	/**
	 * One friend's id and name, taken from the friends response.
	 */
	private class Friend
	{
		private String name;
		private String id;
		
		public void setName(String name)
		{
			this.name = name;
		}
		
		public String getName()
		{
			return name;
		}
		
		public void setId(String id)
		{
			this.id = id;
		}
		
		public String getId()
		{
			return id;
		}
	}
}
