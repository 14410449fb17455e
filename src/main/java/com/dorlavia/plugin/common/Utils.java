/*
 * Stateless static helpers for network state, tolerant JSON lookup, HMAC signing, timestamps and
 * screen metrics, shared by the API calls.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    /**
     * The active network is connected.
     */
    public static boolean isNetworkState(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null info, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * The value under key of a JSON object text as org.json gives it, or null when the key or the
     * object is missing.
     */
    public static Object jsonValue(String key, String json) {
        if (json == null) {
            return null;
        }
        try {
            // opt gives org.json's own type: a nested object comes back as a JSONObject and a
            // number as a Number. Text that is not a JSON object, such as an HTML error page,
            // throws and ends up as null.
            return new JSONObject(json).opt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * HMAC-SHA256 of data keyed with key, in Base64 with no line breaks; null when it can't sign,
     * e.g. while the key is not set.
     */
    public static String Base64SHA256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null key throws NullPointerException here, and a null data string throws one line
            // later; both are caught below and give null.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Seconds since the epoch.
     */
    public static String currentTimeStamp() {
        // Integer division truncates: 1700000000999 ms gives "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * The default time zone's current offset from UTC in milliseconds.
     */
    public static int timeOffset() {
        // Includes daylight saving at the current instant; a zone nine hours ahead of UTC gives
        // 32400000.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    public static Point screenSize(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    public static int dpToPixel(Activity activity, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, giving 26.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
