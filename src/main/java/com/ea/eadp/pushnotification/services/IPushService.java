/*
 * Contract for the push service: listener access, startup with a config and client token, device
 * registration, tracking events, in-app notification fetches, and lifecycle hooks that pause and
 * resume polling.
 */
package com.ea.eadp.pushnotification.services;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;

public interface IPushService {

    String NOTIFICATION_TYPE_RECEIVED = "NOTIFICATION_RECEIVED";
    String NOTIFICATION_TYPE_OPENED = "NOTIFICATION_OPENED";

    IPushListener getPushListener();

    void setPushListener(IPushListener pushListener);

    void startWithConfig(PushNotificationConfig config, String clientToken);

    void registerDevice(PushNotificationConfig config);

    void sendTrackingEvent(String pushId, String pnType, String state);

    void getInAppNotifications(String userAlias, String clientToken);

    void onRestart();

    void onStop();
}
