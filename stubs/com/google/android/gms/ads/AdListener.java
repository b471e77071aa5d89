// Stand-in for Google Play services ads' AdListener (Play services is not served by any registry
// here and the ad service is unreachable). The app overrides what it needs; every callback is
// empty here.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
