// Stand-in for the old Facebook Android SDK's FacebookError (no registry here serves an SDK that
// runs without the unserved support library, and Facebook is unreachable).
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
