/*
 * Checks how this Utils splits a file name at its last dot into a name and an extension.
 */
package com.lantania.resizemypic.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void nameDropsOnlyTheLastExtension() {
        assertEquals("photo", Utils.getName("photo.jpg"));
        assertEquals("a.tar", Utils.getName("a.tar.gz"));
        // Without a dot the whole name is kept.
        assertEquals("photo", Utils.getName("photo"));
    }

    @Test
    public void extensionFollowsTheLastDotButNotALeadingOne() {
        assertEquals("gz", Utils.getExtenstion("a.tar.gz"));
        // A dot at the start or the end gives an empty extension.
        assertEquals("", Utils.getExtenstion(".bashrc"));
        assertEquals("", Utils.getExtenstion("photo"));
        assertEquals("", Utils.getExtenstion("photo."));
    }
}
