/*
 * Installs the shared activity tracker and attaches itself to it before any activity starts, then
 * sets the logging level and tag.
 */
package com.drarodex.lastestrecorder.free.app;

import android.app.Application;

import screenrecorder.log.Logger;

public class ScreencastApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        ActivityTracker.getInstance().attach(this);

        Logger.setLevel(6);
        Logger.setTag(ScreencastApp.class.getSimpleName());
    }
}
