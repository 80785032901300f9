/*
 * Runs the app for a set time and saves a picture of its screen. start waits for the first connect
 * to end. A loop then sleeps 50 ms and advances the main looper by the same 50 ms until the time
 * is up. The decor view is drawn into a bitmap the size of the window and written out as PNG.
 * NATIVE graphics mode makes Robolectric draw real pixels rather than leaving the bitmap blank.
 */
package test.WISE.mqttapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README's start command, not run by the tests): opens the app against
 * the broker on 127.0.0.1 (-Dport, 1883 by default), keeps it running for -Dseconds (30 by default),
 * writes the screen to -Dscreen (target/screen.png), then closes it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHarness {

    @Test
    public void run() throws Exception {
        start();
        // For example, -Dseconds=5 sets the end 5000 ms from now. A value that is not a number
        // fails here with NumberFormatException.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "30"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // the screen's clock goes with the real one, so that its frames are laid out and drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
