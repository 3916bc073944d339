/*
 * Turns the backend's JSON over HTTP into typed results for the catalogue, account, vouchers,
 * real-name checks, wallet, payments and cloud PC sessions. Each public call builds a path and an
 * optional JSON body and passes them to call. call sends the request through send and, on a 401,
 * renews the tokens through TvPrefs once and repeats the request. send opens an HttpURLConnection
 * to origin() plus the path, reads the reply or the error body, and turns any status of 400 or
 * more into HttpError. The only shared state is the context kept by bind; until bind runs, a 401
 * is never renewed. Replies are read with opt getters, so missing fields become empty strings,
 * zero or false rather than errors.
 */
package com.prilara.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend client that every screen calls. Each call is a blocking HTTP request on the
 * caller's thread (every caller already runs it off the UI thread). A failed call throws an
 * Exception whose message carries the HTTP status and the server's error text, for example
 * "HTTP 401: token expired".
 */
public final class CloudApi {
    /** The maker's API origin; the system property prilara.api points every call elsewhere. */
    static final String DEFAULT_ORIGIN = "https://www.service.example";
    /**
     * The page size that gamesAll asks for on each request.
     */
    private static final int PAGE = 20;
    /**
     * allocateCloud waits this long between queued replies; with QUEUE_POLLS that is 400 × 1500 ms
     * = 600 s of sleeping, about ten minutes plus request time, before it gives up.
     */
    private static final long QUEUE_POLL_MS = 1500;
    private static final int QUEUE_POLLS = 400;

    /**
     * Volatile so that a context bound on one thread is seen by the background threads that make
     * calls; while it is null, call skips token renewal.
     */
    private static volatile Context app;

    private CloudApi() {}

    /** Told each queue message while an allocation waits for a free cloud PC. */
    public interface QueueHint {
        void onQueue(String message);
    }

    /**
     * One catalogue entry, holding the server's values as sent.
     */
    public static final class Game {
        public final String id, name, price, summary, cover, poster;
        public final boolean trialable;
        public final String video, platform, developer, publisher;
        public final List<String> tags, shots;

        public Game(String id, String name, String price, boolean trialable, String summary, String cover,
                String poster, String video, String platform, String developer, String publisher,
                List<String> tags, List<String> shots) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.trialable = trialable;
            this.summary = summary;
            this.cover = cover;
            this.poster = poster;
            this.video = video;
            this.platform = platform;
            this.developer = developer;
            this.publisher = publisher;
            this.tags = tags;
            this.shots = shots;
        }

        /**
         * optString turns missing keys into "" and strings turns missing arrays into empty lists,
         * so no field of a parsed Game is null.
         */
        static Game from(JSONObject o) {
            return new Game(o.optString("id"), o.optString("name"), o.optString("price"),
                    o.optBoolean("trialable"), o.optString("summary"), o.optString("cover"),
                    o.optString("poster"), o.optString("video"), o.optString("platform"),
                    o.optString("developer"), o.optString("publisher"), strings(o.optJSONArray("tags")),
                    strings(o.optJSONArray("shots")));
        }
    }

    public static final class Auth {
        public final String access, refresh;

        public Auth(String access, String refresh) {
            this.access = access;
            this.refresh = refresh;
        }
    }

    /**
     * sid is the value pollTvLoginSession sends back to ask how the login stands; qrUrl is kept as
     * the server sent it.
     */
    public static final class TvLoginSession {
        public final String sid, qrUrl;

        TvLoginSession(String sid, String qrUrl) {
            this.sid = sid;
            this.qrUrl = qrUrl;
        }
    }

    /** status is "done" (with auth and phone), "expired", or anything else while pending. */
    public static final class TvLoginPoll {
        public final String status, phone;
        public final Auth auth;

        TvLoginPoll(String status, Auth auth, String phone) {
            this.status = status;
            this.auth = auth;
            this.phone = phone;
        }
    }

    public static final class Profile {
        public final String nickname, phone;

        Profile(String nickname, String phone) {
            this.nickname = nickname;
            this.phone = phone;
        }
    }

    public static final class Order {
        public final String name, status, amount, time;

        Order(String name, String status, String amount, String time) {
            this.name = name;
            this.status = status;
            this.amount = amount;
            this.time = time;
        }
    }

    /**
     * Missing flags read as false, so an empty reply counts as unverified and not allowed to play.
     */
    public static final class RealName {
        public final boolean verified, canPlay, adult;
        public final String message;

        public RealName(boolean verified, boolean canPlay, boolean adult, String message) {
            this.verified = verified;
            this.canPlay = canPlay;
            this.adult = adult;
            this.message = message;
        }

        static RealName from(JSONObject o) {
            return new RealName(o.optBoolean("verified"), o.optBoolean("canPlay"), o.optBoolean("adult"),
                    o.optString("message"));
        }
    }

    /**
     * Cloud PC time: 30 free minutes a day, then 1 coin an hour, or a plan (a day or a 30-day
     * month) without a limit. planEnd is the plan's last day, empty when no plan runs.
     */
    public static final class Wallet {
        public final int freeMinutes;
        public final double coins;
        public final String planEnd;

        Wallet(int freeMinutes, double coins, String planEnd) {
            this.freeMinutes = freeMinutes;
            this.coins = coins;
            this.planEnd = planEnd;
        }

        public boolean canPlay() {
            // A running plan wins outright; otherwise free minutes or at least one whole coin are
            // needed. For example, no plan, 0 minutes and 0.5 coins gives false, while 1.0 coins
            // gives true.
            return !planEnd.isEmpty() || freeMinutes > 0 || coins >= 1;
        }

        public String line() {
            // While a plan runs, the line leaves out the free minutes and the coins.
            if (!planEnd.isEmpty()) return "套餐至 " + planEnd + " · 不限时";
            return "今日免费剩 " + freeMinutes + " 分钟 · 酱币 " + money(coins);
        }
    }

    /**
     * A null error means the server sent no error text; a queue timeout produces an empty
     * sessionId together with a message.
     */
    public static final class PlaySession {
        public final String sessionId, error;
        public final boolean resumed;

        PlaySession(String sessionId, boolean resumed, String error) {
            this.sessionId = sessionId;
            this.resumed = resumed;
            this.error = error;
        }

        public boolean ok() {
            // Both conditions are needed: a reply that carries neither an error nor a session id
            // still fails.
            return error == null && sessionId != null && !sessionId.isEmpty();
        }

        static PlaySession from(JSONObject o) {
            // An empty "error" string counts as no error and becomes null, which is what ok()
            // tests for.
            String error = o.optString("error", "");
            return new PlaySession(o.optString("sessionId"), o.optBoolean("resumed"), error.isEmpty() ? null : error);
        }
    }

    /** Keeps the application context, where renewed tokens are saved (TvPrefs). */
    public static void bind(Context context) {
        // Holds the application context rather than the caller's own, so keeping it in a static
        // field does not keep a screen alive.
        app = context.getApplicationContext();
    }

    static String origin() {
        // The property is read on every request, so changing it during a run sends all later calls
        // to the new origin at once.
        return System.getProperty("prilara.api", DEFAULT_ORIGIN);
    }

    // ---- catalogue ----

    /** At most limit games, first page. */
    public static List<Game> games(String sort, String keyword, int limit) throws Exception {
        // A single request with size set to limit; the server decides how many items actually come
        // back.
        return page(sort, keyword, 1, limit).games;
    }

    /** The whole catalogue, every page. */
    public static List<Game> gamesAll(String sort, String keyword) throws Exception {
        List<Game> all = new ArrayList<>();
        // Stops on an empty page or once the running count reaches the server's total. With 22
        // games and pages of 20, page 1 gives 20 and page 2 gives 2; 22 ≥ 22 then ends the loop.
        // The empty-page check ends the loop even if the total overstates.
        for (int p = 1; ; p++) {
            Page page = page(sort, keyword, p, PAGE);
            all.addAll(page.games);
            if (page.games.isEmpty() || all.size() >= page.total) return all;
        }
    }

    /**
     * total is the server's count across all pages, zero when the reply has none.
     */
    private static final class Page {
        final List<Game> games = new ArrayList<>();
        int total;
    }

    private static Page page(String sort, String keyword, int page, int size) throws Exception {
        // sort and keyword are URL-encoded, and a null value is sent as empty.
        JSONObject o = call("GET", "/api/games?sort=" + enc(sort) + "&keyword=" + enc(keyword)
                + "&page=" + page + "&size=" + size, null, null);
        Page out = new Page();
        out.total = o.optInt("total");
        JSONArray items = o.optJSONArray("items");
        // A reply without an items array gives an empty page, which also ends gamesAll.
        for (int i = 0; items != null && i < items.length(); i++) out.games.add(Game.from(items.getJSONObject(i)));
        return out;
    }

    public static Game detail(String id) throws Exception {
        return Game.from(call("GET", "/api/games/" + enc(id), null, null));
    }

    // ---- account ----

    public static Auth login(String phone, String pass) throws Exception {
        // Sent without a token, so a 401 here is thrown as is and never triggers renewal.
        JSONObject o = call("POST", "/api/auth/login", null, new JSONObject().put("phone", phone).put("password", pass));
        return new Auth(o.optString("access"), o.optString("refresh"));
    }

    public static TvLoginSession createTvLoginSession() throws Exception {
        JSONObject o = call("POST", "/api/auth/tv/sessions", null, new JSONObject());
        return new TvLoginSession(o.optString("sid"), o.optString("qrUrl"));
    }

    public static TvLoginPoll pollTvLoginSession(String sid) throws Exception {
        JSONObject o = call("GET", "/api/auth/tv/sessions/" + enc(sid), null, null);
        // Auth is built only when the reply has an "access" key, so polls that are still pending
        // carry a null auth.
        Auth auth = o.has("access") ? new Auth(o.optString("access"), o.optString("refresh")) : null;
        return new TvLoginPoll(o.optString("status"), auth, o.optString("phone"));
    }

    public static Profile profile(String token) throws Exception {
        JSONObject o = call("GET", "/api/me", token, null);
        return new Profile(o.optString("nickname"), o.optString("phone"));
    }

    public static List<Order> orders(String token) throws Exception {
        // A reply without an items array gives an empty list.
        JSONArray items = call("GET", "/api/orders", token, null).optJSONArray("items");
        List<Order> out = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            out.add(new Order(o.optString("name"), o.optString("status"), o.optString("amount"), o.optString("time")));
        }
        return out;
    }

    // ---- vouchers, real name, wallet, payments ----

    public static int trialVoucherBalance(String token) throws Exception {
        return call("GET", "/api/vouchers/trial", token, null).optInt("balance");
    }

    public static RealName realName(String token) throws Exception {
        return RealName.from(call("GET", "/api/realname", token, null));
    }

    public static RealName submitRealName(String token, String name, String idNo) throws Exception {
        return RealName.from(call("POST", "/api/realname", token, new JSONObject().put("name", name).put("idNo", idNo)));
    }

    public static Wallet wallet(String token) throws Exception {
        JSONObject o = call("GET", "/api/wallet", token, null);
        // The explicit 0 default matters because optDouble without a default gives NaN for a
        // missing key, which would then show up in line().
        return new Wallet(o.optInt("freeMinutes"), o.optDouble("coins", 0), o.optString("planEnd"));
    }

    /** orderId, codeUrl or qrCodeUrl, amount; error when the server sent one. */
    public static JSONObject payQr(String token, String planId, boolean wechat) throws Exception {
        // Returns the raw reply; channel is "wechat" when wechat is true, otherwise "alipay".
        return call("POST", "/api/pay/qr", token,
                new JSONObject().put("planId", planId).put("channel", wechat ? "wechat" : "alipay"));
    }

    public static boolean orderPaid(String token, String orderId) throws Exception {
        // A reply without "paid" reads as not paid.
        return call("GET", "/api/pay/orders/" + enc(orderId), token, null).optBoolean("paid");
    }

    /** Places an unpaid exclusive order for the game and gives the text to show. */
    public static String buyExclusive(String token, String gameId, String name) throws Exception {
        return call("POST", "/api/exclusive/orders", token, new JSONObject().put("gameId", gameId).put("name", name))
                .optString("message");
    }

    /** The paid exclusive order's id for this game, or "". */
    public static String findOrderId(String token, String gameId) throws Exception {
        // optString yields "" when the reply has no orderId.
        return call("GET", "/api/exclusive/orders?gameId=" + enc(gameId), token, null).optString("orderId");
    }

    // ---- cloud sessions ----

    public static PlaySession allocateCloud(String token, String gameId, String name) throws Exception {
        return allocateCloud(token, gameId, name, null);
    }

    /** Asks again while the backend queues the request, telling hint each queue message. */
    public static PlaySession allocateCloud(String token, String gameId, String name, QueueHint hint) throws Exception {
        JSONObject body = new JSONObject().put("gameId", gameId).put("name", name);
        for (int i = 0; i < QUEUE_POLLS; i++) {
            JSONObject o = call("POST", "/api/cloud/allocate", token, body);
            // Any reply without queued set to true ends the loop, including one that carries an
            // error, which PlaySession.from then records.
            if (!o.optBoolean("queued")) return PlaySession.from(o);
            // The hint hears each queue message before the wait, so the first message shows right
            // after the first queued reply.
            if (hint != null) hint.onQueue(o.optString("message"));
            // An interrupt makes sleep throw InterruptedException, which leaves the loop and
            // reaches the caller.
            Thread.sleep(QUEUE_POLL_MS);
        }
        // Reached only after QUEUE_POLLS replies in a row have all been queued.
        return new PlaySession("", false, "排队超时，请稍后再试");
    }

    public static PlaySession resumeSession(String token, String sid) throws Exception {
        return PlaySession.from(session(token, sid, "resume", null));
    }

    public static void parkSession(String token, String sid, int minutes) throws Exception {
        session(token, sid, "park", new JSONObject().put("minutes", minutes));
    }

    public static void unparkSession(String token, String sid) throws Exception {
        session(token, sid, "unpark", null);
    }

    public static void endSession(String token, String sid) throws Exception {
        session(token, sid, "end", null);
    }

    /** Logs the game in on the session with a trial voucher. */
    public static void startTrial(String token, String gameId, String name, String sid) throws Exception {
        session(token, sid, "trial", new JSONObject().put("gameId", gameId).put("name", name));
    }

    /** Logs the game in on the session with the paid exclusive order. */
    public static void startExclusive(String token, String orderId, String gameId, String name, String sid)
            throws Exception {
        session(token, sid, "exclusive", new JSONObject().put("orderId", orderId).put("gameId", gameId).put("name", name));
    }

    private static JSONObject session(String token, String sid, String action, JSONObject body) throws Exception {
        // sid is encoded as a single path segment, and a null body is sent as {}, so every session
        // action POSTs a JSON object.
        return call("POST", "/api/cloud/sessions/" + enc(sid) + "/" + action, token, body == null ? new JSONObject() : body);
    }

    // ---- transport ----

    /**
     * One request with the token as a bearer. A 401 with a refresh token stored renews both tokens
     * once, saves them, and repeats the request with the new one; a refused renewal drops the
     * stored refresh token.
     */
    private static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        // Read once so that the same context serves the whole attempt, including the renewal.
        Context ctx = app;
        try {
            return send(method, path, token, body);
        } catch (HttpError e) {
            String refresh = ctx == null ? "" : TvPrefs.refresh(ctx);
            // Only a 401 on a call that carries a token, with a refresh token stored, is retried;
            // every other failure rethrows the original error unchanged.
            if (e.code != 401 || token == null || refresh.isEmpty()) throw e;
            JSONObject renewed;
            try {
                // Goes straight to send, so a failing renewal is never itself renewed.
                renewed = send("POST", "/api/auth/refresh", null, new JSONObject().put("refresh", refresh));
            } catch (HttpError refused) {
                // Only a 401 from the renewal clears the stored refresh token; any other failure
                // keeps it for a later try. In both cases the caller gets the original 401, not
                // the renewal's error.
                if (refused.code == 401) TvPrefs.saveRefresh(ctx, "");
                throw e;
            }
            // Both tokens are saved before the repeat, so they persist even if the repeat fails.
            // The repeat uses send, so a second 401 is thrown without another renewal.
            TvPrefs.saveToken(ctx, renewed.optString("access"));
            TvPrefs.saveRefresh(ctx, renewed.optString("refresh"));
            return send(method, path, renewed.optString("access"), body);
        }
    }

    /**
     * code is kept so that call can tell a 401 apart from other failures.
     */
    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String text) {
            super("HTTP " + code + ": " + text);
            this.code = code;
        }
    }

    private static JSONObject send(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(origin() + path).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            // A null or empty token sends no Authorization header.
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                // Not streamed: a streamed request hides the body of a 401 reply.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }
            }
            // Bodies of failed replies are read from getErrorStream, because getInputStream throws
            // for those statuses.
            int code = conn.getResponseCode();
            String text = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code >= 400) {
                String error = text;
                try {
                    // A JSON body with "error" supplies that text; a JSON body without it keeps
                    // the raw text, and a non-JSON body throws here and is ignored.
                    error = new JSONObject(text).optString("error", text);
                } catch (Exception ignored) {
                }
                // For example, a 401 with body {"error":"token expired"} gives "HTTP 401: token
                // expired"; an empty text falls back to the status line's reason phrase.
                throw new HttpError(code, error.isEmpty() ? conn.getResponseMessage() : error);
            }
            // A blank reply becomes an empty object, so the opt getters return their defaults; a
            // body that is not a JSON object throws.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs on success and on failure alike, including when HttpError is thrown.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        // getErrorStream can return null, which is read as an empty body.
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = is.read(buf)) >= 0) bo.write(buf, 0, r);
            // Decoding happens only after all bytes are in, so a multi-byte character split across
            // two reads still decodes correctly.
            return bo.toString("UTF-8");
        }
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        // A null array gives an empty list, and each item goes through optString, so items that
        // are not strings are turned into strings.
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static String enc(String s) throws Exception {
        // Form encoding, so a space becomes "+"; null is sent as empty.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    /** 12.0 gives "12", 9.5 gives "9.5". */
    private static String money(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
