/*
 * Wraps a decoded bitmap in a public field so a decode helper can return it.
 */
package image;

import android.graphics.Bitmap;

/**
 * Result of a bitmap decode. bitmap is null when the decode failed.
 */
public class BitmapResult {

    public Bitmap bitmap;

    public BitmapResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
