/*
 * Covers CloudPlanActivity's plan codes and PayActivity's single-plan payment. Payment is
 * signalled through AppTest.pay, the way the provider's notice would reach the backend. The
 * screens check for payment on a 3 s timer, each check in its own thread, so tests move the looper
 * clock in 3.1 s steps and use until's real-time sleeps to let those threads land. Order ids are
 * read either from the decoded QR, after removing the scheme prefix, or from the backend's newest
 * order.
 */
package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Plans (CloudPlanActivity) and one plan's payment (PayActivity). */
public class PayTest extends AppTest {

    /**
     * 3.1 s is just past one 3 s check interval, so each call lets one due check start.
     */
    private static void wait3s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    /** Lets the 3 s payment polls run, each in its own thread, until the condition holds. */
    private static void polls(BooleanSupplier condition) {
        // Every round moves the clock and then tests. Because each check runs off the main thread,
        // the result may only show a few rounds later, within until's 15 s limit.
        until(() -> {
            wait3s();
            return condition.getAsBoolean();
        });
    }

    @Test
    public void planCodeIsDrawnPaidOnceAndTheSecondNewUserOrderIsRefused() throws Exception {
        login(PHONE, PASS);
        CloudPlanActivity a = nav(R.id.nav_plan, CloudPlanActivity.class);
        // Once the default plan's order is in, the code encodes a WeChat pay URL whose order id
        // starts with od_.
        until(() -> text(a, R.id.pay_status).equals("微信 ¥69"));
        assertTrue(LoginTest.scan(a.findViewById(R.id.pay_qr)).startsWith("weixin://wxpay/bizpayurl?pr=od_"));
        until(() -> text(a, R.id.plan_wallet).equals("今日免费剩 30 分钟 · 酱币 0"));

        ((CheckBox) a.findViewById(R.id.pay_agree)).setChecked(false);
        assertNull(((ImageView) a.findViewById(R.id.pay_qr)).getDrawable());
        assertEquals("请先勾选协议", text(a, R.id.pay_status));
        ((CheckBox) a.findViewById(R.id.pay_agree)).setChecked(true);

        click(a, R.id.plan_new);
        until(() -> text(a, R.id.pay_status).equals("微信 ¥1"));
        // The code shown names its order; the month plan's request may reach the backend later.
        pay(LoginTest.scan(a.findViewById(R.id.pay_qr)).replace("weixin://wxpay/bizpayurl?pr=", ""));
        polls(() -> text(a, R.id.pay_status).equals("已到账"));
        // Paying the new-user plan credits 10 coins to the wallet that the phone shares.
        assertEquals(10.0, CloudApi.wallet(TvPrefs.token(app())).coins, 0);

        // After a switch to Alipay, a second new-user order for the same account is refused with a
        // message.
        click(a, R.id.pay_alipay);
        click(a, R.id.plan_new);
        until(() -> text(a, R.id.pay_status).equals("新人专享已买过，请选日卡或其他套餐"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEmptyWalletAsksToPayAndPayClosesOncePaid() throws Exception {
        String token = login(PHONE, PASS);
        // Real-name first, then 30 rounds of allocating and ending a cloud PC, so that a trial
        // afterwards asks to pay rather than starting.
        CloudApi.submitRealName(token, "张三", "110101199001011234");
        for (int i = 0; i < 30; i++) CloudApi.endSession(token, CloudApi.allocateCloud(token, "", "云电脑").sessionId);
        DetailActivity detail = openGame(1);
        click(detail, R.id.btn_trial);
        // The trial's payment prompt is an AlertDialog; its positive button opens PayActivity on
        // the month plan.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PayActivity a = next(detail, PayActivity.class);
        assertEquals("plan_cloud_month_69", a.getIntent().getStringExtra("plan"));
        assertEquals("包月 ¥69", text(a, R.id.pay_title));
        until(() -> text(a, R.id.pay_status).equals("微信扫码 ¥69"));
        until(() -> ((ImageView) a.findViewById(R.id.pay_qr)).getDrawable() != null);
        assertEquals("weixin://wxpay/bizpayurl?pr=" + newestOrder(), LoginTest.scan(a.findViewById(R.id.pay_qr)));
        // Opening the terms dialog and letting 3 s pass does not finish the page while the order
        // is unpaid.
        click(a, R.id.pay_terms);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        wait3s();
        assertFalse(a.isFinishing());

        pay(newestOrder());
        polls(() -> text(a, R.id.pay_status).equals("已到账，和手机钱包同步"));
        // After the paid status shows, the page finishes within 1.3 s, and the wallet now has a
        // plan end date.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(a.isFinishing());
        assertFalse(CloudApi.wallet(TvPrefs.token(app())).planEnd.isEmpty());
    }
}
