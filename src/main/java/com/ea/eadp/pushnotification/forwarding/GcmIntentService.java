package com.ea.eadp.pushnotification.forwarding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ea.eadp.http.services.AndroidHttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * IntentService for receiving GCM push notifications.
 * <p/>
 * If the application is in the foreground, the notification intent is sent as a broadcast directly.
 * Otherwise a status bar notification is posted whose click broadcasts the same intent.
 * <p/>
 * This service also sends a "NOTIFICATION_RECEIVED" tracking event when a pushId is present
 * and received events are enabled.
 * <p/>
 * You can tell if you are in foreground by using the inForeground variable from PushLifecycleCallbacks.
 *
 * @see com.ea.eadp.pushnotification.forwarding.GcmBroadcastReceiver
 * @see IntentService
 * @see com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks
 * @see android.support.v4.content.WakefulBroadcastReceiver
 * @see com.google.android.gms.gcm.GoogleCloudMessaging
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class GcmIntentService extends IntentService {
    private static final String LOG_TAG = "GcmIntentService";

    private IPushService pushManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Method handling the incoming Intents from the OS, and calling the appropriate type of handler.
     *
     * Error/Deleted Messages will be logged, Data (most common) will be Sent on to the Display Message method.
     * @param intent Broadcast intent containing the application information
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        String messageType = gcm.getMessageType(intent);

        // Calling isEmpty forces the Bundle to unparcel. Intents with no extras are skipped, but
        // the wake lock below is still released.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Any message types
             * not handled here are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(LOG_TAG, "Error received: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(LOG_TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                onHandleMessage(intent);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Handles a GCM data message: posts the notification if requested and reports it as received.
     */
    protected void onHandleMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i(LOG_TAG, "Message received: " + extras.toString());

        if (displayNotification(extras)) {
            // Create the post notification broadcast intent and let receiving app do something with it
            postNotification(getApplicationContext(), extras);
        }

        // The flag defaults to all enabled when the payload carries no ensEvents value.
        int ensEventsFlag = EnsEventFlags.ALL_ENABLED;
        String ensEventsFlagStr = extras.getString(PushIntentExtraKeys.ENS_EVENTS);
        if (ensEventsFlagStr != null) {
            try {
                ensEventsFlag = Integer.parseInt(ensEventsFlagStr);
            } catch (NumberFormatException e) {
                Log.w(LOG_TAG, "ensEvents flag found but not parseable as integer");
            }
        }

        /**
         *  Attempt to Report "NOTIFICATION_RECEIVED" Notification to backend for tracking/stats
         */
        if (extras.containsKey(PushIntentExtraKeys.PUSH_ID)
                && (ensEventsFlag >= EnsEventFlags.RECEIVED_ENABLED
                    || ensEventsFlag < EnsEventFlags.ALL_DISABLED)) {
            // The push service is created lazily once and then reused for later intents handled by
            // this service instance.
            if (pushManager == null) {
                pushManager = new AndroidPushService(getApplicationContext(), new AndroidHttpService());
            }

            pushManager.sendTrackingEvent(extras.getString(PushIntentExtraKeys.PUSH_ID),
                                          extras.getString(PushIntentExtraKeys.PN_TYPE),
                                          "NOTIFICATION_RECEIVED");
        }
    }

    /**
     * If you need to do special handling for parsing the Intent Bundle (Push payload), before posting to broadcast,
     * return false, and create and post a custom notification to Android Notification Manager which will be registered
     * to take action on click.
     *
     * @param msgData Bundle (extras) sent along in the GCM Intent from Google Cloud Messaging
     * @return whether or not to post the notification (default true)
     */
    protected boolean displayNotification(Bundle msgData) {
        return true;
    }

    @SuppressLint("InlinedApi")
    private void postNotification(Context context, Bundle msgData) {
        Intent postNotificationIntent = new Intent(
                "com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST"
        );
        postNotificationIntent.setPackage(context.getPackageName());
        // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12, so it is added only there; it
        // lets the broadcast reach the app even when it is in the stopped state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            postNotificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        postNotificationIntent.putExtras(msgData);

        // In the foreground the payload is broadcast at once and no status bar notification is
        // posted.
        if (isInForeground()) {
            sendBroadcast(postNotificationIntent);
        } else {
            // Use the hash code of the push id as the request code
            String requestCodeString = msgData.getString(PushIntentExtraKeys.PUSH_ID);
            // Messages with the same pushId share a request code, so FLAG_UPDATE_CURRENT replaces
            // the earlier pending intent's extras instead of creating a second one. Without a
            // pushId every such message shares code 0.
            int requestCode = requestCodeString != null
                    ? requestCodeString.hashCode()
                    : 0;

            PendingIntent intent = PendingIntent.getBroadcast(
                                        context,
                                        requestCode,
                                        postNotificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                    );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(intent);
            customizeNotification(builder, msgData);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Collapse key for grouping notifications.
            String ckey = msgData.getString(PushIntentExtraKeys.COLLAPSE_KEY);
            // With a collapse key, notifications sharing that tag and id 0 replace each other;
            // "do_not_collapse", in any case, falls back to the request code as the id.
            if (ckey != null && !ckey.equalsIgnoreCase("do_not_collapse")) {
                notificationManager.notify(ckey, 0, builder.build());
            } else {
                notificationManager.notify(requestCode, builder.build());
            }
        }
    }

    /**
     * Default is whether application is in "foreground", resumed as defined by PushLifecycleCallbacks.
     * You can override this method to use any algorithm you see fit for determining if App is in foreground.
     * @return true if app is resumed
     * @see com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks#inForeground
     */
    protected boolean isInForeground() {
        return PushLifecycleCallbacks.inForeground;
    }

    protected void customizeNotification(NotificationCompat.Builder builder, Bundle msgData) {
        String msg = msgData.getString(PushIntentExtraKeys.ALERT);
        Resources resources = getApplicationContext().getResources();
        String packageName = getApplicationContext().getPackageName();
        String title = getApplicationContext().getResources().getString(
           resources.getIdentifier("app_name", "string", packageName)
        );


        /**
         * Sets the status bar icon from the application's pn_icon drawable.
         */
        try {
            // getIdentifier returns 0 when pn_icon is absent; the failure is only logged, and the
            // message in the log notes the notification is not displayed without an icon.
            builder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "PN NOT DISPLAYED: Unable to set application icon due to exception: " + ex.toString());
        }



        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(msg);

        int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        // Vibration is added only if the app holds the VIBRATE permission.
        if (getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) ==
            PackageManager.PERMISSION_GRANTED) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        /**
         * Customize your notifications here.
         */
        builder.setContentTitle(title)
               .setStyle(style)
               .setContentText(msg)
               .setAutoCancel(true)
               .setDefaults(defaults);
    }

    public interface PushIntentExtraKeys{
        String PUSH_ID = "pushId";
        String PN_TYPE = "pnType";
        String ENS_EVENTS = "ensEvents";
        String ALERT = "alert";
        String COLLAPSE_KEY = "collapse_key";
        String DEEP_LINK_URL = "deepLinkUrl";
    }

    /**
     * Values are compared numerically: higher values enable more events, with 3 enabling both
     * click and receipt.
     */
    public interface EnsEventFlags {
        int ALL_DISABLED = 0;
        int CLICK_ENABLED = 1;
        int RECEIVED_ENABLED = 2;
        int ALL_ENABLED = 3;
    }
}
