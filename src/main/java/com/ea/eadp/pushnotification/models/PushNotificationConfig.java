package com.ea.eadp.pushnotification.models;

import java.util.TimeZone;

import lombok.Data;

/**
 * What a device registers with the push server, sent as JSON.
 */
@Data
public class PushNotificationConfig {
    private String userAlias;
    private String dateOfBirth;
    private boolean disabled;
    private String disabledReason;
    private String registrationIdentifier;
    private String deviceIdentifier;
    private String appId;
    /**
     * Taken when the config is created and sent as the zone's ID, e.g. "UTC".
     */
    private TimeZone timeZone = TimeZone.getDefault();
}
