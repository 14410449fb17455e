/*
 * Requests forum threads from a remote API and reports the outcome under the tag FORUM_THREAD. The
 * single method builds an ApiLoader, then fills in parameters and a signature hash, and posts them
 * last. The loader's three callbacks report one of three results. Success sends the response's
 * value field, an error sends its message field, and a timeout sends the text timeout. Each
 * callback sends to the supplied listener, or to Plugin.sendMessage when that listener is null.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Forum {

    /**
     * section may be null, and then it is left out of the request entirely; limit is always sent,
     * including zero or negative values.
     */
    public static void thread(String section, int limit, OnSendMessageListener onSendMessageListener) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {
                // A null listener is allowed here: the same tag, status and payload then go to
                // Plugin.sendMessage instead.
                if (onSendMessageListener == null) {
                    Plugin.sendMessage("FORUM_THREAD", "success", Utils.jsonValue("value", httpResult).toString());
                } else {
                    onSendMessageListener.onSendMessage("FORUM_THREAD", "success", Utils.jsonValue("value", httpResult).toString());
                }
            }

            @Override
            public void onHttpError(String httpResult) {
                if (onSendMessageListener == null) {
                    // String.valueOf turns a null message lookup into the text null rather than
                    // throwing, unlike the toString call on the success path.
                    Plugin.sendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
                } else {
                    onSendMessageListener.onSendMessage("FORUM_THREAD", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (onSendMessageListener == null) {
                    Plugin.sendMessage("FORUM_THREAD", "fail", "timeout");
                } else {
                    onSendMessageListener.onSendMessage("FORUM_THREAD", "fail", "timeout");
                }
            }
        });

        // Read once so that the ts parameter and the hash input hold the same value; reading the
        // clock twice could let them differ.
        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();

        // The language key is omitted, not sent as null, when Plugin reports no language.
        if (Plugin.getLanguage() != null)
            params.put("language", Plugin.getLanguage());

        if (section != null)
            params.put("section", section);

        // limit is sent as decimal text, e.g. 20 becomes "20"; neither it nor section nor language
        // enters the hash.
        params.put("limit", String.valueOf(limit));
        params.put("ts", timeStamp);
        // The hash input is a plain concatenation of app ID, service key, user ID and timestamp,
        // e.g. A, K, U, T gives AKUT; the secret key is passed alongside as the second argument.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , timeStamp)

                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/forum/thread", params);
    }
}
