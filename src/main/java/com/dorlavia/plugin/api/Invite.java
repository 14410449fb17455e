/*
 * Fetches an invite URL for the code ic and reports it under INVITE_URL. The result goes to the
 * given listener, or to Plugin.sendMessage when that listener is null. The request carries ic and
 * a timestamp, signed by a hash over app ID, service key, user ID and timestamp.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Invite {

    /**
     * onSendMessageListener may be null; each callback checks it before choosing where to send.
     */
    public static void url(String ic, final OnSendMessageListener onSendMessageListener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
                if (onSendMessageListener == null) {
                    // The success payload is the value field rendered with toString, while
                    // failures send the message field through String.valueOf, or the text timeout.
                    Plugin.sendMessage("INVITE_URL", "success", Utils.jsonValue("value", httpResult).toString());
                } else {
                    onSendMessageListener.onSendMessage("INVITE_URL", "success", Utils.jsonValue("value", httpResult).toString());
                }
            }

            @Override
            public void onHttpError(String httpResult) {
                if (onSendMessageListener == null) {
                    Plugin.sendMessage("INVITE_URL", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
                } else {
                    onSendMessageListener.onSendMessage("INVITE_URL", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (onSendMessageListener == null) {
                    Plugin.sendMessage("INVITE_URL", "fail", "timeout");
                } else {
                    onSendMessageListener.onSendMessage("INVITE_URL", "fail", "timeout");
                }
            }
        });

        // Read once so the ts parameter and the hash carry the same timestamp.
        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        // ic is sent but not hashed, so at a given timestamp every ic produces the same signature.
        params.put("ic", ic);
        params.put("ts", timeStamp);
        // Four slots joined in order: app ID, service key, user ID, timestamp. For example, A, K,
        // U, T gives AKUT, hashed with the secret key.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , timeStamp)

                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/invite/url", params);
    }
}
