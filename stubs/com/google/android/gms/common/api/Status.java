// Stand-in for Google Play services' Status (Play services is not served by any registry here and
// its services are unreachable): the outcome of a request, as a CommonStatusCodes value.
package com.google.android.gms.common.api;

public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
