/*
 * Checks the path a push message takes on the device. A GCM broadcast starts GcmIntentService,
 * which posts a notification in the background or rebroadcasts the message with the FORWARD action
 * in the foreground. Opening the notification or handling a forwarded message reports back to the
 * push server. Each test begins with the game registered as disabled and the app in the
 * background, and reads the server's requests in order, so the registration request is taken
 * first. The ensEvents extra decides which reports go out.
 */
package com.ea.eadp.pushnotification.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ea.eadp.pushnotification.PushFixture;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.nimble.Base;
import com.ea.nimble.plugin.NimbleActivity;
import com.ea.nimble.pushtng.IPushNotification;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PushForwardingTest {
    /**
     * Action of the rebroadcast that the tests expect in the foreground; forward() sends it
     * straight to this app.
     */
    private static final String FORWARD = "com.ea.eadp.pushnotification.FORWARD_AS_ORDERED_BROADCAST";
    @Rule
    public final PushFixture push = new PushFixture();
    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager tray;

    /** The game has registered this device, so the receivers can report to the push server. */
    @Before
    public void registeredGame() throws Exception {
        push.startGame();
        ((IPushNotification) Base.getComponent("com.ea.nimble.pushtng")).startAsDisabled("alias-1", new Date(), "none", push.listener);
        // Taking the registration request here leaves only event posts for nextReport to read.
        push.nextRequest();
        // Later reports need the saved deviceId, so the test waits for it before going on.
        PushFixture.awaitSavedRegistration(context);
        tray = shadowOf(context.getSystemService(NotificationManager.class));
        // The flag is static and survives from test to test, so each test resets it and starts in
        // the background.
        PushLifecycleCallbacks.inForeground = false;
    }

    private static Intent gcmMessage(String pushId, String ensEvents) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pushId", pushId)
                .putExtra("pnType", "promo").putExtra("alert", "Goal!").putExtra("ensEvents", ensEvents);
    }

    private static void handle(Intent message) {
        // Calls onHandleIntent directly on the test thread, so the notification or broadcast
        // exists when it returns; the idle then runs work posted to the main thread.
        Robolectric.buildIntentService(GcmIntentService.class).create().get().onHandleIntent(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void forward(Intent message) {
        // setPackage keeps the broadcast to this app's receivers; the message's extras ride along
        // unchanged.
        context.sendBroadcast(new Intent(FORWARD).setPackage(context.getPackageName()).putExtras(message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject nextReport() throws InterruptedException {
        RecordedRequest request = push.nextRequest();
        // Every report is expected as a POST to the events path of the game id given at startup.
        assertEquals("POST /games/game-7/events HTTP/1.1", request.getRequestLine());
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    public void gcmMessageReachesTheServiceWhichNotifiesAndReportsReceived() throws Exception {
        context.sendBroadcast(gcmMessage("push-1", null));
        shadowOf(Looper.getMainLooper()).idle();
        // Only checks that the receiver started the service; the test then runs the service by
        // hand with the same intent.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        handle(started);
        // Without a collapse_key the notification id is the pushId's hashCode.
        Notification notification = tray.getNotification("push-1".hashCode());
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Goal!", notification.extras.getString(Notification.EXTRA_TEXT));
        // A message with no ensEvents still sends the received report, with the device id saved at
        // registration.
        assertEquals("{\"pushId\":\"push-1\",\"pnType\":\"promo\",\"state\":\"NOTIFICATION_RECEIVED\",\"deviceId\":\"ea-device-3\"}",
                nextReport().toString());
    }

    @Test
    public void openedNotificationReportsOpenedAndStartsTheLauncherActivity() throws Exception {
        handle(gcmMessage("push-2", null));
        nextReport();
        // Fires the notification's content intent, as a tap would.
        tray.getNotification("push-2".hashCode()).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(NimbleActivity.class.getName(), opened.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TOP is expected, so the game's activity is brought up from
        // outside any activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
        assertEquals("push-2", opened.getStringExtra("pushId"));
        JsonObject report = nextReport();
        assertEquals("push-2", report.get("pushId").getAsString());
        assertEquals("NOTIFICATION_OPENED", report.get("state").getAsString());
    }

    @Test
    public void ensEventsDecideWhichReportsAreSent() throws Exception {
        // As this test expects, "1" allows only the opened report and "2" only the received one;
        // the earlier tests show that a missing ensEvents allows both.
        handle(gcmMessage("received-off", "1"));
        handle(gcmMessage("received-on", "2"));
        JsonObject report = nextReport();
        assertEquals("received-on", report.get("pushId").getAsString());
        assertEquals("NOTIFICATION_RECEIVED", report.get("state").getAsString());

        forward(gcmMessage("opened-off", "2"));
        forward(gcmMessage("opened-on", "1"));
        report = nextReport();
        assertEquals("opened-on", report.get("pushId").getAsString());
        assertEquals("NOTIFICATION_OPENED", report.get("state").getAsString());
        // A last 500 ms wait proves that the two messages whose report was not allowed sent
        // nothing.
        assertNull(push.server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void foregroundBroadcastsAndBackgroundNotifiesUnderCollapseKeyOrRequestCode() {
        PushLifecycleCallbacks.inForeground = true;
        // In the foreground nothing goes to the tray; the message is expected as a FORWARD
        // broadcast with its extras.
        handle(gcmMessage("push-3", "0"));
        assertEquals(0, tray.size());
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(FORWARD, broadcast.getAction());
        assertEquals("push-3", broadcast.getStringExtra("pushId"));

        PushLifecycleCallbacks.inForeground = false;
        handle(gcmMessage("push-4", "0").putExtra("collapse_key", "scores"));
        // A collapse_key becomes the notification tag with id 0, so a later push with the same key
        // replaces this one.
        assertNotNull(tray.getNotification("scores", 0));
        handle(gcmMessage("push-5", "0").putExtra("collapse_key", "do_not_collapse"));
        // "do_not_collapse" counts as no key, so the id falls back to the pushId's hashCode.
        assertNotNull(tray.getNotification("push-5".hashCode()));
        // One tagged and one untagged notification: two in the tray.
        assertEquals(2, tray.size());
    }

    @Test
    public void deepLinkUrlOpensTheUrl() {
        // A deepLinkUrl is expected to open that URL with ACTION_VIEW and only NEW_TASK, not the
        // launcher activity.
        forward(gcmMessage("push-6", "0").putExtra("deepLinkUrl", "game://offers/6"));
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("game://offers/6"), opened.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
    }
}
