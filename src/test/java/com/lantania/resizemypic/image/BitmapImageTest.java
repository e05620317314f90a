/*
 * Checks BitmapImage on a 200x100 ARGB_8888 bitmap: resize and rotate change the size and set the
 * changed flag, and getSizeString switches units at 1024 and 1024 * 1024 bytes.
 */
package com.lantania.resizemypic.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapImageTest {

    /**
     * JUnit makes a new instance for each test, so each starts from an unchanged 200x100 image.
     */
    private final BitmapImage image =
            new BitmapImage.Builder(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)).build();

    @Test
    public void resizeScalesToExactlyTheSizeAndMarksItChanged() {
        assertFalse(image.isChanged());
        // Scaling does not keep the shape: 200x100 becomes exactly 30x70.
        image.resize(30, 70);
        assertEquals(30, image.getWidth());
        assertEquals(70, image.getHeight());
        assertTrue(image.isChanged());
    }

    @Test
    public void rotateTurnsByTheDegreesAndZeroLeavesIt() {
        // A zero turn keeps the bitmap and leaves the flag false.
        image.rotate(0);
        assertEquals(200, image.getWidth());
        assertFalse(image.isChanged());
        image.rotate(90);
        // A quarter turn swaps the sides: 200x100 becomes 100x200.
        assertEquals(100, image.getWidth());
        assertEquals(200, image.getHeight());
        assertTrue(image.isChanged());
    }

    @Test
    public void sizeStringIsInBytesKilobytesOrMegabytes() {
        image.setSize(1023);
        assertEquals("1023 B", image.getSizeString());
        // 1024 is the first value shown in KB: 1024 / 1024 = 1.0.
        image.setSize(1024);
        assertEquals("1.0 KB", image.getSizeString());
        image.setSize(1.5f * 1024 * 1024);
        assertEquals("1.5 MB", image.getSizeString());
    }
}
