/*
 * Wraps the remote key-value cache endpoints, with one static method per operation. Each method
 * builds a loader bound to Plugin's activity, whose callbacks report to the listener under a
 * CACHE_* type: success with the response's value field, or fail with its message field or the
 * text timeout. It then stamps the request with a timestamp and a hash and posts it. No state is
 * kept between calls, so calls are independent and results arrive only through the listener.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Cache {
    /**
     * Sends the key with the amount and ttl as decimal strings, e.g. value 5 and ttl 60 post as
     * "5" and "60". The listener must be non-null, because each callback calls it directly.
     */
    public static void decrby(String key, int value, int ttl, final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                // toString() here needs a non-null extracted value, whereas String.valueOf in the
                // error path turns a null result into the text "null" rather than throwing.
                listener.onSendMessage("CACHE_DECRBY", "success", Utils.jsonValue("value", result).toString());
            }

            @Override
            public void onHttpError(String result) {
                listener.onSendMessage("CACHE_DECRBY", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("CACHE_DECRBY", "fail", "timeout");
            }
        });

        // ts is read once and used twice, in the body and in the hash, so the two always agree.
        String ts = Utils.currentTimeStamp();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("cache_key", key);
        parameter.put("cache_value" ,String.valueOf(value));
        parameter.put("cache_ttl" ,String.valueOf(ttl));
        parameter.put("ts", ts);
        // The hash covers app ID, service key, user ID and ts joined without separators, not the
        // cache key or value, and is computed with the secret key as the second argument to
        // Base64SHA256.
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/cache/decrby", parameter);
    }

    /**
     * Same request shape as get, with only cache_key; the success payload is whatever the server
     * returns in value.
     */
    public static void del(String key, final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                listener.onSendMessage("CACHE_DEL", "success", Utils.jsonValue("value", result).toString());
            }

            @Override
            public void onHttpError(String result) {
                listener.onSendMessage("CACHE_DEL", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("CACHE_DEL", "fail", "timeout");
            }
        });

        // These timestamp-and-hash steps repeat in every method of this class, so a change to the
        // signing rule must be made in each of them.
        String ts = Utils.currentTimeStamp();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("cache_key", key);
        parameter.put("ts", ts);
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/cache/del", parameter);
    }

    /**
     * Posts only the key; the listener receives the value field as text under CACHE_EXISTS.
     */
    public static void exists(String key, final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                listener.onSendMessage("CACHE_EXISTS", "success", Utils.jsonValue("value", result).toString());
            }

            @Override
            public void onHttpError(String result) {
                listener.onSendMessage("CACHE_EXISTS", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                // This class does not retry; after a timeout the caller decides whether to call
                // exists again.
                listener.onSendMessage("CACHE_EXISTS", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("cache_key", key);
        parameter.put("ts", ts);
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/cache/exists", parameter);
    }

    /**
     * Reads one key; the body holds just cache_key, ts and hash, and the value field is forwarded
     * as text under CACHE_GET.
     */
    public static void get(String key, final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                listener.onSendMessage("CACHE_GET", "success", Utils.jsonValue("value", result).toString());
            }

            @Override
            public void onHttpError(String result) {
                listener.onSendMessage("CACHE_GET", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("CACHE_GET", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("cache_key", key);
        parameter.put("ts", ts);
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/cache/get", parameter);
    }

    /**
     * Mirror of decrby with the incrby endpoint and the CACHE_INCRBY type; value and ttl are
     * turned into strings the same way.
     */
    public static void incrby(String key, int value, int ttl, final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                listener.onSendMessage("CACHE_INCRBY", "success", Utils.jsonValue("value", result).toString());
            }

            @Override
            public void onHttpError(String result) {
                listener.onSendMessage("CACHE_INCRBY", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("CACHE_INCRBY", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        // The body keys match decrby's, so only the endpoint path tells the two requests apart.
        Map<String, String> parameter = new HashMap<>();
        parameter.put("cache_key", key);
        parameter.put("cache_value" ,String.valueOf(value));
        parameter.put("cache_ttl" ,String.valueOf(ttl));
        parameter.put("ts", ts);
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/cache/incrby", parameter);
    }

    /**
     * Takes one key string and posts it unchanged as cache_key; nothing here splits or joins keys,
     * and the result is reported under CACHE_MULTI_GET.
     */
    public static void multiGet(String key, final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                listener.onSendMessage("CACHE_MULTI_GET", "success", Utils.jsonValue("value", result).toString());
            }

            @Override
            public void onHttpError(String result) {
                listener.onSendMessage("CACHE_MULTI_GET", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("CACHE_MULTI_GET", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("cache_key", key);
        parameter.put("ts", ts);
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/cache/mget", parameter);
    }

    /**
     * Unlike incrby and decrby, the value is already a String and is posted as is; only ttl is
     * converted, e.g. 300 becomes "300".
     */
    public static void set(String key, String value, int ttl, final OnSendMessageListener listener) {
        ApiLoader loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String result) {
                listener.onSendMessage("CACHE_SET", "success", Utils.jsonValue("value", result).toString());
            }

            @Override
            public void onHttpError(String result) {
                listener.onSendMessage("CACHE_SET", "fail", String.valueOf(Utils.jsonValue("message", result)));
            }

            @Override
            public void onHttpTimeout() {
                listener.onSendMessage("CACHE_SET", "fail", "timeout");
            }
        });

        String ts = Utils.currentTimeStamp();
        Map<String, String> parameter = new HashMap<>();
        parameter.put("cache_key", key);
        parameter.put("cache_value", value);
        parameter.put("cache_ttl" ,String.valueOf(ttl));
        parameter.put("ts", ts);
        parameter.put("hash", Utils.Base64SHA256((String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts)), Plugin.getSecretKey()));
        loader.requestPost("https://api.dorlavia.com/v4/cache/set", parameter);
    }
}
