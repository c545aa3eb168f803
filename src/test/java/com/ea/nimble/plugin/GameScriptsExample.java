/*
 * Runs one test, play(), that calls the plug-ins as the game's scripts would. With the game
 * started through the PushFixture rule, it calls AudioFocusHelper, the three loading overlays,
 * LocalNotification, the RovyNativePlugin web view and the push component in that order. It drains
 * the main looper after calls that change views and prints one line per step. It has no
 * assertions; its output is the printed lines. latestView and overlay read whichever view was
 * added last over the game, so the order of the plug-in calls decides what each line describes.
 */
package com.ea.nimble.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beldatec.unity.RovyNativePlugin;
import com.ea.eadp.pushnotification.PushFixture;
import com.ea.fwcs2016.plugin.AudioFocusHelper;
import com.ea.fwcs2016.plugin.nativeloadinganimation.BackgroundAnimation;
import com.ea.fwcs2016.plugin.nativeloadinganimation.SpinnerAnimation;
import com.ea.fwcs2016.plugin.nativeloadinganimation.SpriteAnimation;
import com.ea.gp.fwcs2016.plugin.LocalNotification;
import com.ea.nimble.Base;
import com.ea.nimble.pushtng.IPushNotification;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * Plays the part of the game's scripts (mvn -B test -Dtest=GameScriptsExample): starts the game,
 * calls each plug-in and the push component with plain values, and prints what each gave.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {
    /**
     * Supplies what the push steps use: the started game, the mock push server and its URL, the
     * push listener, and queues of the listener's results and of the requests the server received.
     */
    @Rule
    public final PushFixture push = new PushFixture();

    private static void print(String line) {
        System.out.println(line);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view that the latest plug-in call added over the game. */
    private static View latestView() {
        ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        // Takes the last child of the activity's content frame, which must be a ViewGroup, and
        // returns that group's first child. A plug-in call that adds no view leaves this returning
        // the view from the call before.
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    /**
     * Describes the newest view in one line, as in "visible, scale 1.5". The line gives visibility
     * and x scale, adds the rotation period when an animation is set, and for an ImageView names
     * the drawable behind its background.
     */
    private static String overlay() {
        View view = latestView();
        String state = (view.getVisibility() == View.VISIBLE ? "visible" : "not shown") + ", scale " + view.getScaleX();
        if (view.getAnimation() != null) {
            state += ", turning once per " + view.getAnimation().getDuration() + " ms";
        }
        if (view instanceof ImageView) {
            state += ", image " + view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
        }
        return state;
    }

    @Test
    public void play() throws Exception {
        // This must run first, because every later step uses UnityPlayer.currentActivity, which
        // holds the started game once this call returns.
        push.startGame();
        print("start: " + UnityPlayer.currentActivity.getClass().getSimpleName() + " runs, push server at " + push.baseUrl());

        print("audio focus: isOtherMusicActive() = " + AudioFocusHelper.isOtherMusicActive());
        // Releases the audio focus that the query above requested, which AudioFocusHelperTest
        // checks.
        AudioFocusHelper.Destroy();

        BackgroundAnimation background = new BackgroundAnimation("loading_background", 1f);
        background.start();
        background.setScale(1.5f);
        idle();
        print("background started: isShowing() = " + background.isShowing() + "; " + overlay());

        SpinnerAnimation spinner = new SpinnerAnimation("loading_spinner", 0.8f);
        spinner.start();
        idle();
        print("spinner started: " + overlay());

        // Four frames from loading_00, looping from 1, with one step per 0.3 s. After the 0.4 s
        // sleep, one interval has passed but not two, so the second sprite line should show
        // loading_01.
        SpriteAnimation sprite = new SpriteAnimation("loading_%02d", 4, 1, 0.3f);
        sprite.start();
        idle();
        print("sprite started: " + overlay());
        Thread.sleep(400);
        idle();
        print("sprite after 0.4 s: " + overlay());
        sprite.stop();
        spinner.stop();
        background.stop();
        idle();
        // The sprite's view is still the newest one after stopping, so this line describes it, now
        // not shown.
        print("animations stopped: sprite " + overlay() + "; background isShowing() = " + background.isShowing());

        LocalNotification localNotification = new LocalNotification();
        localNotification.sendNotification("Your squad is ready", 60);
        ShadowAlarmManager alarms = shadowOf(UnityPlayer.currentActivity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The milliseconds until the trigger are divided by 1000 and rounded, so a trigger 59998
        // ms away prints 60 s.
        print("local notification: alarm due in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager tray = UnityPlayer.currentActivity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(tray).getAllNotifications().get(0);
        print("local notification: alarm fired: notification \"" + shown.extras.get(Notification.EXTRA_TITLE) + "\" / \""
                + shown.extras.get(Notification.EXTRA_TEXT) + "\" opens " + shadowOf(shown.contentIntent).getSavedIntent().getComponent().getShortClassName());
        localNotification.clearAllNotifications();
        print("local notification: cleared: " + shadowOf(tray).size() + " notifications shown");

        RovyNativePlugin rovy = new RovyNativePlugin();
        rovy.Init("http://localhost/rovy/index.html");
        idle();
        WebView webView = (WebView) latestView();
        // The parent is kept before Destroy, since afterwards the WebView may have none; counting
        // this container's children then shows whether Destroy removed the view.
        ViewGroup container = (ViewGroup) webView.getParent();
        print("web view: Init: WebView shows " + shadowOf(webView).getLastLoadedUrl());
        rovy.SetPosition(40, 80);
        rovy.SetVisible(false);
        idle();
        // The cast needs the WebView to sit in a FrameLayout; the four margins show where
        // SetPosition placed it.
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) webView.getLayoutParams();
        print("web view: SetPosition(40, 80), SetVisible(false): margins " + margins.leftMargin + "," + margins.topMargin + ","
                + margins.rightMargin + "," + margins.bottomMargin + ", visible " + (webView.getVisibility() == View.VISIBLE));
        rovy.SetVisible(true);
        rovy.CallRovy("rovy.open('shop')");
        idle();
        print("web view: CallRovy: ran " + shadowOf(webView).getLastEvaluatedJavascript());
        rovy.SetPage("http://localhost/rovy/shop.html");
        idle();
        print("web view: SetPage: WebView shows " + shadowOf(webView).getLastLoadedUrl());
        rovy.Destroy();
        idle();
        print("web view: Destroy: " + container.getChildCount() + " views left; GetBundleVer() = " + rovy.GetBundleVer());

        IPushNotification pushNotification = (IPushNotification) Base.getComponent("com.ea.nimble.pushtng");
        // This is 15 March 1990, which the push request carries as year and month, 1990-03, as
        // PushNotificationImplTest checks.
        Date birth = new GregorianCalendar(1990, Calendar.MARCH, 15).getTime();
        pushNotification.startWithDefaults("player-1", birth, push.listener);
        print("push: startWithDefaults: " + push.nextResult());
        // The registration request that the mock server recorded, printed with its request line
        // and JSON body.
        RecordedRequest request = push.nextRequest();
        print("push: server got " + request.getRequestLine() + " " + request.getBody().readUtf8());
        print("push: getRegistrationStatus() = " + pushNotification.getRegistrationStatus());
        // Starts again, this time disabled with the reason user_opt_out, which getDisableStatus
        // then returns.
        pushNotification.startAsDisabled("player-1", birth, "user_opt_out", push.listener);
        print("push: startAsDisabled: " + push.nextResult() + "; getDisableStatus() = " + pushNotification.getDisableStatus());
        // ShadowLog keeps the Android log lines, and those under the tag Tracking are printed here
        // as tracking events.
        for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("Tracking")) {
            print("push: tracking event logged: " + event.msg);
        }
    }
}
