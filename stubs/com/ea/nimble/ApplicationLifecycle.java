// Stand-in for the Nimble SDK's ApplicationLifecycle: hands the callbacks to the application.
package com.ea.nimble;

import android.app.Application;

public class ApplicationLifecycle extends Component implements IApplicationLifecycle {
    public static final String COMPONENT_ID = "com.ea.nimble.applicationlifecycle";
    private final Application application;

    ApplicationLifecycle(Application application) {
        this.application = application;
    }

    public static IApplicationLifecycle getComponent() {
        return (IApplicationLifecycle) Base.getComponent(COMPONENT_ID);
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        application.unregisterActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }
}
