package com.ea.gp.fwcs2016.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

@SuppressWarnings("rawtypes")
public class NotificationReceiver extends BroadcastReceiver {

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {
        Class activityClass = null;

        try {
             // Loaded by name at run time so this receiver has no compile-time tie to that
             // activity; if it is absent, no notification is shown.
             activityClass = context.getClassLoader().loadClass("com.ea.nimble.plugin.NimbleActivity");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            return;
        }

        String message = intent.getStringExtra("MESSAGE");

        //Alarm Received
        int ID = (int) System.currentTimeMillis();

        Intent resultIntent = new Intent(context, activityClass);
        // These flags bring an existing instance of the activity forward rather than stacking a
        // new one on top.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 0 with FLAG_UPDATE_CURRENT means every shown notification shares this one
        // content intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        final int appIconID = applicationInfo.icon;
        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), appIconID);

        // Small notification icon; make sure you have it in res/drawable
        int pnIconID = context.getResources().getIdentifier("pn_icon", "drawable", context.getPackageName());
        // Throws if the application label is a plain string rather than a resource, since labelRes
        // is then 0.
        String appName = context.getString(context.getApplicationInfo().labelRes);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setTicker(appName + ": " + message);
        // The message displayed in the status bar
        mBuilder.setSmallIcon(pnIconID);
        // A small icon that appears in the status bar
        mBuilder.setContentTitle(appName);
        // the title within the notification as you probably guessed
        mBuilder.setContentText(message);
        mBuilder.setLargeIcon(iconBitmap);
        mBuilder.setWhen(System.currentTimeMillis());
        // When should your message appear to your recipient. Ahm .. instant.
        // setDefaults gives you access to the sound and view things configured by the user.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        // Tapping the notification also dismisses it.
        mBuilder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(ID, mBuilder.build());

    }

}
