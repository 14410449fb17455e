/*
 * Wraps six friend API calls that all follow one pattern: build an ApiLoader with success, error
 * and timeout callbacks, collect parameters, sign them and post. Each method reports under its own
 * tag beginning with FRIEND, with status success or fail. Unlike Forum and Invite, these callbacks
 * call the listener directly, with no fallback to Plugin.sendMessage. In every method the
 * signature covers app ID, service key, user ID, code and timestamp, and nothing else.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Friend {

    /**
     * relationshipCode is sent as relationship_code but is not signed; only code enters the hash
     * below.
     */
    public static void accept(String code, String relationshipCode, OnSendMessageListener listener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
                // listener must be non-null, since each callback here calls it with no null check
                // and no Plugin.sendMessage fallback.
                listener.onSendMessage("FRIEND_ACCEPT", "success", Utils.jsonValue("value", httpResult).toString());
            }

            @Override
            public void onHttpError(String httpResult) {
                // String.valueOf yields the text null if the message lookup returns null, whereas
                // the success path calls toString on its lookup directly.
                listener.onSendMessage("FRIEND_ACCEPT", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("FRIEND_ACCEPT", "fail", "timeout");
            }
        });

        // Taken once so the ts parameter and the hash input match; a second clock read could
        // produce a different timestamp.
        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("relationship_code", relationshipCode);
        params.put("ts", timeStamp);
        // Five slots joined in order: app ID, service key, user ID, code, timestamp. For example,
        // A, K, U, C, T gives AKUCT, which is hashed together with the secret key.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , code
                , timeStamp)

                , Plugin.getSecretKey()));

        // Posting happens only after params holds every key including hash, because the hash
        // depends on the timestamp read above.
        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/accept", params);
    }

    /**
     * Results are tagged with the bare FRIEND, not a FRIEND_ALL variant, so receivers must match
     * on that exact string.
     */
    public static void all(String code, OnSendMessageListener listener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
                listener.onSendMessage("FRIEND", "success", Utils.jsonValue("value", httpResult).toString());
            }

            @Override
            public void onHttpError(String httpResult) {
                listener.onSendMessage("FRIEND", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("FRIEND", "fail", "timeout");
            }
        });

        // Same single-read timestamp as in accept, shared by the ts parameter and the hash.
        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("ts", timeStamp);
        // Signed exactly as accept is: app ID, service key, user ID, code and timestamp.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , code
                , timeStamp)

                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/all", params);
    }

    /**
     * Same parameters and signature as accept; only the FRIEND_DELETE tag and the endpoint differ.
     */
    public static void delete(String code, String relationshipCode, OnSendMessageListener listener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
                listener.onSendMessage("FRIEND_DELETE", "success", Utils.jsonValue("value", httpResult).toString());
            }

            @Override
            public void onHttpError(String httpResult) {
                // A failure reports the server's message field, read through String.valueOf so
                // that a missing value becomes the text null.
                listener.onSendMessage("FRIEND_DELETE", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("FRIEND_DELETE", "fail", "timeout");
            }
        });

        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        // relationship_code is again sent without being covered by the hash.
        params.put("code", code);
        params.put("relationship_code", relationshipCode);
        params.put("ts", timeStamp);
        // Only code and the timestamp vary the signature here, so two deletes with the same code
        // and timestamp but different relationship codes sign identically.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , code
                , timeStamp)

                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/delete", params);
    }

    /**
     * Same shape as all and ready: one code parameter signed with the timestamp, told apart only
     * by tag and endpoint.
     */
    public static void info(String code, OnSendMessageListener listener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
                listener.onSendMessage("FRIEND_INFO", "success", Utils.jsonValue("value", httpResult).toString());
            }

            @Override
            public void onHttpError(String httpResult) {
                listener.onSendMessage("FRIEND_INFO", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
            }

            @Override
            public void onHttpTimeout() {
                // A timeout sends the literal text timeout, while an error sends the server
                // message; both carry status fail.
                listener.onSendMessage("FRIEND_INFO", "fail", "timeout");
            }
        });

        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("ts", timeStamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , code
                , timeStamp)

                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/info", params);
    }

    /**
     * Sends just code and ts, signed the same way as info and all, and reports under FRIEND_READY.
     */
    public static void ready(String code, OnSendMessageListener listener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
                listener.onSendMessage("FRIEND_READY", "success", Utils.jsonValue("value", httpResult).toString());
            }

            @Override
            public void onHttpError(String httpResult) {
                listener.onSendMessage("FRIEND_READY", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
            }

            @Override
            public void onHttpTimeout() {
                // The timeout payload is the text timeout, unlike InAppPurchase, which reports the
                // number 10 as text.
                listener.onSendMessage("FRIEND_READY", "fail", "timeout");
            }
        });

        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("ts", timeStamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , code
                , timeStamp)

                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/ready", params);
    }

    /**
     * openID is sent as open_id, but like relationship_code elsewhere it is left out of the hash.
     */
    public static void request(String code, String openID, OnSendMessageListener listener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
                listener.onSendMessage("FRIEND_REQUEST", "success", Utils.jsonValue("value", httpResult).toString());
            }

            @Override
            public void onHttpError(String httpResult) {
                listener.onSendMessage("FRIEND_REQUEST", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("FRIEND_REQUEST", "fail", "timeout");
            }
        });

        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        // Both code and open_id go into a HashMap, so a null argument is stored as a null value
        // rather than rejected here.
        params.put("code", code);
        params.put("open_id", openID);
        params.put("ts", timeStamp);
        // The hash input is A, K, U, code, T concatenated, e.g. AKUCT; open_id has no effect on
        // it.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , code
                , timeStamp)

                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/request", params);
    }
}
