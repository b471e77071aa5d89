// Stand-in for the Android support library (android.support.v4.content.Loader), which no registry
// here serves. It wraps a platform android.content.Loader, which does the loading.
package android.support.v4.content;

public class Loader<D> {
    private final android.content.Loader<D> platformLoader;

    public Loader(android.content.Loader<D> platformLoader) {
        this.platformLoader = platformLoader;
    }

    /** The platform loader that this one stands for; the stand-in LoaderManager hands it on. */
    public android.content.Loader<D> getPlatformLoader() {
        return platformLoader;
    }
}
