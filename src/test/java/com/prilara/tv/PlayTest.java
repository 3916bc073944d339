/*
 * Covers PlayActivity: the viewer URL, how viewer status changes the screen, the launch that
 * follows the first frame, park and quit. Viewer status is faked by calling the page bridge's
 * onStatus by reflection, as the page's poll would. Effects on the server side are read back from
 * the stub backend: launched(sid) for the launch record, and the session's private parked flag.
 */
package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Play: the viewer, the launch after the first frame, park (and the soft resume from home), quit. */
public class PlayTest extends AppTest {

    /** What the viewer page's status poll reports through the YbjTv bridge. */
    static void status(PlayActivity a, String json) throws Exception {
        // Gets the object registered as YbjTv and calls its onStatus by reflection, then idles the
        // main looper so the resulting UI changes are visible.
        Object bridge = shadowOf((WebView) a.findViewById(R.id.play_web)).getJavascriptInterface("YbjTv");
        java.lang.reflect.Method m = bridge.getClass().getDeclaredMethod("onStatus", String.class);
        m.setAccessible(true);
        m.invoke(bridge, json);
        until(() -> true);
    }

    private boolean parked(String sid) throws Exception {
        // Looks up the backend's session for this sid and reads its private parked flag.
        return (boolean) field(((Map<?, ?>) field(backend, "sessions")).get(sid), "parked");
    }

    @Test
    public void firstFrameLaunchesTrialOrExclusiveOnTheSession() throws Exception {
        String token = login(PHONE, PASS);
        CloudApi.submitRealName(token, "张三", "110101199001011234");
        DetailActivity detail = openGame(1);
        click(detail, R.id.btn_trial);
        PlayActivity a = next(detail, PlayActivity.class);
        String sid = a.getIntent().getStringExtra("sid");
        // The viewer page gets the session id in the URL fragment, and the mask covers it until a
        // frame comes.
        assertTrue(shadowOf((WebView) a.findViewById(R.id.play_web)).getLastLoadedUrl().contains("#session=" + sid + "&"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_mask).getVisibility());
        // A status without a stream keeps the connecting title. A later status with a 1920x1080
        // stream hides the mask, shows the dock and starts the launch: a trial of g1001, which
        // takes the voucher balance from 3 to 2.
        status(a, "{\"w\":0,\"h\":0,\"ice\":\"checking\",\"sb\":\"\",\"hasStream\":false}");
        assertEquals("正在连接云电脑", text(a, R.id.play_title));
        status(a, "{\"w\":1920,\"h\":1080,\"ice\":\"connected\",\"sb\":\"\",\"hasStream\":true}");
        assertEquals(View.GONE, a.findViewById(R.id.play_mask).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_dock).getVisibility());
        until(() -> "trial:g1001".equals(backend.launched(sid)));
        assertEquals(2, CloudApi.trialVoucherBalance(token));

        CloudApi.buyExclusive(token, "g1002", "赛车狂飙");
        pay(newestOrder());
        // After an exclusive purchase is paid, the detail button reads start game, and Play gets
        // that order's id. The launch check uses the first play's sid, because the same cloud
        // session is used again.
        DetailActivity owned = openGame(2);
        assertEquals("开始游戏", text(owned, R.id.btn_buy));
        click(owned, R.id.btn_buy);
        PlayActivity b = next(owned, PlayActivity.class);
        assertEquals(newestOrder(), b.getIntent().getStringExtra("orderId"));
        status(b, "{\"w\":1920,\"h\":1080,\"ice\":\"connected\",\"sb\":\"\",\"hasStream\":true}");
        until(() -> "exclusive:g1002".equals(backend.launched(sid)));
    }

    @Test
    public void parkKeepsTheSessionAndHomeResumesItInProcessThenQuitEndsIt() throws Exception {
        login(PHONE, PASS);
        PlayActivity a = desk(PlayActivity.class);
        String sid = a.getIntent().getStringExtra("sid");
        status(a, "{\"w\":1920,\"h\":1080,\"ice\":\"connected\",\"sb\":\"\",\"hasStream\":true}");
        // With a live stream, parking keeps this PlayActivity alive behind its soft-park overlay.
        // It saves the sid, marks the backend session parked and starts home.
        click(a, R.id.play_park);
        ShadowDialog.getLatestDialog().findViewById(R.id.park_60).performClick();
        until(() -> a.findViewById(R.id.play_soft_park).getVisibility() == View.VISIBLE);
        assertEquals(sid, TvPrefs.parkSid(app()));
        assertTrue(parked(sid));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        MainActivity home = home();
        // Resuming from home comes back into the same activity: a different toast, the overlay
        // hidden, the stored sid cleared, and the backend unparks later, so that is polled.
        click(home, R.id.park_resume);
        assertEquals("已秒进云电脑", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.play_soft_park).getVisibility());
        assertEquals("", TvPrefs.parkSid(app()));
        until(() -> {
            try {
                return !parked(sid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Quit finishes the screen and ends the session, so the backend has no launch for the sid.
        click(a, R.id.play_quit);
        until(a::isFinishing);
        assertEquals(null, backend.launched(sid));
    }
}
