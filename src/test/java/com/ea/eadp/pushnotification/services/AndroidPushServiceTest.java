/*
 * Tests AndroidPushService as a library caller builds it with Guice: AndroidPushServiceModule
 * provides the service, and the caller binds the context, HTTP and device-id services and named
 * constants. Each test talks to PushFixture's mock server, which answers 200 "ok" unless a test
 * queues another response, and reads listener results and recorded requests in the order they
 * happen. It covers registration of enabled, disabled and failed-GCM configs, the two kinds of
 * Authorization header, tracking events that carry the saved device id, and in-app polling that
 * follows onStop and onRestart.
 */
package com.ea.eadp.pushnotification.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ea.eadp.deviceid.DeviceIdService;
import com.ea.eadp.http.services.AndroidHttpService;
import com.ea.eadp.http.services.HttpService;
import com.ea.eadp.pushnotification.PushFixture;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.eadp.pushnotification.modules.AndroidPushServiceModule;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AndroidPushServiceTest {
    @Rule
    public final PushFixture push = new PushFixture();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The push service as a library caller gets it: the module, and the caller's own bindings. */
    private Injector injector(IPushListener listener, final String senderId, final int inAppIntervalSeconds) {
        // The module and the caller's bindings share one injector; the test expects the module to
        // bind IPushService to AndroidPushService with the given listener.
        return Guice.createInjector(new AndroidPushServiceModule(context, listener), new AbstractModule() {
            @Override
            protected void configure() {
                bind(Context.class).toInstance(context);
                bind(HttpService.class).to(AndroidHttpService.class);
                // A fixed device id, so request bodies and the saved preference can be compared
                // with "device-1".
                bind(DeviceIdService.class).toInstance(() -> "device-1");
                // One test passes an empty sender id, which makes GCM registration fail.
                bindConstant().annotatedWith(Names.named("gcm.sender.id")).to(senderId);
                bindConstant().annotatedWith(Names.named("push.notification.server.url")).to(push.baseUrl());
                bindConstant().annotatedWith(Names.named("game.id")).to("game-1");
                bindConstant().annotatedWith(Names.named("app.id")).to("app-1");
                bindConstant().annotatedWith(Names.named("auth.api.key")).to("key-1");
                // The "?" checks that the secret goes into Basic auth as raw bytes, without URL
                // encoding.
                bindConstant().annotatedWith(Names.named("auth.api.secret")).to("secret-1?");
                // Seconds between in-app polls; the polling test uses 1, so a quiet 1.5 s after
                // onStop would have caught a poll had one still run.
                bindConstant().annotatedWith(Names.named("in.app.notification.interval")).to(inAppIntervalSeconds);
            }
        });
    }

    private IPushService pushService(int inAppIntervalSeconds) {
        // Each call builds a new injector and so a new service instance.
        return injector(push.listener, "sender-1", inAppIntervalSeconds).getInstance(IPushService.class);
    }

    private static PushNotificationConfig config(boolean disabled) {
        PushNotificationConfig config = new PushNotificationConfig();
        config.setUserAlias("alias-1");
        config.setDisabled(disabled);
        // A disabled config carries "user_opt_out" as its reason; an enabled one carries none.
        config.setDisabledReason(disabled ? "user_opt_out" : null);
        return config;
    }

    private static JsonObject json(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    public void moduleBindsThePushServiceWithTheListenerOrNullAndGcm() {
        Injector injector = injector(push.listener, "sender-1", 0);
        assertTrue(injector.getInstance(IPushService.class) instanceof AndroidPushService);
        assertSame(push.listener, injector.getInstance(IPushService.class).getPushListener());
        // A null listener is accepted and bound as well; getPushListener then returns null.
        assertNull(injector(null, "sender-1", 0).getInstance(IPushService.class).getPushListener());
    }

    @Test
    public void startRegistersTheGcmIdWithThePushServerAndSavesTheConfig() throws Exception {
        // Queued so this registration gets 201 "registered" instead of the default 200 "ok".
        push.server.enqueue(new MockResponse().setResponseCode(201).setBody("registered"));
        pushService(0).startWithConfig(config(false), "client-token");

        assertEquals("registration 201 registered", push.nextResult());
        RecordedRequest request = push.nextRequest();
        assertEquals("POST /games/game-1/devices HTTP/1.1", request.getRequestLine());
        // Basic auth is Base64 of "key:secret" from the named constants, here "key-1:secret-1?".
        assertEquals("Basic " + Base64.getEncoder().encodeToString("key-1:secret-1?".getBytes()), request.getHeader("Authorization"));
        JsonObject body = json(request);
        // The expected registration id is found by asking GCM again with the same sender id.
        assertEquals(GoogleCloudMessaging.getInstance(context).register("sender-1"), body.get("registrationIdentifier").getAsString());
        assertEquals("device-1", body.get("deviceIdentifier").getAsString());
        assertEquals("app-1", body.get("appId").getAsString());
        assertEquals("alias-1", body.get("userAlias").getAsString());
        assertFalse(body.get("disabled").getAsBoolean());
        // The time zone is sent as its id string, for example the default zone's getID().
        assertEquals(TimeZone.getDefault().getID(), body.get("timeZone").getAsString());

        // The config is saved after the listener is told, so the test waits before reading it.
        PushFixture.awaitSavedRegistration(context);
        assertEquals("device-1", context.getSharedPreferences("PushManagerConfigurationData", 0).getString("deviceId", null));
        // GCM registration also starts watching whether the app is in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        // Building and resuming any activity now sets the static flag.
        assertTrue(PushLifecycleCallbacks.inForeground);
    }

    @Test
    public void disabledOrFailedGcmRegistersAsDisabledAndErrorsReachTheListener() throws Exception {
        // A disabled config with no client token registers without a registrationIdentifier key
        // and passes the reason through.
        pushService(0).startWithConfig(config(true), null);
        assertEquals("registration 200 ok", push.nextResult());
        JsonObject body = json(push.nextRequest());
        assertFalse(body.has("registrationIdentifier"));
        assertEquals("user_opt_out", body.get("disabledReason").getAsString());

        // With an empty sender id GCM fails, so an enabled config goes out as disabled with
        // "client_register_failure".
        injector(push.listener, "", 0).getInstance(IPushService.class).startWithConfig(config(false), null);
        assertEquals("registration 200 ok", push.nextResult());
        body = json(push.nextRequest());
        assertTrue(body.get("disabled").getAsBoolean());
        assertEquals("client_register_failure", body.get("disabledReason").getAsString());

        push.server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        pushService(0).registerDevice(config(false));
        // The 503 reaches onConnectionError with the status as event code and the status text
        // "Server Error", not the body "busy".
        assertEquals("error 503 Registration request failed! Status: 503, Message: Server Error", push.nextResult());

        pushService(0).startWithConfig(null, null);
        // A null config is expected to report event code 0, "Config data is null", through the
        // listener.
        assertEquals("error 0 Config data is null", push.nextResult());
        pushService(0).getInAppNotifications(null, "client-token");
        // A null alias is expected to report event code 0, "UserAlias is null".
        assertEquals("error 0 UserAlias is null", push.nextResult());
    }

    @Test
    public void trackingEventCarriesTheDeviceIdSavedByRegistration() throws Exception {
        // Registering a disabled config directly skips GCM but still saves the config that the
        // second service reads.
        pushService(0).registerDevice(config(true));
        push.nextRequest();
        PushFixture.awaitSavedRegistration(context);

        // This service gets only a context and an HTTP service; a request to game-1 carrying
        // device-1 shows that it uses the values saved by registration.
        new AndroidPushService(context, new AndroidHttpService()).sendTrackingEvent("push-5", "promo", "NOTIFICATION_OPENED");
        RecordedRequest request = push.nextRequest();
        assertEquals("POST /games/game-1/events HTTP/1.1", request.getRequestLine());
        assertEquals("{\"pushId\":\"push-5\",\"pnType\":\"promo\",\"state\":\"NOTIFICATION_OPENED\",\"deviceId\":\"device-1\"}",
                request.getBody().readUtf8());
    }

    @Test
    public void inAppRequestCarriesTheBearerTokenOnlyWhenGiven() throws Exception {
        push.server.enqueue(new MockResponse().setBody("[{\"message\":\"sale\"}]"));
        IPushService service = pushService(0);
        // The in-app request is a GET on the alias's inapp path, and the response body reaches
        // onGetInAppSuccess unchanged.
        service.getInAppNotifications("alias-1", "client-token");
        assertEquals("inapp 200 [{\"message\":\"sale\"}]", push.nextResult());
        RecordedRequest request = push.nextRequest();
        assertEquals("GET /games/game-1/users/alias-1/inapp HTTP/1.1", request.getRequestLine());
        assertEquals("Bearer client-token", request.getHeader("Authorization"));

        service.getInAppNotifications("alias-1", null);
        // With no token the request carries no Authorization header at all.
        assertNull(push.nextRequest().getHeader("Authorization"));
    }

    @Test
    public void inAppPollingStopsOnStopAndComesBackOnRestart() throws Exception {
        IPushService service = pushService(1);
        // With a 1-second interval, the registration is followed by an in-app poll for the
        // config's alias.
        service.startWithConfig(config(true), "client-token");
        assertEquals("/games/game-1/devices", push.nextRequest().getPath());
        assertEquals("/games/game-1/users/alias-1/inapp", push.nextRequest().getPath());

        service.onStop();
        // 1500 ms with no request, more than one interval, shows that onStop ended polling.
        assertNull(push.server.takeRequest(1500, TimeUnit.MILLISECONDS));

        service.onRestart();
        RecordedRequest request = push.nextRequest();
        assertEquals("/games/game-1/users/alias-1/inapp", request.getPath());
        // Polling after onRestart keeps the client token given at start.
        assertEquals("Bearer client-token", request.getHeader("Authorization"));
        // Stopping again keeps the poll from outliving the test.
        service.onStop();
    }
}
