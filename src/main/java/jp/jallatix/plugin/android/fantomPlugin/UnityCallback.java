package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

/**
 * One Unity listener: the game object and its method that receive returnValue on invoke.
 */
final class UnityCallback{
    /**
     * These names are null once the callback is disposed.
     */
    String objectName;
    String eventName;
    String returnValue;

    UnityCallback(String objectName, String eventName, String returnValue)
    {
        this.objectName = objectName;
        this.eventName = eventName;
        this.returnValue = returnValue;
    }

    final void invoke()
    {
        // A disposed callback has no names left and sends nothing.
        if(objectName != null && eventName != null){
            UnityPlayer.UnitySendMessage(objectName, eventName, returnValue);
        }
    }

    /**
     * returnValue is kept; clearing the names alone turns any later invoke into a no-op.
     */
    final void dispose()
    {
        objectName = null;
        eventName = null;
    }
}
