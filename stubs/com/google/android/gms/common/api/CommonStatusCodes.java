// Stand-in for Google Play services' CommonStatusCodes (Play services is not served by any
// registry here and its services are unreachable). The codes the stand-ins report.
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    /** The request could not reach the server or read its answer. */
    public static final int NETWORK_ERROR = 7;
    /** The server's answer was not the JSON expected. */
    public static final int INTERNAL_ERROR = 8;
}
