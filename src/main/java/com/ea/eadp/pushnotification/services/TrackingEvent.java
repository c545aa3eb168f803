package com.ea.eadp.pushnotification.services;

import lombok.AllArgsConstructor;

/**
 * A push event for the push server, sent as JSON.
 */
@AllArgsConstructor
public class TrackingEvent {
    /**
     * Field order is the JSON key order, which the tests compare as one whole string.
     */
    private final String pushId;
    private final String pnType;
    private final String state;
    private final String deviceId;
}
