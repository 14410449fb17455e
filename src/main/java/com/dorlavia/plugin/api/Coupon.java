/*
 * Redeems a coupon code with the remote service and checks a hash in the reply before passing it
 * on. The request hash covers the code and the timestamp. On success, the response's value object
 * must carry a hash equal to one recomputed locally from the app, service and user IDs and the
 * returned code; only then is the value sent as a COUPON success. Results go to the listener, or
 * to Plugin.sendMessage when it is null.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Coupon {
    public static void use(String code, boolean test, final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                String value = String.valueOf(Utils.jsonValue("value", result));
                // The check uses the code from the response, not the one sent, and no timestamp:
                // the four fields are joined without separators, then hashed with the secret key.
                // A mismatch reports fail with the fixed code 11.
                if (Utils.jsonValue("hash", value).toString().equals(Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("code", value).toString()), Plugin.getSecretKey()))) {
                    if (listener == null)
                        Plugin.sendMessage("COUPON", "success", value);
                    else
                        listener.onSendMessage("COUPON", "success", value);
                } else {
                    if (listener == null)
                        Plugin.sendMessage("COUPON", "fail", String.valueOf(11));
                    else
                        listener.onSendMessage("COUPON", "fail", String.valueOf(11));
                }
            }

            @Override
            public void onHttpError(String result) {
                if (listener == null)
                    Plugin.sendMessage("COUPON", "fail", String.valueOf(Utils.jsonValue("message", result)));
                else
                    listener.onSendMessage("COUPON", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null)
                    Plugin.sendMessage("COUPON", "fail", "timeout");
                else
                    listener.onSendMessage("COUPON", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("code", code);
        parameter.put("ts", ts);
        // A true test selects TEST as the callback mode; false selects LIVE.
        parameter.put("callback_mode", test ? "TEST" : "LIVE");
        // Five fields here, the code included, against four in the other API classes.
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), code, ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v3/coupon/use", parameter);
    }
}
