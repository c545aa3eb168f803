package com.ea.nimble.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.ea.nimble.Base;
import com.ea.nimble.pushtng.PushNotificationImpl;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: the plug-ins run on it, and it sets the Nimble SDK and its push component
 * up.
 */
public class NimbleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so plug-in calls that come after onCreate find this activity.
        UnityPlayer.currentActivity = this;
        // Base is set up before any component is registered with it.
        Base.setup(getApplication());
        PushNotificationImpl pushNotification = new PushNotificationImpl();
        Base.registerComponent(pushNotification);
        pushNotification.restore();
    }
}
