// Stand-in for the Unity engine's player class: only the current activity that plug-ins read.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity Unity runs in; set by the game's UnityPlayerActivity when it is created. */
    public static Activity currentActivity;
}
