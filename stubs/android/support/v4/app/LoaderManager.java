// Stand-in for the Android support library (android.support.v4.app.LoaderManager), which no registry
// here serves. It hands on to the activity's platform android.app.LoaderManager, which starts,
// restarts and delivers the loaders; the callbacks are passed through with the support types.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

@SuppressWarnings("deprecation")
public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final android.app.LoaderManager platform;
    /** The support loader created for each id, so the callbacks get back the loader they made. */
    private final SparseArray<Loader<?>> loaders = new SparseArray<Loader<?>>();

    LoaderManager(android.app.LoaderManager platform) {
        this.platform = platform;
    }

    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        return wrap(platform.initLoader(id, args, new Bridge<D>(callbacks)));
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        return wrap(platform.restartLoader(id, args, new Bridge<D>(callbacks)));
    }

    @SuppressWarnings("unchecked")
    private <D> Loader<D> wrap(android.content.Loader<D> platformLoader) {
        if (platformLoader == null) {
            return null;
        }
        // Unlike the support library, whose callbacks get back the very loader onCreateLoader
        // made, a loader not found here comes back as a new plain Loader, never the original
        // subclass.
        Loader<D> loader = (Loader<D>) loaders.get(platformLoader.getId());
        // A loader kept by the platform across a configuration change has no support loader here.
        return loader != null && loader.getPlatformLoader() == platformLoader ? loader : new Loader<D>(platformLoader);
    }

    private class Bridge<D> implements android.app.LoaderManager.LoaderCallbacks<D> {
        private final LoaderCallbacks<D> callbacks;

        Bridge(LoaderCallbacks<D> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
            Loader<D> loader = callbacks.onCreateLoader(id, args);
            loaders.put(id, loader);
            return loader.getPlatformLoader();
        }

        @Override
        public void onLoadFinished(android.content.Loader<D> loader, D data) {
            callbacks.onLoadFinished(wrap(loader), data);
        }

        @Override
        public void onLoaderReset(android.content.Loader<D> loader) {
            callbacks.onLoaderReset(wrap(loader));
        }
    }
}
