// Stand-in for the Flurry analytics SDK's FlurryAgent (not served by any registry here, and the
// analytics service is unreachable). It sends nothing: sessions and events are only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started: " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended: " + context.getClass().getName());
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event: " + eventId);
    }
}
