/*
 * Runs a small HTTP server on the TV that serves a keypad page to phones on the same network,
 * turns posted JSON packets into calls on a Sink, and relays two API paths to the cloud origin.
 * start binds a port and runs loop on its own thread, and loop serves one socket at a time through
 * handle. handle checks the per-instance token, then routes the request to a proxy, to dispatch,
 * or to the page asset. dispatch posts every Sink call onto the ui Handler. url and feedbackUrl
 * build links from phoneHost, which caches the address in publicHost and may ask a host bridge for
 * a better one.
 */
package com.prilara.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * 轻量 HTTP 服务：手机键盘页面 + POST 收包。不依赖第三方库（标准库 ServerSocket）。
 * 手机需与电视同一局域网；页面为 http://电视IP:port/?k=token
 *
 * ── 端口策略：优先监听固定端口 18080~18099，失败再随机 ──
 */
public final class PhonePadServer {

    /** 空实现，不处理任何输入 */
    static final Sink NONE = new Sink() {
        // Every callback is empty, so a server given this sink still serves the page and checks
        // tokens, but posted input has no effect.
        @Override
        public void onPad(int buttons, int lx, int ly, int rx, int ry, int lt, int rt) {
        }

        @Override
        public void onKey(String action, String key, int keyCode, boolean ctrl, boolean shift, boolean alt, boolean meta) {
        }

        @Override
        public void onText(String text) {
        }

        @Override
        public void onMouse(String action, float dx, float dy, int button) {
        }

        @Override
        public void onWheel(float dx, float dy, int notches) {
        }
    };

    /** 为 false 时不向 sink 转发任何输入 */
    private final boolean padEnabled;

    /**
     * dispatch calls these on the ui Handler's thread, with values read from JSON fields; a
     * missing number arrives as 0 and a missing string as empty.
     */
    public interface Sink {
        /**
         * The ints are passed exactly as the packet's buttons, lx, ly, rx, ry, lt and rt fields
         * hold them, without scaling.
         */
        void onPad(int buttons, int lx, int ly, int rx, int ry, int lt, int rt);

        /** ctrl/shift/alt/meta：快捷键组合 */
        void onKey(String action, String key, int keyCode, boolean ctrl, boolean shift, boolean alt, boolean meta);

        void onText(String text);

        void onMouse(String action, float dx, float dy, int button);

        void onWheel(float dx, float dy, int notches);
    }

    private final Context context;
    /**
     * dispatch posts each Sink call here, so sink methods never run on the server thread.
     */
    private final Handler ui;
    private final Sink sink;
    /**
     * 32 hex characters, fixed for the life of the instance; stop and start keep it, so links
     * already shown stay valid after a restart.
     */
    private final String token;

    /**
     * Cached connect address; start resets it to null, and the lookup thread in phoneHost may
     * write it, hence volatile.
     */
    private volatile String publicHost;

    private ServerSocket server;
    private Thread thread;
    /**
     * Written by start and stop, and read by the loop thread to decide whether an accept failure
     * means shutdown.
     */
    private volatile boolean running;
    /**
     * Stays 0 until start binds, so a URL built before that carries port 0.
     */
    public int port;
    /**
     * A null credential becomes empty, and the proxies then send no Authorization header.
     */
    private final String auth;

    public PhonePadServer(Context context, Handler ui, Sink sink, String auth) {
        this(context, ui, sink, auth, true);
    }

    public PhonePadServer(Context context, Handler ui, Sink sink, String auth, boolean padEnabled) {
        this.context = context.getApplicationContext();
        this.ui = ui;
        this.sink = sink;
        this.auth = auth == null ? "" : auth;
        this.padEnabled = padEnabled;
        // Each of the 16 random bytes becomes two lowercase hex digits; for example, byte -1
        // formats as "ff".
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        this.token = sb.toString();
    }

    /** 手机页面地址（访问码在同一实例内固定） */
    public String url() {
        return pageUrl("");
    }

    /** 意见反馈页 */
    public String feedbackUrl() {
        return pageUrl("feedback");
    }

    private String pageUrl(String page) {
        String base = "http://" + phoneHost() + ":" + port + "/?k=" + token + "&v=44";
        return page != null && !page.isEmpty() ? base + "&page=" + page : base;
    }

    public void start() throws Exception {
        // A fully running server is left alone; anything half dead is torn down by stop before a
        // fresh socket is bound.
        if (running && server != null && !server.isClosed() && thread != null && thread.isAlive()) {
            return;
        }
        stop();
        server = new ServerSocket();
        // This must be set before bind to take effect.
        server.setReuseAddress(true);
        bindPadPort(server);
        // Read after binding, so it holds the real port even when the system picked one.
        port = server.getLocalPort();
        // The bridge lookup sends the port, so any cached host is dropped and looked up again.
        publicHost = null;
        running = true;
        thread = new Thread(this::loop, "phone-pad");
        thread.start();
    }

    /** 服务线程是否仍在运行、端口是否可用 */
    public boolean isAlive() {
        return running && server != null && !server.isClosed()
                && thread != null && thread.isAlive() && port > 0;
    }

    /** 若服务已停则重新启动（失败抛异常由调用方处理） */
    public void ensureRunning() throws Exception {
        if (isAlive()) return;
        start();
    }

    /** 优先监听 18080~18099，均被占用则用系统随机端口 */
    private static void bindPadPort(ServerSocket s) throws Exception {
        // The first port in the range that binds wins; binding to port 0 makes the system choose a
        // free one.
        for (int p = 18080; p <= 18099; p++) {
            try {
                s.bind(new InetSocketAddress("0.0.0.0", p));
                return;
            } catch (Exception ignored) {
            }
        }
        s.bind(new InetSocketAddress("0.0.0.0", 0));
    }

    /** 手机/PC连接用地址；主线程上在后台线程解析，最多等待 4 秒 */
    private String phoneHost() {
        String h = publicHost;
        if (h != null && !h.isEmpty()) return h;
        // On the main looper the lookup may open bridge sockets, so it runs on its own thread and
        // the caller waits at most 4000 ms.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final String[] out = new String[1];
            // A one-slot array carries the lambda's result back; it stays null if the thread has
            // not finished.
            Thread t = new Thread(() -> out[0] = resolveHost(), "phone-pad-lan");
            t.start();
            try {
                t.join(4000);
            } catch (InterruptedException ignored) {
            }
            // Past the wait the LAN address is shown uncached; the lookup goes on off the main
            // thread and caches its own result.
            return out[0] != null && !out[0].isEmpty() ? out[0] : lanIp();
        }
        // Off the main thread the caller blocks through any bridge timeouts.
        return resolveHost();
    }

    /**
     * Returns the cache when it is set; otherwise it starts from the LAN address and, when that
     * address counts as virtual, tries the bridge.
     */
    private String resolveHost() {
        String h = publicHost;
        if (h != null && !h.isEmpty()) return h;
        h = lanIp();
        // 处于虚拟/模拟器网段时，向宿主桥接端口的 /forward 询问电脑局域网 IP
        if (virtualLan(h) && port > 0) {
            String bridged = askBridge(port);
            if (bridged != null && !bridged.isEmpty()) h = bridged;
        }
        // The result is cached even when the bridge gave nothing, so later calls skip the lookup
        // until the next start.
        publicHost = h;
        return h;
    }

    private static String askBridge(int port) {
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        String lan = lanIp();
        int dot = lan.lastIndexOf('.');
        if (dot > 0) {
            String prefix = lan.substring(0, dot);
            hosts.add(prefix + ".2");
            hosts.add(prefix + ".1");
        }
        hosts.add("10.0.2.2");
        // The system property prilara.bridge points the lookup at one host of its own instead.
        String only = System.getProperty("prilara.bridge");
        for (String host : only != null ? Collections.singleton(only) : hosts) {
            String r = bridgeGet(host, "/forward?port=" + port);
            // The first reply that looks like a dotted IPv4 address and is not itself virtual
            // wins; any other reply moves on to the next host.
            if (r != null && r.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !virtualLan(r)) return r;
        }
        return null;
    }

    /**
     * Sends an HTTP/1.0 request with Connection: close, so the read loop ends when the peer closes
     * the connection. The connect wait is capped at 800 ms and each read at 3000 ms.
     */
    private static String bridgeGet(String host, String path) {
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(host, 17331), 800);
            s.setSoTimeout(3000);
            String req = "GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\nConnection: close\r\n\r\n";
            OutputStream os = s.getOutputStream();
            os.write(req.getBytes(StandardCharsets.ISO_8859_1));
            os.flush();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[256];
            int n;
            InputStream is = s.getInputStream();
            while ((n = is.read(b)) >= 0) {
                buf.write(b, 0, n);
            }
            String body = buf.toString("UTF-8");
            int cut = body.indexOf("\r\n\r\n");
            if (cut >= 0) body = body.substring(cut + 4);
            body = body.trim();
            int nl = body.indexOf('\n');
            if (nl >= 0) body = body.substring(0, nl).trim();
            return body;
        } catch (Exception ignored) {
            // Any failure yields null, and askBridge then tries the next host.
            return null;
        } finally {
            try {
                if (s != null) s.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** 空地址、10.0.2.x（模拟器 NAT）、127.x、169.254.x、172.16～31.x 视为虚拟网段 */
    static boolean virtualLan(String ip) {
        // A null or empty address counts as virtual, so resolveHost still tries the bridge.
        if (ip == null || ip.isEmpty() || ip.startsWith("10.0.2.")) return true;
        if (ip.startsWith("127.") || ip.startsWith("169.254.")) return true;
        if (ip.startsWith("172.")) {
            String[] p = ip.split("\\.");
            if (p.length < 2) return false;
            try {
                int b = Integer.parseInt(p[1]);
                return b >= 16 && b <= 31;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public void stop() {
        // running is cleared before the close, so the accept failure that the close causes makes
        // loop return instead of retrying. token and port are kept.
        running = false;
        try {
            if (server != null) server.close();
        } catch (Exception ignored) {
        }
        server = null;
        thread = null;
    }

    private void loop() {
        // Connections are served one after another on this thread; the 12-second read timeout
        // limits how long one silent client can hold the loop.
        while (running) {
            try {
                Socket s = server.accept();
                s.setSoTimeout(12000);
                handle(s);
            } catch (Exception e) {
                // While running, a failed accept or request is dropped and the loop waits for the
                // next connection.
                if (!running) return;
            }
        }
    }

    /** 读请求头（到 \r\n\r\n），解析方法/路径 */
    private void handle(Socket s) {
        // Headers are read one byte at a time, so no body bytes are consumed and the POST readers
        // find them still in the stream. Reading stops at a blank line (\n\n or \r\n\r\n), at end
        // of stream, or after 16384 bytes.
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream hdr = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                hdr.write(b);
                byte[] a = hdr.toByteArray();
                int n = a.length;
                boolean done = (n >= 2 && a[n - 1] == '\n' && a[n - 2] == '\n')
                        || (n >= 4 && a[n - 1] == '\n' && a[n - 2] == '\r'
                        && a[n - 3] == '\n' && a[n - 4] == '\r');
                if (done) break;
                if (hdr.size() > 16384) break;
            }
            String head = hdr.toString("ISO-8859-1");
            int lineEnd = head.indexOf("\r\n");
            if (lineEnd < 0) lineEnd = head.indexOf('\n');
            String line = lineEnd > 0 ? head.substring(0, lineEnd) : head;
            String[] parts = line.split(" ");
            // For example, "GET /?k=abc HTTP/1.1" gives method GET and target "/?k=abc"; a request
            // line with no target defaults to "/".
            String method = parts.length > 0 ? parts[0] : "";
            String target = parts.length > 1 ? parts[1] : "/";
            String k = query(target, "k");
            // Every path, the page included, needs the token; a missing k compares as an empty
            // string and gets 403.
            if (!MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), k.getBytes(StandardCharsets.UTF_8))) {
                write(s, 403, "text/plain", "forbidden");
                return;
            }
            // Routing uses the path without its query, and the two proxy paths are checked before
            // the generic POST handling.
            int q = target.indexOf('?');
            String path = q >= 0 ? target.substring(0, q) : target;
            if ("/outfits".equals(path)) {
                proxyOutfits(s, method, target, head, in);
                return;
            }
            if ("/feedback".equals(path) || "/feedback/mine".equals(path)) {
                proxyFeedback(s, method, path, head, in);
                return;
            }

            // A POST to any other path is taken as an input packet.
            if ("POST".equals(method)) {
                int cl = contentLength(head);
                // A missing Content-Length reads as 0, which gives an empty body that dispatch
                // cannot parse; an unparsable one reads as -1 and is refused.
                if (cl < 0 || cl > 65536) {
                    write(s, 400, "text/plain", "bad");
                    return;
                }
                byte[] body = new byte[cl];
                int off = 0;
                while (off < cl) {
                    int r = in.read(body, off, cl - off);
                    // If the stream ends early, only the bytes received are decoded.
                    if (r < 0) break;
                    off += r;
                }
                String json = new String(body, 0, off, StandardCharsets.UTF_8);
                dispatch(json);
                // The reply is ok whether or not the packet parsed or matched a type.
                write(s, 200, "application/json", "{\"ok\":true}");
                return;
            }
            // 非 POST：返回 HTML 页面
            String html;
            // Each non-POST request reloads the asset and fills in the token and the 1/0 pad flag.
            try (InputStream is = context.getAssets().open("phone_pad.html")) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int r;
                while ((r = is.read(buf)) >= 0) bo.write(buf, 0, r);
                html = bo.toString("UTF-8").replace("__TOKEN__", token)
                        .replace("__PAD__", padEnabled ? "1" : "0");
            }
            write(s, 200, "text/html; charset=utf-8", html);
        } catch (Exception ignored) {
            // Any failure closes the socket without sending a response.
            try {
                s.close();
            } catch (Exception ignored2) {
            }
        }
    }

    /**
     * Parsing happens on the server thread and only the sink call is posted; malformed JSON, a
     * disabled pad, or an unknown "t" send nothing.
     */
    private void dispatch(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String t = o.optString("t");
            if (!padEnabled) return; // 关闭时不转发任何输入
            ui.post(() -> {
                if (sink == null) return;
                if ("pad".equals(t)) {
                    sink.onPad(o.optInt("buttons"), o.optInt("lx"), o.optInt("ly"),
                            o.optInt("rx"), o.optInt("ry"), o.optInt("lt"), o.optInt("rt"));
                } else if ("key".equals(t)) {
                    sink.onKey(o.optString("a", "keydown"), o.optString("key"), o.optInt("keyCode"),
                            o.optBoolean("ctrl"), o.optBoolean("shift"), o.optBoolean("alt"), o.optBoolean("meta"));
                } else if ("text".equals(t)) {
                    sink.onText(o.optString("text"));
                } else if ("mouse".equals(t)) {
                    // An explicit "b" wins; otherwise an action containing "right" gives 2 and
                    // anything else 0. For example, a="rightclick" with no b gives 2.
                    int b = o.optInt("b", o.optString("a").contains("right") ? 2 : 0);
                    sink.onMouse(o.optString("a", "click"), (float) o.optDouble("x"), (float) o.optDouble("y"), b);
                } else if ("wheel".equals(t)) {
                    sink.onWheel((float) o.optDouble("x"), (float) o.optDouble("y"), o.optInt("dy"));
                }
            });
        } catch (Exception ignored) {
        }
    }

    /** 代理反馈 API：由电视转发请求，并带上电视端的登录凭证 */
    private void proxyFeedback(Socket s, String method, String path, String head, InputStream in) throws Exception {
        // A POST submits to /api/feedback; any other method fetches the first 20 entries of the
        // caller's own list. Errors from the whole exchange become a 502 JSON reply.
        final String FEEDBACK_ORIGIN = CloudApi.origin();
        try {
            boolean post = "POST".equals(method);
            String urlStr = post
                    ? FEEDBACK_ORIGIN + "/api/feedback"
                    : FEEDBACK_ORIGIN + "/api/feedback/mine?page=1&size=20";
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (!auth.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + auth);
            }
            conn.setRequestProperty("Accept", "application/json");
            if (post) {
                // A body over 64 KiB throws and ends up as the 502 reply.
                byte[] body = readBody(head, in, 65536);
                JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String content = req.optString("content").trim();
                String contact = req.optString("contact").trim();
                // Blank content is refused locally with 400 before anything is sent upstream.
                if (content.isEmpty()) {
                    write(s, 400, "application/json", "{\"ok\":false,\"error\":\"请先写反馈内容\"}");
                    return;
                }
                // For example, content "lag" with contact "x" becomes "lag\n\n联系方式: x\n来源: 电视客户端".
                StringBuilder merged = new StringBuilder(content);
                if (!contact.isEmpty()) {
                    merged.append("\n\n联系方式: ").append(contact);
                }
                merged.append("\n来源: 电视客户端");
                JSONObject payload = new JSONObject();
                payload.put("content", merged.toString());
                payload.put("source", "android-tv");
                byte[] out = payload.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // Fixed-length streaming must be set before the output stream is opened.
                conn.setFixedLengthStreamingMode(out.length);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.getOutputStream().write(out);
                conn.getOutputStream().flush();
            }
            int code = conn.getResponseCode();
            // For error codes HttpURLConnection puts the body on the error stream, which may be
            // null.
            InputStream raw = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (raw != null) {
                byte[] buf = new byte[4096];
                int r;
                while ((r = raw.read(buf)) >= 0) bo.write(buf, 0, r);
            }
            String resp = bo.toString("UTF-8");
            if (resp.isEmpty()) {
                // An empty upstream body is replaced with a small JSON result, so the page always
                // gets JSON.
                resp = code >= 400 ? "{\"ok\":false,\"error\":\"提交失败 " + code + "\"}" : "{\"ok\":true}";
            }
            // Upstream success codes are reported as 200, and error codes are passed through
            // unchanged.
            write(s, code < 400 ? 200 : code, "application/json; charset=utf-8", resp);
        } catch (Exception e) {
            write(s, 502, "application/json; charset=utf-8",
                    "{\"ok\":false,\"error\":\"提交失败: " + (e.getMessage() == null ? "network_error" : e.getMessage().replace('"', '\'')) + "\"}");
        }
    }

    /**
     * With a positive Content-Length it reads up to that many bytes and trims to what arrived; for
     * example, a length of 10 with end of stream after 6 returns 6 bytes. With no length, or an
     * unparsable one, it falls through to chunked reading.
     */
    private static byte[] readBody(String head, InputStream in, int maxLen) throws Exception {
        int cl = contentLength(head);
        if (cl > maxLen) throw new IllegalArgumentException("body too large");
        if (cl > 0) {
            byte[] body = new byte[cl];
            int off = 0;
            while (off < cl) {
                int r = in.read(body, off, cl - off);
                if (r < 0) break;
                off += r;
            }
            if (off == cl) return body;
            byte[] out = new byte[off];
            System.arraycopy(body, 0, out, 0, off);
            return out;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int r;
        while (bo.size() < maxLen && (r = in.read(buf)) >= 0) {
            bo.write(buf, 0, r);
            // A short read is taken as the end of the body, since there is no length to wait for.
            if (r < buf.length) break;
        }
        return bo.toByteArray();
    }

    private void proxyOutfits(Socket s, String method, String target, String head, InputStream in) throws Exception {
        // Query values are copied into the upstream URL as received, with defaults "hall" and "2".
        // Exceptions propagate to handle, which closes the socket.
        String scene = query(target, "scene");
        if (scene.isEmpty()) scene = "hall";
        String equipType = query(target, "equipType");
        if (equipType.isEmpty()) equipType = "2";
        String upstream = CloudApi.origin() + "/api/v1/remote-play/outfits?scene=" + scene
                + "&equip_type=" + equipType;
        // A POST goes to the bare path with the client's body; other methods fetch with the query.
        String urlStr = "POST".equals(method)
                ? CloudApi.origin() + "/api/v1/remote-play/outfits" : upstream;
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestMethod("POST".equals(method) ? "POST" : "GET");
        if (!auth.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + auth);
        }
        conn.setRequestProperty("Accept", "application/json");
        if ("POST".equals(method)) {
            int cl = contentLength(head);
            // POST bodies here may be up to 400000 bytes, and a missing length gives an empty
            // upload.
            if (cl < 0 || cl > 400000) {
                write(s, 400, "text/plain", "bad");
                return;
            }
            byte[] body = new byte[cl];
            int off = 0;
            while (off < cl) {
                int r = in.read(body, off, cl - off);
                if (r < 0) break;
                off += r;
            }
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.getOutputStream().write(body, 0, off);
        }
        int code = conn.getResponseCode();
        InputStream raw = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (raw != null) {
            byte[] buf = new byte[4096];
            int r;
            while ((r = raw.read(buf)) >= 0) bo.write(buf, 0, r);
        }
        // Like the feedback proxy, success becomes 200 and error codes pass through.
        write(s, code < 400 ? 200 : code, "application/json; charset=utf-8", bo.toString("UTF-8"));
    }

    /**
     * The first header that matches case-insensitively wins; the result is 0 when the header is
     * absent and -1 when its value is not an integer.
     */
    private static int contentLength(String head) {
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                try {
                    return Integer.parseInt(line.substring("content-length:".length()).trim());
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the raw, undecoded value of the first pair whose name matches exactly; for example,
     * "/x?a=1&k=ab=c" with key k gives "ab=c". A pair with no '=' or an empty name is skipped.
     */
    private static String query(String target, String key) {
        int q = target.indexOf('?');
        if (q < 0) return "";
        String qs = target.substring(q + 1);
        for (String kv : qs.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0 && key.equals(kv.substring(0, e))) {
                return kv.substring(e + 1);
            }
        }
        return "";
    }

    private static void write(Socket s, int code, String mime, String body) throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Only 200, 403 and 502 get their own reason phrase; any other code is sent with "Bad
        // Request".
        String st = code == 200 ? "OK" : (code == 403 ? "Forbidden" : (code == 502 ? "Bad Gateway" : "Bad Request"));
        String hdr = "HTTP/1.1 " + code + " " + st + "\r\n"
                + "Content-Type: " + mime + "\r\n"
                + "Content-Length: " + data.length + "\r\n"
                + "Connection: close\r\n"
                + "Cache-Control: no-store, no-cache, must-revalidate, max-age=0\r\n"
                + "Pragma: no-cache\r\n"
                + "Expires: 0\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(hdr.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
        // Each response closes the connection, matching the Connection: close header.
        s.close();
    }

    /**
     * 取手机/电脑访问用 IPv4。优先非回环地址，**跳过** Android 模拟器 NAT 网段 10.0.2.x，
     * 若只有该网段则退回其地址，否则为 127.0.0.1。
     */
    static String lanIp() {
        // Interfaces are taken in the order the system lists them. The last 10.0.2.x address seen
        // becomes the fallback, and an enumeration failure returns whatever fallback has been
        // found so far.
        String fallback = "127.0.0.1";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String ip = a.getHostAddress();
                        if (ip == null) continue;
                        // 模拟器 NAT 网段：仅作备选
                        if (ip.startsWith("10.0.2.")) {
                            fallback = ip;
                            continue;
                        }
                        return ip;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }
}
