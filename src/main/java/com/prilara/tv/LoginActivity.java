/*
 * Signs the TV in, either through a QR code that a phone scans or with a phone number and
 * password, and stores the returned tokens. onCreate starts a QR session on a worker thread. When
 * the session arrives, sid is set and pollOnce is queued on the main-thread handler; each poll
 * queues the next until the session is done, expired or replaced. Both sign-in paths end in
 * saveAndFinish, which writes the tokens and closes the screen. The polling flag and sid are
 * shared by the refresh button, the poll loop and onDestroy, and they are changed only on the main
 * thread.
 */
package com.prilara.tv;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** 扫码登录；右侧密码登录备用。 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Main-thread handler that runs the poll tick; every stop path cancels a queued poll by
     * removing tick from it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Id of the current QR session. It stays empty until the first session arrives, so pollOnce
     * returns at once before then.
     */
    private String sid = "";
    private boolean polling;
    /**
     * A single fixed Runnable instance, so removeCallbacks(tick) can find and drop whichever poll
     * is queued.
     */
    private final Runnable tick = this::pollOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CloudApi.bind(this);
        setContentView(R.layout.activity_login);
        EditText phoneEt = findViewById(R.id.login_phone);
        EditText passEt = findViewById(R.id.login_pass);
        findViewById(R.id.login_go).setOnClickListener(v -> {
            String phone = phoneEt.getText().toString().trim();
            String pass = passEt.getText().toString();
            if (phone.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "登录中…", Toast.LENGTH_SHORT).show();
            // The login call runs off the main thread. On failure its message is shown as a toast
            // on the UI thread; on success the result goes to saveAndFinish.
            new Thread(() -> {
                try {
                    CloudApi.Auth a = CloudApi.login(phone, pass);
                    saveAndFinish(a, phone);
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
                }
            }).start();
        });
        // Logging out saves empty strings for the token, the refresh token and the phone, then
        // closes the screen.
        findViewById(R.id.login_out).setOnClickListener(v -> {
            TvPrefs.saveToken(this, "");
            TvPrefs.saveRefresh(this, "");
            TvPrefs.savePhone(this, "");
            Toast.makeText(this, "已退出", Toast.LENGTH_SHORT).show();
            finish();
        });
        findViewById(R.id.login_qr_refresh).setOnClickListener(v -> startQrSession());
        if (TvPrefs.loggedIn(this)) {
            ((TextView) findViewById(R.id.login_qr_hint)).setText("已登录 · " + TvPrefs.phone(this));
        }
        // A QR session starts even when already logged in; a completed scan then overwrites the
        // stored tokens.
        startQrSession();
    }

    @Override
    protected void onDestroy() {
        // Clearing polling as well as removing tick keeps a poll whose reply is still in flight
        // from queueing another.
        polling = false;
        ui.removeCallbacks(tick);
        super.onDestroy();
    }

    private void startQrSession() {
        // The earlier loop is stopped before a new session is requested. Its in-flight replies
        // then queue nothing, because polling is false, and after the new session lands sid no
        // longer matches them.
        polling = false;
        ui.removeCallbacks(tick);
        ((TextView) findViewById(R.id.login_qr_hint)).setText("正在生成二维码…");
        new Thread(() -> {
            try {
                CloudApi.TvLoginSession sess = CloudApi.createTvLoginSession();
                Bitmap bmp = qrBitmap(sess.qrUrl, 512);
                runOnUiThread(() -> {
                    // The activity may have closed while the session was being created.
                    if (isFinishing()) return;
                    sid = sess.sid;
                    ((ImageView) findViewById(R.id.login_qr)).setImageBitmap(bmp);
                    ((TextView) findViewById(R.id.login_qr_hint)).setText("请用手机扫码 · 等待确认");
                    polling = true;
                    // The first poll runs 1.6 s after the code is shown. Later polls run after 1.8
                    // s, or after 2.5 s when a request has failed.
                    ui.postDelayed(tick, 1600);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    ((TextView) findViewById(R.id.login_qr_hint)).setText("二维码失败，可用右侧密码登录");
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void pollOnce() {
        // Returns without queueing another tick when polling was stopped or no session id is set,
        // which ends the loop.
        if (!polling || isFinishing() || sid == null || sid.isEmpty()) return;
        // The id is copied so that each reply can be checked against whatever sid is current when
        // the reply lands.
        final String sidCopy = sid;
        new Thread(() -> {
            try {
                CloudApi.TvLoginPoll p = CloudApi.pollTvLoginSession(sidCopy);
                if ("done".equals(p.status) && p.auth != null) {
                    saveAndFinish(p.auth, p.phone);
                    return;
                }
                if ("expired".equals(p.status)) {
                    runOnUiThread(() -> {
                        // A reply for a session that a refresh has replaced touches nothing.
                        if (isFinishing() || !sidCopy.equals(sid)) return;
                        ((TextView) findViewById(R.id.login_qr_hint)).setText("二维码已过期，请刷新");
                        polling = false;
                    });
                    return;
                }
                // Any status other than done-with-auth or expired means still waiting. The next
                // tick is queued only while polling is on and the session has not been replaced.
                runOnUiThread(() -> {
                    if (!isFinishing() && polling && sidCopy.equals(sid)) ui.postDelayed(tick, 1800);
                });
            } catch (Exception e) {
                // A failed request does not end the loop; it retries after a longer delay.
                runOnUiThread(() -> {
                    if (!isFinishing() && polling && sidCopy.equals(sid)) ui.postDelayed(tick, 2500);
                });
            }
        }).start();
    }

    /**
     * Called from worker threads. The preferences are written on the calling thread, and then the
     * UI thread stops polling and closes the screen. A null or empty phone leaves the stored phone
     * unchanged.
     */
    private void saveAndFinish(CloudApi.Auth a, String phone) {
        TvPrefs.saveToken(this, a.access);
        TvPrefs.saveRefresh(this, a.refresh);
        if (phone != null && !phone.isEmpty()) TvPrefs.savePhone(this, phone);
        CloudApi.bind(this);
        runOnUiThread(() -> {
            polling = false;
            ui.removeCallbacks(tick);
            Toast.makeText(this, "已登录", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * Draws one pixel per matrix cell on a size-by-size bitmap: set cells are opaque black and all
     * others opaque white.
     */
    private static Bitmap qrBitmap(String text, int size) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bmp;
    }
}
