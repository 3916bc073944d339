package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The rules that the jobs rest on: categories, history caps, error texts, soft park, LAN checks. */
public class RulesTest extends AppTest {

    private static CloudApi.Game game(String id, String name, String... tags) {
        return new CloudApi.Game(id, name, "", false, "", "", "", "", "", "", "",
                new ArrayList<>(Arrays.asList(tags)), new ArrayList<>());
    }

    @Test
    public void categoryHitsByTrimmedTagThenByNameKeyword() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> text(a, R.id.status).equals("继续玩"));
        Method hit = MainActivity.class.getDeclaredMethod("hit", CloudApi.Game.class, String.class);
        hit.setAccessible(true);
        assertTrue((boolean) hit.invoke(a, game("1", "无名", " 射击 "), "射击"));
        assertTrue((boolean) hit.invoke(a, game("2", "PUBG 大逃杀"), "射击"));
        assertTrue((boolean) hit.invoke(a, game("3", "星际争霸"), "策略"));
        assertFalse((boolean) hit.invoke(a, game("4", "星际争霸"), "射击"));
        assertTrue((boolean) hit.invoke(a, game("5", "无名", "科幻"), "科幻"));
        assertFalse((boolean) hit.invoke(a, game("6", "科幻世界"), "科幻"));
    }

    @Test
    public void searchHistoryKeepsEightNewestTrimmedAndUnique() {
        for (int i = 1; i <= 9; i++) TvPrefs.rememberSearch(app(), "k" + i);
        TvPrefs.rememberSearch(app(), "  ");
        TvPrefs.rememberSearch(app(), " k5 ");
        List<String> h = TvPrefs.searches(app());
        assertEquals(Arrays.asList("k5", "k9", "k8", "k7", "k6", "k4", "k3", "k2"), h);
    }

    @Test
    public void recentKeepsTwelveByIdNewestFirst() {
        for (int i = 1; i <= 13; i++) TvPrefs.rememberPlay(app(), game("g" + i, "游戏" + i));
        TvPrefs.rememberPlay(app(), game("g3", "游戏3"));
        TvPrefs.rememberPlay(app(), game("", "无 id"));
        List<CloudApi.Game> r = TvPrefs.recent(app());
        assertEquals(12, r.size());
        assertEquals("g3", r.get(0).id);
        assertEquals("g13", r.get(1).id);
        assertEquals("g2", r.get(11).id);
    }

    @Test
    public void cleanErrTurnsServerErrorsIntoUserTexts() {
        assertEquals("付款码生成失败", CloudPlanActivity.cleanErr(null));
        assertTrue(CloudPlanActivity.cleanErr("HTTP 400: invalid plan: x").startsWith("套餐未同步到服务器"));
        assertEquals("新人专享已买过，请选日卡或其他套餐", CloudPlanActivity.cleanErr("HTTP 400: 新人专享仅限首单一次"));
        assertTrue(CloudPlanActivity.cleanErr("Alipay 下单失败").startsWith("支付宝下单失败"));
        assertEquals("登录已过期，请退出后重新登录", CloudPlanActivity.cleanErr("HTTP 401: token expired"));
        assertTrue(CloudPlanActivity.cleanErr("<html><title>404 Not Found</title>").startsWith("套餐接口返回 404"));
        assertEquals("支付接口异常，请稍后重试", CloudPlanActivity.cleanErr("<html>oops"));
        String cut = CloudPlanActivity.cleanErr("x".repeat(100));
        assertEquals(81, cut.length());
    }

    @Test
    public void softParkResumesOnlyTheSameLivePage() {
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class).create();
        PlayActivity a = c.get();
        TvSoftPark.markParked(a, "s1");
        assertFalse(TvSoftPark.resumeIfAlive("s2"));
        TvSoftPark.discardAlive("s2");
        assertEquals("s1", TvSoftPark.parkedSessionId());
        assertTrue(TvSoftPark.isSoftParkAlive("s1"));
        a.finish();
        assertFalse(TvSoftPark.resumeIfAlive("s1"));
        assertNull(TvSoftPark.parkedSessionId());
    }

    @Test
    public void virtualLanCoversEmulatorLoopbackLinkLocalAndDockerRanges() {
        for (String ip : new String[] {"", "10.0.2.15", "127.0.0.1", "169.254.1.1", "172.16.0.1", "172.31.9.9"}) {
            assertTrue(ip, PhonePadServer.virtualLan(ip));
        }
        for (String ip : new String[] {"172.32.0.1", "192.168.1.5", "10.1.2.3"}) {
            assertFalse(ip, PhonePadServer.virtualLan(ip));
        }
    }
}
