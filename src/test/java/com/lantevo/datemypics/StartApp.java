package com.lantevo.datemypics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lantevo.datemypics.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the stub server, points the app at it, launches the launcher activity under
 * Robolectric and saves the screen as target/start.png. Not a test; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = new AppServer("ca-app-pub-test/1");
        System.setProperty("server.url", server.url());
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App started against " + server.url() + "; screen saved as target/start.png");
        server.stop();
    }
}
