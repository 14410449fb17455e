/*
 * Runs each Plugin API call end to end against the local ApiServer, using PluginTestBase's
 * helpers. call() gives one answer as "TYPE code message", and lastRequest() shows the form fields
 * the server received. Most tests check both sides, including recomputed signature hashes. Failure
 * cases point dorlavia.server at a port that never answers or refuses connections. Another case
 * removes the network to check that nothing is sent.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.dorlavia.plugin.common.Utils;
import com.dorlavia.stub.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiTest extends PluginTestBase {

    @Test
    public void statsSendInOnInitAndOutOnExit() {
        init("stats-user");
        // The device ID is read after init so the filter below skips stats requests that earlier
        // tests left on the shared server.
        String device = Plugin.getDeviceUniqueID();
        Plugin.statsExit();
        // Each request runs on its own thread, so the two may arrive in either order.
        List<String> states = new ArrayList<>();
        idleUntil(() -> {
            // Cleared on every pass because the server's list keeps growing while polling; without
            // this, states would collect duplicates.
            states.clear();
            for (ApiServer.Request request : server.requests)
                if (request.path.equals("/v4/stats/connect") && device.equals(request.fields.get("device_id")))
                    states.add(request.fields.get("state"));
            return states.size() == 2;
        });
        // containsAll ignores order, matching the two independent request threads.
        assertTrue(states.toString(), states.containsAll(List.of("in", "out")));
    }

    @Test
    public void accessEventSendsInviteCodesAndClearsThem() {
        init("access-user");
        Plugin.setInviteCode("INV");
        Plugin.setInviteUserRequestCode("REQ");
        // A method reference fits because accessEvent takes only the listener.
        String result = call(Plugin::accessEvent);
        assertTrue(result, result.startsWith("ACCESS_EVENT success "));
        // lastRequest picks the newest request on the path, so earlier tests' calls to it don't
        // interfere.
        assertEquals("INV", lastRequest("/v4/access/event").get("invite_code"));
        assertEquals("REQ", lastRequest("/v4/access/event").get("invite_user_request_code"));
        assertNull(Plugin.getInviteCode());
        assertNull(Plugin.getInviteUserRequestCode());
    }

    @Test
    public void cache() {
        init("cache-user");
        assertEquals("CACHE_SET success gold", call(l -> Plugin.cacheSet("name", "gold", 60, l)));
        assertEquals("CACHE_GET success gold", call(l -> Plugin.cacheGet("name", l)));
        // The server keeps counters between steps: incrby 5 on a new key gives 5, then decrby 2
        // gives 3.
        assertEquals("CACHE_INCRBY success 5", call(l -> Plugin.cacheIncrby("count", 5, 60, l)));
        assertEquals("CACHE_DECRBY success 3", call(l -> Plugin.cacheDecrby("count", 2, 60, l)));
        // Both keys come back as one JSON object, with the counter as the string "3".
        assertEquals("CACHE_MULTI_GET success {\"name\":\"gold\",\"count\":\"3\"}",
                call(l -> Plugin.cacheMultiGet(new String[] {"name", "count"}, l)));
        assertEquals("CACHE_EXISTS success 1", call(l -> Plugin.cacheExists("name", l)));
        assertEquals("CACHE_DEL success 1", call(l -> Plugin.cacheDel("name", l)));
        assertEquals("CACHE_EXISTS success 0", call(l -> Plugin.cacheExists("name", l)));
        // An error status reaches the listener with the server's message.
        assertEquals("CACHE_GET fail no cache value for name", call(l -> Plugin.cacheGet("name", l)));
    }

    @Test
    public void couponChecksTheReplySignature() throws Exception {
        init("coupon-user");
        String result = call(l -> Plugin.coupon("SPRING", l));
        assertTrue(result, result.startsWith("COUPON success ") && result.contains("\"code\":\"SPRING\""));
        Map<String, String> posted = lastRequest("/v3/coupon/use");
        assertEquals("LIVE", posted.get("callback_mode"));
        // The expected hash is app ID, service key, user ID, coupon code and the posted ts, joined
        // and keyed with the secret key that init set.
        assertEquals(Utils.Base64SHA256("appservicecoupon-userSPRING" + posted.get("ts"), "secret"), posted.get("hash"));

        // This second server signs its replies with another key. The call with true is expected to
        // fail with code 11 because the reply signature does not match. The property it leaves
        // pointing at a stopped server is reset by the next startGame.
        ApiServer other = new ApiServer("another secret");
        System.setProperty("dorlavia.server", other.address());
        try {
            assertEquals("COUPON fail 11", call(l -> Plugin.coupon("SPRING", true, l)));
        } finally {
            other.stop();
        }
    }

    @Test
    public void forumThreads() {
        init("forum-user");
        // Set after init, yet it still reaches the request, so the language is read when each call
        // is made.
        Plugin.setLanguage("ko");
        String result = call(l -> Plugin.forumThread("notice", 5, l));
        assertTrue(result, result.startsWith("FORUM_THREAD success "));
        assertEquals("notice", lastRequest("/v3/forum/thread").get("section"));
        assertEquals("ko", lastRequest("/v3/forum/thread").get("language"));
    }

    @Test
    public void purchasesAreCheckedByTheServer() {
        init("iap-user");
        String google = call(l -> Plugin.iapAndroid("gem_100", "receipt", "signature", "order-1", 1.99, l));
        assertTrue(google, google.startsWith("IAP success ") && google.contains("\"product_id\":\"gem_100\""));
        // The double 1.99 is posted as the text "1.99".
        assertEquals("1.99", lastRequest("/v3/purchase/receipt_aos").get("price"));

        String path = "/v3/purchase/kr_validation_onestore_purchase_details_by_product_id";
        String oneStore = call(l -> Plugin.iapAndroidOneStoreKR("gem_200", "purchase-1", "receipt", "KRW", 1200, true, l));
        assertTrue(oneStore, oneStore.startsWith("IAP success ") && oneStore.contains("\"product_id\":\"gem_200\""));
        assertEquals("SANDBOX", lastRequest(path).get("sandbox"));
        // The answer is ignored; only the posted sandbox field is checked, PRODUCTION for false
        // against SANDBOX for true.
        call(l -> Plugin.iapAndroidOneStoreKR("gem_200", "purchase-2", "receipt", "KRW", 1200, false, l));
        assertEquals("PRODUCTION", lastRequest(path).get("sandbox"));
    }

    @Test
    public void inviteURL() {
        init("invite-user");
        String result = call(l -> Plugin.invite("IC-1", l));
        assertTrue(result, result.startsWith("INVITE_URL success ") && result.contains("\"ic\":\"IC-1\""));
    }

    @Test
    public void friendsReachTheirOwnTypes() {
        init("friend-user");
        assertTrue(call(l -> Plugin.friend("F1", l)).startsWith("FRIEND success "));
        assertTrue(call(l -> Plugin.friendInfo("F1", l)).startsWith("FRIEND_INFO success "));
        assertTrue(call(l -> Plugin.friendReady("F1", l)).startsWith("FRIEND_READY success "));
        assertTrue(call(l -> Plugin.friendRequest("F1", "open-2", l)).startsWith("FRIEND_REQUEST success "));
        // The second argument is posted as open_id; in friendDelete below it is posted as
        // relationship_code.
        assertEquals("open-2", lastRequest("/v4/friend/request").get("open_id"));
        assertTrue(call(l -> Plugin.friendAccept("F1", "rel-2", l)).startsWith("FRIEND_ACCEPT success "));
        assertTrue(call(l -> Plugin.friendDelete("F1", "rel-2", l)).startsWith("FRIEND_DELETE success "));
        assertEquals("rel-2", lastRequest("/v4/friend/delete").get("relationship_code"));
    }

    @Test
    public void storageSavesAndLoads() throws Exception {
        init("storage-user");
        assertEquals("STORAGE_SAVE success 0", call(l -> Plugin.storageSave("slot1", "{level:3}", true, l)));
        String loaded = call(l -> Plugin.storageLoad("slot1", l));
        assertTrue(loaded, loaded.startsWith("STORAGE_LOAD success "));
        JSONObject value = new JSONObject(loaded.substring("STORAGE_LOAD success ".length()));
        assertEquals("{level:3}", value.getString("svalue"));
        // The true passed to storageSave comes back as "on" in the private field of the loaded
        // value.
        assertEquals("on", value.getString("private"));
        assertEquals("STORAGE_LOAD fail no storage value for slot2", call(l -> Plugin.storageLoad("slot2", l)));
    }

    @Test
    public void rankingRecordsAndOrders() throws Exception {
        init("rank-a");
        assertEquals("RANKING_RECORD success 0", call(l -> Plugin.rankingRecord("weekly", 10L, "a-data", l)));
        Plugin.setUniqueUserID("rank-b");
        // Switching the user ID without a new init is enough for the next record to count as a
        // second player.
        call(l -> Plugin.rankingRecord("weekly", 30L, "b-data", l));

        String list = call(l -> Plugin.rankingList("weekly", 1, 10, l));
        JSONArray order = new JSONArray(list.substring("RANKING_LIST success ".length()));
        assertEquals(2, order.length());
        // Ordered by score, highest first: rank-b's 30 is ahead of rank-a's 10, and the page size
        // of 1 on the next line cuts the list to one entry.
        assertEquals("rank-b", order.getJSONObject(0).getString("uuid"));
        assertEquals(1, new JSONArray(call(l -> Plugin.rankingList("weekly", 1, 1, l)).substring("RANKING_LIST success ".length())).length());

        Plugin.setUniqueUserID("rank-a");
        String personal = call(l -> Plugin.rankingPersonal("weekly", 1, l));
        JSONObject mine = new JSONObject(personal.substring("RANKING_PERSONAL success ".length()));
        assertEquals(2, mine.getInt("rank"));
        assertEquals(10, mine.getLong("score"));
        Map<String, String> posted = lastRequest("/v4/ranking/personal");
        // The personal ranking hash signs app ID, service key, user ID, board name and ts.
        assertEquals(Utils.Base64SHA256("appservicerank-aweekly" + posted.get("ts"), "secret"), posted.get("hash"));
        assertEquals("RANKING_SEASON success {\"season\":1}", call(l -> Plugin.rankingSeason("weekly", l)));
    }

    @Test
    public void postbox() throws Exception {
        init("postbox-user");
        assertEquals("POSTBOX_ITEM_SEND success 0", call(l -> Plugin.PostboxItemSend("sword", 1, 7, l)));
        call(l -> Plugin.postboxItemSend("shield", 2, 7, "from the shop", l));
        call(l -> Plugin.postboxItemSend("potion", 3, 7, null, l));
        // This item goes to postbox-friend, so postbox-user's box holds just the three items sent
        // above.
        assertEquals("POSTBOX_ITEM_FRIEND_SEND success 0", call(l -> Plugin.postboxItemSendFriend("postbox-friend", "ring", 1, 7, l)));

        JSONArray items = new JSONArray(call(Plugin::postbox).substring("POSTBOX success ".length()));
        assertEquals(3, items.length());
        // Items come back in the order sent, so index 1 is the shield with its message.
        assertEquals("from the shop", items.getJSONObject(1).getString("item_message"));
        String first = items.getJSONObject(0).getString("uid");
        String used = call(l -> Plugin.postboxItemUse(first, l));
        assertTrue(used, used.startsWith("POSTBOX_ITEM_USE success ") && used.contains("\"item_code\":\"sword\""));
        // Using the same uid a second time fails, since the first use removed it.
        assertEquals("POSTBOX_ITEM_USE fail no postbox item " + first, call(l -> Plugin.postboxItemUse(first, l)));

        String multi = call(l -> Plugin.postboxMultiItemUse(new String[] {items.optJSONObject(1).optString("uid"),
                items.optJSONObject(2).optString("uid")}, l));
        assertTrue(multi, multi.startsWith("POSTBOX_MULTI_ITEM_USE success ") && multi.contains("potion"));
        // All three items were used, so the box is now empty.
        assertEquals("POSTBOX success []", call(Plugin::postbox));

        Plugin.setUniqueUserID("postbox-friend");
        assertTrue(call(Plugin::postbox).contains("\"item_code\":\"ring\""));
        assertEquals("POSTBOX_CLEAR success 0", call(Plugin::postboxClear));
        assertEquals("POSTBOX success []", call(Plugin::postbox));

        assertEquals("POSTBOX_SUBSCRIPTION_REGISTER success 0", call(l -> Plugin.postboxSubscriptionRegister("monthly", l)));
        // The offset is posted as Utils.timeOffset() in milliseconds, as text.
        assertEquals(String.valueOf(Utils.timeOffset()), lastRequest("/v4/postbox/subscription_register").get("offset"));
        assertEquals("POSTBOx_SUBSCRIPTION_CANCEL success 0", call(l -> Plugin.postboxSubscriptionCancel("monthly", l)));
        assertEquals("monthly", lastRequest("/v4/postbox/subscription_cancel").get("product_uid"));
    }

    @Test
    public void aServerThatNeverAnswersTimesOut() throws Exception {
        init("timeout-user");
        // Backlog 50 lets the connection be accepted, but nothing ever replies, so the 10-second
        // read timeout fires well within idleUntil's 20 seconds.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("dorlavia.server", "http://127.0.0.1:" + silent.getLocalPort());
            assertEquals("CACHE_GET fail timeout", call(l -> Plugin.cacheGet("name", l)));
        }
    }

    @Test
    public void failuresReachTheListenerThatWasGiven() throws Exception {
        init("refused-user");
        // Closed at once, so connections to this port are refused. The IOException then goes to
        // onHttpError, which must still reach each call's own listener.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("dorlavia.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertTrue(call(Plugin::accessEvent).startsWith("ACCESS_EVENT fail "));
        assertTrue(call(l -> Plugin.coupon("SPRING", l)).startsWith("COUPON fail "));
        assertTrue(call(l -> Plugin.iapAndroid("gem_100", "receipt", "signature", "order-1", 1.99, l)).startsWith("IAP fail "));
        assertTrue(call(l -> Plugin.iapAndroidOneStoreKR("gem_200", "purchase-1", "receipt", "KRW", 1200, true, l)).startsWith("IAP fail "));
    }

    @Test
    public void noNetworkPostsNothing() {
        init("offline-user");
        // With no active network, Utils.isNetworkState returns false for this activity.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertCacheSetGoesNowhere("offline");
    }
}
