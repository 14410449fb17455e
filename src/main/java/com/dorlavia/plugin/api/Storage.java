/*
 * Saves and loads key/value entries on a remote storage service. Each request is signed as the
 * ranking calls are: Base64SHA256 over the app ID, service key, unique user ID, the key and a
 * timestamp, with the secret key as the second argument. Results go to the caller's listener, or
 * to Plugin.sendMessage when that listener is null, under STORAGE_LOAD or STORAGE_SAVE. Timeouts
 * are reported as the code 10. load also checks a hash carried inside the returned value before it
 * reports success.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Storage {

    /**
     * 설정한 key 값으로 저장한 값을 불러옵니다.
     *
     * @param key      String - 불러오고 싶은 키값
     * @param listener OnSendMessageListener - 성공일 경우 응답의 value 값이, 실패일 경우 message 값, 해시 불일치 시 11, 시간 초과 시 10이 전달됩니다. null이면 Plugin으로 전달됩니다.
     */
    public static void load(final String key, final OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String response) {
                // value is the response's value field as text, and the hash is then read from
                // inside that text, so the stored value must itself be JSON with a hash field.
                String value = String.valueOf(Utils.jsonValue("value", response));
                String hash = Utils.jsonValue("hash", value).toString();
                // The expected hash covers only the app ID, service key and unique user ID, with
                // no key and no timestamp, so it is the same for every key a user loads; e.g. A, S
                // and U hash the input "ASU".
                String validateHash = Utils.Base64SHA256(String.format("%s%s%s",
                            Plugin.getAppID(),
                            Plugin.getServiceKey(),
                            Plugin.getUniquUserID()),
                            Plugin.getSecretKey());
                    if (hash.equals(validateHash)) {
                        if (listener == null) {
                            // On a match the whole value text is forwarded, including its hash
                            // field.
                            Plugin.sendMessage("STORAGE_LOAD", "success", value);
                        } else {
                            listener.onSendMessage("STORAGE_LOAD", "success", value);
                        }
                    } else {
                        // 해시값이 다름
                        if (listener == null) {
                            Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
                        } else {
                            listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
                        }
                    }

            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    // A timeout reports the numeric code 10 as text instead of the word timeout
                    // used by Ranking.
                    Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        final String timestamp = Utils.currentTimeStamp();
        // The key is sent as skey and is also part of the hash input below.
        params.put("skey", key);
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                key,
                timestamp),
                Plugin.getSecretKey()));
        apiLoader.requestPost("https://storage-api.dorlavia.com/v3/storage/load", params);
    }


    /**
     * 설정한 key 값으로 값을 저장합니다.
     *
     * @param key        String - 저장하고 싶은 키값
     * @param value      String - 저장하고 싶은 값
     * @param is_private Boolean - 해당 값의 비공개 여부
     * @param listener   OnSendMessageListener - 성공일 경우 0이, 실패일 경우 message 값, 시간 초과 시 10이 전달됩니다. null이면 Plugin으로 전달됩니다.
     */
    public static void save(final String key, final String value, final Boolean is_private, final OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    // The response body is ignored on success, and the payload is always the text
                    // 0.
                    Plugin.sendMessage("STORAGE_SAVE", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
                } else {
                    listener.onSendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        final String timestamp = Utils.currentTimeStamp();
        params.put("skey", key);
        params.put("svalue", value);
        String privateTxt = "";
        // is_private is a Boolean that is unboxed here, so it must be non-null; true maps to on
        // and false to off.
        if (is_private)
            privateTxt = "on";
        else
            privateTxt = "off";
        params.put("private", privateTxt);
        params.put("ts", timestamp);
        // The hash signs only the key and the timestamp; svalue and private are sent but not
        // signed, so a different value leaves the hash unchanged.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                key,
                timestamp),
                Plugin.getSecretKey()));
        apiLoader.requestPost("https://storage-api.dorlavia.com/v3/storage/save", params);
    }

}
