// Stand-in for the Android support library (android.support.v4.view.MenuItemCompat), which no
// registry here serves. It hands on to the platform's MenuItem action-view methods.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    public static View getActionView(MenuItem item) {
        return item.getActionView();
    }

    public static boolean isActionViewExpanded(MenuItem item) {
        return item.isActionViewExpanded();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
