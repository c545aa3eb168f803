/*
 * Tracks foreground state as one static flag that any activity's resume sets and any pause clears;
 * every other lifecycle event is ignored.
 */
package com.ea.eadp.pushnotification.lifecycles;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps whether an activity of the app is resumed, so that pushes can be shown in the app.
 */
public class PushLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile, so a value that the callbacks write on the main thread is seen by other threads
     * that read it.
     */
    public static volatile boolean inForeground;

    @Override
    public void onActivityResumed(Activity activity) {
        inForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on pause, not on stop, so a paused but still visible activity already counts as
        // background.
        inForeground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
