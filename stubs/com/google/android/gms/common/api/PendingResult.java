// Stand-in for Google Play services' PendingResult (Play services is not served by any registry
// here and its services are unreachable): a result that is handed to the callback on the main
// looper once it is there.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    /**
     * Only the callback form here; the real PendingResult also has await and cancel.
     */
    public abstract void setResultCallback(ResultCallback<R> callback);
}
