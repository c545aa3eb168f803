/*
 * Contract of the tracking component that receives stored push events through logEvent, plus calls
 * for session data, attributes and an enable flag.
 */
package com.ea.nimble.tracking;

import java.util.Map;

public interface ITracking {

    public void logEvent(final String type, final Map<String, String> eventData);

    void addCustomSessionData(String key, String value);

    void setTrackingAttribute(String key, String value);

    void clearCustomSessionData();

    void removeCustomSessionData(String key);

    boolean getEnable();

    void setEnable(boolean enable);
}
