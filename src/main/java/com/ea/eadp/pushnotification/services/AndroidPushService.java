/*
 * Registers an Android device for push notifications with a game's push server, optionally first
 * obtaining a GCM registration id, and also posts tracking events and polls for in-app
 * notifications. startWithConfig is the usual entry point. It starts a repeating timer that polls
 * in-app notifications, then either posts the config straight to the server or, on a worker
 * thread, tries GCM first and records the outcome on the config before posting. Each network call
 * runs on its own new thread and reports back only through the optional listener. Server URL, game
 * id, API credentials and device id are persisted to SharedPreferences after each registration
 * attempt, so the lighter constructor can reload them.
 */
package com.ea.eadp.pushnotification.services;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.eadp.http.models.HttpRequest;
import com.ea.eadp.http.models.HttpResponse;
import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

public final class AndroidPushService implements IPushService {

    private final String LOG_TAG = "PushManager";
    private final String SHARED_PREFS_FILENAME = "PushManagerConfigurationData";
    private final String DEVICE_ID_KEY = "deviceId";
    private final String PUSH_SERVER_URL_KEY = "pushNotificationServerUrl";
    private final String GAME_ID_KEY = "gameId";
    private final String API_KEY_KEY = "apiKey";
    private final String API_SECRET_KEY = "apiSecret";
    public static final String AUTHORIZATION = "Authorization";
    private Context context;
    private HttpService httpService;
    private DeviceIdService deviceIdService;
    private GoogleCloudMessaging googleCloudMessaging;
    private IPushListener pushListener;
    private String startClientToken;
    private PushNotificationConfig startConfig;
    private String senderId;
    private String pushNotificationServerUrl;
    private String gameId;
    private String appId;
    private String apiKey;
    private String apiSecret;
    /**
     * Polling period in milliseconds; zero disables in-app polling, and only the injected
     * constructor sets it.
     */
    private long inAppNotificationInterval;
    /**
     * Non-null once startWithConfig has scheduled polling; onStop cancels it but keeps the
     * reference, which is what lets onRestart schedule again.
     */
    private Timer inAppTimer;

    /**
     * Restores the server URL, game id and API credentials saved by saveConfigData, each null if
     * never saved. context must be assigned first because loadConfigData reads through it. GCM,
     * the device id service, sender id, app id and listener stay null and the interval stays 0, so
     * this instance never schedules a polling timer.
     */
    public AndroidPushService(Context context, HttpService httpService) {
        this.context = context;
        this.httpService = httpService;
        pushNotificationServerUrl = loadConfigData(PUSH_SERVER_URL_KEY);
        gameId = loadConfigData(GAME_ID_KEY);
        apiKey = loadConfigData(API_KEY_KEY);
        apiSecret = loadConfigData(API_SECRET_KEY);
    }

    /**
     * Guice builds this one from named bindings; the listener may be null.
     */
    @Inject
    public AndroidPushService(GoogleCloudMessaging googleCloudMessaging,
                              HttpService httpService,
                              DeviceIdService deviceIdService,
                              Context context,
                              @Nullable IPushListener pushListener,
                              @Named("gcm.sender.id") String senderId,
                              @Named("push.notification.server.url") String pushNotificationServerUrl,
                              @Named("game.id") String gameId,
                              @Named("app.id") String appId,
                              @Named("auth.api.key") String apiKey,
                              @Named("auth.api.secret") String apiSecret,
                              @Named("in.app.notification.interval") int newInAppNotificationInterval) {

        Log.i(LOG_TAG, "Instantiating new push mgr");
        this.googleCloudMessaging = googleCloudMessaging;
        this.httpService = httpService;
        this.deviceIdService = deviceIdService;
        this.context = context;
        this.pushListener = pushListener;
        this.senderId = senderId;
        this.pushNotificationServerUrl = pushNotificationServerUrl;
        this.gameId = gameId;
        this.appId = appId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        // Timer periods are in milliseconds, so the configured value is scaled by 1000, e.g. 30
        // becomes 30000; casting to long before the multiply keeps a value such as 3000000 from
        // overflowing int into a negative period.
        this.inAppNotificationInterval = (long) 1000 * newInAppNotificationInterval;
    }

    @Override
    public IPushListener getPushListener() {
        return pushListener;
    }

    @Override
    public void setPushListener(IPushListener pushListener) {
        this.pushListener = pushListener;
    }

    /**
     * Entry point for a session; a null config is reported to the listener with code 0 and nothing
     * else happens. Otherwise polling is (re)started first, independent of whether registration
     * later succeeds, and registration then continues through registerDevice, either directly or
     * after the GCM attempt on a worker thread.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void startWithConfig(final PushNotificationConfig config, final String clientToken) {

        // handle null config
        if (config == null) {
            Log.e(LOG_TAG, "Error: Config data is null.");
            if (pushListener != null) {
                pushListener.onConnectionError(0, "Config data is null");
            }
            return;
        }

        // remembered so onRestart can resume polling
        startConfig = config;
        startClientToken = clientToken;

        // Start GetInAppNotification service
        if (inAppNotificationInterval > 0) {
            // Cancelling any previous timer keeps a repeated start from leaving two polling tasks
            // running.
            if (inAppTimer != null) {
                inAppTimer.cancel();
            }
            inAppTimer = new Timer();
            // The first poll fires one interval after start, then every interval; the task uses
            // this call's config and token rather than reading startConfig.
            inAppTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getInAppNotifications(config.getUserAlias(), clientToken);
                }
            }, inAppNotificationInterval, inAppNotificationInterval);
        }

        // only attempt GCM registration if not disabled
        if(config.isDisabled()) {
            // A config that arrives already disabled skips GCM and is posted as is.
            registerDevice(config);
        } else {
            // obtain the registration id on a background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // check the gcm service on the device
                    if (checkPlayServices()) {
                        // Attempt to obtain a registration ID.
                        Log.i(LOG_TAG, "Attempt to register device with GCM");
                        try {
                            // Blocking network call, which is why this branch runs off the
                            // caller's thread; on success any earlier disabled state on the config
                            // is cleared before it is posted.
                            String registrationId = googleCloudMessaging.register(senderId);
                            config.setRegistrationIdentifier(registrationId);
                            config.setDisabled(false);
                            config.setDisabledReason(null);
                            final String successMsg = String.format("Device registered on GCM. Registration id: %s", registrationId);
                            Log.i(LOG_TAG, successMsg);

                            // Activity lifecycle callbacks need API 14: Android 4.0
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    Application application = (Application) context.getApplicationContext();
                                    // Registered only after a GCM id is obtained; a failure here
                                    // is logged and does not stop the device registration below.
                                    application.registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
                                }
                            } catch (Exception ex) {
                                final String errMsg = String.format("Failed to register activity lifecycle callbacks: %s", ex.getLocalizedMessage());
                                Log.i(LOG_TAG, errMsg);
                            }
                        } catch (IOException ex) {
                            final String errMsg = String.format("Failed to get registration ID from GCM: %s", ex.getLocalizedMessage());
                            Log.e(LOG_TAG, errMsg);
                            // A GCM failure is not fatal: the config is marked disabled with a
                            // reason and still sent to the server below.
                            config.setDisabled(true);
                            config.setDisabledReason("client_register_failure");
                        }
                    } else {
                        // GCM wasn't installed/enabled.
                        config.setDisabled(true);
                        config.setDisabledReason("client_register_failure");
                    }
                    // Reached after success and after both handled failures, so the server
                    // receives the config with the outcome recorded on it.
                    registerDevice(config);
                }
            }, "startWithConfig thread").start();
        }
    }

    /**
     * Posts the config as JSON to the game's devices endpoint on a new thread and reports the
     * result to the listener, with a null config reported as code 0. The device id is filled from
     * the device id service only when missing, and the app id is overwritten with this instance's
     * value before serializing.
     */
    @Override
    public void registerDevice(final PushNotificationConfig config) {

        //handle null config
        if (config == null) {
            Log.e(LOG_TAG, "Error: Config data is null.");
            if (pushListener != null) {
                pushListener.onConnectionError(0, "Config data is null");
            }
            return;
        }

        if (config.getDeviceIdentifier() == null) {
            config.setDeviceIdentifier(deviceIdService.getDeviceId());
        }

        // network calls run on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // attempt to register the device with EADP push notification service.
                Log.i(LOG_TAG, "Attempt to register device with EADP push notification service");
                // Stays 0 if an exception is thrown before a response arrives, so the listener's
                // error callback then receives 0.
                int responseCode = 0;
                String responseBody;
                try {
                    // E.g. base "S" and game id "42" give "S/games/42/devices".
                    final String resourceString = String.format("%s/games/%s/devices", pushNotificationServerUrl, gameId);
                    final HttpRequest httpRequest = httpService.getResource(resourceString);
                    httpRequest.setHeader(AUTHORIZATION, createAuthorizationHeader());
                    config.setAppId(appId);
                    final GsonBuilder builder = new GsonBuilder();
                    // Makes any TimeZone in the config serialize as its ID string.
                    builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
                    final Gson gson = builder.create();
                    final String jsonBody = gson.toJson(config);
                    httpRequest.setJsonBody(jsonBody);
                    final HttpResponse httpResponse = httpRequest.post();
                    responseCode = httpResponse.getCode();
                    responseBody = httpResponse.getBody();

                    // Any 2xx counts as success: 200 and 204 pass, while 300 and above or below
                    // 200 fail.
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        Log.i(LOG_TAG, "Registration request successful!");
                        Log.d(LOG_TAG, String.format("response: %s", responseBody));
                        Log.i(LOG_TAG, String.format("Device registration with server complete. " +
                                "Registered id: %s", config.getRegistrationIdentifier()));
                        if (pushListener != null) {
                            pushListener.onRegistrationSuccess(responseCode, responseBody);
                        }
                    } else {
                        String errMsg = String.format("Registration request failed! Status: %s, Message: %s",
                                responseCode, httpResponse.getMessage());
                        Log.e(LOG_TAG, errMsg);
                        Log.d(LOG_TAG, String.format("response: %s", responseBody));
                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, errMsg);
                        }
                    }
                } catch (Exception e) {
                    final String errMsg = String.format("Failed to register device with Exception: %s", e.getLocalizedMessage());
                    Log.e(LOG_TAG, errMsg);
                    if (pushListener != null) {
                        pushListener.onConnectionError(responseCode, errMsg);
                    }
                }
                finally {
                    // Runs after success, HTTP failure or exception alike, so the device id and
                    // server settings are persisted even when registration fails.
                    saveConfigData(config);
                }
            }
        }, "registerDevice thread").start();
    }

    /**
     * Posts a tracking event for one push notification on a new thread, using the Basic
     * credential. The device id comes from SharedPreferences, so it is the one saved by an earlier
     * registerDevice run and is null if none has been saved.
     */
    @Override
    public void sendTrackingEvent(final String pushId, final String pnType, final String state) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int responseCode = 0;
                try {
                    String resourceString = String.format("%s/games/%s/events",
                            pushNotificationServerUrl, gameId);
                    HttpRequest httpRequest = httpService.getResource(resourceString);
                    TrackingEvent request = new TrackingEvent(pushId, pnType, state, loadConfigData(DEVICE_ID_KEY));
                    httpRequest.setHeader(AUTHORIZATION, createAuthorizationHeader());
                    Gson gson = new Gson();
                    String jsonBody = gson.toJson(request);
                    httpRequest.setJsonBody(jsonBody);
                    HttpResponse httpResponse = httpRequest.post();
                    responseCode = httpResponse.getCode();
                    if (responseCode >= HttpURLConnection.HTTP_OK &&
                            responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        Log.i(LOG_TAG, "Tracking request successful!");
                        Log.d(LOG_TAG, String.format("response: %s", httpResponse.getBody()));
                        if (pushListener != null) {
                            pushListener.onTrackingSuccess(responseCode, httpResponse.getBody());
                        }
                    } else {
                        String errMsg = String.format("Tracking request failed! Status: %s, Message: %s",
                                httpResponse.getCode(), httpResponse.getMessage());
                        Log.e(LOG_TAG, errMsg);
                        Log.d(LOG_TAG, String.format("response: %s", httpResponse.getBody()));
                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, errMsg);
                        }
                    }
                } catch (Exception ex) {
                    final String errMsg = String.format("Tracking request failed with Exception: %s", ex.getMessage());
                    Log.e(LOG_TAG, errMsg);
                    if (pushListener != null) {
                        pushListener.onConnectionError(responseCode, errMsg);
                    }
                }
            }
        }, "sendTrackingEvent thread").start();
    }

    /**
     * Fetches in-app notifications for a user on a new thread and passes the raw body to the
     * listener. A null alias is reported with code 0 and no request is made. Unlike the other
     * calls, auth is a Bearer client token, and the header is omitted when the token is null.
     */
    @Override
    public void getInAppNotifications(final String userAlias, final String clientToken) {
        // Handle alias error
        if (userAlias == null) {
            if (pushListener != null) {
                pushListener.onConnectionError(0, "UserAlias is null");
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int responseCode = 0;
                try {
                    String resourceString = String.format("%s/games/%s/users/%s/inapp",
                            pushNotificationServerUrl, gameId, userAlias);
                    HttpRequest httpRequest = httpService.getResource(resourceString);
                    if (clientToken != null) {
                        httpRequest.setHeader(AUTHORIZATION, "Bearer " + clientToken);
                    }
                    HttpResponse httpResponse = httpRequest.get();
                    responseCode = httpResponse.getCode();
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        Log.i(LOG_TAG, "Get In-App Notification request successful!");
                        Log.d(LOG_TAG, "response: " + httpResponse.getBody());
                        if (pushListener != null) {
                            pushListener.onGetInAppSuccess(responseCode, httpResponse.getBody());
                        }
                    } else {
                        String errMsg = String.format("Get In-App Notification request failed! Status: %s, Message: %s",
                                httpResponse.getCode(), httpResponse.getMessage());
                        Log.e(LOG_TAG, errMsg);
                        Log.d(LOG_TAG, String.format("response: %s", httpResponse.getBody()));
                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, errMsg);
                        }
                    }
                } catch (Exception ex) {
                    final String errMsg = String.format("In-App Notification request failed with Exception: %s", ex.getMessage());
                    Log.e(LOG_TAG, errMsg);
                    if (pushListener != null) {
                        pushListener.onConnectionError(responseCode, errMsg);
                    }
                }
            }
        }, "getInAppNotifications thread").start();
    }

    /**
     * Builds a fresh polling timer from the values kept by startWithConfig, but only if
     * startWithConfig has created one before. onStop leaves the old reference in place, so this
     * check still passes after a stop.
     */
    @Override
    public void onRestart() {
        // On App Restart restart the timer
        if (inAppTimer != null && inAppNotificationInterval > 0) {
            inAppTimer = new Timer();
            inAppTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getInAppNotifications(startConfig.getUserAlias(), startClientToken);
                }
            }, inAppNotificationInterval, inAppNotificationInterval);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why onRestart builds a new one.
     */
    @Override
    public void onStop() {
        // stop the timer on App Stop
        if (inAppTimer != null) {
            inAppTimer.cancel();
        }
    }

    /**
     * True only when Google Play services reports success for this context; any other status
     * yields false.
     */
    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS; // 0
    }

    /**
     * Writes a TimeZone as a bare JSON string of its ID, e.g. "America/New_York".
     */
    private class TimeZoneSerializer implements JsonSerializer<TimeZone> {
        @Override
        public JsonElement serialize(TimeZone src, Type typeOfSrc, JsonSerializationContext serializationContext) {
           return new JsonPrimitive(src.getID());
        }
    }

    /**
     * Called from registerDevice's worker thread. Null or empty values are skipped rather than
     * written, so a value saved earlier survives a later run where it is missing. commit writes
     * synchronously and returns only after the write.
     */
    private void saveConfigData(PushNotificationConfig config) {

        // persist every non-empty configuration value
        SharedPreferences configPrefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = configPrefs.edit();
        if (config.getDeviceIdentifier() != null && !config.getDeviceIdentifier().isEmpty()) {
            configEditor.putString(DEVICE_ID_KEY, config.getDeviceIdentifier());
        }
        if (pushNotificationServerUrl != null && !pushNotificationServerUrl.isEmpty()) {
            configEditor.putString(PUSH_SERVER_URL_KEY, pushNotificationServerUrl);
        }
        if (gameId != null && !gameId.isEmpty()) {
            configEditor.putString(GAME_ID_KEY, gameId);
        }
        if (apiKey != null && !apiKey.isEmpty()) {
            configEditor.putString(API_KEY_KEY, apiKey);
        }
        if (apiSecret != null && !apiSecret.isEmpty()) {
            configEditor.putString(API_SECRET_KEY, apiSecret);
        }
        configEditor.commit();
    }

    /**
     * Returns null for a key never saved; this reads the same private preferences file that
     * saveConfigData writes.
     */
    private String loadConfigData(String keyName) {

        SharedPreferences configPrefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        return configPrefs.getString(keyName, null);
    }

    /**
     * Builds the Basic credential used by registration and tracking; a null key or secret is
     * concatenated as the text "null".
     */
    private String createAuthorizationHeader() {

        // HTTP Basic credentials "key:secret", e.g. key "k" and secret "s" give "k:s", encoded
        // "azpz" in standard Base64. getBytes uses the platform default charset.
        String encoded = Base64.encodeToString((apiKey + ":" + apiSecret).getBytes(), Base64.NO_WRAP);
        return String.format("Basic %s", encoded);
    }
}
