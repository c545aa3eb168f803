// Stand-in for the Nimble SDK's Base: the components of the running app, by id. setup registers
// the SDK's own components for the application.
package com.ea.nimble;

import android.app.Application;

import com.ea.nimble.tracking.Tracking;

import java.util.HashMap;
import java.util.Map;

public class Base {
    private static final Map<String, Component> components = new HashMap<String, Component>();

    public static synchronized void setup(Application application) {
        components.clear();
        registerComponent(new ApplicationEnvironment(application));
        registerComponent(new ApplicationLifecycle(application));
        registerComponent(new SynergyEnvironment());
        registerComponent(new Tracking());
    }

    public static synchronized void registerComponent(Component component) {
        components.put(component.getComponentId(), component);
    }

    public static synchronized void unregisterComponent(String componentId) {
        components.remove(componentId);
    }

    public static synchronized Component getComponent(String componentId) {
        return components.get(componentId);
    }
}
