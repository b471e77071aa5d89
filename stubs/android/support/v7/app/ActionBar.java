// Stand-in for the Android support library (android.support.v7.app.ActionBar), which no registry
// here serves. It hands on to the window's platform android.app.ActionBar, list navigation included.
package android.support.v7.app;

import android.content.Context;
import android.widget.SpinnerAdapter;

/**
 * Every call goes straight to the platform action bar; OnNavigationListener here extends the
 * platform interface, unlike the standalone one in the support library, so the callback is handed
 * over unchanged.
 */
@SuppressWarnings("deprecation")
public class ActionBar {
    public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;

    public interface OnNavigationListener extends android.app.ActionBar.OnNavigationListener {
    }

    final android.app.ActionBar platform;

    ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platform.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        platform.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        platform.setDisplayShowTitleEnabled(showTitle);
    }

    public Context getThemedContext() {
        return platform.getThemedContext();
    }

    public void setNavigationMode(int mode) {
        platform.setNavigationMode(mode);
    }

    public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) {
        platform.setListNavigationCallbacks(adapter, callback);
    }

    public void setSelectedNavigationItem(int position) {
        platform.setSelectedNavigationItem(position);
    }
}
