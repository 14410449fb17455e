/*
 * Stand-in for the DorlaVia API server (the api. and storage-api. hosts), a game's server that
 * can't be had here. It answers each path that the plug-in's API classes post to from plain
 * in-memory state kept per user (the X-DorlaVia-UUID header), and signs the replies that the
 * plug-in checks with the secret key it is given. It keeps every request it received, stores
 * nothing on disk and checks no request hash. Tests and the example start it on 127.0.0.1 and set
 * the system property dorlavia.server to address().
 */
package com.dorlavia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    /** A request as received: its path and its form fields. */
    public static class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    static class User {
        final Map<String, String> cache = new HashMap<>();
        final Map<String, JSONObject> storage = new HashMap<>();
        final Map<String, JSONObject> postbox = new LinkedHashMap<>();
        final Set<String> subscriptions = new LinkedHashSet<>();
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final String secret;
    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> rankings = new HashMap<>();
    private int nextItem = 1;

    public ApiServer(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new LinkedHashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        requests.add(new Request(path, fields));
        String uuid = exchange.getRequestHeaders().getFirst("X-DorlaVia-UUID");
        String signed = exchange.getRequestHeaders().getFirst("X-DorlaVia-App-ID")
                + exchange.getRequestHeaders().getFirst("X-DorlaVia-Service-Key") + uuid;
        int status = 200;
        String body;
        try {
            synchronized (this) {
                body = new JSONObject().put("value", answer(path, fields, uuid, signed)).toString();
            }
        } catch (NoSuchElementException e) {
            status = 404;
            body = "{\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            body = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply's value; signed is app ID + service key + user ID, the start of every signed text. */
    private Object answer(String path, Map<String, String> f, String uuid, String signed) throws Exception {
        User user = user(uuid);
        String key = f.get("cache_key");
        switch (path) {
            case "/v4/cache/set":
                user.cache.put(key, f.get("cache_value"));
                return f.get("cache_value");
            case "/v4/cache/get":
                return found(user.cache.get(key), "no cache value for " + key);
            case "/v4/cache/del":
                return user.cache.remove(key) != null ? 1 : 0;
            case "/v4/cache/exists":
                return user.cache.containsKey(key) ? 1 : 0;
            case "/v4/cache/incrby":
            case "/v4/cache/decrby":
                long amount = Long.parseLong(f.get("cache_value")) * (path.endsWith("incrby") ? 1 : -1);
                long count = Long.parseLong(user.cache.getOrDefault(key, "0")) + amount;
                user.cache.put(key, String.valueOf(count));
                return count;
            case "/v4/cache/mget":
                JSONObject values = new JSONObject();
                for (String name : key.split(","))
                    values.put(name, user.cache.containsKey(name) ? user.cache.get(name) : JSONObject.NULL);
                return values;
            case "/v3/storage/save":
                user.storage.put(f.get("skey"), new JSONObject().put("skey", f.get("skey"))
                        .put("svalue", f.get("svalue")).put("private", f.get("private")));
                return 0;
            case "/v3/storage/load":
                JSONObject stored = found(user.storage.get(f.get("skey")), "no storage value for " + f.get("skey"));
                return new JSONObject(stored.toString()).put("hash", sign(signed));
            case "/v4/postbox/item_send":
                return give(user, f);
            case "/v4/postbox/item_send_friend":
                return give(user(f.get("friend_uuid")), f);
            case "/v4/postbox/item":
                return new JSONArray(user.postbox.values());
            case "/v4/postbox/item_use":
                JSONObject item = found(user.postbox.remove(f.get("uid")), "no postbox item " + f.get("uid"));
                return new JSONObject(item.toString()).put("hash", sign(signed + item.getString("uid") + item.getString("item_code")));
            case "/v4/postbox/multi_item_use":
                JSONArray used = new JSONArray();
                for (String uid : f.get("uids").split(","))
                    if (user.postbox.containsKey(uid))
                        used.put(user.postbox.remove(uid));
                return new JSONObject().put("items", used).put("hash", sign(signed));
            case "/v4/postbox/clear":
                user.postbox.clear();
                return 0;
            case "/v4/postbox/subscription_register":
                user.subscriptions.add(f.get("product_uid"));
                return new JSONArray(user.subscriptions);
            case "/v4/postbox/subscription_cancel":
                user.subscriptions.remove(f.get("product_uid"));
                return new JSONArray(user.subscriptions);
            case "/v3/coupon/use":
                return new JSONObject().put("code", f.get("code")).put("hash", sign(signed + f.get("code")));
            case "/v3/purchase/receipt_aos":
            case "/v3/purchase/kr_validation_onestore_purchase_details_by_product_id":
                return fields(f).put("hash", sign(signed + f.get("product_id")));
            case "/v4/ranking/record":
                rankings.computeIfAbsent(f.get("uid"), k -> new HashMap<>()).put(uuid, new JSONObject().put("uuid", uuid)
                        .put("score", Long.parseLong(f.get("score"))).put("player_data", f.get("player_data")));
                return 0;
            case "/v4/ranking/order":
                List<JSONObject> order = ranking(f.get("uid"));
                return new JSONArray(order.subList(0, Math.min(Integer.parseInt(f.get("limit")), order.size())));
            case "/v4/ranking/personal":
                for (JSONObject entry : ranking(f.get("uid")))
                    if (entry.getString("uuid").equals(uuid))
                        return entry;
                throw new NoSuchElementException("no record in ranking " + f.get("uid"));
            case "/v4/ranking/season":
                // The stand-in keeps a single season.
                return new JSONObject().put("season", 1);
            default:
                return fields(f);
        }
    }

    private User user(String uuid) {
        return users.computeIfAbsent(uuid, k -> new User());
    }

    private JSONObject give(User to, Map<String, String> f) throws Exception {
        String uid = String.valueOf(nextItem++);
        JSONObject item = new JSONObject().put("uid", uid).put("item_code", f.get("item_code"))
                .put("item_count", f.get("item_count")).put("item_message", f.get("item_message"))
                .put("item_expire_day", f.get("item_expire_day"));
        to.postbox.put(uid, item);
        return item;
    }

    /** The ranking's entries, highest score first, each with its rank. */
    private List<JSONObject> ranking(String uid) throws Exception {
        List<JSONObject> order = new ArrayList<>(rankings.getOrDefault(uid, new HashMap<>()).values());
        order.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
        for (int i = 0; i < order.size(); i++)
            order.get(i).put("rank", i + 1);
        return order;
    }

    private static JSONObject fields(Map<String, String> f) {
        JSONObject value = new JSONObject(f);
        value.remove("hash");
        return value;
    }

    private static <T> T found(T value, String message) {
        if (value == null)
            throw new NoSuchElementException(message);
        return value;
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
