/*
 * Relays plugin messages to the Unity player: instance() lazily builds one object whose
 * constructor registers it with Plugin as the listener, so onSendMessage receives messages and
 * forwards matching types by name.
 */
package com.dorlavia.player;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.unity3d.player.UnityPlayer;

public class UnityPlugin implements OnSendMessageListener {
    static UnityPlugin _instance = null;

    public UnityPlugin() {
        Plugin.setOnSendMessage(this);
    }

    public static UnityPlugin instance() {
        if (_instance == null)
            _instance = new UnityPlugin();
        return _instance;
    }

    @Override
    public void onSendMessage(String type, String code, String message) {
        // Substring match, so APPLE_ID wins when a type holds both markers; any other type is
        // dropped.
        if (type.contains("APPLE_ID")) {
            UnityPlayer.UnitySendMessage("DorlaVia", "OnSendMessageAppleID", message);
        } else if (type.contains("POPUPWINDOW_CALLBACK")) {
            UnityPlayer.UnitySendMessage("DorlaVia", "OnPopupWindowCallbackCode", message);
        }
    }

    public void openAppleID(String url) {
        Plugin.openAppleID(url);
    }
}
