// Stand-in for the Android support library (android.support.v7.widget.SearchView), which no
// registry here serves. It is the platform's android.widget.SearchView; its listener is the
// platform's listener, so setOnQueryTextListener and setQueryHint come from the platform.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
    }

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
