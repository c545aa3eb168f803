/*
 * Builds this component's push service once the environment has a product id, a sell id and the
 * "ens.url" server address. That happens either right away in restore or after the
 * startup-finished broadcast. The start methods fill a config and pass it to the push service
 * through a wrapping listener. That listener records the registration and disabled state in fields
 * and saves a registration event to shared preferences, keyed by the callback message. Stored
 * events are sent to the tracking component on restore, on each activity resume, and after a
 * registration while the main application runs; each send removes what it read.
 */
package com.ea.nimble.pushtng;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.eadp.http.services.AndroidHttpService;
import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.eadp.pushnotification.services.AndroidPushService;
import com.ea.eadp.pushnotification.services.IPushService;
import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.IApplicationLifecycle;
import com.ea.nimble.ISynergyEnvironment;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.Utility;
import com.ea.nimble.tracking.ITracking;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PushNotificationImpl extends Component implements IPushNotification, LogSource, IApplicationLifecycle.ActivityLifecycleCallbacks {
    /**
     * Holds the disabled reason from the last registration callback, or null when that
     * registration was not disabled; getDisableStatus returns it.
     */
    private String disableCheck;
    /**
     * True only when the last registration callback reported HTTP 200; a connection error sets it
     * back to false.
     */
    private boolean statusCheck;
    /**
     * Stays null until onComponentSetupCompleted reads the manifest configuration; both start
     * methods check it and report error code 0 to the listener while it is null.
     */
    private IPushService pushService;

    @Override
    public void restore() {
        // Send any tracking requests still pending from earlier launches
        sendPendingTrackingRequests();
        ISynergyEnvironment synergyEnvironment = SynergyEnvironment.getComponent();
        // Checks the same three values that onComponentSetupCompleted needs; if any is missing,
        // setup waits for the startup broadcast instead.
        if (synergyEnvironment.getProductId() != null && synergyEnvironment.getSellId() != null && synergyEnvironment.getServerUrlWithKey("ens.url") != null) {
            onComponentSetupCompleted();
        } else {
            Utility.registerReceiver("nimble.environment.notification.startup_requests_finished", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Setup runs only when the broadcast's "result" extra equals "1"; any other
                    // result leaves pushService null.
                    if (intent.getExtras().getString("result").equals("1")) {
                        onComponentSetupCompleted();

                    }
                }
            });
        }
        // This lets onActivityResumed send stored tracking events each time an activity comes to
        // the foreground; cleanup removes the registration.
        ApplicationLifecycle.getComponent().registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void cleanup() {
        ApplicationLifecycle.getComponent().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        sendPendingTrackingRequests();
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Reads the values again because this can run from the broadcast, after the check in restore
     * failed.
     */
    private void onComponentSetupCompleted() {
        ISynergyEnvironment synergyEnvironment = SynergyEnvironment.getComponent();
        String pushNotificationServerUrl = synergyEnvironment.getServerUrlWithKey("ens.url");
        String gameId = synergyEnvironment.getProductId();
        String appId = synergyEnvironment.getSellId();

        if (pushNotificationServerUrl == null || gameId == null || appId == null) {
            Log.Helper.LOGW(this, "Synergy environment startup requests finished, but data is not available");
            return;
        }

        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        HttpService httpService = new AndroidHttpService();
        DeviceIdService deviceIdService = new NimbleDeviceIdService();

        try {
            // GET_META_DATA is needed for ai.metaData to be filled in; without it the bundle would
            // be null and setup would only log a warning.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if (bundle != null) {
                // The manifest meta-data holds resource ids, not the strings themselves; a missing
                // key gives 0, which getString rejects with the NotFoundException caught below.
                String gcmSenderId = context.getResources().getString(bundle.getInt("com.ea.nimble.pushtng.gcm.sender.id"));
                String apiKey = context.getResources().getString(bundle.getInt("com.ea.nimble.pushtng.auth.api.key"));
                String apiSecret = context.getResources().getString(bundle.getInt("com.ea.nimble.pushtng.auth.api.secret"));
                pushService = new AndroidPushService(GoogleCloudMessaging.getInstance(context), httpService, deviceIdService, context, null, gcmSenderId, pushNotificationServerUrl, gameId, appId, apiKey, apiSecret, 0);
                // Sent only after pushService is assigned, so receivers of this broadcast can
                // start push without getting the not-initialized error.
                Utility.sendBroadcast("nimble.pushtng.componentSetupComplete");
            } else {
                Log.Helper.LOGW(this, "Configuration data not loaded. Push component not initialized.");
            }
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            Log.Helper.LOGW(this, "Configuration data not loaded. Push component not initialized.");
        }
    }

    @Override
    public void startWithDefaults(final String userAlias, Date dateOfBirth, final IPushListener listener){
        if (pushService == null) {
            Log.Helper.LOGW(this, "Nimble Component has not yet been initialized.");
            if(listener != null) {
                listener.onConnectionError(0, "Nimble Component has not yet been initialized.");
            }
            return;
        }

        final PushNotificationConfig config = new PushNotificationConfig();
        config.setUserAlias(userAlias);
        // Only year and month are sent; for example, 15 March 1990 formats as "1990-03".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        // A null dateOfBirth is sent as no date.
        String date = dateOfBirth == null ? null : sdf.format(dateOfBirth);
        config.setDateOfBirth(date);

        startWithConfig(config, listener);
    }

    @Override
    public void startAsDisabled(String userAlias, Date dateOfBirth, String disabledReason, final IPushListener listener) {
        if (pushService == null) {
            if(listener != null) {
                listener.onConnectionError(0, "Nimble Component has not yet been initialized.");
            }
            return;
        }

        final PushNotificationConfig config = new PushNotificationConfig();
        config.setUserAlias(userAlias);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        String date = dateOfBirth == null ? null : sdf.format(dateOfBirth);
        config.setDateOfBirth(date);

        // set disabled flag and reason in config
        config.setDisabled(true);
        config.setDisabledReason(disabledReason);

        startWithConfig(config, listener);
    }

    private void startWithConfig(final PushNotificationConfig config, final IPushListener listener) {
        final Context context = ApplicationEnvironment.getComponent().getApplicationContext();

        // Every push result first updates this component's state here and is then forwarded to the
        // caller's listener, if one was given.
        IPushListener wrappingListener = new IPushListener() {
            @Override
            public void onTrackingSuccess(int status, String message) {
                if (listener != null) {
                    listener.onTrackingSuccess(status, message);
                }
            }

            @Override
            public void onRegistrationSuccess(int status, String message) {
                Log.Helper.LOGD(this, "onRegistrationSuccess: " + message);

                // Process the register event and store it to SharedPreferences
                Map<String, String> eventData = new HashMap<String, String>();
                eventData.put("NIMBLESTANDARD::KEY_PN_DATE_OF_BIRTH", config.getDateOfBirth());
                eventData.put("NIMBLESTANDARD::KEY_PN_DISABLED_FLAG", config.isDisabled() ? "true" : "false");
                eventData.put("trackingType", "NIMBLESTANDARD::PN_DEVICE_REGISTERED");
                // An enabled registration resets this to null, so only the latest registration
                // decides the disabled status.
                disableCheck = config.isDisabled() ? config.getDisabledReason() : null;
                // A success callback with any status other than 200 still leaves statusCheck
                // false.
                statusCheck = (status == HttpURLConnection.HTTP_OK);

                // The message is the storage key, so a later registration with the same message
                // overwrites the earlier stored event.
                PushNotificationImpl.persistTrackingData(context, eventData, message);

                // When the main application is not running, the event stays stored until the next
                // restore or activity resume sends it.
                if (ApplicationEnvironment.isMainApplicationRunning()) {
                    sendPendingTrackingRequests();
                }

                if (listener != null) {
                    listener.onRegistrationSuccess(status, message);
                }
            }

            @Override
            public void onGetInAppSuccess(int status, String message) {
                if (listener != null) {
                    listener.onGetInAppSuccess(status, message);
                }
            }

            @Override
            public void onConnectionError(int eventCode, String message) {
                Log.Helper.LOGW(this, "onConnectionError: " + message);
                if (listener != null) {
                    listener.onConnectionError(eventCode, message);
                }
                statusCheck = false;
            }
        };
        // Each start replaces the service's listener with a new wrapper that is bound to this
        // call's config.
        pushService.setPushListener(wrappingListener);
        pushService.startWithConfig(config, null);
    }


    @Override
    public boolean getRegistrationStatus() {
        return statusCheck;
    }

    @Override
    public String getDisableStatus() {
        return disableCheck;
    }

    @Override
    public String getComponentId() {
        return "com.ea.nimble.pushtng";
    }

    @Override
    public String getLogSourceTitle() {
        return "PushTNG";
    }

    @Override
    public void sendPendingTrackingRequests() {
        // With no tracking component registered nothing is read or removed, so stored events wait
        // for a later call.
        Component component = Base.getComponent("com.ea.nimble.tracking");
        if (component != null) {
            Context context = ApplicationEnvironment.getComponent().getApplicationContext();
            ITracking tracking = (ITracking) component;
            Gson gson = new Gson();
            SharedPreferences tracker = context.getSharedPreferences("PushTNGTracking", Context.MODE_PRIVATE);
            Set<String> keys = tracker.getAll().keySet();
            for (String key : keys) {
                String jsonString;
                if ((jsonString = tracker.getString(key, null)) != null) {
                    // Gson reads into a raw HashMap; persistTrackingData stores string values,
                    // which is why it is used as a string-to-string map.
                    Map<String, String> eventData = gson.fromJson(jsonString, HashMap.class);
                    if (eventData != null && !eventData.isEmpty()) {
                        // The type is taken out of the map to become the event type, so it is not
                        // also sent as a data field.
                        String eventType = eventData.remove("trackingType");
                        // add eaDeviceId to all tracking events
                        String id = SynergyEnvironment.getComponent().getEADeviceId();
                        eventData.put("NIMBLESTANDARD::KEY_PN_DEVICE_ID", id);
                        tracking.logEvent(eventType, eventData);
                    }
                }
            }
            // Removes every entry read above, including skipped ones; any added while the loop ran
            // stay for the next call.
            SharedPreferences.Editor editor = tracker.edit();
            for (String key : keys) {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    /**
     * Saves eventData as one JSON string under registrationId, in the same preferences file that
     * sendPendingTrackingRequests reads; commit writes it synchronously.
     */
    public static void persistTrackingData(Context context, Map<String, String> eventData, String registrationId) {
        SharedPreferences tracker = context.getApplicationContext().getSharedPreferences("PushTNGTracking", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tracker.edit();
        Gson gson = new Gson();
        editor.putString(registrationId, gson.toJson(eventData));
        editor.commit();
    }
}
