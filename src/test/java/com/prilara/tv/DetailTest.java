/*
 * Drives the detail screen against the stub backend: what it shows after opening a card, the
 * purchase terms dialog followed by a payment notice, the trial path through the real-name dialog
 * to the play screen, and a 404 on the real-name lookup. Every test logs in first, and openGame
 * reaches the page through home by clicking a card twice.
 */
package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Game detail: meta, screenshots, vouchers, the exclusive purchase, and trial or start to play. */
public class DetailTest extends AppTest {

    @Test
    public void showsMetaShotsAndVoucherBalance() throws Exception {
        login(PHONE, PASS);
        DetailActivity a = openGame(1);
        // The meta line joins platform, developer, price and the trial note with " · ".
        assertEquals("Steam  ·  北辰工作室  ·  68.00  ·  可试玩券开玩", text(a, R.id.detail_meta));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.shot_list)).getAdapter().getItemCount());
        assertEquals("试玩券开玩  ·  余3", text(a, R.id.btn_trial));
        assertEquals("购买独享  68.00", text(a, R.id.btn_buy));
    }

    @Test
    public void buyNeedsTheTermsBoxAndAPaidOrderMakesTheGameOwned() throws Exception {
        login(PHONE, PASS);
        DetailActivity a = openGame(1);
        click(a, R.id.btn_buy);
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.buy_terms_ok).performClick();
        // Confirming with the terms box unticked gives only a toast and places no order.
        assertEquals("请先勾选购买协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) terms.findViewById(R.id.buy_terms_check)).setChecked(true);
        terms.findViewById(R.id.buy_terms_ok).performClick();
        // The order is placed in the background, so the test runs the looper until the toast shows
        // up.
        until(() -> "已下单 ¥68.00，请在手机上完成支付".equals(ShadowToast.getTextOfLatestToast()));

        // Sends the provider's paid notice for the newest order, then opens the game again to see
        // it as owned.
        pay(newestOrder());
        DetailActivity owned = openGame(1);
        assertEquals("开始游戏", text(owned, R.id.btn_buy));
        assertTrue(text(owned, R.id.detail_meta).endsWith("已购独享"));
    }

    @Test
    public void trialGoesThroughRealNameAndWalletToPlay() throws Exception {
        login(PHONE, PASS);
        DetailActivity a = openGame(1);
        click(a, R.id.btn_trial);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog real = ShadowDialog.getLatestDialog();
        ((EditText) real.findViewById(R.id.real_name)).setText("张三");
        ((EditText) real.findViewById(R.id.real_id)).setText("11010119900101");
        real.findViewById(R.id.real_ok).performClick();
        // The 14-digit number is refused with a toast and the dialog stays up for another try.
        assertEquals("请填写真实姓名和身份证号", ShadowToast.getTextOfLatestToast());
        ((EditText) real.findViewById(R.id.real_id)).setText("110101199001011234");
        real.findViewById(R.id.real_ok).performClick();
        // The accepted identity leads on to the play screen; its intent carries a session id and
        // the trial and login flags.
        Intent play = next(a, PlayActivity.class).getIntent();
        assertTrue(play.getStringExtra("sid").startsWith("cs_"));
        assertEquals("g1001", play.getStringExtra("gameId"));
        assertTrue(play.getBooleanExtra("trial", false));
        assertTrue(play.getBooleanExtra("login", false));
        assertTrue(CloudApi.realName(TvPrefs.token(app())).verified);
    }

    @Test
    public void aRealNameLookupAnswering404AsksForTheRealName() throws Exception {
        login(PHONE, PASS);
        DetailActivity a = openGame(1);
        // A proxy in front of the backend that serves none of its paths answers 404.
        System.setProperty("prilara.api", origin + "/proxy");
        click(a, R.id.btn_trial);
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The real-name dialog still opens, showing that a 404 is handled as a request for the
        // real name.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.real_name));
    }

}
