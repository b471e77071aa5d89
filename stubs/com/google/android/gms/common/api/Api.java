// Stand-in for Google Play services' Api (Play services is not served by any registry here and its
// services are unreachable): an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {

    /** Runs on the client's worker thread while it connects, before onConnected is called. */
    protected void onConnecting(GoogleApiClient client) {
    }
}
