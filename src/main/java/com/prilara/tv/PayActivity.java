/*
 * Shows a payment QR code for the plan named in the intent, then asks the server every three
 * seconds whether the order is paid and closes once it is. onCreate checks login and wires the two
 * payment buttons and the agreement checkbox to loadQr. loadQr fetches the order and code on a
 * worker thread, hands the code to showCode on the UI thread and schedules poll. poll re-posts
 * itself through the shared ui handler until paid is set, the activity is finishing or no order id
 * is held.
 */
package com.prilara.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {
    private String plan;
    private String orderId;
    /**
     * Besides marking success, this is the stop flag for polling: poll returns at once while it is
     * true.
     */
    private boolean paid;
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Single instance so a pending poll can be removed again
    private final Runnable pollTask = this::poll;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        CloudApi.bind(this);
        setContentView(R.layout.activity_pay);
        plan = getIntent().getStringExtra("plan");
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.pay_title)).setText(title == null ? "云电脑" : title);
        // Leaving here means no listener is wired and no order is requested without a login.
        if (!TvPrefs.loggedIn(this)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        findViewById(R.id.pay_wechat).setOnClickListener(v -> loadQr(true));
        findViewById(R.id.pay_alipay).setOnClickListener(v -> loadQr(false));
        ((CheckBox) findViewById(R.id.pay_agree)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking sets paid so that any pending poll stops, and blanks the code.
            // Re-checking resets the flag and always loads a WeChat code, whichever method was
            // picked before.
            if (!isChecked) {
                paid = true;
                ((ImageView) findViewById(R.id.pay_qr)).setImageDrawable(null);
                ((TextView) findViewById(R.id.pay_status)).setText("请先勾选会员服务协议");
                return;
            }
            paid = false;
            loadQr(true);
        });
        findViewById(R.id.pay_terms).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(Terms.MEMBER_TITLE)
                .setMessage(Terms.MEMBER)
                .setPositiveButton("知道了", null)
                .show());
        loadQr(true);
    }

    private void loadQr(boolean wechat) {
        CheckBox agree = findViewById(R.id.pay_agree);
        // A missing checkbox counts as agreed, so the code still loads.
        if (agree != null && !agree.isChecked()) {
            ((TextView) findViewById(R.id.pay_status)).setText("请先勾选会员服务协议");
            return;
        }
        // Clearing orderId first makes a poll that fires during the new request return early,
        // instead of checking the previous order.
        paid = false; orderId = "";
        ((TextView) findViewById(R.id.pay_status)).setText(wechat ? "正在生成微信付款码…" : "正在生成支付宝付款码…");
        ((ImageView) findViewById(R.id.pay_qr)).setImageDrawable(null);
        final String tk = TvPrefs.token(this);
        new Thread(() -> {
            try {
                JSONObject r = CloudApi.payQr(tk, plan, wechat);
                orderId = r.optString("orderId", "");
                // codeUrl wins over qrCodeUrl. If both are empty, the server's error text becomes
                // the exception message and is shown by the catch block.
                String code = r.optString("codeUrl", r.optString("qrCodeUrl", ""));
                if (code.isEmpty()) throw new Exception(r.optString("error", "没有拿到付款码"));
                String amount = r.optString("amount", "");
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    showCode(code);
                    String label = wechat ? "微信扫码" : "支付宝扫码";
                    if (!amount.isEmpty()) {
                        String price = amount.trim();
                        // For example, "12.00" becomes "12" and "9.0" becomes "9", while "9.50" is
                        // kept as it is.
                        if (price.endsWith(".00")) price = price.substring(0, price.length() - 3);
                        else if (price.endsWith(".0")) price = price.substring(0, price.length() - 2);
                        label += " ¥" + price;
                    }
                    ((TextView) findViewById(R.id.pay_status)).setText(label);
                    // Dropping any earlier pending poll keeps only one poll chain running when the
                    // user switches payment methods.
                    ui.removeCallbacks(pollTask);
                    ui.postDelayed(pollTask, 3000);
                });
            } catch (Exception e) {
                String msg = e.getMessage() == null ? "生成失败" : e.getMessage();
                // The expiry text replaces the raw message only for a 401 with no stored refresh
                // token; otherwise the server's message is shown as is.
                if (msg.contains("401")) {
                    boolean expired = TvPrefs.refresh(this) == null || TvPrefs.refresh(this).isEmpty();
                    if (expired) msg = "登录已过期，请退出后重新登录";
                }
                final String errText = msg;
                runOnUiThread(() -> {
                    ((TextView) findViewById(R.id.pay_status)).setText(errText);
                    Toast.makeText(this, errText, Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void showCode(String code) {
        ImageView view = findViewById(R.id.pay_qr);
        String text = code.trim();
        // Inline data URIs are decoded locally. If decoding fails or yields no bitmap, the text
        // falls through, and since it does not start with "http" it is sent to the QR generator.
        if (text.startsWith("data:image")) {
            int comma = text.indexOf(',');
            if (comma > 0) {
                try {
                    byte[] bytes = Base64.decode(text.substring(comma + 1), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        return;
                    }
                } catch (Exception ignored) {}
            }
        }
        // Payment links and any non-http text are turned into a QR image URL from the public
        // generator (or the origin in the system property prilara.qr). Plain http(s) URLs are
        // loaded as images directly.
        if (text.startsWith("weixin:") || text.contains("qr.alipay.com") || !text.startsWith("http")) {
            try {
                text = System.getProperty("prilara.qr", "https://api.qrserver.com") + "/v1/create-qr-code/?size=480x480&margin=10&data="
                        + URLEncoder.encode(text, "UTF-8");
            } catch (Exception ignored) {}
        }
        // If URL encoding threw, text is still the raw code and Glide is asked to load that.
        Glide.with(this).load(text).into(view);
    }

    private void poll() {
        if (paid || isFinishing() || orderId == null || orderId.isEmpty()) return;
        final String tk = TvPrefs.token(this);
        // Copying the id keeps this request tied to the order that was current when the poll
        // began.
        final String id = orderId;
        new Thread(() -> {
            boolean ok = false;
            // A failed request counts as unpaid, so polling simply continues.
            try { ok = CloudApi.orderPaid(tk, id); } catch (Exception ignored) {}
            boolean done = ok;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (done) {
                    paid = true;
                    ((TextView) findViewById(R.id.pay_status)).setText("已到账，和手机钱包同步");
                    Toast.makeText(this, "支付成功", Toast.LENGTH_LONG).show();
                    // The short delay leaves the success text on screen before the activity
                    // closes.
                    ui.postDelayed(() -> finish(), 1200);
                } else {
                    ui.postDelayed(pollTask, 3000);
                }
            });
        }).start();
    }

    @Override protected void onDestroy() {
        // Passing null removes every pending callback, including a queued poll and the delayed
        // finish.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
