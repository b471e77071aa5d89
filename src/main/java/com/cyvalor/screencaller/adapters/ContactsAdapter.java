package com.cyvalor.screencaller.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;

/**
 * Shows the home screen's contacts from the loader's cursor (column 0 id, column 1 display name)
 * in the row layout chosen for the current list type.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {
    private final Context context;
    private final boolean isFamilyFirst;
    private final LayoutInflater inflater;
    private int layoutResource = R.layout.row_contact_small;
    /**
     * Owned by the loader, so it is never closed here.
     */
    private Cursor cursor;

    public ContactsAdapter(Context context, boolean isFamilyFirst) {
        this.context = context;
        this.isFamilyFirst = isFamilyFirst;
        inflater = LayoutInflater.from(context);
    }

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(inflater.inflate(layoutResource, parent, false), context);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        if (cursor.moveToPosition(position)) {
            holder.onBind(new Contact(cursor, isFamilyFirst));
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
