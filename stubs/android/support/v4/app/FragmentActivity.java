// Stand-in for the Android support library (android.support.v4.app.FragmentActivity), which no
// registry here serves. It is a platform Activity whose support LoaderManager hands on to the
// platform's.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private LoaderManager supportLoaderManager;

    @SuppressWarnings("deprecation")
    public LoaderManager getSupportLoaderManager() {
        if (supportLoaderManager == null) {
            supportLoaderManager = new LoaderManager(getLoaderManager());
        }
        return supportLoaderManager;
    }
}
