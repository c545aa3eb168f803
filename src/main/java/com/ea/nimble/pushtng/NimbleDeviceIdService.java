package com.ea.nimble.pushtng;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.nimble.SynergyEnvironment;

/**
 * The EA device id that Synergy gave this device.
 */
public class NimbleDeviceIdService implements DeviceIdService {
    @Override
    public String getDeviceId() {
        // Asked on each call, so it returns whatever id Synergy holds at that time.
        return SynergyEnvironment.getComponent().getEADeviceId();
    }
}
