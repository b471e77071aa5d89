// Stand-in for the Android support library (android.support.v7.app.AppCompatActivity), which no
// registry here serves. Its support action bar is the window's platform action bar (the theme must
// give the window one); without one getSupportActionBar() returns null.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        if (platform == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.platform != platform) {
            supportActionBar = new ActionBar(platform);
        }
        return supportActionBar;
    }
}
