package com.prilara.tv;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 电视：以弱引用记录软挂起的游戏页（PlayActivity）及其 session_id，
 * 同一会话再次连上时可恢复该游戏页。
 */
public final class TvSoftPark {
    /**
     * Holds at most one parked page. A later markParked replaces the previous record.
     */
    private static final AtomicReference<Entry> ACTIVE = new AtomicReference<>();

    private static final class Entry {
        /**
         * A weak reference, so the record never keeps a destroyed PlayActivity in memory.
         */
        final WeakReference<PlayActivity> activityRef;
        final String sessionId;

        Entry(PlayActivity a, String sid) {
            this.activityRef = new WeakReference<>(a);
            this.sessionId = sid;
        }
    }

    private TvSoftPark() {}

    /** 记录待恢复的游戏页实例 */
    public static void markParked(PlayActivity activity, String sessionId) {
        if (activity == null || sessionId == null || sessionId.isEmpty()) return;
        ACTIVE.set(new Entry(activity, sessionId));
    }

    /** 清除记录 */
    public static void clear() {
        ACTIVE.set(null);
    }

    /**
     * 弱引用的 Activity 存活且 sessionId 一致时恢复游戏页；会话一致时都会清除记录。
     *
     * @return true 表示已交给 Activity 处理
     */
    public static boolean resumeIfAlive(String sessionId) {
        Entry e = ACTIVE.get();
        if (e == null || sessionId == null || !sessionId.equals(e.sessionId)) {
            return false;
        }
        PlayActivity a = e.activityRef.get();
        // A dead page drops the record so it is not tried again.
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            ACTIVE.compareAndSet(e, null);
            return false;
        }
        // compareAndSet lets only one caller take the record and run the callback, on its own
        // thread. A record that markParked set meanwhile stays.
        if (!ACTIVE.compareAndSet(e, null)) return false;
        a.onSoftParkResumeFromHolder();
        return true;
    }

    /** 当前软挂起的会话 id（不消费） */
    public static String parkedSessionId() {
        Entry e = ACTIVE.get();
        return e == null ? null : e.sessionId;
    }

    /** 软挂起对应的 PlayActivity 是否仍存活 */
    public static boolean isSoftParkAlive(String sessionId) {
        Entry e = ACTIVE.get();
        if (e == null || sessionId == null || !sessionId.equals(e.sessionId)) return false;
        PlayActivity a = e.activityRef.get();
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    /**
     * 丢弃软挂起记录（sessionId 为 null 时不校验会话），
     * 并在 UI 线程结束仍存活的 PlayActivity。
     */
    public static void discardAlive(String sessionId) {
        Entry e = ACTIVE.get();
        if (e == null) return;
        if (sessionId != null && !sessionId.equals(e.sessionId)) return;
        // compareAndSet lets only one caller take the record and finish the page. If markParked
        // replaced the entry meanwhile, the new one stays.
        if (!ACTIVE.compareAndSet(e, null)) return;
        PlayActivity a = e.activityRef.get();
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        try {
            // finish runs on the UI thread. Failures while posting it are ignored.
            a.runOnUiThread(a::finishSoftParkDiscarded);
        } catch (Throwable ignored) {
        }
    }
}
