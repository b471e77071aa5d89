package com.cyvalor.screencaller.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyvalor.screencaller.R;
import com.cyvalor.screencaller.data.Contact;

import java.util.Arrays;

/**
 * Shows the home screen's contacts from the loader's cursor (column 0 id, column 1 display name)
 * in the row layout chosen for the current list type.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {
    private final Context context;
    private final boolean isFamilyFirst;
    private final LayoutInflater inflater;
    /**
     * Read only when a holder is created, so a new layout shows only in rows inflated after
     * setLayoutResource.
     */
    private int layoutResource = R.layout.row_contact_small;
    /**
     * Owned by the loader, so it is never closed here.
     */
    private Cursor cursor;
    /**
     * Cursor positions in family-first name order, or null. The loader can sort by the
     * given-name-first name only, so a family-first list is sorted here, as ContactListHelper
     * sorts its own.
     */
    private Integer[] order;

    public ContactsAdapter(Context context, boolean isFamilyFirst) {
        this.context = context;
        this.isFamilyFirst = isFamilyFirst;
        inflater = LayoutInflater.from(context);
    }

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    /**
     * Rebuilds order for every cursor. A null cursor clears it and gives an empty list. Nothing
     * here notifies the adapter of the change.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        order = null;
        if (cursor != null && isFamilyFirst) {
            final String[] names = new String[cursor.getCount()];
            order = new Integer[names.length];
            for (int i = 0; i < names.length && cursor.moveToPosition(i); i++) {
                // String.valueOf turns a null name into "null", so the comparator never sees null.
                // Example: names "b", "a", "c" give order 1, 0, 2.
                names[i] = String.valueOf(new Contact(cursor, true).getDisplayName()).toLowerCase();
                order[i] = i;
            }
            Arrays.sort(order, (a, b) -> names[a].compareTo(names[b]));
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(inflater.inflate(layoutResource, parent, false), context);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // With that order, position 0 binds cursor row 1. A failed move leaves the holder as it
        // was last bound.
        if (cursor.moveToPosition(order == null ? position : order[position])) {
            holder.onBind(new Contact(cursor, isFamilyFirst));
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
