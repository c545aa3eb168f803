package com.ea.eadp.pushnotification.forwarding;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Intent Forwarder for GCM messages. Hands off processing
 * to the IntentService (startWakefulService), and sets the result
 * code to Activity.RESULT_OK.
 * <p/>
 * @see android.support.v4.content.WakefulBroadcastReceiver
 * @see android.app.Activity
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * @see WakefulBroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The component is built from this app's own package, so the message always goes to a
        // service inside this application, whatever component the incoming intent named.
        ComponentName comp = new ComponentName(context.getPackageName(), getIntentServiceName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));

        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Override to forward to a subclass of GcmIntentService; the name must be a service declared
     * in this package.
     */
    protected String getIntentServiceName() {
        return GcmIntentService.class.getName();
    }
}
