// Stand-in for the Android support library (android.support.v7.widget.GridLayoutManager), which no
// registry here serves. It tells the stand-in RecyclerView to lay its items out in spanCount columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // No check here; the support class throws IllegalArgumentException for a span count below
        // 1.
        this.spanCount = spanCount;
    }
}
