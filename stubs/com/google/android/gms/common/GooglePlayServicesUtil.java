// Stand-in for Google Play services' availability check: the stand-in push service below is
// always present on this device.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /**
     * Always SUCCESS here, unlike Google's check of the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
