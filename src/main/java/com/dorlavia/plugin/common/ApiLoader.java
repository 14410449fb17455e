/*
 * Each requestPost starts one thread of its own. That thread form-encodes the parameters, sends a
 * POST with the ID headers, and reads the whole reply body. The outcome is then marshalled back
 * through the activity's runOnUiThread, so the listener never runs on the worker thread. A 2xx
 * status goes to onHttpSuccess; any other status or I/O failure goes to onHttpError. A socket
 * timeout goes to onHttpTimeout.
 */
package com.dorlavia.plugin.common;

import android.app.Activity;

import com.dorlavia.plugin.Plugin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts one form to the DorlaVia API on a background thread and hands the outcome to the listener
 * on the activity's UI thread. When the system property dorlavia.server is set (e.g.
 * http://127.0.0.1:8080), the request goes to that server in place of the URL's scheme and host.
 */
public class ApiLoader {
    /**
     * Milliseconds, applied to both connect and read, so a server that accepts but never answers
     * ends in onHttpTimeout after about 10 seconds.
     */
    static final int TIMEOUT = 10000;

    public interface Listener {
        void onHttpSuccess(String result);

        void onHttpError(String result);

        void onHttpTimeout();
    }

    private final Activity activity;
    private final Listener listener;

    public ApiLoader(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void requestPost(final String url, final Map<String, String> params) {
        // Read on the calling thread before the worker starts, so the headers carry the Plugin
        // values as they were at call time even if they change right after.
        final String appID = Plugin.getAppID();
        final String serviceKey = Plugin.getServiceKey();
        final String uuid = Plugin.getUniquUserID();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL target = new URL(url);
                    String server = System.getProperty("dorlavia.server");
                    if (server != null) {
                        target = new URL(server + target.getFile());
                    }
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // A null value drops the whole pair, key included; this is how an unsigned
                        // hash disappears from the form.
                        if (entry.getValue() == null)
                            continue;
                        // '&' goes only between pairs, so one field gives "k=v" with no separator.
                        // Pair order follows the map's iteration order.
                        if (form.length() > 0)
                            form.append('&');
                        // URLEncoder uses form encoding, so a space becomes '+' and '&' or '='
                        // inside a value are escaped.
                        form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    connection = (HttpURLConnection) target.openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Each ID header is sent only when its value is set, never as an empty header.
                    if (appID != null)
                        connection.setRequestProperty("X-DorlaVia-App-ID", appID);
                    if (serviceKey != null)
                        connection.setRequestProperty("X-DorlaVia-Service-Key", serviceKey);
                    if (uuid != null)
                        connection.setRequestProperty("X-DorlaVia-UUID", uuid);
                    // Closing the output stream finishes the body before getResponseCode sends the
                    // request and waits for the status.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // For example, 201 counts as success, while 404 or 500 makes the error
                    // stream's body go to onHttpError.
                    boolean success = status >= 200 && status < 300;
                    // getErrorStream can be null when there is no body to read; read turns that
                    // into "".
                    String body = read(success ? connection.getInputStream() : connection.getErrorStream());
                    post(success, body);
                } catch (SocketTimeoutException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHttpTimeout();
                        }
                    });
                } catch (IOException e) {
                    // Wraps the exception text as {"message":"..."}, the same shape as a server
                    // error, so callers can read it with Utils.jsonValue("message", ...); a null
                    // message becomes the text null.
                    post(false, "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                } finally {
                    // Runs on every path. The listener calls are only queued on the UI thread by
                    // then, so disconnecting does not affect them.
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Always called from the worker thread, so the callback is queued on the UI thread rather than
     * run immediately.
     */
    private void post(final boolean success, final String body) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success)
                    listener.onHttpSuccess(body);
                else
                    listener.onHttpError(body);
            }
        });
    }

    /**
     * Returns "" for a null stream and closes the stream it is given.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // Decodes only after all bytes are in, so a multi-byte UTF-8 character split across
            // two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        }
    }
}
