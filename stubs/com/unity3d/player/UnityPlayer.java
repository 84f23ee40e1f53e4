/*
 * Stand-in for the Unity engine's player (not the engine): a plain view that records the activity hosting it
 * and logs each message the Java layer sends to the game's scripts as "object.method(message)", tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Only logs; unlike Unity, nothing reaches the named GameObject or its script method.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
