/*
 * Tests PhonePadServer, the small local HTTP server that PlayActivity starts for a phone to use as
 * a controller. Requests go over raw sockets and must carry the hex token k from the server's URL.
 * A posted input is answered with ok and then handed to a Sink. The test reads the JavaScript the
 * play WebView last evaluated to see where each input went. The server also proxies feedback to
 * the backend with the TV's token, and answers a disabled pad's posts without forwarding them.
 */
package com.prilara.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The phone pad that Play starts: the page, its token, each input kind, the feedback proxy. */
public class PhonePadTest extends AppTest {

    /** One raw HTTP/1.0 exchange with the pad server on this machine. */
    static String http(int port, String method, String target, String body) throws Exception {
        // HTTP/1.0 with the reply read to end of stream, so the server has to close the
        // connection. The header is ISO-8859-1, but the body is UTF-8, and Content-Length counts
        // its bytes: "你好" is 6, not 2.
        try (Socket s = new Socket("127.0.0.1", port)) {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write((method + " " + target + " HTTP/1.0\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            out.flush();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private PhonePadServer pad;
    private String k;

    private String send(PlayActivity a, String json) throws Exception {
        // The post is acknowledged before the input is handled on the main looper. until(() ->
        // true) idles that looper once, so the WebView has run the script before it is read.
        assertTrue(http(pad.port, "POST", "/?k=" + k, json).endsWith("{\"ok\":true}"));
        until(() -> true);
        return shadowOf((WebView) a.findViewById(R.id.play_web)).getLastEvaluatedJavascript();
    }

    @Test
    public void servesThePageWithItsTokenAndEachInputReachesTheViewer() throws Exception {
        login(PHONE, PASS);
        PlayActivity a = desk(PlayActivity.class);
        // The viewer first reports a live 1920x1080 stream; only then is the phone pad opened.
        PlayTest.status(a, "{\"w\":1920,\"h\":1080,\"ice\":\"connected\",\"hasStream\":true}");
        click(a, R.id.play_phone);
        // The running server is not exposed by the activity, so it is read from its private field.
        pad = (PhonePadServer) field(a, "phonePad");
        assertTrue(pad.isAlive());
        // Takes the hex value of k from the pad URL's query; every later request must carry it.
        k = pad.url().replaceAll(".*[?&]k=([0-9a-f]+).*", "$1");

        String page = http(pad.port, "GET", "/?k=" + k, "");
        assertTrue(page.startsWith("HTTP/1.1 200"));
        assertTrue(page.contains("var TOKEN = '" + k + "'") && page.contains("var PAD = '1' === '1'"));
        // A request with no token, or with an extra digit on it, gets 403.
        assertTrue(http(pad.port, "GET", "/", "").startsWith("HTTP/1.1 403"));
        assertTrue(http(pad.port, "GET", "/?k=" + k + "0", "").startsWith("HTTP/1.1 403"));

        // Each input kind is turned into a send call: pad state as pad_raw with unset triggers at
        // 0; a key tap, whose last step is keyup; text quoted as is; mouse positions to four
        // decimals; right click as button 2; and the wheel.
        assertTrue(send(a, "{\"t\":\"pad\",\"buttons\":4096,\"lx\":100}")
                .contains("send({t:'pad_raw',buttons:4096,leftTrigger:0,rightTrigger:0,thumbLX:100,"));
        assertTrue(send(a, "{\"t\":\"key\",\"a\":\"tap\",\"key\":\"Enter\",\"keyCode\":13}")
                .contains("send({t:'key',a:'keyup',key:\"Enter\",keyCode:13,"));
        assertTrue(send(a, "{\"t\":\"text\",\"text\":\"你好\"}").contains("send({t:'text',text:\"你好\"})"));
        assertTrue(send(a, "{\"t\":\"mouse\",\"a\":\"click\",\"x\":0.25,\"y\":0.5}")
                .contains("var x=0.2500,y=0.5000;") );
        assertTrue(send(a, "{\"t\":\"mouse\",\"a\":\"rightclick\",\"x\":0.5,\"y\":0.5}").contains("a:'rightclick',x:x,y:y,b:2,_ybjForceRight:1"));
        assertTrue(send(a, "{\"t\":\"wheel\",\"x\":0.5,\"y\":0.5,\"dy\":-1}").contains("send({t:'wheel',x:0.5000,y:0.5000,dx:0,dy:-1})"));
    }

    @Test
    public void feedbackIsProxiedWithTheTvToken() throws Exception {
        String token = login(PHONE, PASS);
        // A server built with the NONE sink and the TV's token, started by hand, to test only the
        // feedback proxy.
        pad = new PhonePadServer(app(), new Handler(Looper.getMainLooper()), PhonePadServer.NONE, token);
        pad.start();
        k = pad.feedbackUrl().replaceAll(".*[?&]k=([0-9a-f]+).*", "$1");
        assertTrue(pad.feedbackUrl().endsWith("&page=feedback"));
        assertTrue(http(pad.port, "POST", "/feedback?k=" + k, "{\"content\":\"卡顿\",\"contact\":\"x\"}").contains("\"id\":1"));
        // A blank content is refused with 400 before anything is sent on.
        assertTrue(http(pad.port, "POST", "/feedback?k=" + k, "{\"content\":\" \"}").startsWith("HTTP/1.1 400"));
        String mine = http(pad.port, "GET", "/feedback/mine?k=" + k, "");
        // The stored feedback has the contact and a TV-client source line joined after the
        // content.
        assertTrue(mine.contains("\"content\":\"卡顿\\n\\n联系方式: x\\n来源: 电视客户端\""));
        pad.stop();
    }

    @Test
    public void badBodiesAreRefusedAndADisabledPadForwardsNothing() throws Exception {
        // A sink that flags any call it receives, with the pad disabled through the last
        // constructor argument.
        boolean[] got = {false};
        pad = new PhonePadServer(app(), new Handler(Looper.getMainLooper()), new PhonePadServer.Sink() {
            @Override public void onPad(int b, int lx, int ly, int rx, int ry, int lt, int rt) { got[0] = true; }
            @Override public void onKey(String a, String key, int c, boolean ctrl, boolean shift, boolean alt, boolean meta) { got[0] = true; }
            @Override public void onText(String text) { got[0] = true; }
            @Override public void onMouse(String a, float x, float y, int b) { got[0] = true; }
            @Override public void onWheel(float x, float y, int n) { got[0] = true; }
        }, "", false);
        pad.start();
        k = pad.url().replaceAll(".*[?&]k=([0-9a-f]+).*", "$1");
        try (Socket s = new Socket("127.0.0.1", pad.port)) {
            // A Content-Length that is not a number gets an answer that ends in bad.
            s.getOutputStream().write(("POST /?k=" + k + " HTTP/1.0\r\nContent-Length: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("bad"));
        }
        // The disabled pad's page says PAD is off. Its posts still get ok, but after the looper is
        // idled the sink has received nothing.
        assertTrue(http(pad.port, "GET", "/?k=" + k, "").contains("var PAD = '0' === '1'"));
        assertTrue(http(pad.port, "POST", "/?k=" + k, "{\"t\":\"text\",\"text\":\"a\"}").endsWith("{\"ok\":true}"));
        until(() -> true);
        assertFalse(got[0]);
        pad.stop();
    }
}
