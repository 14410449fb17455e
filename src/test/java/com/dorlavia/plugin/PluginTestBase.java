/*
 * Shared setup that makes each test start the game afresh. The ApiServer is static and made once,
 * so its request list grows across all tests; checks filter by path, user or key. Before each
 * test, Plugin's and UnityPlugin's static fields are nulled by reflection and a new activity is
 * built. A listener collecting into sent is installed. Answers arrive as tasks on the main looper,
 * so helpers must keep pumping it while waiting.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dorlavia.player.UnityPlugin;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.stub.ApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Each test starts the game afresh, as a new process would: Plugin's static state cleared, a new
 * activity, the device's network country set, and the API pointed at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    static ApiServer server;
    Activity activity;
    /** What reaches Plugin.sendMessage, as "TYPE code message". */
    final List<String> sent = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        if (server == null)
            server = new ApiServer("secret");
        // Reset for every test because some tests point the property at other ports.
        System.setProperty("dorlavia.server", server.address());
        // These names must match Plugin's private static fields exactly; the reflective set fails
        // if one is renamed.
        for (String field : new String[] {"_activity", "uniqueID", "_appID", "_serviceKey", "_secretKey", "_uuid",
                "_inviteCode", "_inviteUserRequestCode", "_listener"})
            ReflectionHelpers.setStaticField(Plugin.class, field, null);
        ReflectionHelpers.setStaticField(UnityPlugin.class, "_instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("kr");
        Plugin.setOnSendMessage((type, code, message) -> sent.add(type + " " + code + " " + message));
    }

    void init(String user) {
        Plugin.setAppID("app");
        Plugin.setServiceKey("service");
        Plugin.setSecretKey("secret");
        // A null user is allowed, for the test that checks calls wait for a user ID.
        Plugin.setUniqueUserID(user);
        Plugin.setInit(activity);
    }

    /** Makes one call with a listener and gives its first result as "TYPE code message". */
    String call(Consumer<OnSendMessageListener> call) {
        List<String> results = new ArrayList<>();
        // The listener may be called more than once; only the first result is returned.
        call.accept((type, code, message) -> results.add(type + " " + code + " " + message));
        idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    /** Runs the main looper, where the answers arrive, until done. */
    void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Checked before each pump, so a call that never answers fails after 20 seconds with
            // this message.
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives the worker threads time to finish and queue their answers on the
                // looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls cacheSet and checks that, after a while, neither its listener nor the server got it. */
    void assertCacheSetGoesNowhere(String key) {
        List<String> results = new ArrayList<>();
        Plugin.cacheSet(key, "v", 60, (type, code, message) -> results.add(code));
        long end = System.currentTimeMillis() + 500;
        // Pumps the looper for a fixed 500 ms; an answer arriving later than that would go
        // unnoticed.
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(results.isEmpty());
        for (ApiServer.Request request : server.requests)
            assertNotEquals(key, request.fields.get("cache_key"));
    }

    /** The fields of the last request the server received on path. */
    static Map<String, String> lastRequest(String path) {
        // Stays null when nothing arrived on the path; requests are in arrival order, so the last
        // match wins.
        Map<String, String> fields = null;
        for (ApiServer.Request request : server.requests)
            if (request.path.equals(path))
                fields = request.fields;
        return fields;
    }
}
