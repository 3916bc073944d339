/*
 * Shows a QR code for a fixed web page and, on each resume, the logged-in user's trial voucher
 * count, which is fetched on a worker thread. paintQr is static and package-visible and takes any
 * view and URL.
 */
package com.prilara.tv;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** 免费获取试玩券：展示 H5 页面二维码及当前余额 */
public class EarnActivity extends AppCompatActivity {

    /**
     * Page links that differ only in the tv parameter; only H5_EARN is used in this class.
     */
    public static final String H5_EARN = "https://www.h5site.example/m/?tv=earn";
    public static final String H5_PAD = "https://www.h5site.example/m/?tv=pad";
    public static final String H5_HUB = "https://www.h5site.example/m/?tv=hub";
    public static final String H5_FB = "https://www.h5site.example/m/?tv=fb";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        CloudApi.bind(this);
        setContentView(R.layout.activity_earn);
        ((TextView) findViewById(R.id.earn_url)).setText(H5_EARN);
        paintQr(findViewById(R.id.earn_qr), H5_EARN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final TextView bal = findViewById(R.id.earn_bal);
        // When logged out, a prompt is shown and no request is made.
        if (!TvPrefs.loggedIn(this)) {
            bal.setText("当前试玩券：未登录（扫码后先登录手机账号）");
            return;
        }
        final String token = TvPrefs.token(this);
        new Thread(() -> {
            try {
                // The count is shown as "N 张"; any failure shows a dash instead.
                int n = CloudApi.trialVoucherBalance(token);
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        bal.setText("当前试玩券：" + n + " 张");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        bal.setText("当前试玩券：—");
                    }
                });
            }
        }).start();
    }

    /**
     * Draws a 512×512 QR bitmap; a null view, a null or empty URL, or an encoding failure leaves
     * the view unchanged.
     */
    static void paintQr(ImageView iv, String url) {
        if (iv == null || url == null || url.isEmpty()) {
            return;
        }
        try {
            int pix = 512;
            BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, pix, pix);
            Bitmap bmp = Bitmap.createBitmap(pix, pix, Bitmap.Config.RGB_565);
            for (int y = 0; y < pix; y++) {
                for (int x = 0; x < pix; x++) {
                    bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            iv.setImageBitmap(bmp);
        } catch (Exception ignored) {
        }
    }
}
