// Stand-in for the Nimble SDK's tracking component: the analytics server is not rebuilt, so each
// event is written to the log with the session data and attributes it would carry.
package com.ea.nimble.tracking;

import com.ea.nimble.Component;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;

import java.util.HashMap;
import java.util.Map;

public class Tracking extends Component implements ITracking, LogSource {
    public static final String COMPONENT_ID = "com.ea.nimble.tracking";
    private final Map<String, String> customSessionData = new HashMap<String, String>();
    private final Map<String, String> attributes = new HashMap<String, String>();
    private boolean enable = true;

    @Override
    public synchronized void logEvent(String type, Map<String, String> eventData) {
        if (enable) {
            Log.Helper.LOGD(this, type + " " + eventData + " session " + customSessionData + " attributes " + attributes);
        }
    }

    @Override
    public synchronized void addCustomSessionData(String key, String value) {
        customSessionData.put(key, value);
    }

    @Override
    public synchronized void setTrackingAttribute(String key, String value) {
        attributes.put(key, value);
    }

    @Override
    public synchronized void clearCustomSessionData() {
        customSessionData.clear();
    }

    @Override
    public synchronized void removeCustomSessionData(String key) {
        customSessionData.remove(key);
    }

    @Override
    public synchronized boolean getEnable() {
        return enable;
    }

    @Override
    public synchronized void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    public String getLogSourceTitle() {
        return "Tracking";
    }
}
