/*
 * Stand-in for Google Analytics v2's EasyTracker, which no package registry serves. It is an
 * analytics service, so this only lets the app's calls run: it records and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Both lifecycle hooks ignore the activity they are given, whereas the library uses it to start
 * and stop tracking that activity.
 */
public class EasyTracker {
    static EasyTracker instance = new EasyTracker();
    public static EasyTracker getInstance() {
        return instance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
