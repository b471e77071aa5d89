// Stand-in for the Android support library (android.support.v4.content.CursorLoader), which no
// registry here serves. The query runs in the platform's android.content.CursorLoader.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends Loader<Cursor> {

    @SuppressWarnings("deprecation")
    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder));
    }
}
