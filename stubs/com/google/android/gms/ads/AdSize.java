// Stand-in for Google Play services ads' AdSize (Play services is not served by any registry here
// and the ad service is unreachable). Only the banner size the project's screens ask for.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
