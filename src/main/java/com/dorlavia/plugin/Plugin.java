/*
 * Exposes static entry points that a Unity game calls to reach the DorlaVia services, keeping all
 * configuration and identity in static fields. setInit must run first: it keeps the first
 * Activity, creates the UniqueID helper, fills the app ID, version, service key and secret key
 * from the manifest meta-data when any of the three strings is still missing, and then reports an
 * "in" connection through Stats. setUniqueUserID must also run before most service wrappers will
 * act, because CheckInit requires the user ID while CheckService does not. The wrappers forward
 * their arguments to Access, Cache, Coupon, Forum, InAppPurchase, Invite, Friend, Storage, Ranking
 * and Postbox, and the shorter overloads fill the missing arguments with null, false or a computed
 * time offset. The open methods build a PNWView or a share chooser on the UI thread, while
 * unitySendMessage and sendMessage pass messages outward to a Unity object or to the single
 * registered listener.
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorlavia.plugin.api.Access;
import com.dorlavia.plugin.api.Cache;
import com.dorlavia.plugin.api.Coupon;
import com.dorlavia.plugin.api.Forum;
import com.dorlavia.plugin.api.Friend;
import com.dorlavia.plugin.api.InAppPurchase;
import com.dorlavia.plugin.api.Invite;
import com.dorlavia.plugin.api.Postbox;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Stats;
import com.dorlavia.plugin.api.Storage;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.UniqueID;
import com.dorlavia.plugin.common.Utils;
import com.dorlavia.plugin.view.PNWView;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Static bridge between Unity and the DorlaVia API classes, and all of its state is static.
 * Nearly every call first checks CheckInit or CheckService and Utils.isNetworkState. When a check
 * fails, the call logs an error and returns without calling the listener.
 */
public class Plugin {
    /**
     * Tag shared by every error log in this class, so all refused calls can be filtered under one
     * name.
     */
    static final String TAG = "DorlaViaPlugin";

    /**
     * Set only by the first setInit call; later calls with another Activity leave it unchanged. It
     * is the context for network checks, UI work and the manifest lookup.
     */
    private static Activity _activity = null;

    /**
     * App 고유의 아이디를 관리한다.
     */
    private static String _appID = null;

    /**
     * App 고유의 버전을 추출한다.
     */
    private static int _appVersion;

    /**
     * 국가 코드를 추출한다.
     */
    public static String countryCode() {
        // Reads the country of the network the device is registered on, which comes back as an
        // empty string when the device is not on a mobile network. It needs setInit to have stored
        // the Activity first.
        String countryCode = ((TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        // An empty result becomes "unknown", so callers get either a non-empty network code such
        // as "kr" or that fixed word.
        if (countryCode.isEmpty()) {
            countryCode = "unknown";
        }
        return countryCode;
    }

    /**
     * 고유 아이디를 핸들링하는 클래스
     */
    static UniqueID uniqueID = null;

    /**
     * 고유 아이디를 추출한다.
     */
    private static String _uuid = null;
    /**
     * The stored user ID is one of the values CheckInit requires, so until a non-null ID is set
     * here, nearly every service wrapper logs an error and does nothing. Passing null turns the
     * gate back off.
     */
    public static void setUniqueUserID(String uuid) {
        _uuid = uuid;
    }
    /**
     * Returns whatever setUniqueUserID stored last, or null before the first call.
     */
    public static String getUniquUserID() {
        return _uuid;
    }

    /**
     * 디바이스 고유 아이디 관리
     */
    public static String getDeviceUniqueID() {
        // Delegates to the UniqueID helper, so the value comes from that class and not from any
        // field here.
        return uniqueID.getID();
    }
    public static void setDeviceUniqueID(final String uuid) {
        // Hands the ID to the UniqueID helper, which stores it; this class keeps no copy of its
        // own.
        uniqueID.setID(uuid);
    }

    /**
     * 사용자 이름을 추출한다.
     */
    private static String _name = "unknown";
    /**
     * No check is made, so null or an empty name replaces the default "unknown" as given.
     */
    public static void setUserName(String name) {
        _name = name;
    }
    public static String getUserName() {
        return _name;
    }

    /**
     * 사용중인 언어를 추출한다.
     */
    private static String _language = "auto";
    /**
     * Replaces the default "auto"; the value is stored as given, without any check against a list
     * of languages.
     */
    public static void setLanguage(final String language) {
        _language = language;
    }
    public static String getLanguage() {
        return _language;
    }

    /**
     * 초대코드를 관리
     */
    private static String _inviteCode = null;
    /**
     * Plain holder with no validation; the value stays until it is set again.
     */
    public static void setInviteCode(final String code) {
        _inviteCode = code;
    }
    public static String getInviteCode() {
        return _inviteCode;
    }

    /**
     * 유저간 초대요청 코드 관리
     */
    private static String _inviteUserRequestCode = null;
    /**
     * Kept separate from the invite code above, so setting one never changes the other.
     */
    public static void setInviteUserRequestCode(final String code) {
        _inviteUserRequestCode = code;
    }
    public static String getInviteUserRequestCode() {
        return _inviteUserRequestCode;
    }

    /**
     * 다른 정보를 사용시 추가할 수 있다.
     */
    static HashMap<String, String> _optional = new HashMap<String, String>();
    /**
     * The pair is stored only when CheckInit and the network check both pass; otherwise it is
     * dropped and only logged. A repeated key replaces the earlier value, nothing here ever
     * removes an entry, and openHelpDesk hands the whole map to the help desk view.
     */
    public static void setHelpDeskOptional(final String key, final String value) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _optional.put(key, value);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * 서비스를 위한 키 관리
     */
    private static String _serviceKey = null;
    /**
     * Can be called before setInit. A key set this way survives setInit only if the app ID and
     * secret key are also already set, because the meta-data lookup overwrites all of them
     * together.
     */
    public static void setServiceKey(final String key) {
        _serviceKey = key;
    }
    public static String getServiceKey() {
        return _serviceKey;
    }

    /**
     * 서비스를 위한 키 관리
     */
    private static String _secretKey = null;
    /**
     * Same rule as the service key: setInit replaces this value whenever any of the app ID,
     * service key or secret key is still null.
     */
    public static void setSecretKey(final String key) {
        _secretKey = key;
    }
    public static String getSecretKey() {
        return _secretKey;
    }

    /**
     * 초기화 상태를 체크하는 조건
     */
    final static boolean CheckInit() {
        // Stricter gate used by almost every wrapper: it needs the Activity, the user ID, the app
        // ID and both keys. A missing user ID alone is enough to make it false.
        return _activity != null && _uuid != null
                && _appID != null && _serviceKey != null && _secretKey != null;
    }

    /**
     * 서비스 초기화 상태를 체크하는 조건
     */
    final static boolean CheckService() {
        // Same as CheckInit without the user ID, so calls gated by it work before a user ID is
        // known.
        return _activity != null
                && _appID != null && _serviceKey != null && _secretKey != null;
    }

    /**
     * 플레이나뚜 서비스를 구분하는 경우 사용
     */
    public static void setAppID(final String id) {
        // Setting the ID to null makes both CheckInit and CheckService false and causes the next
        // setInit to repeat the manifest lookup.
        _appID = id;
    }
    public static String getAppID() {
        return _appID;
    }
    public static void setAppVersion(final String version) {
        // Parses the text as a decimal int, so "12" becomes 12, while text such as "1.2" or ""
        // makes Integer.parseInt throw NumberFormatException out of this method.
        _appVersion = Integer.parseInt(version);
    }
    public static int getAppVersion() {
        return _appVersion;
    }

    /**
     * 유니티에서 사용하기 위해 액티비티를 돌려줄 때
     */
    public static Activity getActivity() {
        // Returns null until setInit has run.
        return _activity;
    }

    /**
     * 유니티 플랫폼과의 연동을 위한 초기화를 진행한다.
     */
    public static void setInit(final Activity activity) {
        // Only the first Activity passed in is kept and wrapped in a UniqueID, so a later call
        // with a new Activity still uses the first one.
        if (_activity == null) {
            _activity = activity;
            // Uses the application context, not the Activity itself, to build the UniqueID helper.
            uniqueID = new UniqueID(_activity.getApplicationContext());
        }
        try {
            // The lookup runs when any of the three strings is missing, and it then replaces all
            // four values. For example, after setServiceKey("a") with a null app ID, setInit
            // overwrites the service key with the manifest value, or with null if the manifest has
            // none.
            if (_appID == null || _secretKey == null || _serviceKey == null) {
                final PackageManager pManager = _activity.getPackageManager();
                ApplicationInfo appInfo = pManager.getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle dorlaviaValue = appInfo.metaData;
                // metaData is null when the application declares no meta-data at all; in that case
                // every value set earlier stays as it was.
                if (dorlaviaValue != null) {
                    // Bundle.getString returns null for a missing name, so an app ID absent from
                    // the manifest stays null and CheckInit keeps failing.
                    _appID = dorlaviaValue.getString("dorlavia_id");
                    // Bundle.getInt returns 0 for a missing name, so the version becomes 0 instead
                    // of failing. A version given as a string in the manifest is not read as an
                    // int here and also yields 0.
                    _appVersion = dorlaviaValue.getInt("dorlavia_app_version");
                    _serviceKey = dorlaviaValue.getString("dorlavia_service_key");
                    _secretKey = dorlaviaValue.getString("dorlavia_secret_key");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only printed; the method carries on to the finally block
            // with the values unchanged.
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so every setInit call sends an "in" connection
            // event. This works because the first branch has already created uniqueID on the first
            // call.
            stats("in");
        }
    }

    /**
     * Same as the listener overload, with null as the listener.
     */
    public static void accessEvent() {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Access.event(null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the listener straight to Access.event; it is never called here when the gate fails.
     */
    public static void accessEvent(final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Access.event(listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes name, amount and expire through unchanged; the meaning and range of expire are left
     * to Cache.decrby.
     */
    public static void cacheDecrby(final String name, final int amount, final int expire, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.decrby(name, amount, expire, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Forwards the name as given, with no check for null or empty names.
     */
    public static void cacheDel(final String name, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.del(name, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Forwards the name as given to Cache.exists.
     */
    public static void cacheExists(final String name, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.exists(name, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Forwards the name as given to Cache.get; the result reaches only the listener.
     */
    public static void cacheGet(final String name, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.get(name, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Mirror of cacheDecrby, with the same argument order: name, amount, expire, listener.
     */
    public static void cacheIncrby(final String name, final int amount, final int expire, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.incrby(name, amount, expire, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Joins the names into one comma-separated string. For example, {"gold","gems","lives"}
     * becomes "gold,gems,lives"; an empty array yields "" and that empty string is still sent to
     * Cache.multiGet.
     */
    public static void cacheMultiGet(final String[] names, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            StringBuilder result = new StringBuilder();
            for (String name : names) {
                // Checking the builder length puts a comma before every name except the first one
                // appended.
                if (result.length() == 0) {
                    result.append(name);
                } else {
                    result.append("," + name);
                }
            }
            Cache.multiGet(result.toString(), listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the value text and expire through unchanged.
     */
    public static void cacheSet(final String name, final String value, final int expire, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.set(name, value, expire, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Shortest coupon form: reset false and no listener.
     */
    public static void coupon(final String code) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Coupon.use(code, false, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Uses reset false and passes the listener through.
     */
    public static void coupon(final String code, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Coupon.use(code, false, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes reset through and uses no listener.
     */
    public static void coupon(final String code, final boolean reset) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Coupon.use(code, reset, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full form; the three shorter overloads all reach the same Coupon.use call.
     */
    public static void coupon(final String code, final boolean reset, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Coupon.use(code, reset, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes a null section along with the limit.
     */
    public static void forumThread(final int limit) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Forum.thread(null, limit, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Like forumThread(int) with a listener: the section is still null.
     */
    public static void forumThread(final int limit, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Forum.thread(null, limit, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the section and limit with no listener.
     */
    public static void forumThread(final String section, final int limit) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Forum.thread(section, limit, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full form; the other three forumThread overloads fill in null for the missing section or
     * listener.
     */
    public static void forumThread(final String section, final int limit, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Forum.thread(section, limit, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Plain store purchase with subscription false and no listener.
     */
    public static void iapAndroid(final String pid, final String title, final String currency, final String orderId, final double price) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.android(pid, title, currency, orderId, price, false, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the subscription flag and uses no listener.
     */
    public static void iapAndroid(final String pid, final String title, final String currency, final String orderId, final double price, final boolean subscription) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.android(pid, title, currency, orderId, price, subscription, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Uses subscription false and passes the listener.
     */
    public static void iapAndroid(final String pid, final String title, final String currency, final String orderId, final double price, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.android(pid, title, currency, orderId, price, false, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full form; the price is passed as a double with no rounding or range check here.
     */
    public static void iapAndroid(final String pid, final String title, final String currency, final String orderId, final double price, final boolean subscription, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.android(pid, title, currency, orderId, price, subscription, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes continuous as false and uses no listener; unlike iapAndroid, every form takes an
     * explicit subscription flag.
     */
    public static void iapAndroidOneStoreKR(final String pid, final String title, final String currency, final String orderId, final double price, final boolean subscription) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.androidOneStoreKR(pid, title, currency, orderId, price, subscription, false, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes continuous as false and forwards the listener.
     */
    public static void iapAndroidOneStoreKR(final String pid, final String title, final String currency, final String orderId, final double price, final boolean subscription, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.androidOneStoreKR(pid, title, currency, orderId, price, subscription, false, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the continuous flag and uses no listener.
     */
    public static void iapAndroidOneStoreKR(final String pid, final String title, final String currency, final String orderId, final double price, final boolean subscription, final boolean continuous) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.androidOneStoreKR(pid, title, currency, orderId, price, subscription, continuous, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full form; the other three OneStoreKR overloads reach this same call with false or null
     * filled in.
     */
    public static void iapAndroidOneStoreKR(final String pid, final String title, final String currency, final String orderId, final double price, final boolean subscription, final boolean continuous, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.androidOneStoreKR(pid, title, currency, orderId, price, subscription, continuous, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the request URL with no listener.
     */
    public static void invite(final String requestURL) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Invite.url(requestURL, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the request URL and listener to Invite.url unchanged.
     */
    public static void invite(final String requestURL, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Invite.url(requestURL, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Every Friend call takes the request URL from the caller; no URL is built here.
     */
    public static void friendInfo(final String requestURL, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.info(requestURL, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Forwards to Friend.all, the list call.
     */
    public static void friend(final String requestURL, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.all(requestURL, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Forwards to Friend.ready with the same request URL rule.
     */
    public static void friendReady(final String requestURL, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.ready(requestURL, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The uuid names the other user; it is passed as given, even when it equals the stored user
     * ID.
     */
    public static void friendDelete(final String requestURL, final String uuid, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.delete(requestURL, uuid, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same argument shape as friendDelete, forwarded to Friend.accept.
     */
    public static void friendAccept(final String requestURL, final String uuid, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.accept(requestURL, uuid, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same argument shape as friendDelete, forwarded to Friend.request.
     */
    public static void friendRequest(final String requestURL, final String uuid, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.request(requestURL, uuid, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Not gated by CheckInit or the network check, so it is sent even without network access. It
     * does need setInit to have created uniqueID, because the device ID is read from there.
     */
    public static void stats(final String state) {
        Stats.connect(getDeviceUniqueID(), state);
    }
    /**
     * Sends the same "in" state that setInit sends.
     */
    public static void statsAccess() {
        stats("in");
    }
    /**
     * Sends the "out" state; nothing here calls it automatically.
     */
    public static void statsExit() {
        stats("out");
    }

    /**
     * Loads by key with no listener.
     */
    public static void storageLoad(final String key) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Storage.load(key, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the key and listener to Storage.load.
     */
    public static void storageLoad(final String key, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Storage.load(key, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * persist is a boxed Boolean, so null can be passed and is forwarded as is.
     */
    public static void storageSave(final String key, final String data, final Boolean persist) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Storage.save(key, data, persist, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full form of storageSave; the data string is passed unchanged.
     */
    public static void storageSave(final String key, final String data, final Boolean persist, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Storage.save(key, data, persist, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes an explicit time zone offset, in whatever unit Ranking.personal expects.
     */
    public static void rankingPersonal(final String rankingId, final int timeZoneOffset, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.personal(rankingId, timeZoneOffset, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }
    /**
     * Uses the two-argument Ranking.personal overload, so no time zone offset is sent from here.
     */
    public static void rankingPersonal(final String rankingId, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.personal(rankingId, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }
    /**
     * Explicit offset with no listener.
     */
    public static void rankingPersonal(final String rankingId, final int timeZoneOffset) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.personal(rankingId, timeZoneOffset, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }
    /**
     * Neither offset nor listener; it also reaches the two-argument Ranking.personal call.
     */
    public static void rankingPersonal(final String rankingId) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.personal(rankingId, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes start and length unchanged, with no bounds check, so negative values reach
     * Ranking.list as given.
     */
    public static void rankingList(final String rankingId, final int start, final int length, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.list(rankingId, start, length, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }
    /**
     * Full paging arguments, no listener.
     */
    public static void rankingList(final String rankingId, final int start, final int length) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.list(rankingId, start, length, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }
    /**
     * Without a length it uses the three-argument Ranking.list, so the page size is left to that
     * method.
     */
    public static void rankingList(final String rankingId, final int start, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.list(rankingId, start, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }
    /**
     * Start only, no listener.
     */
    public static void rankingList(final String rankingId, final int start) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.list(rankingId, start, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the ranking ID and listener to Ranking.season.
     */
    public static void rankingSeason(final String rankingId, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.season(rankingId, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }
    /**
     * Same call with a null listener.
     */
    public static void rankingSeason(final String rankingId) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.season(rankingId, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The score is a long, so values beyond the int range pass through; user is forwarded as
     * given.
     */
    public static void rankingRecord(final String rankingId, final long score, final String user, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.record(rankingId, score, user, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }
    /**
     * Same record call with a null listener.
     */
    public static void rankingRecord(final String rankingId, final long score, final String user) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.record(rankingId, score, user, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Opens the help desk with the extra fields collected by setHelpDeskOptional.
     */
    public static void openHelpDesk() {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            // The view is built on the UI thread, because Android views must be created and shown
            // there, while Unity calls arrive on its own thread.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new PNWView is made on every call, so repeated calls create separate
                    // views.
                    PNWView pnlog = new PNWView(_activity);
                    pnlog.openHelpDesk(_optional);
                    // show() is skipped if opening the view has already put it on screen.
                    if (!pnlog.isShowing()) {
                        pnlog.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same pattern as openHelpDesk, opening the forum instead.
     */
    public static void openForum() {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PNWView pnlog = new PNWView(_activity);
                    pnlog.openForum();
                    if (!pnlog.isShowing()) {
                        pnlog.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The url parameter is captured by the Runnable and handed to the view unchanged.
     */
    public static void openForumView(String url) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PNWView pnlog = new PNWView(_activity);
                    pnlog.openForumView(url);
                    if (!pnlog.isShowing()) {
                        pnlog.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Gated by CheckService rather than CheckInit, so it works before setUniqueUserID has been
     * called.
     */
    public static void openAppleID(String url) {
        // Uses the looser CheckService gate, so the user ID is not required.
        if (CheckService() && Utils.isNetworkState(_activity)) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PNWView pnlog = new PNWView(_activity);
                    pnlog.openAppleID(url);
                    if (!pnlog.isShowing()) {
                        pnlog.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same UI-thread pattern as openHelpDesk, opening the banner.
     */
    public static void openBanner() {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PNWView pnlog = new PNWView(_activity);
                    pnlog.openBanner();
                    if(!pnlog.isShowing()){
                        pnlog.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The title and message are captured by the Runnable and become the subject and body of a
     * plain-text share.
     */
    public static void openShare(String title, String msg) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    shareIntent.setType("text/plain");
                    // A chooser with a null title lets the user pick the target app each time
                    // instead of using a default.
                    Intent chooser = Intent.createChooser(shareIntent, null);
                    _activity.startActivity(chooser);
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Fetches postbox items with no listener.
     */
    public static void postbox() {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.item(null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the listener to Postbox.item.
     */
    public static void postbox(final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.item(listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Clears the postbox with no listener.
     */
    public static void postboxClear() {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.clear(null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the listener to Postbox.clear.
     */
    public static void postboxClear(final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.clear(listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Capitalised form kept as is: no data is sent. The caller's order is iid, qty, type, but
     * Postbox.itemSend takes the data before the type.
     */
    public static void PostboxItemSend(final String iid, final int qty, final int type) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemSend(iid, qty, null, type, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same reordering as above, with null data and the listener passed through.
     */
    public static void PostboxItemSend(final String iid, final int qty, final int type, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemSend(iid, qty, null, type, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Caller passes type before data, and the call swaps them into the order Postbox.itemSend
     * expects.
     */
    public static void postboxItemSend(final String iid, final int qty, final int type, final String data) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemSend(iid, qty, data, type, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full form; every itemSend overload reaches the same call.
     */
    public static void postboxItemSend(final String iid, final int qty, final int type, final String data, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemSend(iid, qty, data, type, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * qid comes first, then the same item arguments as postboxItemSend, with null data and no
     * listener.
     */
    public static void postboxItemSendFriend(final String qid, final String iid, final int qty, final int type) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemFriendSend(qid, iid, qty, null, type, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Null data, listener passed through.
     */
    public static void postboxItemSendFriend(final String qid, final String iid, final int qty, final int type, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemFriendSend(qid, iid, qty, null, type, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Data passed through, no listener.
     */
    public static void postboxItemSendFriend(final String qid, final String iid, final int qty, final int type, final String data) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemFriendSend(qid, iid, qty, data, type, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full form; type and data are again swapped into the order Postbox.itemFriendSend expects.
     */
    public static void postboxItemSendFriend(final String qid, final String iid, final int qty, final int type, final String data, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemFriendSend(qid, iid, qty, data, type, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Uses one item with no listener.
     */
    public static void postboxItemUse(final String iid) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemUse(iid, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the item ID and listener to Postbox.itemUse.
     */
    public static void postboxItemUse(final String iid, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.itemUse(iid, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Joins the IDs the same way cacheMultiGet joins names: {"i1","i2"} becomes "i1,i2", and an
     * empty array sends "".
     */
    public static void postboxMultiItemUse(final String[] iids, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            StringBuilder result = new StringBuilder();
            for(String iid : iids) {
                if (result.length() == 0) {
                    result.append(iid);
                } else {
                    result.append("," + iid);
                }
            }
            Postbox.multiItemUse(result.toString(), listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Cancels by sno with no listener.
     */
    public static void postboxSubscriptionCancel(final String sno) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.subscriptionCancel(sno, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes sno and listener to Postbox.subscriptionCancel.
     */
    public static void postboxSubscriptionCancel(final String sno, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.subscriptionCancel(sno, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The offset is taken from Utils.timeOffset() at call time, so it follows the device setting
     * at that moment.
     */
    public static void postboxSubscriptionRegister(final String sno) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.subscriptionRegister(sno, Utils.timeOffset(), null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same computed offset, with the listener passed through.
     */
    public static void postboxSubscriptionRegister(final String sno, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.subscriptionRegister(sno, Utils.timeOffset(), listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The caller supplies the offset, in place of Utils.timeOffset().
     */
    public static void postboxSubscriptionRegister(final String sno, final long offset) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.subscriptionRegister(sno, offset, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full form; the register overloads differ only in where the offset and listener come from.
     */
    public static void postboxSubscriptionRegister(final String sno, final long offset, final OnSendMessageListener listener) {
        if(CheckInit() && Utils.isNetworkState(_activity)){
            Postbox.subscriptionRegister(sno, offset, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Not gated by any check; it does not touch the stored Activity or keys.
     */
    public static void unitySendMessage(String method, String message) {
        // Delivers the message to the method named by method on the Unity GameObject named
        // "DorlaVia". That object must exist in the loaded scene to receive it.
        UnityPlayer.UnitySendMessage("DorlaVia", method, message);
    }

    /**
     * Holds at most one listener; each setOnSendMessage call replaces the previous one.
     */
    private static OnSendMessageListener _listener = null;

    /**
     * Passing null removes the listener, after which sendMessage drops every message.
     */
    public static void setOnSendMessage(OnSendMessageListener listener) {
        _listener = listener;
    }

    /**
     * When no listener is set, the message is dropped without any log or error.
     */
    public static void sendMessage(String name, String oid, String data) {
        if(_listener != null) {
            _listener.onSendMessage(name, oid, data);
        }
    }
}
