/*
 * Schedules a one-shot alarm that broadcasts a message to NotificationReceiver, which posts it as
 * a status-bar notification. It also clears this app's posted notifications from the current Unity
 * activity.
 */
package com.ea.gp.fwcs2016.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification {

    public void sendNotification(String msg, int delay_sec) {
        // Get context
        Activity curContext = UnityPlayer.currentActivity;
        Context context = curContext.getApplicationContext();

        // Broadcast delivered to the receiver when the alarm fires
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("MESSAGE", msg);

        // Request code 0 and the same target give the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT swaps in the new message, so a later call replaces the pending alarm
        // rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Time at  when notification will be fired
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: delay_sec 30 gives a trigger time 30000 ms after now, and RTC_WAKEUP wakes the
        // device at that wall-clock time.
        calendar.add(Calendar.SECOND, delay_sec);

        // Alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), pendingIntent);
    }

    public void clearAllNotifications() {
        Activity curContext = UnityPlayer.currentActivity;

        NotificationManager nMgr = (NotificationManager) curContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only removes notifications already posted; an alarm set by sendNotification stays
        // scheduled.
        nMgr.cancelAll();

    }
}
