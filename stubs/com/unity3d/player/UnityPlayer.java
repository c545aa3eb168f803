// Stand-in for the Unity engine's UnityPlayer: Unity is not rebuilt here. It holds only the
// activity that the plug-ins run on, which the start (NimbleActivity) sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
