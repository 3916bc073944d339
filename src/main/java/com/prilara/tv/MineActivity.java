/*
 * Shows the account screen: the signed-in phone, three benefit tiles, shortcut rows and a list of
 * orders. Each onResume checks the login state. When logged out it paints placeholders; otherwise
 * it fetches profile, wallet, voucher count and orders on one worker thread and paints them
 * together on the UI thread. The adapter holds the activity's own order list, so that list is
 * refilled in place and the adapter is notified. The pad and feedback rows open a QR dialog
 * carrying a link for a phone, and they send logged-out users to the login screen.
 */
package com.prilara.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** 我的：账号 + 权益磁贴 + 快捷行 + 购买记录。 */
public class MineActivity extends AppCompatActivity {

    /**
     * Passed to OrderAdapter by reference. It is changed only on the UI thread, and each change is
     * followed by notifyDataSetChanged.
     */
    private final List<CloudApi.Order> orders = new ArrayList<>();
    private OrderAdapter adapter;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private PhonePadServer feedbackSite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CloudApi.bind(this);
        setContentView(R.layout.activity_mine);

        RecyclerView rv = findViewById(R.id.mine_orders);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderAdapter(orders);
        rv.setAdapter(adapter);

        // 权益磁贴：体验卡=赚翻券页，云资产/钱包=套餐页
        findViewById(R.id.tile_voucher).setOnClickListener(v ->
                startActivity(new Intent(this, EarnActivity.class)));
        // The cloud and wallet tiles open the same plan screen.
        findViewById(R.id.tile_cloud).setOnClickListener(v ->
                startActivity(new Intent(this, CloudPlanActivity.class)));
        findViewById(R.id.tile_wallet).setOnClickListener(v ->
                startActivity(new Intent(this, CloudPlanActivity.class)));

        findViewById(R.id.mine_earn).setOnClickListener(v ->
                startActivity(new Intent(this, EarnActivity.class)));
        findViewById(R.id.mine_plan).setOnClickListener(v ->
                startActivity(new Intent(this, CloudPlanActivity.class)));
        findViewById(R.id.mine_pad).setOnClickListener(v -> showLanPhonePad());
        findViewById(R.id.mine_feedback).setOnClickListener(v -> showFeedback());
        // The same row toggles. When logged in it clears the stored credentials and repaints the
        // placeholders at once; otherwise it opens login, and onResume refreshes the labels on
        // return.
        findViewById(R.id.mine_login).setOnClickListener(v -> {
            if (TvPrefs.loggedIn(this)) {
                TvPrefs.saveToken(this, "");
                TvPrefs.saveRefresh(this, "");
                TvPrefs.savePhone(this, "");
                stopFeedback();
                Toast.makeText(this, "已退出", Toast.LENGTH_SHORT).show();
                paintLoggedOut();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return, including from the login screen, so a new login shows without
        // restarting the activity.
        if (!TvPrefs.loggedIn(this)) {
            paintLoggedOut();
            return;
        }
        String token = TvPrefs.token(this);
        String phone = TvPrefs.phone(this);
        ((TextView) findViewById(R.id.mine_account)).setText(
                phone.isEmpty() ? "已登录 · 与手机同步" : mask(phone) + " · 与手机同步");
        ((TextView) findViewById(R.id.mine_login)).setText("退出");
        // The four requests run one after another on one thread, and the screen is painted once
        // after all of them have returned.
        new Thread(() -> {
            CloudApi.Profile prof = null;
            CloudApi.Wallet wal = null;
            // -1 marks a voucher count that could not be read; it is shown as a dash.
            int voucher = -1;
            List<CloudApi.Order> list = new ArrayList<>();
            // Each call fails on its own. A failed call leaves its null, -1 or empty list, and the
            // other tiles still render; a failed orders call is named where the list is empty.
            try { prof = CloudApi.profile(token); } catch (Exception ignored) { }
            try { wal = CloudApi.wallet(token); } catch (Exception ignored) { }
            try { voucher = CloudApi.trialVoucherBalance(token); } catch (Exception ignored) { }
            String ordersErr = null;
            try { list.addAll(CloudApi.orders(token)); } catch (Exception e) { ordersErr = "购买记录读取失败"; }
            // Final copies, so the UI lambda can capture the results.
            final String fo = ordersErr;
            final CloudApi.Profile fp = prof;
            final CloudApi.Wallet fw = wal;
            final int fv = voucher;
            runOnUiThread(() -> {
                // The fetch can finish after the screen is closing, or after logout; nothing is
                // updated then.
                if (isFinishing() || !TvPrefs.loggedIn(this)) return;
                // Profile fields are used when present; otherwise the phone stored before the
                // fetch is used, and a non-empty result is saved back. With a null profile and
                // stored phone 12345678901, the line shows 123****8901.
                String name = fp != null && !fp.nickname.isEmpty() ? fp.nickname : "";
                String ph = fp != null && !fp.phone.isEmpty() ? fp.phone : phone;
                if (!ph.isEmpty()) TvPrefs.savePhone(this, ph);
                ((TextView) findViewById(R.id.mine_account)).setText(
                        (name.isEmpty() ? "" : name + " · ")
                                + (ph.isEmpty() ? "已登录" : mask(ph))
                                + " · 与手机同步");
                ((TextView) findViewById(R.id.tile_voucher_v)).setText(
                        fv < 0 ? "— 张" : fv + " 张");
                ((TextView) findViewById(R.id.tile_wallet_v)).setText(
                        fw == null ? "—" : fw.line());
                ((TextView) findViewById(R.id.tile_cloud_v)).setText("开通套餐");
                // Refilled in place because the adapter holds this same list object.
                orders.clear();
                orders.addAll(list);
                adapter.notifyDataSetChanged();
                findViewById(R.id.mine_empty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                // An empty list shows either the orders error or the no-orders text, so a failed
                // call is told apart from an account with no orders.
                if (list.isEmpty()) {
                    ((TextView) findViewById(R.id.mine_empty)).setText(fo != null ? fo : "还没有购买记录");
                }
            });
        }).start();
    }

    /**
     * Resets every field that onResume fills and empties the order list, so nothing from a
     * previous account stays on screen.
     */
    private void paintLoggedOut() {
        ((TextView) findViewById(R.id.mine_account)).setText("还没登录");
        ((TextView) findViewById(R.id.mine_login)).setText("去登录");
        ((TextView) findViewById(R.id.tile_voucher_v)).setText("— 张");
        ((TextView) findViewById(R.id.tile_wallet_v)).setText("—");
        ((TextView) findViewById(R.id.tile_cloud_v)).setText("查看套餐");
        ((TextView) findViewById(R.id.mine_empty)).setText("登录后显示购买记录");
        findViewById(R.id.mine_empty).setVisibility(View.VISIBLE);
        orders.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a one-off dialog from the phone-pad layout. The URL text is hidden and cleared, so
     * only the QR of publicUrl is shown.
     */
    private void showHubQr(String title, String hint, String publicUrl) {
        View dv = getLayoutInflater().inflate(R.layout.dialog_phone_pad, null);
        ((TextView) dv.findViewById(R.id.phone_title)).setText(title);
        ((TextView) dv.findViewById(R.id.phone_hint)).setText(hint);
        TextView urlView = dv.findViewById(R.id.phone_url);
        urlView.setVisibility(View.GONE);
        urlView.setText("");
        EarnActivity.paintQr(dv.findViewById(R.id.phone_qr), publicUrl);
        AlertDialog d = new AlertDialog.Builder(this)
                .setView(dv)
                .create();
        dv.findViewById(R.id.phone_close).setOnClickListener(x -> d.dismiss());
        d.show();
        // getWindow is checked for null before the background is made transparent, which is done
        // after show().
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void showLanPhonePad() {
        if (!TvPrefs.loggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // The session id comes from the parked session first, then from the last played one. With
        // neither, a general page link is shown instead of a session-bound one.
        String parkSid = TvPrefs.parkSid(this);
        if (parkSid == null || parkSid.isEmpty()) {
            parkSid = TvPrefs.lastPlaySid(this);
        }
        String token = TvPrefs.token(this);
        if (parkSid == null || parkSid.isEmpty()) {
            showHubQr("手机手柄",
                    "请先进入云电脑或游戏，在画面里点「手机手柄」扫码。微信可直接打开公网横屏手柄。",
                    "https://www.padhub.example/m/?tv=pad");
            return;
        }
        // The id and the token are both URL-encoded. The token goes after '#' as a fragment, which
        // browsers do not send to the server in the request.
        showHubQr("手机手柄",
                "手机横过来扫码：手柄 / 键鼠 / 射击 / 鼠标 / 键盘 / 战备（微信可用）。",
                "https://www.padhub.example/api/auth/padlive?sid=" + encUrl(parkSid) + "#tok=" + encUrl(token));
    }

    /**
     * Null becomes an empty string; if encoding throws, the raw value is returned unencoded.
     */
    private static String encUrl(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return s == null ? "" : s;
        }
    }

    private void showFeedback() {
        if (!TvPrefs.loggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        showHubQr("意见反馈",
                "手机扫码打开游伴酱 /m 反馈页，自动标记来自 TV。",
                "https://www.padhub.example/m/?tv=fb");
    }

    /**
     * Does nothing when no server is held. After stopping, the field is cleared, so a second call
     * also does nothing.
     */
    private void stopFeedback() {
        if (feedbackSite != null) {
            feedbackSite.stop();
            feedbackSite = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every pending message and callback on the handler.
        ui.removeCallbacksAndMessages(null);
        stopFeedback();
        super.onDestroy();
    }

    /**
     * Trims the input, then keeps the first three and last four characters with four stars between
     * them. Input shorter than 7 after trimming is returned unmasked; 12345678901 becomes
     * 123****8901.
     */
    private static String mask(String p) {
        p = p.trim();
        if (p.length() < 7) return p;
        return p.substring(0, 3) + "****" + p.substring(p.length() - 4);
    }

    /**
     * Binds each order to a two-line row. It reads the list it was given, so the activity's
     * updates appear after notifyDataSetChanged.
     */
    static final class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.Holder> {
        private final List<CloudApi.Order> data;

        OrderAdapter(List<CloudApi.Order> data) {
            this.data = data;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder h, int i) {
            CloudApi.Order o = data.get(i);
            h.title.setText(o.name);
            // Status always shows; amount and time are appended with a separator only when
            // non-empty. Status paid, an empty amount and time 10:00 give "paid · 10:00".
            h.sub.setText(o.status + (o.amount.isEmpty() ? "" : " · " + o.amount)
                    + (o.time.isEmpty() ? "" : " · " + o.time));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Looks up the two text views once per row view, so binding does not search the layout
         * again.
         */
        static final class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView sub;

            Holder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.order_name);
                sub = itemView.findViewById(R.id.order_meta);
            }
        }
    }
}
