/*
 * Drives MainActivity under Robolectric against the stub backend that AppTest starts for each
 * test. Each test builds home through home(), acts on its grid, hero, nav buttons or park bar, and
 * checks the text the screen binds or the activity it starts next. Login state comes from
 * AppTest.login writing tokens to TvPrefs, so a test that logs in part-way must build a fresh home
 * to see it. Loads finish on the main looper, so checks on them go through until rather than
 * straight after a click.
 */
package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, library, recent, cloud desk and the parked session: MainActivity, the launcher. */
public class HomeTest extends AppTest {

    /**
     * Sends only the ACTION_DOWN event, straight to the view; the hero steps checked below happen
     * on that event alone, with no matching up event.
     */
    private static void key(View v, int code) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void homeShowsCloudDeskFirstThenHotGamesAndVoucherPill() throws Exception {
        // Logged out, the pill shows the not-logged-in text, and the grid holds 23 cards: the
        // cloud desk at position 0 ahead of the 22 games that the library counts.
        MainActivity out = home();
        assertEquals("试玩券 · 未登录", text(out, R.id.voucher_pill));
        assertEquals(23, cards(out));
        assertEquals("☁ 云电脑", card(out, 0));
        assertEquals("星际远航", card(out, 1));
        assertEquals("☁ 云电脑", text(out, R.id.hero_name));
        View hero = out.findViewById(R.id.hero);
        hero.requestFocus();
        // The hero starts on the desk. Right moves it to the first game. Two lefts step back to
        // the desk and then wrap round to the last entry, whose tag reads 6 / 6.
        key(hero, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("星际远航", text(out, R.id.hero_name));
        key(hero, KeyEvent.KEYCODE_DPAD_LEFT);
        key(hero, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("暗夜古堡", text(out, R.id.hero_name));
        assertTrue(text(out, R.id.hero_tag).contains("6 / 6"));

        // The first home was built logged out, so a new one is needed to read the voucher count of
        // 3 for the stored login.
        login(PHONE, PASS);
        MainActivity in = home();
        until(() -> text(in, R.id.voucher_pill).equals("试玩券 × 3"));
    }

    @Test
    public void librarySearchesKeepsHistoryAndFiltersByCategory() {
        MainActivity a = home();
        click(a, R.id.nav_library);
        // The library keeps all 23 items in the grid, while its status counts only the 22 games.
        until(() -> text(a, R.id.status).equals("游戏库 · 22 款"));
        assertEquals(23, cards(a));

        LinearLayout cats = a.findViewById(R.id.cat_box);
        Button racing = null;
        // Category buttons are matched by label. If none matched, racing stays null and the click
        // below throws.
        for (int i = 0; i < cats.getChildCount(); i++) {
            if (((Button) cats.getChildAt(i)).getText().toString().equals("竞速")) racing = (Button) cats.getChildAt(i);
        }
        racing.performClick();
        assertEquals("竞速", text(a, R.id.status));
        // The racing filter leaves 3 items, with the two racing games at positions 1 and 2.
        assertEquals(3, cards(a));
        assertEquals("赛车狂飙", card(a, 1));
        assertEquals("漂移传说", card(a, 2));

        ((EditText) a.findViewById(R.id.library_search)).setText("农场");
        // The search finishes in the background, so the status is polled. A finished search shows
        // the history row, with its term as the first button.
        click(a, R.id.library_go);
        until(() -> text(a, R.id.status).equals("游戏库 · 1 款"));
        LinearLayout history = a.findViewById(R.id.history_row);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_history).getVisibility());
        assertEquals("农场", ((Button) history.getChildAt(0)).getText().toString());
    }

    @Test
    public void aGameOpenedFromHomeShowsInRecent() {
        MainActivity a = home();
        View card = holder(a, 1).itemView;
        // A first click on a card only previews it in the hero and starts nothing. The second
        // click opens DetailActivity with the game's id.
        card.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("星际远航", text(a, R.id.hero_name));
        card.performClick();
        assertEquals("g1001", next(a, DetailActivity.class).getIntent().getStringExtra("id"));

        // After the game is opened, the recent view lists exactly that one game.
        click(a, R.id.nav_recent);
        assertEquals("最近玩过", text(a, R.id.status));
        assertEquals(1, cards(a));
        assertEquals("星际远航", card(a, 0));
    }

    @Test
    public void cloudDeskNeedsLoginThenQueuesAndOpensPlay() throws Exception {
        MainActivity out = home();
        // Logged out, the desk card shows a toast and opens login instead of asking for a cloud
        // PC.
        holder(out, 0).itemView.performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        next(out, LoginActivity.class);

        // Two other accounts take cloud PCs first, so this account's request waits in the queue.
        // Ending the first session lets it through to PlayActivity with a cs_ sid and an empty
        // gameId.
        String first = login("13800000003", "pass3456");
        CloudApi.PlaySession busy = CloudApi.allocateCloud(first, "", "云电脑");
        CloudApi.allocateCloud(login("13800000004", "pass4567"), "", "云电脑");
        login(PHONE, PASS);
        MainActivity a = home();
        holder(a, 0).itemView.performClick();
        until(() -> text(a, R.id.status).equals("云电脑排队中，前面还有 0 人"));
        CloudApi.endSession(first, busy.sessionId);
        PlayActivity play = next(a, PlayActivity.class);
        assertTrue(play.getIntent().getStringExtra("sid").startsWith("cs_"));
        assertEquals("", play.getIntent().getStringExtra("gameId"));
    }

    @Test
    public void parkBarResumesThroughTheBackendOrEndsTheSession() throws Exception {
        login(PHONE, PASS);
        // No viewer status is reported here. In this case parking finishes the play screen, and
        // resume starts a new PlayActivity on the same sid with resume set, then hides the bar.
        PlayActivity play = desk(PlayActivity.class);
        String sid = play.getIntent().getStringExtra("sid");
        click(play, R.id.play_park);
        ShadowDialog.getLatestDialog().findViewById(R.id.park_60).performClick();
        until(play::isFinishing);
        MainActivity a = home();
        assertEquals(View.VISIBLE, a.findViewById(R.id.park_bar).getVisibility());
        assertTrue(text(a, R.id.park_text).startsWith("云电脑 挂机中"));
        click(a, R.id.park_resume);
        assertEquals("正在恢复云电脑…", ShadowToast.getTextOfLatestToast());
        PlayActivity resumed = next(a, PlayActivity.class);
        assertEquals(sid, resumed.getIntent().getStringExtra("sid"));
        assertTrue(resumed.getIntent().getBooleanExtra("resume", false));
        assertEquals(View.GONE, a.findViewById(R.id.park_bar).getVisibility());

        click(resumed, R.id.play_park);
        ShadowDialog.getLatestDialog().findViewById(R.id.park_30).performClick();
        until(resumed::isFinishing);
        MainActivity b = home();
        // Ending from the park bar clears the stored sid and hides the bar at once. The backend's
        // launch record goes later, so it is polled.
        click(b, R.id.park_end);
        assertEquals("", TvPrefs.parkSid(app()));
        assertEquals(View.GONE, b.findViewById(R.id.park_bar).getVisibility());
        until(() -> backend.launched(sid) == null);
    }
}
