// Stand-in for Unity's own com.unity3d.player.UnityPlayerActivity, the activity a Unity game runs
// in; a Unity project brings the real class, and this one stays out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
