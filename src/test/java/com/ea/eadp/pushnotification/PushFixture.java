/*
 * Wraps a MockWebServer as a JUnit rule that is started before and shut down after each test, and
 * gives the push tests blocking reads of what the server received and what the listener was told.
 * Results go into a thread-safe queue, so callbacks from other threads can be read on the test
 * thread. startGame points the game's push component at this server through Synergy's startup
 * settings.
 */
package com.ea.eadp.pushnotification;

import android.content.Context;
import android.os.Looper;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.plugin.NimbleActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The push server (a MockWebServer answering 200 "ok" unless a response is queued) and a listener
 * that records each result as "callback status message".
 */
public class PushFixture extends ExternalResource {
    public final MockWebServer server = new MockWebServer();
    /**
     * A LinkedBlockingQueue lets callbacks on any thread hand results to the test thread, which
     * waits for them with poll.
     */
    public final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    public final IPushListener listener = new IPushListener() {
        @Override
        public void onTrackingSuccess(int status, String message) {
            results.add("tracking " + status + " " + message);
        }

        @Override
        public void onRegistrationSuccess(int status, String message) {
            results.add("registration " + status + " " + message);
        }

        @Override
        public void onGetInAppSuccess(int status, String message) {
            results.add("inapp " + status + " " + message);
        }

        @Override
        public void onConnectionError(int eventCode, String message) {
            results.add("error " + eventCode + " " + message);
        }
    };

    public PushFixture() {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // setFailFast makes the dispatcher answer with this 200 "ok" whenever no enqueued response
        // is waiting, instead of blocking the request.
        dispatcher.setFailFast(new MockResponse().setBody("ok"));
        server.setDispatcher(dispatcher);
    }

    @Override
    protected void before() throws IOException {
        server.start();
    }

    @Override
    protected void after() {
        try {
            // after() cannot throw the checked IOException, so a failed shutdown is dropped.
            server.shutdown();
        } catch (IOException ignored) {
        }
    }

    public String baseUrl() {
        // url("/") ends with a slash; dropping its last character gives a base to which paths such
        // as "/games/..." are added without a double slash.
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public String nextResult() throws InterruptedException {
        // Returns null if nothing arrives within 5 seconds, so a missing callback fails an
        // assertion instead of hanging the test.
        return results.poll(5, TimeUnit.SECONDS);
    }

    public RecordedRequest nextRequest() throws InterruptedException {
        // Same 5-second limit: a request that never came gives null.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** Starts the game, and lets Synergy's startup point its push component at this server. */
    public ActivityController<NimbleActivity> startGame() {
        ActivityController<NimbleActivity> game = Robolectric.buildActivity(NimbleActivity.class).setup();
        // The forwarding tests expect "game-7" in request paths and "ea-device-3" as the reported
        // deviceId, both taken from these values.
        SynergyEnvironment.finishStartup("game-7", "sell-9", "ea-device-3",
                Collections.singletonMap("ens.url", baseUrl()));
        // Runs the main-thread work that finishing startup posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** Registration saves its values after it tells the listener; waits for the save. */
    public static void awaitSavedRegistration(Context context) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds in all, and returns quietly either way;
        // a saved deviceId is the sign that the save happened.
        for (int i = 0; i < 100 && context.getSharedPreferences("PushManagerConfigurationData", 0).getString("deviceId", null) == null; i++) {
            Thread.sleep(50);
        }
    }
}
