// Stand-in for the old Facebook Android SDK's DialogError (no registry here serves an SDK that runs
// without the unserved support library, and Facebook is unreachable).
package com.facebook.android;

public class DialogError extends Exception {

    public DialogError(String message) {
        super(message);
    }
}
