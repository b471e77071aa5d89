// Stand-in for Google Play services ads' InterstitialAd (Play services is not served by any
// registry here and the ad service is unreachable). Nothing is requested or shown: every load is
// reported to the listener as failed, on the main looper, and the ad is never loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped here; the real ad needs it set before loadAd is called.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
