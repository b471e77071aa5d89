/*
 * Feeds a RecyclerView with one row per ContactInfoItem. Each row is inflated from the profile
 * info layout, and binding passes the item at that position to the holder's onBind, which decides
 * the row's look by the item's kind. The adapter keeps a reference to the caller's list, so later
 * changes to it show only after the adapter is notified.
 */
package com.cyvalor.screencaller.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.ContactInfoItem;

import java.util.ArrayList;

/**
 * This class is responsible for setting inforamtion in contacts on profile screen
 */
public class ContactInfoAdapter  extends RecyclerView.Adapter<ContactInfoViewHolder> {
    private final Context context;
    private final ArrayList<ContactInfoItem> allItems;
    private final LayoutInflater inflater;

    public ContactInfoAdapter(Context context, ArrayList<ContactInfoItem> allItems)
    {
        this.context = context;
        this.allItems = allItems;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public ContactInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false stops inflate from adding the row to parent, since RecyclerView attaches
        // rows itself.
        return new ContactInfoViewHolder(inflater.inflate(R.layout.row_contactprofile_info_item,parent,false), context);
    }

    @Override
    public void onBindViewHolder(ContactInfoViewHolder holder, int position) {
        holder.onBind(allItems.get(position));
    }

    @Override
    public int getItemCount() {
        return allItems.size();
    }
}
