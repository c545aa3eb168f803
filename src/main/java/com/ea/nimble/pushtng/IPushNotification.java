/*
 * The game-facing push component: it starts enabled or as disabled with a reason, reports
 * registration and disable state, and sends pending tracking requests.
 */
package com.ea.nimble.pushtng;

import com.ea.eadp.pushnotification.listeners.IPushListener;

import java.util.Date;

/**
 * The push component that the game calls.
 */
public interface IPushNotification {
    void startWithDefaults(String userAlias, Date dateOfBirth, IPushListener listener);

    void startAsDisabled(String userAlias, Date dateOfBirth, String disabledReason, IPushListener listener);

    boolean getRegistrationStatus();

    String getDisableStatus();

    void sendPendingTrackingRequests();
}
