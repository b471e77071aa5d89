package com.cyvalor.screencaller;

import android.app.Application;

import com.cyvalor.screencaller.helpers.PrefHelper;

/**
 * Gives PrefHelper the application context before any screen, service or receiver runs.
 */
public class ScreenCallerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Done here because Application.onCreate runs before any other component is created.
        PrefHelper.init(this);
    }
}
