// Stand-in for Google Play services' ResultCallback (Play services is not served by any registry
// here and its services are unreachable).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
