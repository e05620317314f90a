/*
 * Checks the size lists Resolutions builds from a picture's width and height, for a 4:3 landscape,
 * a square and sides below one.
 */
package com.lantania.resizemypic.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResolutionsTest {

    @Test
    public void landscapeTakesTheWideSetKeepingTheAspect() {
        // The string array holds one more slot than the list, left null.
        assertArrayEquals(new String[] { "320x240", "640x480", "800x600", "1024x768", "1280x960", "1600x1200", null },
                new Resolutions(4000, 3000).getStringArray());
    }

    @Test
    public void squareTakesTheSmallSet() {
        // A square takes the six sizes from 240 to 1200 on both sides.
        assertEquals("[240x240, 480x480, 600x600, 768x768, 1024x1024, 1200x1200]",
                new Resolutions(500, 500).getResolutions().toString());
    }

    @Test
    public void sizesBelowOneGiveNoResolutions() {
        // A zero or negative side gives an empty list.
        assertTrue(new Resolutions(0, 100).getResolutions().isEmpty());
        assertTrue(new Resolutions(100, -1).getResolutions().isEmpty());
        // Even with no sizes the array keeps its one null slot.
        assertArrayEquals(new String[1], new Resolutions(0, 0).getStringArray());
    }
}
