/*
 * Posts an access event to the remote service and reports the outcome as an ACCESS_EVENT message
 * with a success or fail code. The message goes to the given listener or, when that is null,
 * through Plugin.sendMessage. A pending invite code held by Plugin is sent with the request and is
 * cleared once the server accepts it.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Access {

    public static void event(final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                // Cleared only on success, so after an error or timeout the next call sends the
                // same invite codes again.
                Plugin.setInviteCode(null);
                Plugin.setInviteUserRequestCode(null);
                if (listener == null)
                    Plugin.sendMessage("ACCESS_EVENT", "success", Utils.jsonValue("value", result).toString());
                else
                    listener.onSendMessage("ACCESS_EVENT", "success", Utils.jsonValue("value", result).toString());
            }

            @Override
            public void onHttpError(String result) {
                if (listener == null)
                    Plugin.sendMessage("ACCESS_EVENT", "fail", String.valueOf(Utils.jsonValue("message", result)));
                else
                    listener.onSendMessage("ACCESS_EVENT", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null)
                    Plugin.sendMessage("ACCESS_EVENT", "fail", "timeout");
                else
                    listener.onSendMessage("ACCESS_EVENT", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> parameter = new HashMap<>();
        // The request code is sent only together with an invite code; a request code on its own is
        // left out.
        if (Plugin.getInviteCode() != null) {
            parameter.put("invite_code", Plugin.getInviteCode());
            if (Plugin.getInviteUserRequestCode() != null)
                parameter.put("invite_user_request_code", Plugin.getInviteUserRequestCode());
        }
        // The one ts value goes into the body and into the hash input: app ID, service key, user
        // ID and ts are joined with no separators, then passed with the secret key to
        // Base64SHA256.
        parameter.put("ts", ts);
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/access/event", parameter);
    }
}
