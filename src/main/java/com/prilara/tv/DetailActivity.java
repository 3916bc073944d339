/*
 * Shows one game's details on the TV screen and drives the buy and play flows for it. The screen
 * first paints from the launching intent's extras. A background thread then fetches the full
 * detail, the user's order id and the trial voucher balance, and repaints on the UI thread. The
 * fields orderId, voucherBalance, trial and price decide what paintActions puts on the two
 * buttons. Playing runs as a chain of background checks, each handing off on the UI thread:
 * cloudPlay checks real-name status, continuePlay checks the wallet, and openCloud allocates a
 * session and starts PlayActivity. Most steps set busy before their request and clear it on the UI
 * thread before calling the next step.
 */
package com.prilara.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AppCompatActivity {

    /**
     * Shared by the video view and the screenshot strip; it is stopped on pause, once in onCreate
     * and whenever a still is picked.
     */
    private final Trailer trailer = new Trailer();
    /**
     * Seeded from intent extras in onCreate; name and price may later be replaced by the fetched
     * detail. price is set to an empty string when the extra is absent, so its isEmpty checks
     * never see null.
     */
    private String gameId, name, price = "";
    /**
     * busy blocks a second network step while one is running; every read and write happens on the
     * UI thread.
     */
    private boolean trial, busy;
    /**
     * Empty means no order is known for this game; a non-empty value turns the buy button into a
     * start button and is passed to PlayActivity for non-trial play.
     */
    private String orderId = "";
    /** -1 = 未知；0 = 无券；>0 = 余额。 */
    private int voucherBalance = -1;

    @Override
    protected void onPause() {
        // The trailer stops whenever the activity pauses, such as when the login, pay or play
        // screens open over it.
        trailer.stop();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Called before any CloudApi request this screen makes.
        CloudApi.bind(this);
        setContentView(R.layout.activity_detail);

        // These extras give an immediate first paint; name, price, trial and the hero image may
        // all be overwritten once the detail fetch returns.
        gameId = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        price = getIntent().getStringExtra("price");
        if (price == null) price = "";
        trial = getIntent().getBooleanExtra("trial", false);

        ((TextView) findViewById(R.id.detail_name)).setText(name);
        String cover = getIntent().getStringExtra("cover");
        ImageView hero = findViewById(R.id.detail_image);

        // A null or empty cover leaves the hero image as laid out until the fetched detail
        // supplies art.
        if (cover != null && !cover.isEmpty()) {
            Glide.with(this).load(cover).centerCrop().into(hero);
        }
        hideTrailer();

        RecyclerView shots = findViewById(R.id.shot_list);
        shots.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Clicking a still goes through showStill, which stops the trailer and swaps the hero
        // image.
        ShotAdapter shotAdapter = new ShotAdapter(this::showStill);
        shots.setAdapter(shotAdapter);

        String seed = getIntent().getStringExtra("summary");
        ((TextView) findViewById(R.id.detail_summary))
                .setText(seed == null || seed.isEmpty()
                        ? "试玩券开玩与开始游戏都会上号到云电脑。"
                        : seed);

        // This listener is replaced at once by paintActions, which rebinds the buy button on every
        // repaint.
        findViewById(R.id.btn_buy).setOnClickListener(v -> askBuy());
        // The first paint uses intent data only: orderId is empty and voucherBalance is -1, so the
        // buy button offers purchase and the trial button shows no count.
        paintActions();

        // Each request has its own try, so a failed detail fetch still lets the order id and
        // voucher balance arrive, and the reverse; a failure just leaves the default value.
        new Thread(() -> {
            CloudApi.Game detail = null;
            try { detail = CloudApi.detail(gameId); } catch (Exception ignored) {}

            String mine = "";
            int balance = -1;
            // Without a login the order id stays empty and the balance stays -1.
            if (TvPrefs.loggedIn(this)) {
                try { mine = CloudApi.findOrderId(TvPrefs.token(this), gameId); }
                catch (Exception ignored) {}
                try { balance = CloudApi.trialVoucherBalance(TvPrefs.token(this)); }
                catch (Exception ignored) {}
            }
            // findOrderId may return null; turning that into an empty string keeps the isEmpty
            // checks on the field working.
            if (mine == null) mine = "";
            final String orderId = mine;
            final int voucherBalance = balance;

            final CloudApi.Game fd = detail;
            runOnUiThread(() -> {
                // Skips all view work if the activity is closing by the time the fetch completes.
                if (isFinishing()) return;

                // The final locals shadow the fields, so the fields are written through this.
                this.orderId = orderId;
                this.voucherBalance = voucherBalance;

                if (fd != null) {
                    trial = fd.trialable;
                    name = fd.name;
                    // An empty fetched price keeps the one from the intent.
                    if (!fd.price.isEmpty()) price = fd.price;

                    ((TextView) findViewById(R.id.detail_name)).setText(fd.name);
                    // Joins the non-empty parts with a dot separator: platform "PC", developer
                    // "Dev", price "¥30" and no trial give "PC  ·  Dev  ·  ¥30"; with an empty
                    // platform the developer comes first with no leading separator.
                    String meta = fd.platform;
                    if (!fd.developer.isEmpty())
                        meta += (meta.isEmpty() ? "" : "  ·  ") + fd.developer;
                    if (!price.isEmpty())
                        meta += (meta.isEmpty() ? "" : "  ·  ") + price;
                    if (fd.trialable)
                        meta += (meta.isEmpty() ? "" : "  ·  ") + "可试玩券开玩";
                    if (!orderId.isEmpty()) meta += "  ·  已购独享";
                    ((TextView) findViewById(R.id.detail_meta)).setText(meta);

                    if (!fd.summary.isEmpty())
                        ((TextView) findViewById(R.id.detail_summary)).setText(fd.summary);

                    // Prefers the cover and falls back to the poster; if both are empty the
                    // earlier hero image stays.
                    String art = fd.cover.isEmpty() ? fd.poster : fd.cover;
                    if (!art.isEmpty()) Glide.with(this).load(art).centerCrop().into(hero);

                    // Starts the trailer and fills the strip, which keeps at most eight stills.
                    playVideo(fd.video);
                    shotAdapter.set(fd.shots);
                }
                // Repaints even when the detail fetch failed, since orderId and voucherBalance may
                // still have changed.
                paintActions();
                // 焦点放到试玩按钮
                findViewById(R.id.btn_trial).requestFocus();
            });
        }).start();
    }

    /**
     * Called on first paint, after the fetch, after a voucher recheck and after a purchase; it
     * rebinds the click listeners each time from the current field values.
     */
    private void paintActions() {
        Button trialBtn = findViewById(R.id.btn_trial);
        if (trial) {
            trialBtn.setVisibility(View.VISIBLE);
            trialBtn.setEnabled(true);
            trialBtn.setAlpha(1f);
            // A balance of 3 shows the count, 0 marks the vouchers as short and -1 shows the bare
            // label; the button stays enabled in every case and onTrialClick decides what a tap
            // does.
            if (voucherBalance > 0) {
                trialBtn.setText("试玩券开玩  ·  余" + voucherBalance);
            } else if (voucherBalance == 0) {
                trialBtn.setText("试玩券开玩  ·  券不足");
            } else {
                trialBtn.setText("试玩券开玩");
            }
            trialBtn.setOnClickListener(v -> onTrialClick());
        } else {
            trialBtn.setVisibility(View.GONE);
        }

        Button buy = findViewById(R.id.btn_buy);
        // Owning an order turns the buy button into a start button that plays as non-trial,
        // through cloudPlay(false).
        if (!orderId.isEmpty()) {
            // 已经是你的独享
            buy.setText("开始游戏");
            buy.setEnabled(true);
            buy.setBackgroundResource(R.drawable.btn_primary);
            buy.setTextColor(0xFF04221C);
            buy.setOnClickListener(v -> cloudPlay(false));
        } else {
            buy.setText(price.isEmpty() ? "购买独享" : "购买独享  " + price);
            buy.setEnabled(true);
            buy.setBackgroundResource(R.drawable.btn_ghost);
            buy.setTextColor(0xFFF4F7FB);
            buy.setOnClickListener(v -> askBuy());
        }
    }

    /** 试玩券开玩：券不足时只提示，余额未知时先去查询。 */
    private void onTrialClick() {
        if (!requireLogin() || busy) return;
        if (voucherBalance == 0) {
            Toast.makeText(this, "试玩券不足。可进云电脑玩机内免费游戏，或手机赚券后再试。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (voucherBalance < 0) {
            // busy blocks further taps while the balance lookup runs.
            busy = true;
            Toast.makeText(this, "正在检查试玩券…", Toast.LENGTH_SHORT).show();
            String tk = TvPrefs.token(this);
            new Thread(() -> {
                int balance = -1;
                try { balance = CloudApi.trialVoucherBalance(tk); } catch (Exception ignored) {}
                final int b = balance;
                runOnUiThread(() -> {
                    // busy must be cleared before cloudPlay, which returns at once while it is
                    // set. A lookup that fails again leaves -1 and still goes on to
                    // cloudPlay(true).
                    busy = false;
                    voucherBalance = b;
                    paintActions();
                    if (b == 0) {
                        Toast.makeText(this, "试玩券不足。可进云电脑玩机内免费游戏，或手机赚券后再试。",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    cloudPlay(true);
                });
            }).start();
            return;
        }
        cloudPlay(true);
    }

    private void hideTrailer() {
        // Used once in onCreate so that no trailer plays before the detail fetch supplies one.
        trailer.stop();
    }

    /** Swap the hero to a screenshot and hush the trailer. */
    private void showStill(String url) {
        // The trailer stops even when the url is empty, so any click on a still silences the
        // video.
        trailer.stop();
        if (url == null || url.isEmpty()) return;
        Glide.with(this).load(url).centerCrop().into((ImageView) findViewById(R.id.detail_image));
    }

    private void playVideo(String url) {
        TextureView v = findViewById(R.id.detail_video);
        // url comes from the fetched detail and is handed to the trailer unchanged.
        trailer.play(v, url);
    }

    private void askBuy() {
        // Covers the first listener and repeated taps, so owned games never reach the dialog.
        if (!orderId.isEmpty()) return;      // already yours
        if (!requireLogin()) return;

        View v = getLayoutInflater().inflate(R.layout.dialog_buy_terms, null);

        TextView body = v.findViewById(R.id.buy_terms_body);
        // For price "¥30" the body starts with a price line and a blank line before the terms;
        // with no price the terms stand alone.
        String pricePrefix = price.isEmpty() ? "" : "本次购买 " + price + "\n\n";
        body.setText(pricePrefix + Terms.EXCLUSIVE);

        CheckBox agree = v.findViewById(R.id.buy_terms_check);
        AlertDialog dlg = new AlertDialog.Builder(this).setView(v).create();

        v.findViewById(R.id.buy_terms_cancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.buy_terms_ok).setOnClickListener(x -> {
            // The dialog stays open until the box is checked.
            if (!agree.isChecked()) {
                Toast.makeText(this, "请先勾选购买协议", Toast.LENGTH_SHORT).show();
                return;
            }
            dlg.dismiss();
            doBuy();
        });

        dlg.show();
    }

    private void doBuy() {
        // busy is set here rather than in askBuy, so showing the terms dialog does not block other
        // actions.
        if (busy) return;
        busy = true;
        String tk = TvPrefs.token(this);
        new Thread(() -> {
            try {
                String message = CloudApi.buyExclusive(tk, gameId, name);

                // The order id is looked up again after buying; if that lookup fails or finds
                // nothing, orderId keeps its old value and the button still offers purchase while
                // the returned message is shown.
                String mine = "";
                try { mine = CloudApi.findOrderId(tk, gameId); } catch (Exception ignored) {}
                if (mine == null) mine = "";

                final String id = mine;
                runOnUiThread(() -> {
                    busy = false;
                    if (!id.isEmpty()) orderId = id;
                    paintActions();
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** 试玩与开始游戏都先核实实名，再核对云电脑时长。 */
    private void cloudPlay(boolean trialPlay) {
        // busy covers only the real-name lookup and is cleared before handing on, because
        // continuePlay and showRealName's follow-up return at once while it is set.
        if (!requireLogin() || busy) return;
        busy = true;
        Toast.makeText(this, "正在核实实名…", Toast.LENGTH_SHORT).show();
        String tk = TvPrefs.token(this);
        new Thread(() -> {
            CloudApi.RealName rn = null; String err = null;
            try { rn = CloudApi.realName(tk); }
            catch (Exception e) {
                err = e.getMessage() == null ? "" : e.getMessage();
                // 服务端返回 404（查不到实名记录）时视为未实名，先填实名；其他失败只提示错误。
                if (err.contains("404")) rn = new CloudApi.RealName(false, false, false, "");
            }
            // Either a record reaches the UI thread, built as unverified for a 404, or null with
            // an error text.
            final CloudApi.RealName r2 = rn; final String err2 = err;
            runOnUiThread(() -> {
                busy = false;
                if (r2 == null) {
                    Toast.makeText(this, err2 == null || err2.isEmpty() ? "实名状态读不到" : err2, Toast.LENGTH_LONG).show();
                    return;
                }
                // Unverified users get the real-name form; verified users who may not play see the
                // server's message or a default.
                if (!r2.verified) { showRealName(trialPlay); return; }
                if (!r2.canPlay) {
                    Toast.makeText(this, r2.message.isEmpty() ? "当前不能进入游戏" : r2.message, Toast.LENGTH_LONG).show();
                    return;
                }
                continuePlay(trialPlay);
            });
        }).start();
    }

    /** 弹一个实名认证框，提交成功后继续走计费流程。 */
    private void showRealName(boolean trialPlay) {
        View v = getLayoutInflater().inflate(R.layout.dialog_real_name, null);
        EditText nameEt = v.findViewById(R.id.real_name);
        EditText idEt = v.findViewById(R.id.real_id);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(v).create();
        v.findViewById(R.id.real_cancel).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.real_ok).setOnClickListener(x -> {
            String nm = nameEt.getText() == null ? "" : nameEt.getText().toString().trim();
            String id = idEt.getText() == null ? "" : idEt.getText().toString().trim();
            // Only lengths are checked locally after trimming: at least 2 characters for the name
            // and 18 for the ID, so a 17-character ID keeps the dialog open with a hint.
            if (nm.length() < 2 || id.length() < 18) {
                Toast.makeText(this, "请填写真实姓名和身份证号", Toast.LENGTH_SHORT).show();
                return;
            }
            // OK is disabled instead of setting busy, which blocks a second submit and leaves
            // continuePlay free to run afterwards.
            v.findViewById(R.id.real_ok).setEnabled(false);
            String tk = TvPrefs.token(this);
            new Thread(() -> {
                CloudApi.RealName rn = null; String err = null;
                try { rn = CloudApi.submitRealName(tk, nm, id); }
                catch (Exception e) { err = e.getMessage(); }
                final CloudApi.RealName r2 = rn; final String err2 = err;
                runOnUiThread(() -> {
                    v.findViewById(R.id.real_ok).setEnabled(true);
                    // On failure the dialog stays open and OK is enabled again for another try.
                    if (r2 == null) {
                        Toast.makeText(this, err2 == null ? "提交失败" : err2, Toast.LENGTH_LONG).show();
                        return;
                    }
                    dlg.dismiss();
                    if (!r2.canPlay) {
                        Toast.makeText(this, r2.message.isEmpty() ? "当前不能进入游戏" : r2.message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    continuePlay(trialPlay);
                });
            }).start();
        });
        dlg.show();
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void continuePlay(boolean trialPlay) {
        // Reached only from the UI thread after busy was cleared by cloudPlay or from the
        // real-name dialog.
        if (!requireLogin() || busy) return;
        busy = true;
        Toast.makeText(this, "正在核对云电脑时长…", Toast.LENGTH_SHORT).show();
        String tk = TvPrefs.token(this);
        new Thread(() -> {
            CloudApi.Wallet w = null;
            String err = null;
            try { w = CloudApi.wallet(tk); }
            catch (Exception e) { err = e.getMessage(); }
            final CloudApi.Wallet ww = w;
            final String err2 = err;
            runOnUiThread(() -> {
                busy = false;
                // A failed wallet read shows the error and still offers the pay dialog, without a
                // balance line.
                if (ww == null) {
                    Toast.makeText(this, err2 == null ? "读不到钱包" : err2, Toast.LENGTH_LONG).show();
                    askPay(null);
                    return;
                }
                // A wallet that cannot play leads to the pay dialog; otherwise its summary line
                // flashes and allocation starts.
                if (!ww.canPlay()) { askPay(ww); return; }
                Toast.makeText(this, ww.line(), Toast.LENGTH_SHORT).show();
                openCloud(trialPlay);
            });
        }).start();
    }

    private void askPay(CloudApi.Wallet w) {
        // For a known wallet its summary line is appended after a blank line.
        String bal = w == null ? "" : "\n\n" + w.line();
        new AlertDialog.Builder(this)
                .setTitle("云电脑时长")
                .setMessage("在电视上玩就是上号到云电脑。\n"
                        + "每天送 30 分钟，之后按 1 元/小时从酱币扣。\n"
                        + "也可以开通包月 ¥69，30 天不限时。\n"
                        + "付款和手机是同一个账号。" + bal)
                .setPositiveButton("包月 ¥69", (d, i) -> openPay("plan_cloud_month_69", "包月 ¥69"))
                .setNegativeButton("6小时 ¥6", (d, i) -> openPay("plan_60", "6小时 ¥6"))
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Passes the plan id and title as extras; nothing here resumes play after paying, so the user
     * taps play again.
     */
    private void openPay(String plan, String title) {
        Intent i = new Intent(this, PayActivity.class);
        i.putExtra("plan", plan);
        i.putExtra("title", title);
        startActivity(i);
    }

    private void openCloud(boolean trialPlay) {
        if (busy) return;
        busy = true;
        Toast.makeText(this, "正在分配云电脑…", Toast.LENGTH_SHORT).show();
        String tk = TvPrefs.token(this);
        // Fields are copied into locals before the thread starts, so later changes to them do not
        // alter this request.
        String gid = gameId;
        String nm = name;
        String oid = orderId;
        new Thread(() -> {
            try {
                CloudApi.PlaySession s = CloudApi.allocateCloud(tk, gid, nm);
                // A session that is not ok is turned into an exception so one catch path reports
                // every failure.
                if (!s.ok()) throw new Exception(s.error == null ? "未分配到云电脑" : s.error);
                Intent i = new Intent(this, PlayActivity.class);
                i.putExtra("sid", s.sessionId);
                i.putExtra("name", nm);
                i.putExtra("gameId", gid);
                i.putExtra("trial", trialPlay);
                i.putExtra("resume", s.resumed);
                i.putExtra("login", true);
                i.putExtra("cover", getIntent().getStringExtra("cover"));
                // Trial play sends an empty order id even when the user owns an order.
                i.putExtra("orderId", trialPlay ? "" : oid);
                runOnUiThread(() -> {
                    busy = false;
                    startActivity(i);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy = false;
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Returns false after opening the login screen; callers just return, so the user taps again
     * after logging in.
     */
    private boolean requireLogin() {
        if (TvPrefs.loggedIn(this)) return true;
        Toast.makeText(this, "请先登录，和手机同一个账号", Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, LoginActivity.class));
        return false;
    }

    // ---------------------------------------------------------------------
    // Screenshot strip.
    // ---------------------------------------------------------------------

    /** Horizontal strip of stills; clicking one swaps the hero image. */
    static final class ShotAdapter extends RecyclerView.Adapter<ShotAdapter.Holder> {
        /**
         * Callback that receives the url of a clicked still.
         */
        interface Pick { void on(String url); }

        private final List<String> urls = new ArrayList<>();
        private final Pick pick;
        /**
         * Position of the highlighted still, -1 for none; reset on every call to set.
         */
        private int selected = -1;

        ShotAdapter(Pick pick) { this.pick = pick; }

        void set(List<String> src) {
            urls.clear();
            selected = -1;
            if (src != null) {
                // Keeps at most the first eight urls: 12 in gives 8, 3 gives 3 and null gives an
                // empty strip.
                int cap = Math.min(8, src.size());
                for (int i = 0; i < cap; i++) urls.add(src.get(i));
            }
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_shot, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder h, int pos) {
            Glide.with(h.image).load(urls.get(pos)).centerCrop().into(h.image);
            h.image.setSelected(pos == selected);
            h.image.setOnClickListener(v -> {
                // Use the adapter's current position when clicked.
                int currentPosition = h.getBindingAdapterPosition();
                // A negative position means the holder is no longer bound to an item, so the click
                // is dropped.
                if (currentPosition < 0) return;
                selected = currentPosition;
                // A full refresh repaints both the old and the new selection highlight.
                notifyDataSetChanged();
                pick.on(urls.get(currentPosition));
            });
        }

        @Override public int getItemCount() { return urls.size(); }

        static final class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            /**
             * The root view of item_shot is cast directly, so that layout must inflate to an
             * ImageView.
             */
            Holder(View v) { super(v); image = (ImageView) v; }
        }
    }

}
