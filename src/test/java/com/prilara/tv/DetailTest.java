package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Game detail: meta, screenshots, vouchers, the exclusive purchase, and trial or start to play. */
public class DetailTest extends AppTest {

    private DetailActivity detail() {
        Intent i = new Intent(app(), DetailActivity.class)
                .putExtra("id", "g1001").putExtra("name", "星际远航").putExtra("price", "68.00").putExtra("trial", true);
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        until(() -> !text(a, R.id.detail_meta).isEmpty());
        return a;
    }

    @Test
    public void showsMetaShotsAndVoucherBalance() throws Exception {
        login(PHONE, PASS);
        DetailActivity a = detail();
        assertEquals("Steam  ·  北辰工作室  ·  68.00  ·  可试玩券开玩", text(a, R.id.detail_meta));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.shot_list)).getAdapter().getItemCount());
        assertEquals("试玩券开玩  ·  余3", text(a, R.id.btn_trial));
        assertEquals("购买独享  68.00", text(a, R.id.btn_buy));
    }

    @Test
    public void buyNeedsTheTermsBoxAndAPaidOrderMakesTheGameOwned() throws Exception {
        login(PHONE, PASS);
        DetailActivity a = detail();
        click(a, R.id.btn_buy);
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.buy_terms_ok).performClick();
        assertEquals("请先勾选购买协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) terms.findViewById(R.id.buy_terms_check)).setChecked(true);
        terms.findViewById(R.id.buy_terms_ok).performClick();
        until(() -> "已下单 ¥68.00，请在手机上完成支付".equals(ShadowToast.getTextOfLatestToast()));

        pay(newestOrder());
        DetailActivity owned = detail();
        assertEquals("开始游戏", text(owned, R.id.btn_buy));
        assertTrue(text(owned, R.id.detail_meta).endsWith("已购独享"));
    }

    @Test
    public void trialGoesThroughRealNameAndWalletToPlay() throws Exception {
        login(PHONE, PASS);
        DetailActivity a = detail();
        click(a, R.id.btn_trial);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog real = ShadowDialog.getLatestDialog();
        ((EditText) real.findViewById(R.id.real_name)).setText("张三");
        ((EditText) real.findViewById(R.id.real_id)).setText("11010119900101");
        real.findViewById(R.id.real_ok).performClick();
        assertEquals("请填写真实姓名和身份证号", ShadowToast.getTextOfLatestToast());
        ((EditText) real.findViewById(R.id.real_id)).setText("110101199001011234");
        real.findViewById(R.id.real_ok).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("sid").startsWith("cs_"));
        assertEquals("g1001", play.getStringExtra("gameId"));
        assertTrue(play.getBooleanExtra("trial", false));
        assertTrue(play.getBooleanExtra("login", false));
        assertTrue(CloudApi.realName(TvPrefs.token(app())).verified);
    }

    @Test
    public void anEmptyWalletAsksToPay() throws Exception {
        String token = login(PHONE, PASS);
        CloudApi.submitRealName(token, "张三", "110101199001011234");
        for (int i = 0; i < 30; i++) CloudApi.endSession(token, CloudApi.allocateCloud(token, "", "云电脑").sessionId);
        DetailActivity a = detail();
        click(a, R.id.btn_trial);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("plan_cloud_month_69", pay.getStringExtra("plan"));
    }
}
