/*
 * Decodes images in three steps to bound memory. A bounds-only pass reads the size, a sampled
 * decode shrinks the image by a power of two, and an exact scale down finishes the job. The
 * sampled step keeps the decoded bitmap from ever being much larger than needed.
 */
package com.pelladex.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

    /**
     * Decodes an image so that its longer side is at most maxSize pixels, keeping the aspect
     * ratio. Smaller images keep their size. Returns null if the data is no image.
     */
    public static Bitmap getScaledDownBitmap(byte[] data, int maxSize) {
        // Read the size only
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int size = Math.max(options.outWidth, options.outHeight);
        // BitmapFactory sets the out sizes to -1 when the data can't be read, which this test
        // catches.
        if (size <= 0) {
            return null;
        }

        // Decode with the largest power-of-2 sample size that stays at or above maxSize
        options.inSampleSize = 1;
        // maxSize must be positive for this loop to end. Example: size 3000, maxSize 1000: 3000/2
        // = 1500 >= 1000 gives 2, then 3000/4 = 750 stops, so about 1500 is decoded and then
        // scaled to 1000.
        while (size / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }

        // Scale the rest of the way
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longerSide <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longerSide;
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        // createScaledBitmap can return the source itself when the size doesn't change, so only a
        // replaced source is recycled.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }

}
