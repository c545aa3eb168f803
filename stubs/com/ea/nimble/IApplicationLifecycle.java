// Stand-in for the Nimble SDK's IApplicationLifecycle: activity callbacks of the application.
package com.ea.nimble;

import android.app.Application;

public interface IApplicationLifecycle {
    interface ActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
    }

    void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks);

    void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks);
}
