/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, the host engine, which is not rebuilt here.
 * It has only the member the plug-in calls, and logs each message under tag "Unity" so that a run
 * shows what Unity would receive. It is compiled with the plug-in but left out of its jar: a game
 * gets the real class from Unity.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity instead calls the named method on the named GameObject; this stub delivers
        // nothing.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
