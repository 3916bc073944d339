/*
 * Shows a cloud-plan purchase screen that turns a payment link from CloudApi.payQr into a QR code,
 * then polls until the order is reported paid. The plan cards and the WeChat/Alipay buttons set
 * planId, planLabel and wechat. Each of those changes calls loadQr, and so does onResume. loadQr
 * bumps the qrGen counter, fetches the code on a worker thread and starts poll on the main thread
 * every 3 seconds. Every background result is dropped unless its captured generation still equals
 * qrGen. Unchecking the agreement box stops polling and clears the code.
 */
package com.prilara.tv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 默认微信；进页面即生成付款码。
 * 切换微信/支付宝或选套餐后自动刷新二维码。
 */
public class CloudPlanActivity extends AppCompatActivity {

    /**
     * Main-thread handler for the 3-second poll retries; callbacks are never removed, they check
     * the generation themselves.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * True means WeChat, false Alipay; loadQr copies it once, so a later switch does not change a
     * request already in flight.
     */
    private boolean wechat = true;
    /**
     * Starts on the monthly plan, matching highlight(R.id.plan_month) in onCreate.
     */
    private String planId = "plan_cloud_month_69";
    private String planLabel = "月卡 ¥69";
    /**
     * Empty until a code for the current generation is shown; poll does nothing while it is empty.
     */
    private String orderId = "";
    /**
     * Once true, poll stops both before sending and before rescheduling; each loadQr resets it to
     * false.
     */
    private boolean paid;
    /** 用于丢弃过期的付款码结果和轮询回调 */
    private int qrGen;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        CloudApi.bind(this);
        setContentView(R.layout.activity_cloud_plan);

        // Each card passes a plan id, the label for the picked line and status text, and its own
        // view id for highlighting.
        findViewById(R.id.plan_new).setOnClickListener(v -> selectPlan("plan_cloud_new_1", "新人 ¥1 → 10元时长", R.id.plan_new));
        findViewById(R.id.plan_day).setOnClickListener(v -> selectPlan("plan_cloud_day_99", "日卡 ¥9.9 全天", R.id.plan_day));
        findViewById(R.id.plan_month).setOnClickListener(v -> selectPlan("plan_cloud_month_69", "月卡 ¥69", R.id.plan_month));
        findViewById(R.id.plan_hour).setOnClickListener(v -> selectPlan("plan_60", "按量 ¥6", R.id.plan_hour));

        findViewById(R.id.pay_wechat).setOnClickListener(v -> {
            wechat = true;
            paintPayBtns();
            loadQr();
        });
        findViewById(R.id.pay_alipay).setOnClickListener(v -> {
            wechat = false;
            paintPayBtns();
            loadQr();
        });
        // Unchecking bumps qrGen so pending fetch and poll results are ignored, and sets paid so
        // no further poll is sent; checking again requests a fresh code.
        CheckBox agree = findViewById(R.id.pay_agree);
        agree.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                paid = true; // 停止轮询
                qrGen++;
                ((ImageView) findViewById(R.id.pay_qr)).setImageDrawable(null);
                ((TextView) findViewById(R.id.pay_status)).setText("请先勾选协议");
            } else {
                loadQr();
            }
        });
        // Only paints the initial state; no code is requested here, onResume does that.
        paintPayBtns();
        highlight(R.id.plan_month);
        TextView picked = findViewById(R.id.plan_picked);
        picked.setText("已选：" + planLabel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged-out users get prompts, and no wallet fetch or code request is made.
        if (!TvPrefs.loggedIn(this)) {
            ((TextView) findViewById(R.id.plan_wallet)).setText("登录后可扫码开通");
            ((TextView) findViewById(R.id.pay_status)).setText("请先登录");
            return;
        }
        String token = TvPrefs.token(this);
        // The wallet read runs off the main thread and is applied only if the activity is not
        // finishing; it is not tied to qrGen.
        new Thread(() -> {
            try {
                CloudApi.Wallet w = CloudApi.wallet(token);
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        ((TextView) findViewById(R.id.plan_wallet)).setText(w.line());
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        ((TextView) findViewById(R.id.plan_wallet)).setText("钱包读取失败");
                    }
                });
            }
        }).start();

        // 进页面直接拉码
        loadQr();
    }

    /**
     * The choice is recorded and painted even when logged out; returning from the login screen
     * runs onResume, which loads the code for it.
     */
    private void selectPlan(String id, String label, int cardId) {
        planId = id;
        planLabel = label;
        highlight(cardId);
        TextView picked = findViewById(R.id.plan_picked);
        picked.setText("已选：" + label);
        if (!TvPrefs.loggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        loadQr();
    }

    /**
     * Only the card matching selectedId gets the "on" background; an id outside the four clears
     * all of them.
     */
    private void highlight(int selectedId) {
        int[] ids = {R.id.plan_new, R.id.plan_day, R.id.plan_month, R.id.plan_hour};
        for (int id : ids) {
            View v = findViewById(id);
            v.setBackgroundResource(id == selectedId ? R.drawable.plan_card_on : R.drawable.plan_card);
        }
    }

    private void paintPayBtns() {
        styleBtn(R.id.pay_wechat, wechat);
        styleBtn(R.id.pay_alipay, !wechat);
    }

    private void styleBtn(int id, boolean on) {
        Button b = findViewById(id);
        b.setBackgroundResource(on ? R.drawable.btn_primary : R.drawable.btn_ghost);
        // Text colour follows the same on/off choice as the background.
        b.setTextColor(on ? 0xFF04221C : 0xFFF2F6FB);
    }

    /** 拉二维码（切换支付方式/套餐/进页面） */
    private void loadQr() {
        // Without a login, or while finishing, nothing is requested and qrGen does not advance.
        if (!TvPrefs.loggedIn(this) || isFinishing()) {
            return;
        }
        CheckBox agree = findViewById(R.id.pay_agree);
        // If the box is not found, the request goes ahead.
        if (agree != null && !agree.isChecked()) {
            ((TextView) findViewById(R.id.pay_status)).setText("请先勾选协议");
            return;
        }
        // Reset before the worker starts so a poll for an older code cannot reuse its order id.
        // For example, if qrGen was 4, this request is generation 5 and any result carrying 4 is
        // discarded.
        paid = false;
        orderId = "";
        final int gen = ++qrGen;
        // These copies make the worker and its callbacks use the choices made at request time,
        // even if the user switches afterwards.
        final boolean useWx = wechat;
        final String pid = planId;
        final String plabel = planLabel;
        ((TextView) findViewById(R.id.pay_status)).setText("正在生成付款码…");
        ((ImageView) findViewById(R.id.pay_qr)).setImageDrawable(null);
        String token = TvPrefs.token(this);
        new Thread(() -> {
            try {
                JSONObject r = CloudApi.payQr(token, pid, useWx);
                // Skips parsing when a newer request has already started; the UI-thread check
                // repeats it because qrGen can change in between.
                if (gen != qrGen) {
                    return;
                }
                // The order id is taken on the UI thread below, once the generation is checked there.
                final String oid = r.optString("orderId", "");
                // Uses codeUrl, falling back to qrCodeUrl. A missing link becomes an exception
                // carrying the server's error text, which the catch handles like a network
                // failure.
                String url = r.optString("codeUrl", r.optString("qrCodeUrl", ""));
                if (url.isEmpty()) {
                    throw new Exception(r.optString("error", "没有拿到付款码"));
                }
                String amount = r.optString("amount", "");
                runOnUiThread(() -> {
                    if (isFinishing() || gen != qrGen) {
                        return;
                    }
                    orderId = oid;
                    showCode(url);
                    String pay = useWx ? "微信扫码支付" : "支付宝扫码支付";
                    String status = pay + " · " + plabel;
                    // A returned amount replaces the method-and-plan text; for example, "69.00"
                    // with WeChat shows 微信 ¥69.
                    if (!amount.isEmpty()) {
                        status = (useWx ? "微信 ¥" : "支付宝 ¥") + trimMoney(amount);
                    }
                    ((TextView) findViewById(R.id.pay_status)).setText(status);
                    // The first status check comes 3 seconds after the code appears; poll then
                    // reschedules itself with the same generation.
                    ui.postDelayed(() -> poll(gen), 3000);
                });
            } catch (Exception e) {
                // The message is cleaned on the worker thread, and the UI update is skipped if a
                // newer request exists.
                String msg = cleanErr(e.getMessage());
                runOnUiThread(() -> {
                    if (!isFinishing() && gen == qrGen) {
                        ((ImageView) findViewById(R.id.pay_qr)).setImageDrawable(null);
                        ((TextView) findViewById(R.id.pay_status)).setText(msg);
                    }
                });
            }
        }).start();
    }

    /**
     * Each call sends one status request on a new thread for the order id captured now. It then
     * either marks the order paid or schedules the next call 3 seconds later. It stops when paid,
     * finishing, superseded or when no order id is set.
     */
    private void poll(final int gen) {
        if (paid || isFinishing() || gen != qrGen || orderId == null || orderId.isEmpty()) {
            return;
        }
        String token = TvPrefs.token(this);
        String oid = orderId;
        new Thread(() -> {
            boolean ok = false;
            try {
                // Any failure counts as unpaid, so a network error just leads to another try.
                ok = CloudApi.orderPaid(token, oid);
            } catch (Exception ignored) {
            }
            boolean finalOk = ok;
            runOnUiThread(() -> {
                if (isFinishing() || gen != qrGen) {
                    return;
                }
                if (finalOk) {
                    paid = true;
                    ((TextView) findViewById(R.id.pay_status)).setText("已到账");
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                } else {
                    ui.postDelayed(() -> poll(gen), 3000);
                }
            });
        }).start();
    }

    private void showCode(String code) {
        ImageView iv = findViewById(R.id.pay_qr);
        // A data:image URI has the base64 after its first comma decoded into a bitmap; any other
        // text is drawn as a 480×480 QR code. A data URI that fails to decode falls through and is
        // itself encoded as QR text.
        String s = code.trim();
        if (s.startsWith("data:image")) {
            int comma = s.indexOf(',');
            if (comma > 0) {
                try {
                    byte[] bytes = Base64.decode(s.substring(comma + 1), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(s, BarcodeFormat.QR_CODE, 480, 480);
            Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.RGB_565);
            // Set modules become black pixels and the rest white, with one setPixel call per
            // pixel.
            for (int y = 0; y < 480; y++) {
                for (int x = 0; x < 480; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            iv.setImageBitmap(bitmap);
        } catch (Exception e) {
            try {
                // If local encoding throws, the image comes from the public qrserver.com service (or
                // the origin in the system property prilara.qr), with the text URL-encoded. Failures
                // here leave the view empty.
                String u = System.getProperty("prilara.qr", "https://api.qrserver.com") + "/v1/create-qr-code/?size=480x480&margin=10&data="
                        + URLEncoder.encode(s, "UTF-8");
                Glide.with(this).load(u).into(iv);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Maps raw error text to user messages by substring, checked in order so the first match wins;
     * null or empty text gives a generic failure. For example, "HTTP 401" gives the login-expired
     * text, and unmatched text over 80 chars is cut to 80 plus an ellipsis.
     */
    static String cleanErr(String m) {
        if (m == null || m.isEmpty()) {
            return "付款码生成失败";
        }
        String s = m.trim();
        if (s.contains("invalid plan") || s.contains("invalid plan id")) {
            return "套餐未同步到服务器，请稍后重试（需部署 payment）；或先付「月卡/按量」";
        }
        if (s.contains("新人专享仅限")) {
            return "新人专享已买过，请选日卡或其他套餐";
        }
        if (s.toLowerCase().contains("alipay") && (s.contains("失败") || s.contains("error"))) {
            return "支付宝下单失败，可改点「微信」再试：" + (s.length() > 40 ? s.substring(0, 40) : s);
        }
        // Matches any text containing 401, including that number inside other messages.
        if (s.contains("401")) {
            return "登录已过期，请退出后重新登录";
        }
        // HTML bodies are treated as endpoint failures; a 404 or not-found page gets its own
        // message.
        if (s.contains("<!doctype") || s.contains("<html") || s.contains("<title>")) {
            if (s.toLowerCase().contains("not found") || s.contains("404")) {
                return "套餐接口返回 404，请改选月卡/按量，或等待服务端更新";
            }
            return "支付接口异常，请稍后重试";
        }
        return s.length() > 80 ? s.substring(0, 80) + "…" : s;
    }

    /**
     * Drops a trailing .00 or .0, so "69.00" gives "69"; "9.9" and "6.50" stay unchanged.
     */
    private static String trimMoney(String s) {
        s = s.trim();
        if (s.endsWith(".00")) {
            return s.substring(0, s.length() - 3);
        }
        if (s.endsWith(".0")) {
            return s.substring(0, s.length() - 2);
        }
        return s;
    }
}
