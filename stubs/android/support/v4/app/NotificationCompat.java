// Stand-in for the Android support library (android.support.v4.app.NotificationCompat), which no
// registry here serves. Its Builder is the platform's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    /**
     * Unlike the support Builder, setters here return Notification.Builder.
     */
    public static class Builder extends Notification.Builder {

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            super(context);
        }
    }
}
