package com.lantania.resizemypic;

import android.net.Uri;

/**
 * A static field, so it outlives any one MainActivity instance.
 */
public class Utils {
    /**
     * An image to load when MainActivity starts; MainActivity clears it when it is destroyed.
     */
    public static Uri imageUri;
}
