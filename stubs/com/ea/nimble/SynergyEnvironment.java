// Stand-in for the Nimble SDK's SynergyEnvironment. Synergy's server is not rebuilt: the values
// its startup requests would bring are handed to finishStartup, which then announces them as the
// SDK does.
package com.ea.nimble;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SynergyEnvironment extends Component implements ISynergyEnvironment {
    public static final String COMPONENT_ID = "com.ea.nimble.synergyenvironment";
    public static final String NOTIFICATION_STARTUP_REQUESTS_FINISHED = "nimble.environment.notification.startup_requests_finished";
    private String productId;
    private String sellId;
    private String eaDeviceId;
    private Map<String, String> serverUrls = new HashMap<String, String>();

    public static ISynergyEnvironment getComponent() {
        return (ISynergyEnvironment) Base.getComponent(COMPONENT_ID);
    }

    public static void finishStartup(String productId, String sellId, String eaDeviceId, Map<String, String> serverUrls) {
        SynergyEnvironment environment = (SynergyEnvironment) getComponent();
        environment.productId = productId;
        environment.sellId = sellId;
        environment.eaDeviceId = eaDeviceId;
        environment.serverUrls = new HashMap<String, String>(serverUrls);
        Utility.sendBroadcast(NOTIFICATION_STARTUP_REQUESTS_FINISHED, Collections.singletonMap("result", "1"));
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getSellId() {
        return sellId;
    }

    @Override
    public String getEADeviceId() {
        return eaDeviceId;
    }

    @Override
    public String getServerUrlWithKey(String key) {
        return serverUrls.get(key);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }
}
