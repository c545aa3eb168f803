// Stand-in for the Nimble SDK's ISynergyEnvironment: the values that Synergy's server sends at
// startup.
package com.ea.nimble;

public interface ISynergyEnvironment {
    String getProductId();

    String getSellId();

    String getEADeviceId();

    String getServerUrlWithKey(String key);
}
