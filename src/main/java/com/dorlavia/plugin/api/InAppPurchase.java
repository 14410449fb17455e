/*
 * Submits purchase receipts for checking. One pair of overloads posts to the android receipt
 * endpoint, and a second pair also sends a purchase ID and a sandbox flag. Each call signs its
 * parameters with a hash over app credentials, user ID, product fields and a timestamp, then posts
 * them through an ApiLoader. On success the callback re-derives a hash from the response's value
 * object. It reports success with that whole value only when this matches the hash the server
 * returned. A mismatch reports fail with 11, a timeout reports fail with 10, and an HTTP error
 * reports fail with the response message.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * These calls check store receipts. Their results are sent under IAP, through Plugin.sendMessage
 * unless a listener is given.
 */
public class InAppPurchase {

    public static void android(String productID, String purchase, String signature, String currency, double price, boolean test) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {

                // value stays a JSON string; hash and product_id are then looked up inside it
                // rather than in the outer response.
                String value = String.valueOf(Utils.jsonValue("value", httpResult));

                String hash = (Utils.jsonValue("hash", value).toString());

                // The response check leaves out the timestamp used on the request. It binds the
                // reply only to app ID, service key, user ID and the product ID that the server
                // echoes. For example, A, K, U, P gives AKUP, hashed with the secret key.
                String validateHash = Utils.Base64SHA256(String.format("%s%s%s%s"

                        , Plugin.getAppID()
                        , Plugin.getServiceKey()
                        , Plugin.getUniquUserID()
                        , Utils.jsonValue("product_id", value).toString())

                        , Plugin.getSecretKey());

                // Any single-character difference between the returned and recomputed hashes sends
                // fail with 11 and discards value.
                if (hash.equals(validateHash)) {
                    Plugin.sendMessage("IAP", "success", value);
                } else {
                    // 11 is sent only when the response check fails, so it stays distinct from the
                    // timeout code 10 and from server error messages.
                    Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                }
            }

            @Override
            public void onHttpError(String httpResult) {
                // An HTTP error skips the hash check entirely and forwards the server's message
                // field.
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
            }

            @Override
            public void onHttpTimeout() {
                // A timeout sends 10 as text, not the word timeout that the other API classes use.
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }
        });

        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("product_id", productID);
        params.put("purchase", purchase);
        params.put("signature", signature);
        params.put("currency", currency);
        // String.valueOf(double) always includes a decimal point. For example, 0.99 gives 0.99 and
        // 5 gives 5.0, while values of ten million or more switch to exponent form such as 1.0E7.
        params.put("price", String.valueOf(price));
        params.put("ts", timeStamp);
        // When test is true the mode is TEST, otherwise LIVE; this flag is not part of the hash.
        params.put("callback_mode", (test) ? ("TEST") : ("LIVE"));
        // This signs app ID, service key, user ID, product ID and timestamp. purchase, signature,
        // currency and price travel unsigned.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , productID
                , timeStamp)
                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/purchase/receipt_aos", params);
    }

    /**
     * This behaves like the overload above, except that its results go to
     * onSendMessageListener when it is non-null.
     */
    public static void android(String productID, String purchase, String signature, String currency, double price, boolean test, final OnSendMessageListener onSendMessageListener) {

        // Every callback re-checks onSendMessageListener before sending, so passing null
        // reproduces the first overload exactly.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {

                String value = String.valueOf(Utils.jsonValue("value", httpResult));

                String hash = (Utils.jsonValue("hash", value).toString());

                // The recomputed hash uses the same four fields and secret key as the
                // listener-less overload, so both accept and reject the same responses.
                String validateHash = Utils.Base64SHA256(String.format("%s%s%s%s"

                        , Plugin.getAppID()
                        , Plugin.getServiceKey()
                        , Plugin.getUniquUserID()
                        , Utils.jsonValue("product_id", value).toString())

                        , Plugin.getSecretKey());

                if (hash.equals(validateHash)) {
                    if (onSendMessageListener == null) {
                        Plugin.sendMessage("IAP", "success", value);
                    } else {
                        onSendMessageListener.onSendMessage("IAP", "success", value);
                    }
                } else {
                    // A rejected response still reaches the listener, with the same fail status
                    // and code 11 that Plugin.sendMessage would receive.
                    if (onSendMessageListener == null) {
                        Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                    } else {
                        onSendMessageListener.onSendMessage("IAP", "fail", String.valueOf(11));
                    }
                }
            }

            @Override
            public void onHttpError(String httpResult) {
                if (onSendMessageListener == null) {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
                } else {
                    onSendMessageListener.onSendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (onSendMessageListener == null) {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(10));
                } else {
                    onSendMessageListener.onSendMessage("IAP", "fail", String.valueOf(10));
                }
            }
        });

        // One timestamp serves both the ts parameter and the hash input, exactly as in the first
        // overload.
        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("product_id", productID);
        params.put("purchase", purchase);
        params.put("signature", signature);
        params.put("currency", currency);
        params.put("price", String.valueOf(price));
        params.put("ts", timeStamp);
        params.put("callback_mode", (test) ? ("TEST") : ("LIVE"));
        // Same five-field signature as the first overload; neither test nor the listener affects
        // it.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , productID
                , timeStamp)
                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/purchase/receipt_aos", params);
    }

    /**
     * sandbox and test are independent. sandbox selects SANDBOX or PRODUCTION and is signed, while
     * test selects TEST or LIVE and is not.
     */
    public static void androidOneStoreKR(String productID, String purchaseID, String receipt, String currency, double price, boolean sandbox, boolean test) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {

                // Response handling matches the android overloads: the same four-field check, the
                // same codes 11 and 10, and the same IAP tag.
                String value = String.valueOf(Utils.jsonValue("value", httpResult));

                String hash = (Utils.jsonValue("hash", value).toString());

                String validateHash = Utils.Base64SHA256(String.format("%s%s%s%s"

                        , Plugin.getAppID()
                        , Plugin.getServiceKey()
                        , Plugin.getUniquUserID()
                        , Utils.jsonValue("product_id", value).toString())

                        , Plugin.getSecretKey());

                if (hash.equals(validateHash)) {
                    Plugin.sendMessage("IAP", "success", value);
                } else {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                }
            }

            @Override
            public void onHttpError(String httpResult) {
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }
        });

        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("product_id", productID);
        params.put("purchase_id", purchaseID);
        params.put("receipt", receipt);
        params.put("currency", currency);
        params.put("price", String.valueOf(price));
        params.put("ts", timeStamp);
        // The same ternary is repeated inside the hash below, so the sent sandbox value and the
        // signed one stay equal only while both expressions agree.
        params.put("sandbox", (sandbox) ? ("SANDBOX") : ("PRODUCTION"));
        params.put("callback_mode", (test) ? ("TEST") : ("LIVE"));
        // The hash joins seven slots in order: app ID, service key, user ID, product ID, purchase
        // ID, sandbox label, timestamp. For example, A, K, U, P, Q, SANDBOX, T gives
        // AKUPQSANDBOXT, hashed with the secret key. receipt, currency and price stay unsigned.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , productID
                , purchaseID
                , (sandbox) ? ("SANDBOX") : ("PRODUCTION")
                , timeStamp)
                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/purchase/kr_validation_onestore_purchase_details_by_product_id", params);
    }

    /**
     * This behaves like the OneStore overload above, with its results routed to
     * onSendMessageListener when it is non-null.
     */
    public static void androidOneStoreKR(String productID, String purchaseID, String receipt, String currency, double price, boolean sandbox, boolean test, final OnSendMessageListener onSendMessageListener) {

        // Apart from its listener routing, this callback is the same as in the OneStore overload
        // above, with each send choosing the listener when it is non-null.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String httpResult) {

                String value = String.valueOf(Utils.jsonValue("value", httpResult));

                String hash = (Utils.jsonValue("hash", value).toString());

                String validateHash = Utils.Base64SHA256(String.format("%s%s%s%s"

                        , Plugin.getAppID()
                        , Plugin.getServiceKey()
                        , Plugin.getUniquUserID()
                        , Utils.jsonValue("product_id", value).toString())

                        , Plugin.getSecretKey());

                // Only a matching hash forwards value; success never carries the raw outer
                // response.
                if (hash.equals(validateHash)) {
                    if (onSendMessageListener == null) {
                        Plugin.sendMessage("IAP", "success", value);
                    } else {
                        onSendMessageListener.onSendMessage("IAP", "success", value);
                    }
                } else {
                    if (onSendMessageListener == null) {
                        Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                    } else {
                        onSendMessageListener.onSendMessage("IAP", "fail", String.valueOf(11));
                    }
                }
            }

            @Override
            public void onHttpError(String httpResult) {
                if (onSendMessageListener == null) {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
                } else {
                    onSendMessageListener.onSendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", httpResult)));
                }
            }

            @Override
            public void onHttpTimeout() {
                // A timeout reaches the listener as fail with 10, matching what Plugin.sendMessage
                // would get.
                if (onSendMessageListener == null) {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(10));
                } else {
                    onSendMessageListener.onSendMessage("IAP", "fail", String.valueOf(10));
                }
            }
        });

        String timeStamp = Utils.currentTimeStamp();

        Map<String, String> params = new HashMap<>();
        params.put("product_id", productID);
        params.put("purchase_id", purchaseID);
        params.put("receipt", receipt);
        params.put("currency", currency);
        params.put("price", String.valueOf(price));
        params.put("ts", timeStamp);
        // This must stay in step with the label inside the hash below, just as in the
        // listener-less overload.
        params.put("sandbox", (sandbox) ? ("SANDBOX") : ("PRODUCTION"));
        params.put("callback_mode", (test) ? ("TEST") : ("LIVE"));
        // This uses the same seven-slot signature as the listener-less overload, with purchase ID
        // and sandbox label placed between product ID and timestamp.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s%s"

                , Plugin.getAppID()
                , Plugin.getServiceKey()
                , Plugin.getUniquUserID()
                , productID
                , purchaseID
                , (sandbox) ? ("SANDBOX") : ("PRODUCTION")
                , timeStamp)
                , Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/purchase/kr_validation_onestore_purchase_details_by_product_id", params);
    }
}
