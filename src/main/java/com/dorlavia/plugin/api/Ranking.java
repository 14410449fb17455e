/*
 * Wraps the ranking endpoints of the remote API as static calls that each build a fresh ApiLoader
 * and a map of string parameters, sign it, and post it. Every request carries uid and a timestamp
 * ts. Its hash is Base64SHA256 over the app ID, service key, unique user ID, uid and that same
 * timestamp, plus score for records, with the secret key as the second argument. Replies arrive
 * asynchronously through one of three ApiLoader.Listener callbacks. Each callback forwards an
 * event name, a success or fail status and a payload to the caller's listener, or to
 * Plugin.sendMessage when that listener is null.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no fields: every method builds its own loader and parameter map, so calls share nothing but
 * the values they read from Plugin.
 */
public class Ranking {

    /**
     * 랭킹 전체 목록을 불러옵니다.
     *
     * @param uid      String - 게임 유저 고유한 ID
     * @param limit    Integer - 불러오고 싶은 랭킹 목록의 수
     * @param listener OnSendMessageListener - 성공일 경우 응답의 value 값이, 실패일 경우 message 값 또는 "timeout"이 전달됩니다. null이면 Plugin으로 전달됩니다.
     */
    public static void list(final String uid, final int limit, final OnSendMessageListener listener) {
        // The loader and its callbacks are set up first, capturing listener; nothing is sent until
        // requestPost at the end of the method.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    // The success payload is only the value field of the response JSON, turned
                    // into text with toString.
                    Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", response).toString());
                } else {
                    listener.onSendMessage("RANKING_LIST", "success", Utils.jsonValue("value", response).toString());
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    // Errors forward the message field of the response through String.valueOf, so
                    // the payload is whatever text that field yields rather than the whole body.
                    Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    // A timeout has no response body, so the fixed text timeout is used as the
                    // fail payload.
                    Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", "timeout");
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        // The clock is read once, and the same text goes into both ts and the hash, so the two
        // always agree.
        final String timestamp = Utils.currentTimeStamp();

        params.put("uid", uid);
        // limit is sent as decimal text, e.g. 10 becomes "10", and it is not part of the hash
        // input.
        params.put("limit", String.valueOf(limit));
        params.put("ts", timestamp);
        // The five values are joined with no separators before hashing; e.g. app ID A, service key
        // S, unique user ID U, uid u1 and timestamp 123 give the input "ASUu1123".
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                timestamp),
                Plugin.getSecretKey()));

        // The season overload below posts to this same path, so the two requests differ only by
        // the presence of the season parameter.
        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/order", params);
    }

    /**
     * 시즌별 랭킹 전체 목록을 불러옵니다.
     *
     * @param uid      String - 게임 유저 고유한 ID
     * @param season   Integer - 랭킹을 가져올 시즌값
     * @param limit    Integer - 불러오고 싶은 랭킹 목록의 수
     * @param listener OnSendMessageListener - 성공일 경우 응답의 value 값이, 실패일 경우 message 값 또는 "timeout"이 전달됩니다. null이면 Plugin으로 전달됩니다.
     */
    public static void list(final String uid, final int season, final int limit, final OnSendMessageListener listener) {
        // These callbacks match the current-season list exactly, so a listener receives
        // RANKING_LIST from both overloads and cannot tell them apart by event name.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", response).toString());
                } else {
                    listener.onSendMessage("RANKING_LIST", "success", Utils.jsonValue("value", response).toString());
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_LIST", "fail", "timeout");
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        final String timestamp = Utils.currentTimeStamp();
        params.put("uid", uid);
        // season is sent as decimal text next to limit; the hash input is the same five values as
        // in the current-season list, so a different season does not change the hash.
        params.put("season", String.valueOf(season));
        params.put("limit", String.valueOf(limit));
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                timestamp),
                Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/order", params);
    }

    /**
     * 현재 시즌의 사용자의 랭킹 정보를 불러옵니다.
     *
     * @param uid      String - 게임 유저 고유한 ID
     * @param listener OnSendMessageListener - 성공일 경우 응답의 value 값이, 실패일 경우 message 값 또는 "timeout"이 전달됩니다. null이면 Plugin으로 전달됩니다.
     */
    public static void personal(final String uid, final OnSendMessageListener listener) {
        // Uses the same callback scheme as list, but reports under RANKING_PERSONAL.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", response).toString());
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", response).toString());
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", "timeout");
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        final String timestamp = Utils.currentTimeStamp();
        // Only uid and ts are sent here; there is no season key, which is what separates this
        // request from the season overload.
        params.put("uid", uid);
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                timestamp),
                Plugin.getSecretKey()));
        // The season overload posts to the same personal path.
        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/personal", params);
    }

    /**
     * 특정 시즌의 사용자의 랭킹 정보를 불러옵니다.
     *
     * @param uid      String - 게임 유저 고유한 ID
     * @param season   Integer - 랭킹을 가져올 시즌값
     * @param listener OnSendMessageListener - 성공일 경우 응답의 value 값이, 실패일 경우 message 값 또는 "timeout"이 전달됩니다. null이면 Plugin으로 전달됩니다.
     */
    public static void personal(final String uid, final int season, final OnSendMessageListener listener) {
        // These callbacks are identical to the current-season personal call, so both report under
        // RANKING_PERSONAL.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", response).toString());
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", response).toString());
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_PERSONAL", "fail", "timeout");
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        final String timestamp = Utils.currentTimeStamp();
        params.put("uid", uid);
        // season is added as decimal text; the hash input below is unchanged from the
        // current-season call.
        params.put("season", String.valueOf(season));
        params.put("ts", timestamp);

        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                timestamp),
                Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/personal", params);

    }

    /**
     * 현재 시즌의 유저 플레이 데이터 값을 기록합니다.
     *
     * @param uid        String - 게임 유저 고유한 ID
     * @param score      Long - 저장하고 싶은 유저의 플레이 데이터(숫자)
     * @param playerData String - 저장하고 싶은 유저의 플레이 데이터(텍스트)
     * @param listener   OnSendMessageListener - 성공일 경우 0이, 실패일 경우 message 값 또는 "timeout"이 전달됩니다. null이면 Plugin으로 전달됩니다.
     */
    public static void record(final String uid, final Long score, final String playerData, final OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    // The response body is ignored on success, and the payload is always the text
                    // 0.
                    Plugin.sendMessage("RANKING_RECORD", "success", String.valueOf(0));
                } else {
                    listener.onSendMessage("RANKING_RECORD", "success", String.valueOf(0));
                }
            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_RECORD", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("RANKING_RECORD", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_RECORD", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_RECORD", "fail", "timeout");
                }
            }
        });


        Map<String, String> params = new HashMap<>();
        final String timestamp = Utils.currentTimeStamp();
        params.put("uid", uid);
        // String.valueOf turns the boxed Long into decimal text, e.g. 1500L becomes "1500"; the
        // same conversion is repeated inside the hash so the sent and signed values match.
        params.put("score", String.valueOf(score));
        // player_data is sent but is not part of the hash input.
        params.put("player_data", playerData);
        params.put("ts", timestamp);
        // This is the only six-value hash in the class, with score placed between uid and
        // timestamp; e.g. A, S, U, u1, 1500 and 123 give "ASUu11500123".
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                String.valueOf(score),
                timestamp),
                Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/record", params);
    }

    /**
     * 시즌 정보를 불러옵니다.
     *
     * @param uid      String - 게임 유저 고유한 ID
     * @param listener OnSendMessageListener - 성공일 경우 응답의 value 값이, 실패일 경우 message 값 또는 "timeout"이 전달됩니다. null이면 Plugin으로 전달됩니다.
     */
    public static void season(final String uid, final OnSendMessageListener listener) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String response) {
                if (listener == null) {
                    // The season call reports under RANKING_SEASON and forwards the value field in
                    // the same way as the list calls.
                    Plugin.sendMessage("RANKING_SEASON", "success", Utils.jsonValue("value", response).toString());
                } else {
                    listener.onSendMessage("RANKING_SEASON", "success", Utils.jsonValue("value", response).toString());
                }

            }

            @Override
            public void onHttpError(String response) {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_SEASON", "fail", String.valueOf(Utils.jsonValue("message", response)));
                } else {
                    listener.onSendMessage("RANKING_SEASON", "fail", String.valueOf(Utils.jsonValue("message", response)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (listener == null) {
                    Plugin.sendMessage("RANKING_SEASON", "fail", "timeout");
                } else {
                    listener.onSendMessage("RANKING_SEASON", "fail", "timeout");
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        final String timestamp = Utils.currentTimeStamp();
        // Only uid and ts are sent; the hash uses the same five values as the other calls.
        params.put("uid", uid);
        params.put("ts", timestamp);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s",
                Plugin.getAppID(),
                Plugin.getServiceKey(),
                Plugin.getUniquUserID(),
                uid,
                timestamp),
                Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/season", params);
    }

}
