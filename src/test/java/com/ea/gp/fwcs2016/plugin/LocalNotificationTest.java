/*
 * One Robolectric test follows a local notification from sendNotification to the tray. The call
 * sets an RTC_WAKEUP alarm 60 s ahead. Firing that alarm posts a notification titled Game, with
 * the message and the pn_icon small icon, that opens NimbleActivity when tapped.
 * clearAllNotifications then empties the tray.
 */
package com.ea.gp.fwcs2016.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.ea.nimble.plugin.NimbleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void alarmDueAfterTheDelayPostsTheMessageThatOpensTheGameUntilCleared() {
        NimbleActivity activity = Robolectric.buildActivity(NimbleActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowNotificationManager tray = shadowOf(activity.getSystemService(NotificationManager.class));

        // The delay is in seconds, so 60 means 60000 ms. Reading the clock on both sides of the
        // call bounds the trigger: a call running from t to t+3 ms must set it between t+60000 and
        // t+60003.
        long before = System.currentTimeMillis();
        new LocalNotification().sendNotification("Your team is ready", 60);
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);

        alarms.fireAlarm(alarm);
        // Lets the work queued on the main looper by the fired alarm run, so the notification is
        // posted before the tray is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tray.size());
        Notification notification = tray.getAllNotifications().get(0);
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your team is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getResources().getIdentifier("pn_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertEquals(NimbleActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A new instance empties the tray, so clearing does not depend on the instance that sent
        // the message.
        new LocalNotification().clearAllNotifications();
        assertEquals(0, tray.size());
    }
}
