/*
 * A small working stand-in of the public QR image generator that PayActivity (and CloudPlanActivity's
 * fallback) hands payment codes to, an outside server that no machine here reaches:
 * GET /v1/create-qr-code/?size=WxH&margin=PX&data=TEXT answers a PNG of the QR code of TEXT,
 * drawn with zxing, W x H pixels with a white border of PX pixels.
 *
 * Start: java -cp ~/.m2/repository/com/google/zxing/core/3.5.3/core-3.5.3.jar stubs/QrServer.java 18601
 * (binds 127.0.0.1)
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class QrServer {
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = new QrServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18601);
        System.out.println("stub QR generator on http://127.0.0.1:" + port);
    }

    /** Binds 127.0.0.1 on port (0 for any free one) and gives the port. */
    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/create-qr-code/", this::exchange);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange ex) {
        int code = 200;
        byte[] out;
        String type = "image/png";
        try {
            Map<String, String> q = new HashMap<>();
            for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
            String[] size = q.getOrDefault("size", "200x200").split("x");
            out = png(q.getOrDefault("data", ""), Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    Integer.parseInt(q.getOrDefault("margin", "1")));
        } catch (Exception e) {
            code = 400;
            type = "text/plain; charset=utf-8";
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
        }
    }

    /** The QR code of data: black modules on white, fitted inside a white border of margin pixels. */
    static byte[] png(String data, int width, int height, int margin) throws Exception {
        if (data.isEmpty()) throw new IllegalArgumentException("data is empty");
        BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width - 2 * margin,
                height - 2 * margin, Map.of(EncodeHintType.MARGIN, 0));
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int mx = x - margin, my = y - margin;
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                img.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
