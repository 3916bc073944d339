/*
 * Checks MineActivity and EarnActivity, each opened from a home nav button after a stored login.
 * The Mine test seeds one unpaid order, waits for the voucher tile as the sign that loading is
 * done, then reads the account and wallet texts and binds the first order row by hand. After that
 * it decodes the two phone QR dialogs and logs out without leaving the screen. Earn decodes its QR
 * and waits for the voucher count.
 */
package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Mine and earn: account, tiles, orders, logout in place, the hub and feedback QRs, the earn QR. */
public class MineTest extends AppTest {

    @SuppressWarnings("unchecked")
    @Test
    public void showsAccountTilesOrdersAndQrsThenLogsOutInPlace() throws Exception {
        String token = login(PHONE, PASS);
        // Creates an unpaid order before Mine opens, so that the order list has a row to bind.
        CloudApi.payQr(token, "plan_60", true);
        MineActivity a = nav(R.id.nav_account, MineActivity.class);
        until(() -> text(a, R.id.tile_voucher_v).equals("3 张"));
        assertEquals("小明 · 138****0001 · 与手机同步", text(a, R.id.mine_account));
        assertEquals("今日免费剩 30 分钟 · 酱币 0", text(a, R.id.tile_wallet_v));
        assertEquals(View.GONE, a.findViewById(R.id.mine_empty).getVisibility());
        RecyclerView list = a.findViewById(R.id.mine_orders);
        RecyclerView.Adapter<RecyclerView.ViewHolder> orders = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder row = orders.createViewHolder(list, 0);
        orders.bindViewHolder(row, 0);
        // The first row is that order: its plan name, and meta that begins with the pending state
        // and the price to two decimals.
        assertEquals("按量 ¥6", ((TextView) row.itemView.findViewById(R.id.order_name)).getText().toString());
        assertTrue(((TextView) row.itemView.findViewById(R.id.order_meta)).getText().toString().startsWith("待支付 · ¥6.00 · "));

        // Each phone button opens a dialog whose QR is decoded. The pad dialog is closed before
        // the feedback one opens.
        click(a, R.id.mine_pad);
        assertEquals("https://www.padhub.example/m/?tv=pad",
                LoginTest.scan((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.phone_qr)));
        ShadowDialog.getLatestDialog().findViewById(R.id.phone_close).performClick();
        click(a, R.id.mine_feedback);
        assertEquals("https://www.padhub.example/m/?tv=fb",
                LoginTest.scan((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.phone_qr)));

        // Logout keeps Mine open: it shows the logged-out texts, the button offers login, and the
        // order adapter empties.
        click(a, R.id.mine_login);
        assertFalse(TvPrefs.loggedIn(app()));
        assertEquals("还没登录", text(a, R.id.mine_account));
        assertEquals("去登录", text(a, R.id.mine_login));
        assertEquals(0, orders.getItemCount());
    }

    @Test
    public void earnShowsTheQrAndTheVoucherCount() throws Exception {
        login(PHONE, PASS);
        EarnActivity a = nav(R.id.nav_earn, EarnActivity.class);
        // The earn QR encodes EarnActivity.H5_EARN exactly as it stands.
        assertEquals(EarnActivity.H5_EARN, LoginTest.scan(a.findViewById(R.id.earn_qr)));
        until(() -> text(a, R.id.earn_bal).equals("当前试玩券：3 张"));
    }
}
