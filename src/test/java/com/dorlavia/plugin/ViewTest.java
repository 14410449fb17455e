/*
 * Drives the plug-in's web dialogs and share sheet under Robolectric and checks what each one
 * sends. A registered WebView shadow captures the URL and body given to postUrl, so form() can
 * decode the posted fields. shown() first runs queued main-looper work and then takes the newest
 * dialog, so every open call must be followed by shown() before its WebView is read. Page events
 * are driven by calling the dialog's WebViewClient directly, and messages meant for Unity are read
 * back from the log tag that the UnityPlayer stub writes.
 */
package com.dorlavia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlavia.player.UnityPlugin;
import com.dorlavia.plugin.common.Utils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers the recording shadow for every WebView these tests create, which is what lets web()
 * treat the extracted shadow as a ShadowPostingWebView.
 */
@Config(shadows = ViewTest.ShadowPostingWebView.class)
public class ViewTest extends PluginTestBase {

    /** Records postUrl, which Robolectric's WebView leaves unrecorded. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Both stay null until the plug-in posts; a page opened with loadUrl leaves them unset and
         * shows up in getLastLoadedUrl instead. Only the last post is kept.
         */
        String postedUrl;
        String postedData;

        /**
         * Replaces the WebView method, so nothing is loaded; the bytes become text in the platform
         * default charset before form() splits them.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = new String(data);
        }
    }

    private Dialog shown() {
        // Runs whatever the open call queued on the main looper, so the dialog exists and is
        // showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Always the newest dialog, so a test that opens several screens reads the one it opened
        // last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static ShadowPostingWebView web(Dialog dialog) {
        return Shadow.extract(dialog.findViewById(R.id.dorlavia_webview));
    }

    /**
     * Splits on '&', decodes the text before the first '=' as the key and everything after it as
     * the value, so ext_keys%5B%5D=server gives key ext_keys[] and ext_server=asia+1 gives value
     * "asia 1". A repeated key keeps its last value; a pair with no '=', or empty data, throws.
     */
    private static Map<String, String> form(String data) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : data.split("&"))
            fields.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
        return fields;
    }

    @Test
    public void helpDeskPostsTheSignedFormWithItsOptionalFields() throws Exception {
        init("view-user");
        Plugin.setUserName("Hero");
        // Plugin state is static and outlives a test, so optional fields set elsewhere are dropped
        // to leave exactly one ext_keys[] entry.
        Plugin._optional.clear();
        Plugin.setHelpDeskOptional("server", "asia 1");
        Plugin.openHelpDesk();
        ShadowPostingWebView web = web(shown());
        assertEquals("https://help.dorlavia.com/app/bridge/auth_v4", web.postedUrl);
        Map<String, String> form = form(web.postedData);
        assertEquals("app", form.get("id"));
        assertEquals("view-user", form.get("uuid"));
        assertEquals("Hero", form.get("nickname"));
        assertEquals("AOS", form.get("platform"));
        assertEquals("kr", form.get("device_country"));
        assertEquals("support", form.get("service"));
        // The expected hash is recomputed from the posted ts, so the check holds whatever time the
        // plug-in stamped: id, service and uuid joined, then ts, keyed with "secret".
        assertEquals(Utils.Base64SHA256("appserviceview-user" + form.get("ts"), "secret"), form.get("hash"));
        // An optional field goes out twice: its name listed under ext_keys[] and its value under
        // that name prefixed with ext_.
        assertEquals("server", form.get("ext_keys[]"));
        assertEquals("asia 1", form.get("ext_server"));
    }

    @Test
    public void forumScreensPostToTheForum() throws Exception {
        init("view-user");
        Plugin.openForum();
        ShadowPostingWebView forum = web(shown());
        assertEquals("https://forum.dorlavia.com/app/bridge/auth_v4", forum.postedUrl);
        assertEquals("forum", form(forum.postedData).get("service"));

        Plugin.openBanner();
        ShadowPostingWebView banner = web(shown());
        assertEquals("https://forum.dorlavia.com/app/bridge/auth_v4", banner.postedUrl);
        assertEquals("home", form(banner.postedData).get("service"));

        // The target address travels as a url field and decodes here with its query intact.
        Plugin.openForumView("https://forum.dorlavia.com/thread/7?x=1");
        Map<String, String> view = form(web(shown()).postedData);
        assertEquals("forum_view", view.get("service"));
        assertEquals("https://forum.dorlavia.com/thread/7?x=1", view.get("url"));
    }

    @Test
    public void appleIDPageOpensBeforeTheUserIsKnownAndSendsItsToken() {
        // No user ID is set, showing this page does not wait for one.
        init(null);
        UnityPlugin.instance().openAppleID("https://appleid.dorlavia.com/apple/login");
        Dialog dialog = shown();
        ShadowPostingWebView web = web(dialog);
        // Unlike the other screens this page is loaded, not posted, so postedUrl stays null.
        assertEquals("https://appleid.dorlavia.com/apple/login", web.getLastLoadedUrl());

        WebView view = dialog.findViewById(R.id.dorlavia_webview);
        // Calls the client directly with a finishing URL that carries status=success; the token
        // from its query is passed on and the dialog closes.
        web.getWebViewClient().onPageFinished(view, "https://appleid.dorlavia.com/apple/done?status=success&token=T1");
        // The UnityPlayer stub logs each message as object.method(argument) under tag Unity, and
        // Robolectric clears the log between tests, so entry 0 is this message.
        assertEquals("DorlaVia.OnSendMessageAppleID(T1)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageClientRoutesCallbacksLinksAndErrors() {
        init("view-user");
        Plugin.openBanner();
        Dialog dialog = shown();
        WebView view = dialog.findViewById(R.id.dorlavia_webview);
        ShadowPostingWebView web = web(dialog);
        WebViewClient client = web.getWebViewClient();

        // A web link is loaded in the same WebView and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://forum.dorlavia.com/next"));
        assertEquals("https://forum.dorlavia.com/next", web.getLastLoadedUrl());
        // A link with another scheme leaves the WebView and is started as an ACTION_VIEW intent on
        // the activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=game"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("market://details?id=game", outside.getDataString());
        // With activity checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the next line checks that a link nothing can open still
        // counts as handled without an error reaching the test.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "unhandled://link"));

        // A load error swaps in the bundled offline page.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://forum.dorlavia.com/next");
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        // Neither the offline page nor a blank page finishing counts as a result, so the dialog
        // stays open.
        client.onPageFinished(view, "file:///android_asset/www/index.html");
        client.onPageFinished(view, "about:blank");
        assertTrue(dialog.isShowing());

        // Only a finished callback URL closes the dialog, passing its code query value to Unity.
        client.onPageFinished(view, "dorlavia://popup/callback?code=C7");
        assertEquals("DorlaVia.OnPopupWindowCallbackCode(C7)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeButtonDismissesTheDialog() {
        init("view-user");
        Plugin.openHelpDesk();
        Dialog dialog = shown();
        // The click dismisses at once, with no looper idle needed.
        dialog.findViewById(R.id.dorlavia_webview_btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareStartsTheChooser() {
        init("view-user");
        Plugin.openShare("Join me", "Play with me: https://dorlavia.com/i/IC-1");
        // No dialog here, so the looper is idled directly; the share request reaches the activity
        // as a chooser wrapping the send intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me: https://dorlavia.com/i/IC-1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
