/*
 * Wraps the mailbox endpoints of a remote HTTP API as static calls: listing items, sending items
 * to oneself or a friend, using one or several items, clearing the box, and registering or
 * cancelling a subscription. Each method builds an ApiLoader whose anonymous listener turns the
 * timeout, success and error callbacks into a three-string message, then fills a parameter map and
 * posts it. Every request carries a timestamp and a hash over the app ID, service key, user ID,
 * some request fields and that timestamp, keyed with the secret key, all read from Plugin. Results
 * go to the caller's OnSendMessageListener, or to Plugin.sendMessage when none is given.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state; every call creates its own ApiLoader and parameter map, so calls do not
 * interfere with each other.
 */
public class Postbox {

    // 우편함 아이템 목록조회
    public static void item(final OnSendMessageListener listener)
    {
        // The callbacks are attached when the loader is constructed, so they are in place before
        // requestPost sends the request at the end of the method.
        final ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                // A null listener is allowed: every callback in this class then reports through
                // Plugin.sendMessage with the same three strings it would give the listener.
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX", "fail", "timeout");
                }
                else {
                    listener.onSendMessage("POSTBOX", "fail", "timeout");
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null)
                {
                    // Only the "value" field of the response body is forwarded, as a string, so
                    // the receiver gets the item list without the surrounding envelope.
                    Plugin.sendMessage("POSTBOX", "success", Utils.jsonValue("value", response).toString());
                }
                else {
                    listener.onSendMessage("POSTBOX", "success", Utils.jsonValue("value", response).toString());
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null)
                {
                    // String.valueOf is used here rather than toString, so a response with no
                    // "message" field yields the text "null" instead of throwing; the success path
                    // above calls toString directly.
                    Plugin.sendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
                else {
                    listener.onSendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        // The timestamp is read once and reused for both the "ts" parameter and the hash input;
        // reading it twice could give two different values and a signature that no longer matches
        // the sent ts.
        String ts = Utils.currentTimeStamp();
        params.put("ts", ts);
        // The signed string is the four values joined with no separator, e.g. app ID "A", service
        // key "S", user ID "U" and ts "T" give "ASUT", which is then hashed with the secret key.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/item", params);
    }

    /**
     * Posts an item gift to the user given by friend_uuid, reported under
     * "POSTBOX_ITEM_FRIEND_SEND"; callers learn the outcome only through the listener or
     * Plugin.sendMessage, since the method returns before the response arrives.
     */
    public static void itemFriendSend(String friend_uuid,String item_code,int item_count,String item_message,int item_expire_day,final OnSendMessageListener listener)
    {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    // A timeout reports the fixed code "10" as the detail; success further down
                    // reports "0" and ignores the response body entirely.
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
                }
                else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
                }
                else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
                else {
                    listener.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }
        });
        // Unlike item(), the timestamp here is taken before the map is created; the order does not
        // matter as long as the one value feeds both ts and hash.
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("friend_uuid", friend_uuid);
        params.put("item_code", item_code);
        params.put("item_count", String.valueOf(item_count));
        // A null message leaves the key out of the request rather than sending an empty or "null"
        // value; the count and expiry day are ints and are always sent.
        if(item_message!= null)
            params.put("item_message", item_message);
        params.put("item_expire_day", String.valueOf(item_expire_day));
        params.put("ts", ts);
        // Six values are joined for this signature: app ID, service key, user ID, friend_uuid,
        // item_code, ts. With "A","S","U","F","I","T" the input is "ASUFIT"; count, message and
        // expiry day are not part of it.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(),friend_uuid,item_code,ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_send_friend", params);
    }

    /**
     * Same request shape as itemFriendSend without a recipient, reported under
     * "POSTBOX_ITEM_SEND"; the gift goes to the current user.
     */
    public static void itemSend(String item_code,int item_count,String item_message,int item_expire_day,final OnSendMessageListener listener)
    {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
                }
                else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
                }
                else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
                else {
                    listener.onSendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("item_code", item_code);
        params.put("item_count", String.valueOf(item_count));
        if(item_message!= null)
            params.put("item_message", item_message);
        params.put("item_expire_day", String.valueOf(item_expire_day));
        params.put("ts", ts);
        // Five values are signed here: app ID, service key, user ID, item_code and ts, so
        // "A","S","U","I","T" becomes "ASUIT".
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(),item_code,ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_send", params);
    }

    // 우편함 아이템 사용처리 함수
    public static void itemUse(String uid,final OnSendMessageListener listener)
    {
        // Marks the mailbox entry named by uid as used; this is one of the two methods that also
        // check a signature on the reply before reporting success.
        final ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
                }
                else {
                    listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                // 응답 서명 검증
                String value = String.valueOf(Utils.jsonValue("value", response));
                // The hash is read from inside the "value" object, not from the top-level
                // response, so the server must nest it there.
                String hash = Utils.jsonValue("hash", value).toString();
                // The expected reply hash covers app ID, service key, user ID and the uid and
                // item_code echoed back in value, with no timestamp; e.g. "A","S","U", uid "7",
                // item "I" are joined as "ASU7I".
                String validateHash = Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("uid", value).toString(),Utils.jsonValue("item_code", value).toString()), Plugin.getSecretKey());

                // Only a matching signature lets the raw value JSON through as the success
                // payload; the caller then reads uid, item_code and any other fields from that
                // string itself.
                if( hash.equals(validateHash))
                {
                    if (listener == null)
                    {
                        Plugin.sendMessage("POSTBOX_ITEM_USE", "success", value);
                    }
                    else
                    {
                        listener.onSendMessage("POSTBOX_ITEM_USE", "success", value);
                    }
                }
                else
                {
                    if (listener == null)
                    {
                        // A mismatched reply signature is reported as a failure with code "11",
                        // kept apart from the timeout code "10" and from server error messages.
                        Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                    }
                    else
                    {
                        listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                    }
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
                else {
                    listener.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }
        });

        // The request for one item sends only uid and ts beside the hash.
        Map<String, String> params = new HashMap<>();
        String ts = Utils.currentTimeStamp();
        params.put("uid", uid);
        params.put("ts", ts);
        // The request signature adds uid before ts, so "A","S","U", uid "7", ts "T" gives "ASU7T".
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_use", params);
    }

    /**
     * Uses several mailbox entries in one request; uids is sent as a single string exactly as the
     * caller passes it, with no splitting or validation here.
     */
    public static void multiItemUse(String uids,final OnSendMessageListener listener)
    {
        final ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(10));
                }
                else {
                    listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                // 응답 서명 검증
                String value = String.valueOf(Utils.jsonValue("value", response));
                String hash = Utils.jsonValue("hash", value).toString();
                // The expected reply hash for the batch call is built from app ID, service key and
                // user ID alone, so it is identical for every batch reply to the same user and
                // does not depend on the uids or items returned.
                String validateHash = Utils.Base64SHA256(String.format("%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID()), Plugin.getSecretKey());

                // As in itemUse, success forwards the whole value JSON string, and a mismatch
                // reports "11" instead.
                if( hash.equals(validateHash))
                {
                    if (listener == null)
                    {
                        Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "success", value);
                    }
                    else
                    {
                        listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "success", value);
                    }
                }
                else
                {
                    if (listener == null)
                    {
                        Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(11));
                    }
                    else
                    {
                        listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(11));
                    }
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
                else {
                    listener.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        String ts = Utils.currentTimeStamp();
        params.put("uids", uids);
        params.put("ts", ts);
        // The request signature covers app ID, service key, user ID and ts; the uids string itself
        // is not part of it.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/multi_item_use", params);
    }

    // 우편함 삭제
    public static void clear(final OnSendMessageListener listener)
    {
        // Empties the current user's mailbox; the request carries no item fields, only ts and
        // hash.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
                }
                else {
                    listener.onSendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null)
                {
                    // Success reports "0" and discards whatever the server returned.
                    Plugin.sendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
                }
                else {
                    listener.onSendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
                else {
                    listener.onSendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        String ts = Utils.currentTimeStamp();
        params.put("ts", ts);
        // Same four-part signature as item() and multiItemUse(); only the endpoint path differs.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/clear", params);
    }

    //구독 등록
    public static void subscriptionRegister(String product_uid, long offset,final OnSendMessageListener listener)
    {
        // Registers the subscription given by product_uid, reported under
        // "POSTBOX_SUBSCRIPTION_REGISTER"; the outcome strings follow the same pattern as the send
        // methods.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
                }
                else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
                }
                else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
                else {
                    listener.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        String ts = Utils.currentTimeStamp();
        params.put("product_uid", product_uid);
        // The long offset is sent as its decimal text, e.g. 86400 becomes "86400"; it is not part
        // of the signature.
        params.put("offset", String.valueOf(offset));
        params.put("ts", ts);
        // Signed string is app ID, service key, user ID, product_uid and ts, e.g.
        // "A","S","U","P","T" gives "ASUPT".
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), product_uid, ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/subscription_register", params);
    }

    //구독 해지
    public static void subscriptionCancel(String product_uid,final OnSendMessageListener listener)
    {
        // Cancels the subscription for product_uid; its signature matches subscriptionRegister's,
        // but no offset is sent.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    // Messages from this method use the event name "POSTBOx_SUBSCRIPTION_CANCEL"
                    // exactly as written, with a lowercase x, so receivers matching on the name
                    // must use this spelling.
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
                }
                else {
                    listener.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
                }
            }

            @Override
            public void onHttpSuccess(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
                }
                else {
                    listener.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null)
                {
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
                else {
                    listener.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        String ts = Utils.currentTimeStamp();
        params.put("product_uid", product_uid);
        params.put("ts", ts);
        // The hash input here is built the same way as in subscriptionRegister, so the same
        // product and timestamp give the same hash for both calls; only the endpoint path tells
        // them apart.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(),Plugin.getServiceKey(), Plugin.getUniquUserID(), product_uid, ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/subscription_cancel", params);
    }

}
