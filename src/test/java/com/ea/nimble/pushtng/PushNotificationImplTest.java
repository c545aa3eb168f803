/*
 * Robolectric tests of the push component, fetched from Base under com.ea.nimble.pushtng. They
 * check the registration it sends to the mock server: a POST to /games/game-7/devices with basic
 * authorization and a JSON body. They check that the component will not start before Synergy
 * startup finishes, and how registration and disable status follow each start's result. They also
 * check that the PN_DEVICE_REGISTERED tracking event waits in the PushTNGTracking preferences
 * until a Tracking component exists and the game resumes.
 */
package com.ea.nimble.pushtng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ea.eadp.pushnotification.PushFixture;
import com.ea.nimble.Base;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.plugin.NimbleActivity;
import com.ea.nimble.tracking.Tracking;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationImplTest {
    /**
     * This is the result the listener gets when a start is tried before the component is set up,
     * as happens when Synergy startup has not finished.
     */
    private static final String NOT_INITIALIZED = "error 0 Nimble Component has not yet been initialized.";
    /**
     * This is 15 March 1990, which is sent and tracked at month precision as 1990-03.
     */
    private static final Date BIRTH = new GregorianCalendar(1990, Calendar.MARCH, 15).getTime();
    @Rule
    public final PushFixture push = new PushFixture();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds events from registerTracking, each as its type followed by its data. The TreeMap sorts
     * the keys, so the text compares equal whatever order the original map had.
     */
    private final BlockingQueue<String> tracked = new LinkedBlockingQueue<String>();

    private static IPushNotification pushComponent() {
        return (IPushNotification) Base.getComponent("com.ea.nimble.pushtng");
    }

    /**
     * Base keys components by id and this subclass keeps Tracking's id, so it replaces the
     * registered Tracking component and sees every logEvent call.
     */
    private void registerTracking() {
        Base.registerComponent(new Tracking() {
            @Override
            public void logEvent(String type, Map<String, String> eventData) {
                tracked.add(type + " " + new TreeMap<String, String>(eventData));
            }
        });
    }

    /**
     * Checks the request line before parsing, so a request to the wrong path or game fails here
     * before its body is read.
     */
    private static JsonObject json(RecordedRequest registration) {
        assertEquals("POST /games/game-7/devices HTTP/1.1", registration.getRequestLine());
        return JsonParser.parseString(registration.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    public void startWithDefaultsRegistersWithSynergyAndManifestValuesAndTracksIt() throws Exception {
        push.startGame();
        registerTracking();
        pushComponent().startWithDefaults("alias-1", BIRTH, push.listener);

        assertEquals("registration 200 ok", push.nextResult());
        RecordedRequest request = push.nextRequest();
        assertEquals("Basic " + Base64.getEncoder().encodeToString("push-api-key:push-api-secret".getBytes()),
                request.getHeader("Authorization"));
        JsonObject body = json(request);
        // The expected id is asked of GoogleCloudMessaging with the same sender id rather than
        // written out, which assumes register gives the same id on each call.
        assertEquals(GoogleCloudMessaging.getInstance(context).register("000000000000"), body.get("registrationIdentifier").getAsString());
        assertEquals("sell-9", body.get("appId").getAsString());
        assertEquals("ea-device-3", body.get("deviceIdentifier").getAsString());
        assertEquals("1990-03", body.get("dateOfBirth").getAsString());
        assertTrue(pushComponent().getRegistrationStatus());
        // poll waits up to 5 s since the event may be logged after startWithDefaults returns. On
        // timeout it gives null and the check fails.
        assertEquals("NIMBLESTANDARD::PN_DEVICE_REGISTERED {NIMBLESTANDARD::KEY_PN_DATE_OF_BIRTH=1990-03, "
                + "NIMBLESTANDARD::KEY_PN_DEVICE_ID=ea-device-3, NIMBLESTANDARD::KEY_PN_DISABLED_FLAG=false}",
                tracked.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void setsUpAtOnceWhenSynergyIsReadyElseOnlyOnStartupResultOne() throws Exception {
        // Only the activity is started, not push.startGame, so Synergy startup has not finished
        // and the start fails with NOT_INITIALIZED.
        Robolectric.buildActivity(NimbleActivity.class).setup();
        pushComponent().startWithDefaults("alias-1", BIRTH, push.listener);
        assertEquals(NOT_INITIALIZED, push.nextResult());

        // A startup broadcast with result 0 is delivered on idle but does not set the component
        // up, so the next start still fails.
        context.sendBroadcast(new Intent(SynergyEnvironment.NOTIFICATION_STARTUP_REQUESTS_FINISHED).putExtra("result", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        pushComponent().startAsDisabled("alias-1", BIRTH, "user_opt_out", push.listener);
        assertEquals(NOT_INITIALIZED, push.nextResult());

        // Once startup has finished, a new PushNotificationImpl that runs restore finds Synergy
        // ready and registers on its first start.
        SynergyEnvironment.finishStartup("game-7", "sell-9", "ea-device-3", Collections.singletonMap("ens.url", push.baseUrl()));
        PushNotificationImpl restored = new PushNotificationImpl();
        restored.restore();
        restored.startWithDefaults("alias-1", BIRTH, push.listener);
        assertEquals("registration 200 ok", push.nextResult());
    }

    @Test
    public void registrationStatusAndDisableReasonFollowEachStart() throws Exception {
        push.startGame();
        pushComponent().startAsDisabled("alias-1", BIRTH, "user_opt_out", push.listener);
        assertEquals("registration 200 ok", push.nextResult());
        JsonObject body = json(push.nextRequest());
        assertTrue(body.get("disabled").getAsBoolean());
        assertFalse(body.has("registrationIdentifier"));
        assertTrue(pushComponent().getRegistrationStatus());
        assertEquals("user_opt_out", pushComponent().getDisableStatus());

        // The 500 answers only the next request; the start after it succeeds again.
        push.server.enqueue(new MockResponse().setResponseCode(500));
        pushComponent().startWithDefaults("alias-1", BIRTH, push.listener);
        assertTrue(push.nextResult().startsWith("error 500 "));
        // Gives the component time to record the failure, which the listener may hear of before
        // the status changes.
        Thread.sleep(200);
        assertFalse(pushComponent().getRegistrationStatus());

        pushComponent().startWithDefaults("alias-1", BIRTH, push.listener);
        assertEquals("registration 200 ok", push.nextResult());
        assertTrue(pushComponent().getRegistrationStatus());
        // A successful normal start clears the disable reason that startAsDisabled left.
        assertNull(pushComponent().getDisableStatus());

        // A 202 reaches the listener with an empty message and leaves the registration status
        // false.
        push.server.enqueue(new MockResponse().setResponseCode(202));
        pushComponent().startWithDefaults("alias-1", BIRTH, push.listener);
        assertEquals("registration 202 ", push.nextResult());
        assertFalse(pushComponent().getRegistrationStatus());
    }

    @Test
    public void queuedEventWaitsForATrackingComponentAndGoesOnResume() throws Exception {
        ActivityController<NimbleActivity> game = push.startGame();
        // With no tracking component, the registration event cannot be delivered, so
        // sendPendingTrackingRequests keeps it as one entry in the PushTNGTracking preferences.
        Base.unregisterComponent("com.ea.nimble.tracking");
        pushComponent().startAsDisabled("alias-1", BIRTH, "user_opt_out", push.listener);
        assertEquals("registration 200 ok", push.nextResult());
        pushComponent().sendPendingTrackingRequests();
        SharedPreferences queue = context.getSharedPreferences("PushTNGTracking", Context.MODE_PRIVATE);
        assertEquals(1, queue.getAll().size());

        registerTracking();
        // With tracking registered again, a pause and resume sends the queued event, with the
        // disabled flag true, and empties the preferences.
        game.pause().resume();
        assertEquals("NIMBLESTANDARD::PN_DEVICE_REGISTERED {NIMBLESTANDARD::KEY_PN_DATE_OF_BIRTH=1990-03, "
                + "NIMBLESTANDARD::KEY_PN_DEVICE_ID=ea-device-3, NIMBLESTANDARD::KEY_PN_DISABLED_FLAG=true}",
                tracked.poll(5, TimeUnit.SECONDS));
        assertTrue(queue.getAll().isEmpty());
    }
}
