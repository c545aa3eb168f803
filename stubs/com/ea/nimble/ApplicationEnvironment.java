// Stand-in for the Nimble SDK's ApplicationEnvironment: the application that set the SDK up.
package com.ea.nimble;

import android.content.Context;

public class ApplicationEnvironment extends Component {
    public static final String COMPONENT_ID = "com.ea.nimble.applicationenvironment";
    private final Context applicationContext;

    ApplicationEnvironment(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static ApplicationEnvironment getComponent() {
        return (ApplicationEnvironment) Base.getComponent(COMPONENT_ID);
    }

    /**
     * True once the main application has set the SDK up; a process started only for a receiver or
     * a service has not.
     */
    public static boolean isMainApplicationRunning() {
        return getComponent() != null;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }
}
