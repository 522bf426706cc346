/*
 * A process-wide singleton that keeps the Application it was attached to and the activity that
 * most recently started. getInstance lazily builds the one private implementation under the class
 * lock and returns that same object on every call. The application must both register the object
 * as its lifecycle callbacks and call attach; only then do getContext and getCurrentActivity
 * return non-null values. onActivityStarted is the only callback that changes state, so a stopped
 * or destroyed activity stays reported until another one starts.
 */
package com.drarodex.lastestrecorder.free.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public abstract class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Static so every caller of getInstance shares one tracker and its recorded activity.
     */
    private static ActivityTrackerImpl instance;

    public abstract void attach(Application application);

    public abstract Context getContext();

    public abstract Activity getCurrentActivity();

    /**
     * Synchronized so two threads calling it at the same moment cannot each create their own
     * instance.
     */
    public static synchronized ActivityTracker getInstance() {

        if (instance == null) {
            instance = new ActivityTrackerImpl();
        }


        return instance;
    }

    private static class ActivityTrackerImpl extends ActivityTracker {

        Application application;
        Activity currentActivity;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // do nothing
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The last start wins: if A starts and then B starts, B is reported even while A is
            // still alive.
            this.currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // do nothing
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // do nothing

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // do nothing
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // do nothing
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // do nothing
        }

        @Override
        public void attach(Application application) {
            this.application = application;
        }

        @Override
        public Context getContext() {
            // Null until attach has been called.
            return application;
        }

        @Override
        public Activity getCurrentActivity() {
            return currentActivity;
        }
    }
}
