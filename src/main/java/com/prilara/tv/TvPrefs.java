/*
 * Keeps login tokens, the phone number, a parked play session, the last played session id, search
 * history and recently played games in one private SharedPreferences file. Every write commits
 * through apply(), so it runs asynchronously. Each getter reads the same file back. Null strings
 * are saved as empty strings, and missing keys read back as empty strings or false. Both histories
 * are stored as JSON array text, newest first, and readArray turns missing or unparsable text into
 * an empty array.
 */
package com.prilara.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TvPrefs {
    private static final String NAME = "prilara_tv";
    private static final String TOKEN = "access_token";
    private static final String REFRESH = "refresh_token";
    private static final String PHONE = "phone";

    private TvPrefs() {}

    public static void saveToken(Context ctx, String token) {
        // A null token is saved as an empty string, so a cleared token and one never saved look
        // the same, and loggedIn reports false for both.
        prefs(ctx).edit().putString(TOKEN, token == null ? "" : token).apply();
    }

    public static String token(Context ctx) {
        return prefs(ctx).getString(TOKEN, "");
    }

    public static void saveRefresh(Context ctx, String refresh) {
        prefs(ctx).edit().putString(REFRESH, refresh == null ? "" : refresh).apply();
    }

    public static String refresh(Context ctx) {
        return prefs(ctx).getString(REFRESH, "");
    }

    public static void savePhone(Context ctx, String phone) {
        prefs(ctx).edit().putString(PHONE, phone == null ? "" : phone).apply();
    }

    public static String phone(Context ctx) {
        return prefs(ctx).getString(PHONE, "");
    }

    /** 保存挂起的对局信息；clearPark 清除 */
    public static void savePark(Context ctx, String sessionId, String title, String gameId, boolean trial,
            String orderId, int minutes, String coverUrl) {
        // All seven park keys go into one editor and are committed by a single apply. clearPark
        // removes the same seven keys.
        prefs(ctx).edit()
                .putString("park_sid", sessionId == null ? "" : sessionId)
                .putString("park_name", title == null ? "" : title)
                .putString("park_game", gameId == null ? "" : gameId)
                .putBoolean("park_trial", trial)
                .putString("park_order", orderId == null ? "" : orderId)
                .putInt("park_minutes", minutes)
                .putString("park_cover", coverUrl == null ? "" : coverUrl)
                .apply();
    }

    public static String parkSid(Context ctx) {
        return prefs(ctx).getString("park_sid", "");
    }

    public static String parkName(Context ctx) {
        return prefs(ctx).getString("park_name", "");
    }

    public static String parkGame(Context ctx) {
        return prefs(ctx).getString("park_game", "");
    }

    public static boolean parkTrial(Context ctx) {
        return prefs(ctx).getBoolean("park_trial", false);
    }

    public static String parkOrder(Context ctx) {
        return prefs(ctx).getString("park_order", "");
    }

    public static String parkCover(Context ctx) {
        return prefs(ctx).getString("park_cover", "");
    }

    public static void clearPark(Context ctx) {
        prefs(ctx).edit().remove("park_sid").remove("park_name").remove("park_game").remove("park_trial")
                .remove("park_order").remove("park_minutes").remove("park_cover").apply();
    }

    /** 记住上一局的会话 id */
    public static void saveLastPlaySid(Context ctx, String sessionId) {
        prefs(ctx).edit().putString("last_play_sid", sessionId == null ? "" : sessionId).apply();
    }

    public static String lastPlaySid(Context ctx) {
        return prefs(ctx).getString("last_play_sid", "");
    }

    /** 电视端搜索历史（新→旧，最多 8 条，去重） */
    public static void rememberSearch(Context ctx, String keyword) {
        // Trimming comes before the duplicate check, so " abc " and "abc" count as the same entry,
        // and blank input changes nothing.
        String k = keyword == null ? "" : keyword.trim();
        if (k.isEmpty()) return;
        JSONArray old = readArray(ctx, "search_hist");
        JSONArray out = new JSONArray();
        out.put(k);
        // The new keyword is placed first, then older entries follow unless they are empty or
        // equal to it, up to 8 in total. Example: old ["a","b","c"] with keyword "b" gives
        // ["b","a","c"]. With 8 older entries and a new keyword, only the newest 7 of them are
        // kept.
        for (int i = 0; i < old.length() && out.length() < 8; i++) {
            String v = old.optString(i, "");
            if (v.isEmpty() || v.equals(k)) continue;
            out.put(v);
        }
        prefs(ctx).edit().putString("search_hist", out.toString()).apply();
    }

    public static List<String> searches(Context ctx) {
        JSONArray arr = readArray(ctx, "search_hist");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            String v = arr.optString(i, "");
            if (!v.isEmpty()) out.add(v);
        }
        return out;
    }

    /** 电视端游玩历史（新→旧，最多 12，按 id 去重） */
    public static void rememberPlay(Context ctx, CloudApi.Game g) {
        // The id is the key for removing duplicates, so a game without one is not recorded.
        if (g == null || g.id == null || g.id.isEmpty()) return;
        JSONArray old = readArray(ctx, "recent_games");
        JSONArray out = new JSONArray();
        JSONObject head = new JSONObject();
        // If any put throws, the method returns before writing, so the stored history stays as it
        // was.
        try {
            head.put("id", g.id);
            head.put("name", g.name);
            head.put("price", g.price);
            head.put("trial", g.trialable);
            head.put("summary", g.summary);
            head.put("cover", g.cover);
            head.put("poster", g.poster);
        } catch (Exception ignored) {
            return;
        }
        out.put(head);
        // Older entries that are not objects, or that have the same id as the new one, are
        // dropped, and the list is capped at 12. Example: old [A,B,C] after playing B becomes
        // [B,A,C].
        for (int i = 0; i < old.length() && out.length() < 12; i++) {
            JSONObject o = old.optJSONObject(i);
            if (o == null) continue;
            if (g.id.equals(o.optString("id"))) continue;
            out.put(o);
        }
        prefs(ctx).edit().putString("recent_games", out.toString()).apply();
    }

    public static List<CloudApi.Game> recent(Context ctx) {
        JSONArray arr = readArray(ctx, "recent_games");
        List<CloudApi.Game> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries without an id are skipped. Fields that rememberPlay does not store are
            // filled with empty strings and empty lists.
            if (o == null || o.optString("id").isEmpty()) continue;
            out.add(new CloudApi.Game(
                    o.optString("id"), o.optString("name"), o.optString("price"),
                    o.optBoolean("trial"), o.optString("summary"), o.optString("cover"),
                    o.optString("poster"), "", "", "", "", new ArrayList<>(),
                    new ArrayList<>()));
        }
        return out;
    }

    private static JSONArray readArray(Context ctx, String key) {
        try {
            // A missing key falls back to "[]", which parses to an empty array.
            return new JSONArray(prefs(ctx).getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static boolean loggedIn(Context ctx) {
        String t = token(ctx);
        return t != null && !t.isEmpty();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
