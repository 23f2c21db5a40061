package com.veldavik.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): runs the app in its host, Robolectric, against the backend replacement,
 * prints the visible texts of the screen it reaches and saves its picture under target/screens/.
 * Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        // launch() follows the app until it settles, so this is the screen the app ends on, not
        // necessarily the launcher.
        Activity screen = host.launch();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Host.visibleTexts(root)) {
            System.out.println("  " + text);
        }
        File dir = new File("target/screens");
        // The result is ignored: mkdirs returns false when the folder already exists.
        dir.mkdirs();
        File png = new File(dir, screen.getClass().getSimpleName() + ".png");
        // createBitmap refuses a zero width or height, so a root that was never laid out still
        // gets a 1×1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
    }
}
