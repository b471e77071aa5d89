/*
 * Binds one contact-list row: it shows the name and photo, makes the call button dial the contact,
 * and makes the row open the contact's profile with a shared-photo transition. If the contact has
 * no numbers loaded, the call tap queries the phone data table and appends the results to the
 * Contact's own lists, so later taps reuse them. Exactly one number dials at once; otherwise a
 * dialog lists each number with its type label. The row tap also stores the id in
 * HomeActivity.profileId, besides putting it in the intent.
 */
package com.cyvalor.screencaller.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.cyvalor.screencaller.ui.ContactProfileActivity;
import com.cyvalor.screencaller.ui.HomeActivity;

import java.util.ArrayList;

/**
 * This class updates Contact View
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private final TextView displayName;
    private final ImageView photo;
    private final View layout;
    /**
     * May be missing from the layout, so it is null-checked before use.
     */
    private final View call;

    public ContactViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        displayName = (TextView)itemView.findViewById(R.id.contact_name);
        layout      = (View)itemView.findViewById(R.id.contact_layout);
        photo       = (ImageView)itemView.findViewById(R.id.contact_thumb);
        call        = (View)itemView.findViewById(R.id.contact_call);
    }

    /**
     * On bind manages  logic on item
     * @param item to bind
     */
    public void onBind(final Contact item)
    {
        displayName.setText(item.getDisplayName());
        // The whole bind is wrapped in this try, so a failure while loading the photo or setting
        // listeners is only logged, leaving the row partly bound.
        try{
            PhotoHelper.loadPhoto(photo, context, "People://"+item.getId(), true, null);
            if(call != null) {
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Numbers are queried only when the list is empty. Found numbers stay
                            // on this Contact object for later taps.
                            if (item.getNumber().size() == 0) {
                                long id = item.getId();
                                assert ContactsContract.CommonDataKinds.Phone.CONTENT_URI != null;
                                Cursor c = context.getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " ='" + id + "'", null, null);
                                if (c != null && c.getCount() > 0) {
                                    // The loop starts with moveToNext from before the first row,
                                    // so the first row is read. Rows with a null or empty number
                                    // are skipped for both lists, keeping the number and type
                                    // lists the same length.
                                    for (c.moveToNext(); !c.isAfterLast(); c.moveToNext()) {
                                        String temp_numb = c.getString(0);
                                        if (temp_numb != null && !temp_numb.equals("")) {
                                            item.getNumber().add(temp_numb);
                                            item.getNumberTypeList().add("" + ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), c.getInt(1), ""));
                                        }
                                    }
                                    c.close();
                                } else if (c != null) {
                                    c.close();
                                }
                            }
                            // A size of exactly 1 dials directly. A size of 0 or more than 1 goes
                            // to the dialog, which for 0 shows only its title.
                            if (item.getNumber().size() == 1) {

                                Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.getNumber().get(0)));
                                context.startActivity(dialIntent);
                            } else {
                                ArrayList<String> temp = new ArrayList<String>();
                                for (int i = 0; i < item.getNumber().size(); i++) {
                                    // Each entry is the type label, two spaces, then the number,
                                    // for example "Home  12345".
                                    temp.add(item.getNumberTypeList().get(i) + "  " + item.getNumber().get(i));
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.contact_list_call_popup_title));
                                builder.setItems(temp.toArray(new CharSequence[temp.size()]), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the tapped position in temp, which was built in
                                        // the same order as the number list, so it picks the
                                        // matching number.
                                        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.getNumber().get(which)));
                                        context.startActivity(dialIntent);
                                    }
                                });
                                builder.create().show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.call_unsuccessfull, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ContactProfileActivity.class);
                    // Set before the launch, so the profile screen can read the id from either
                    // this static field or the extra.
                    HomeActivity.profileId = item.getId();
                    intent.putExtra("id", item.getId());
                    // context must be an Activity for these casts. The photo view is paired with
                    // the shared transition name so the image animates into the profile screen.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, new Pair<View, String>(photo,context.getString(R.string.transition_name_image)));
                    ActivityCompat.startActivity((Activity) context, intent, options.toBundle());
                }

            });
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
