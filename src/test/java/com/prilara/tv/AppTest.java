package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Backend;
import stubs.QrServer;

/** Each test gets a fresh stubs/ backend and QR generator on loopback, with the app pointed at them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public abstract class AppTest {
    static final String PHONE = "13800000001", PASS = "pass1234";
    Backend backend;
    QrServer qr;
    String origin;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(Path.of("stubs"));
        origin = "http://127.0.0.1:" + backend.start(0);
        System.setProperty("prilara.api", origin);
        qr = new QrServer();
        System.setProperty("prilara.qr", "http://127.0.0.1:" + qr.start(0));
    }

    @After
    public void stopBackend() {
        backend.stop();
        qr.stop();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a login the way LoginActivity does. */
    static String login(String phone, String pass) throws Exception {
        CloudApi.Auth a = CloudApi.login(phone, pass);
        TvPrefs.saveToken(app(), a.access);
        TvPrefs.saveRefresh(app(), a.refresh);
        TvPrefs.savePhone(app(), phone);
        return a.access;
    }

    /** A raw call to the backend, for what the phone or the payment provider does. */
    JSONObject post(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(origin + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        String text = new String((code >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text).put("code", code);
    }

    /** The payment provider's notice for one order. */
    void pay(String orderId) throws Exception {
        post("/api/pay/notify", null, new JSONObject().put("orderId", orderId));
    }

    /** The newest order that the backend holds (what the phone would pay). */
    String newestOrder() throws Exception {
        String last = null;
        for (Object id : ((Map<?, ?>) field(backend, "orders")).keySet()) last = (String) id;
        return last;
    }

    /** A private field, for state that no screen or call shows. */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the main looper until the condition holds (background calls land there). */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The name that the grid's adapter binds at a position. */
    static String card(Activity a, int position) {
        return ((TextView) holder(a, position).itemView.findViewById(R.id.game_name)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder holder(Activity a, int position) {
        RecyclerView grid = a.findViewById(R.id.game_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        RecyclerView.ViewHolder h = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(h, position);
        return h;
    }

    /** The launcher, MainActivity, once its first load is in. */
    static MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> text(home, R.id.status).equals("继续玩") && cards(home) > 1);
        return home;
    }

    /** Builds the activity that from started last, with the intent that it started it with. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** A game card clicked twice on home (preview, then open): its detail page, loaded. */
    static DetailActivity openGame(int position) {
        MainActivity home = home();
        View card = holder(home, position).itemView;
        card.performClick();
        card.performClick();
        DetailActivity detail = next(home, DetailActivity.class);
        until(() -> !text(detail, R.id.detail_meta).isEmpty());
        return detail;
    }

    /** The screen that a home nav button opens. */
    static <T extends Activity> T nav(int button, Class<T> type) {
        MainActivity home = home();
        click(home, button);
        return next(home, type);
    }

    /**
     * The screen that the cloud desk card opens: login while logged out, else the play screen on
     * the allocated cloud PC.
     */
    static <T extends Activity> T desk(Class<T> type) {
        MainActivity home = home();
        holder(home, 0).itemView.performClick();
        return next(home, type);
    }

    static int cards(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.game_list)).getAdapter().getItemCount();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
