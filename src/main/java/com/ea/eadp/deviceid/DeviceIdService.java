package com.ea.eadp.deviceid;

/**
 * Gives the id that the push server knows this device by.
 */
public interface DeviceIdService {
    /**
     * Sent as deviceIdentifier on registration and as deviceId in tracking events.
     */
    String getDeviceId();
}
