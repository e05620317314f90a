package com.lantania.resizemypic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lantania.resizemypic.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs MainActivity in Robolectric, the phone here, and saves what its window draws to
 * target/screen.png. Run it with: mvn -q test -Dtest=Screen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screen {

    @Test
    public void start() throws Exception {
        // setupActivity takes the activity through create, start, resume and visible, so the
        // window is laid out and has a size here.
        View window = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
        // Real pixels come from the NATIVE graphics mode set on the class.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, which is the project root under Maven,
        // and target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
