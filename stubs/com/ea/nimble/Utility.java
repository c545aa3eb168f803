// Stand-in for the Nimble SDK's Utility: the SDK's notifications, as broadcasts inside this app.
package com.ea.nimble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;

public class Utility {
    public static void registerReceiver(String action, BroadcastReceiver receiver) {
        ApplicationEnvironment.getComponent().getApplicationContext().registerReceiver(receiver, new IntentFilter(action));
    }

    public static void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public static void sendBroadcast(String action, Map<String, String> extras) {
        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        context.sendBroadcast(intent);
    }
}
