/*
 * Sends a connection report and never reads the outcome: the listener's three callbacks are empty.
 * It builds the device, state and timestamp fields, signs them with the secret key, and posts them
 * through ApiLoader on its background thread.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Stats {

    /**
     * Sends the connection state ("in" or "out") of this device. Nothing listens for the outcome.
     */
    public static void connect(String deviceID, String state) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
            }

            @Override
            public void onHttpError(String httpResult) {
            }

            @Override
            public void onHttpTimeout() {
            }
        });

        // The same timestamp goes both into ts and into the signed text, so the server can
        // recompute the hash from the posted fields alone.
        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceID);
        params.put("state", state);
        params.put("ts", timeStamp);
        // Before the keys are known the hash is null and is left out of the request.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , timeStamp)

                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/stats/connect", params);
    }
}
