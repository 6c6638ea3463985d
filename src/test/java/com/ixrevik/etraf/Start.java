/*
 * Starts BackendServer at ServerConfig's API base URL, launches MainActivity with the launcher
 * intent and advances the main looper 3 s so the main page replaces the welcome page. It then
 * renders the window's decor view into a bitmap and writes it as a PNG. Native graphics mode is
 * needed so drawing yields real pixels.
 */
package com.ixrevik.etraf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixrevik.etraf.activity.MainActivity;
import com.ixrevik.etraf.util.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;

/**
 * The start: the stand-in server, then the app in its host as the manifest declares it, past the
 * welcome page; the main screen is saved as a PNG. Run by the README's start command, not by the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The server has to be up before the activity starts, because the screens ask it for data.
        BackendServer.start(ServerConfig.getInstance().getApiBaseUrl());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launchIntent()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            View screen = activity.getWindow().getDecorView();
            // Sized from the decor view after setup's layout pass; Bitmap.createBitmap throws if
            // either size is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory; it is made absolute only for the
            // printed message.
            File file = new File("target/main-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved to " + file);
        } finally {
            // Runs even when a step above throws, so the server is always stopped.
            BackendServer.stop();
        }
    }
}
