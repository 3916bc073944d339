/*
 * Covers both ways into LoginActivity, reached from the cloud desk card while logged out, and the
 * logout it offers once logged in. The QR path reads the drawn code back with zxing to get its
 * session id, confirms that session with a raw backend post as the phone would, then waits for the
 * screen to finish. The password path checks the error toast first, then what TvPrefs holds after
 * success and after logout.
 */
package com.prilara.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** QR login confirmed from the phone, password login, logout. */
public class LoginTest extends AppTest {

    /**
     * Reads a QR code as drawn, with nothing else in the image. Without the PURE_BARCODE hint,
     * zxing's finder misses about 1 in 100 clean codes.
     */
    static String scan(ImageView view) throws Exception {
        // Copies the bitmap's ARGB pixels row by row into one array, the form RGBLuminanceSource
        // takes, with the row stride equal to the width.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void qrLoginCompletesWhenThePhoneConfirms() throws Exception {
        LoginActivity a = desk(LoginActivity.class);
        until(() -> text(a, R.id.login_qr_hint).equals("请用手机扫码 · 等待确认"));
        // The sid comes from the query of the URL that the code encodes, so the confirm goes to
        // exactly the session the screen is waiting on.
        String sid = Uri.parse(scan(a.findViewById(R.id.login_qr))).getQueryParameter("sid");
        assertEquals(200, post("/api/auth/tv/sessions/" + sid + "/confirm", null,
                new JSONObject().put("phone", PHONE).put("password", PASS)).getInt("code"));
        // Moves the looper's clock on 1.7 s so that delayed work posted by the screen runs before
        // its finish is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        until(a::isFinishing);
        assertTrue(TvPrefs.loggedIn(app()));
        assertEquals(PHONE, TvPrefs.phone(app()));
        // Fetching the profile with the stored token shows that the saved token works against the
        // backend.
        assertEquals("小明", CloudApi.profile(TvPrefs.token(app())).nickname);
    }

    @Test
    public void passwordLoginShowsAWrongPasswordThenLogsInAndLogoutClearsIt() throws Exception {
        LoginActivity a = desk(LoginActivity.class);
        ((EditText) a.findViewById(R.id.login_phone)).setText(PHONE);
        ((EditText) a.findViewById(R.id.login_pass)).setText("wrong");
        click(a, R.id.login_go);
        // A wrong password shows the HTTP status and message as a toast and stores nothing.
        until(() -> "HTTP 401: 手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TvPrefs.loggedIn(app()));
        ((EditText) a.findViewById(R.id.login_pass)).setText(PASS);
        click(a, R.id.login_go);
        until(a::isFinishing);
        assertTrue(TvPrefs.loggedIn(app()));

        // A fresh LoginActivity while logged in offers logout. Logout finishes the screen at once
        // and empties both tokens.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, a.getIntent()).setup().get();
        click(again, R.id.login_out);
        assertTrue(again.isFinishing());
        assertEquals("", TvPrefs.token(app()));
        assertEquals("", TvPrefs.refresh(app()));
    }
}
