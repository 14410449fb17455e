/*
 * Drives the plug-in the way a game host would, under Robolectric. It starts a local ApiServer and
 * points the dorlavia.server property at it. It then builds an activity with network country "kr"
 * and calls the NativeLoaderActivity entry points. After that it sets the keys and user through
 * Plugin and makes a chain of storage, cache, postbox and ranking calls. Every answer goes to the
 * shared print listener, which prints it and counts it in answers. Each idle argument is therefore
 * the running total of answers expected so far, not the number for the last call.
 */
package com.dorlavia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dorlavia.player.UnityPlugin;
import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.stub.ApiServer;
import com.telvelix.NativeLoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part on the Android host: the game's activity starts the plug-in, and the game's
 * scripts call Plugin, against the stand-in API server. Run it with
 * mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Running count of answers, raised only by print; idle polls it to decide when to stop pumping
     * the looper.
     */
    private int answers;

    private final OnSendMessageListener print = (type, code, message) -> {
        System.out.println(type + " " + code + " " + message);
        answers++;
    };

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ApiServer server = new ApiServer("example-secret");
        // ApiLoader reads this property on every request, so it must be set before the first
        // Plugin call or requests go to the URL's own host.
        System.setProperty("dorlavia.server", server.address());

        // The game's activity, as the modified game starts it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("kr");
        NativeLoaderActivity.DoSmth(activity);
        NativeLoaderActivity.ll();
        // With a count of 0 the loop condition is already met, so the do-while body runs once: one
        // pass of the main looper, one 5 ms sleep.
        idle(0);

        // The game's scripts.
        UnityPlugin.instance();
        Plugin.setAppID("example-app");
        Plugin.setServiceKey("example-service");
        Plugin.setSecretKey("example-secret");
        Plugin.setUniqueUserID("player-1");
        Plugin.setUserName("Player One");
        Plugin.setLanguage("en");
        Plugin.setInit(activity);

        Plugin.storageSave("save-1", "{\"level\":3}", false, print);
        idle(1);
        Plugin.storageLoad("save-1", print);
        Plugin.cacheSet("gold", "120", 60, print);
        // storageLoad and cacheSet each add one answer, so after the single save answer the total
        // to wait for is 1 + 2 = 3.
        idle(3);
        Plugin.cacheGet("gold", print);
        Plugin.postboxItemSend("sword", 1, 7, "welcome gift", print);
        idle(5);
        Plugin.postbox(print);
        idle(6);
        Plugin.postboxItemUse("1", print);
        Plugin.rankingRecord("weekly", 1500L, "knight", print);
        idle(8);
        Plugin.rankingList("weekly", 1, 10, print);
        idle(9);
        Plugin.openHelpDesk();
        // The count stays at 9, so this only pumps the looper once more, giving the help desk's
        // queued work a chance to run before the dialog is checked.
        idle(9);
        System.out.println("help desk showing: " + ShadowDialog.getLatestDialog().isShowing());
        server.stop();
    }

    /** Runs the main looper until this many answers have arrived. */
    private void idle(int count) throws InterruptedException {
        // Gives up silently after 20 seconds instead of failing, so a missing answer shows up only
        // as a shorter printout.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (answers < count && System.currentTimeMillis() < end);
    }
}
