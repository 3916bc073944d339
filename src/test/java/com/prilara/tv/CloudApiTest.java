/*
 * Checks, against the stub backend, the message format of failed calls, reading every page of the
 * catalogue, and token renewal on a 401, including what a refused renewal does to the stored
 * refresh token.
 */
package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules that CloudApi adds: errors carry their status, every page is read, tokens renew. */
public class CloudApiTest extends AppTest {

    /**
     * Lets the lambdas passed to error throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static String error(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        // fail throws an AssertionError, so the return only satisfies the compiler.
        fail("no error");
        return null;
    }

    @Test
    public void anErrorCarriesItsStatusAndTheServersText() {
        assertEquals("HTTP 404: game not found", error(() -> CloudApi.detail("nope")));
        assertEquals("HTTP 401: token expired", error(() -> CloudApi.wallet("nope")));
        assertTrue(error(() -> CloudApi.payQr(login(PHONE, PASS), "plan_x", true)).startsWith("HTTP 400: invalid plan"));
    }

    @Test
    public void gamesIsCappedAndGamesAllReadsEveryPage() throws Exception {
        assertEquals(5, CloudApi.games("hot", "", 5).size());
        // 22 games at 20 per page need two requests, and the last one, g1022, must still arrive.
        assertEquals(22, CloudApi.gamesAll("hot", "").size());
        assertEquals("g1022", CloudApi.gamesAll("hot", "").get(21).id);
        assertEquals(1, CloudApi.gamesAll("hot", "赛车").size());
    }

    @Test
    public void a401RenewsTheTokensOnceAndARefusedRenewalDropsTheRefreshToken() throws Exception {
        // Without bind, call has no context and a 401 is never renewed.
        CloudApi.bind(app());
        login(PHONE, PASS);
        String refresh = TvPrefs.refresh(app());
        // The stale token gets a 401, the stored refresh token renews it, and the repeated call
        // answers with the balance.
        assertEquals(3, CloudApi.trialVoucherBalance("stale"));
        // The renewal stored a new refresh token in place of the old one.
        assertNotEquals(refresh, TvPrefs.refresh(app()));
        assertEquals(3, CloudApi.trialVoucherBalance(TvPrefs.token(app())));

        // Puts back the refresh token that was already used, which the test expects the backend to
        // refuse with a 401.
        TvPrefs.saveRefresh(app(), refresh);
        assertEquals("HTTP 401: token expired", error(() -> CloudApi.trialVoucherBalance("stale")));
        // A refused renewal leaves the stored refresh token empty.
        assertEquals("", TvPrefs.refresh(app()));
    }
}
