// Stand-in for Unity's own com.unity3d.player.UnityPlayer, so the plug-in compiles and runs
// outside a Unity project; a Unity project brings the real class, and this one stays out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer{
    /**
     * The activity the game runs in; set by UnityPlayerActivity.onCreate.
     */
    public static Activity currentActivity;

    /**
     * Unity would call methodName on the game object objectName; the stand-in prints the call as
     * one line, which is how a run sees what the game object received.
     */
    public static void UnitySendMessage(String objectName, String methodName, String message)
    {
        System.out.println("UnitySendMessage(" + objectName + ", " + methodName + ", " + message + ")");
    }
}
