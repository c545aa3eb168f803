package com.ea.eadp.pushnotification.forwarding;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ea.eadp.http.services.AndroidHttpService;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import roboguice.RoboGuice;

/**
 * Broadcast receiver for Push Notifications.
 * <p/>
 * On receiving the broadcast, a "NOTIFICATION_OPENED" tracking event is sent when a pushId is present
 * and click events are enabled.
 *<p/>
 * Default Action Intent: android.intent.action.VIEW - open URL, otherwise launch activity to receive payload.
 *<p/>
 * Intent Launcher Flags:
 *  deep link URL --> Intent.FLAG_ACTIVITY_NEW_TASK
 *  target activity --> Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class PushBroadcastForwarder extends BroadcastReceiver {
    private final String LOG_TAG = "PushBroadcastForwarder";
    private IPushService pushManager;
    /**
     * Reports the click, then launches the deep link URL or the target activity.
     *
     * @param context Intent context
     * @param intent Intent to forward, currently handling click intents from Android Notification Center
     * @see android.content.BroadcastReceiver#onReceive(Context, android.content.Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        int ensEventsFlag = GcmIntentService.EnsEventFlags.ALL_ENABLED;
        String ensEventsFlagStr = extras.getString(GcmIntentService.PushIntentExtraKeys.ENS_EVENTS);
        if (ensEventsFlagStr != null) {
            try {
                ensEventsFlag = Integer.parseInt(ensEventsFlagStr);
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "ensEvents flag found but not parseable as integer");
            }
        }

        /**
         *  Attempt to Report "NOTIFICATION_OPENED" Notification to backend for tracking/stats
         */
        if (extras.containsKey(GcmIntentService.PushIntentExtraKeys.PUSH_ID)
                && (ensEventsFlag >= GcmIntentService.EnsEventFlags.ALL_ENABLED
                    || ensEventsFlag == GcmIntentService.EnsEventFlags.CLICK_ENABLED
                    || ensEventsFlag < GcmIntentService.EnsEventFlags.ALL_DISABLED)) {
            // Created on first use only; a new receiver instance per broadcast creates it again.
            if (pushManager == null) {
                pushManager = new AndroidPushService(context.getApplicationContext(), new AndroidHttpService());
            }
            pushManager.sendTrackingEvent(extras.getString(GcmIntentService.PushIntentExtraKeys.PUSH_ID),
                                          extras.getString(GcmIntentService.PushIntentExtraKeys.PN_TYPE),
                                          "NOTIFICATION_OPENED");
        }

        /**
         * After we capture the click event and inform backend, launch the notification target
         */
        handleNewPushNotification(context, extras);
    }

    protected void handleNewPushNotification(Context context, Bundle pushData) {
        // If deepLinkUrl exists, treat it as a viewable intent URL
        String targetUrl = pushData.getString(GcmIntentService.PushIntentExtraKeys.DEEP_LINK_URL);
        // A deepLinkUrl takes precedence over the target activity; the full payload is passed on
        // in both cases.
        if (targetUrl != null) {
            Intent targetActivityIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            targetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetActivityIntent.putExtras(pushData);
            try {
                context.startActivity(targetActivityIntent);
            } catch (Exception ex) {
                Log.e(LOG_TAG, String.format("Could not launch target URL: %s, exception: %s", targetUrl, ex.toString()));
            }
        } else {
            String targetActivityClazzName = getPushTargetActivity(context);
            try {
                Class targetActivityClazz = Class.forName(targetActivityClazzName);
                Intent targetActivityIntent =
                        new Intent(context, targetActivityClazz);
                targetActivityIntent.putExtras(pushData);
                targetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                              | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Only ClassNotFoundException is caught here, so a failure in startActivity
                // propagates out of the receiver.
                context.startActivity(targetActivityIntent);

            } catch (ClassNotFoundException ex) {
                Log.e(LOG_TAG, String.format("Could not launch target activity: %s, exception: %s", targetActivityClazzName, ex.toString()));
            }
        }
    }
    /**
     * Returns the class name of the activity to launch for a notification.
     * <p>
     * Looks up the name bound as "notification.activity.name" in the application injector,
     * falling back to the application's launcher activity.
     * @param context
     * @return Target activity class name
     */
    protected String getPushTargetActivity(Context context) {
        String implementationClass;
        try {
            Injector injector = RoboGuice.getInjector(context.getApplicationContext());
            // Any failure, including a missing binding, falls back to the launcher activity. If
            // the package has no launcher intent the fallback throws NullPointerException.
            implementationClass = injector.getInstance(
                    Key.get(String.class, Names.named("notification.activity.name")));
        } catch (Exception ex) {
            // Backup implementation, get launcher activity name for the application
            Context applicationContext = context.getApplicationContext();
            String packageName = applicationContext.getPackageName();
            PackageManager manager = applicationContext.getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage(packageName);
            ComponentName mainReceiver = intent.resolveActivity(applicationContext.getPackageManager());
            implementationClass = mainReceiver.getClassName();
        }

        return implementationClass;
    }
}
