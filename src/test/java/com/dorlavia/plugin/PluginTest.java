/*
 * Checks Plugin's start-up and glue code. setInit must take keys from the manifest meta-data, and
 * the device ID must persist. It also covers the country code fallback and the gate that holds
 * calls until a user ID is set. Other cases check which message types reach UnityPlugin, and the
 * signing and JSON helpers in Utils.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dorlavia.player.UnityPlugin;
import com.dorlavia.plugin.common.UniqueID;
import com.dorlavia.plugin.common.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class PluginTest extends PluginTestBase {

    private void giveMetaData() {
        Bundle meta = new Bundle();
        meta.putString("dorlavia_id", "meta-app");
        meta.putInt("dorlavia_app_version", 7);
        meta.putString("dorlavia_service_key", "meta-service");
        meta.putString("dorlavia_secret_key", "meta-secret");
        // Writes the meta-data into Robolectric's package info for this app, where a
        // PackageManager lookup of the application info will find it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
    }

    @Test
    public void setInitReadsTheManifestAndMakesALastingDeviceID() {
        giveMetaData();
        // No init() ran, so the keys are unset and setInit fills them from the meta-data.
        Plugin.setInit(activity);
        assertEquals("meta-app", Plugin.getAppID());
        assertEquals(7, Plugin.getAppVersion());
        assertEquals("meta-service", Plugin.getServiceKey());
        assertEquals("meta-secret", Plugin.getSecretKey());

        String id = Plugin.getDeviceUniqueID();
        // 36 is the text length of a UUID: 32 hex digits and 4 hyphens.
        assertEquals(36, id.length());
        assertEquals(id, Plugin.getDeviceUniqueID());
        // A fresh UniqueID sees the same value, which shows it was saved in SharedPreferences
        // rather than only held in memory.
        assertEquals(id, new UniqueID(activity).getID());
        Plugin.setDeviceUniqueID("device-2");
        assertEquals("device-2", Plugin.getDeviceUniqueID());
        assertEquals("kr", Plugin.countryCode());
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("");
        // An empty network country gives "unknown" instead of "".
        assertEquals("unknown", Plugin.countryCode());
    }

    @Test
    public void setInitKeepsKeysThatAreAllSet() {
        giveMetaData();
        // init sets every key before setInit, so the meta-data values do not replace them.
        init("user");
        assertEquals("app", Plugin.getAppID());
        assertEquals("secret", Plugin.getSecretKey());
    }

    @Test
    public void callsWaitForTheUserID() {
        // A null user; cacheSet must then neither answer nor reach the server.
        init(null);
        assertCacheSetGoesNowhere("gate");
    }

    @Test
    public void unityReceivesAppleIDAndPopupMessagesOnly() {
        // With a UnityPlugin instance present, only APPLE_ID and POPUPWINDOW_CALLBACK are logged
        // under the Unity tag, and the listener from startGame receives none of the three.
        UnityPlugin.instance();
        Plugin.sendMessage("APPLE_ID", "success", "token-1");
        Plugin.sendMessage("POPUPWINDOW_CALLBACK", "success", "code-1");
        Plugin.sendMessage("CACHE_GET", "success", "other");
        List<String> unity = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            unity.add(item.msg);
        assertEquals(List.of("DorlaVia.OnSendMessageAppleID(token-1)", "DorlaVia.OnPopupWindowCallbackCode(code-1)"), unity);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void signingAndReplyReading() {
        // A fixed expected output guards the HMAC algorithm and the Base64 setting with no line
        // wrapping.
        assertEquals("97yD9DBThCSxMpjmqm+xQ+9NWaFJRhdZl0edvC0aPNg=",
                Utils.Base64SHA256("The quick brown fox jumps over the lazy dog", "key"));
        assertNull(Utils.Base64SHA256("data", null));
        assertEquals("fail", Utils.jsonValue("message", "{\"message\":\"fail\"}"));
        // A nested object comes back as a JSONObject, and toString serialises it again.
        assertEquals("{\"hash\":\"h\"}", Utils.jsonValue("value", "{\"value\":{\"hash\":\"h\"}}").toString());
        assertNull(Utils.jsonValue("message", "{}"));
        assertNull(Utils.jsonValue("message", "<html>Bad Gateway</html>"));
    }
}
