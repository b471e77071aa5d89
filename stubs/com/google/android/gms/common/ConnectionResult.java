// Stand-in for Google Play services' ConnectionResult (Play services is not served by any registry
// here and Google sign-in is unreachable). The sign-in stand-in never fails to connect, so none is
// made; it holds what the callers' onConnectionFailed uses.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    private ConnectionResult() {
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for a stand-in connection");
    }
}
