/*
 * Launches the home screen against the backend stubs, waits until the first load is done, prints
 * the status, hero and every grid card, then draws the window into a 960×540 PNG.
 */
package com.prilara.tv;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stubs/ backend on loopback, MainActivity launched in its host,
 * Robolectric; prints what the home screen shows and writes target/home.png. Not a test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = c.get();
        // Runs the main looper until the status no longer shows the loading text, so the
        // background load has landed.
        until(() -> !text(home, R.id.status).startsWith("正在加载"));
        System.out.println("status: " + text(home, R.id.status));
        System.out.println("hero:   " + text(home, R.id.hero_name));
        for (int i = 0; i < cards(home); i++) System.out.println("card " + (i + 1) + ": " + card(home, i));
        View screen = home.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 960×540, matching the test's screen
        // qualifiers, so drawing has a size without a real window.
        screen.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 960, 540);
        Bitmap png = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(png));
        // The target directory must already exist under the working directory, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/home.png");
    }
}
