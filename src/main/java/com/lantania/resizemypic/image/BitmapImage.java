package com.lantania.resizemypic.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.Locale;

/**
 * A picked picture: its bitmap, name and size in bytes, and whether it was resized or turned
 * since it was loaded.
 */
public class BitmapImage {

    /**
     * Replaced by resize and rotate, and null after recycle, after which getWidth and getHeight
     * throw.
     */
    private Bitmap bitmap;
    private final String name;
    private float size;
    private boolean changed;

    /**
     * changed is not taken from the builder, so every new image starts unchanged.
     */
    private BitmapImage(Builder builder) {
        bitmap = builder.bitmap;
        name = builder.name;
        size = builder.size;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public boolean isChanged() {
        return changed;
    }

    public void setSize(float size) {
        this.size = size;
    }

    /**
     * The size in bytes, KB or MB, such as "512 B", "20.5 KB" or "1.2 MB".
     */
    public String getSizeString() {
        // Under 1024 the size is cut to whole bytes, so 1023.9 gives "1023 B".
        if (size < 1024) {
            return (int) size + " B";
        }
        if (size < 1024 * 1024) {
            // Locale.US keeps the decimal sign a dot whatever the phone's language; 20480 gives
            // "20.0 KB".
            return String.format(Locale.US, "%.1f KB", size / 1024);
        }
        return String.format(Locale.US, "%.1f MB", size / (1024 * 1024));
    }

    public void resize(int width, int height) {
        // Scales to exactly width by height, so the aspect ratio is kept only if the caller keeps
        // it.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        changed = true;
    }

    /**
     * Turns the picture clockwise by the given degrees; 0 leaves it as it is.
     */
    public void rotate(float degrees) {
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // A turn by 90 or 270 degrees swaps the sides, so 200x100 becomes 100x200.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            changed = true;
        }
    }

    /**
     * A second call finds null and does nothing.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public static class Builder {
        private final Bitmap bitmap;
        private String name;
        private float size;

        public Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder size(float size) {
            this.size = size;
            return this;
        }

        public BitmapImage build() {
            return new BitmapImage(this);
        }
    }
}
