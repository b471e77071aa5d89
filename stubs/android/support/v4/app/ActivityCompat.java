// Stand-in for the Android support library (android.support.v4.app.ActivityCompat), which no
// registry here serves. It hands on to the platform's Activity.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityCompat {

    public static void startActivity(Activity activity, Intent intent, Bundle options) {
        activity.startActivity(intent, options);
    }
}
