// Stand-in for Google Play services ads' AdView (Play services is not served by any registry here
// and the ad service is unreachable). An empty frame: it takes no room, shows nothing and sends
// no request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "ad stand-in: no banner is requested");
    }
}
