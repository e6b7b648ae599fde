package com.weltadex.sdk.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Picture helpers: the upload encoding and thumbnails.
 */
public class ImageUtil {

    /**
     * The encoding the backend takes for uploads: Base64 (no line breaks) of a JPEG.
     */
    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap scaleBitmap(Bitmap source) {
        return scaleBitmap(source, 150);
    }

    /**
     * Scales down to at most maxWidth wide, keeping the aspect ratio; narrower bitmaps are returned
     * as they are.
     */
    public static Bitmap scaleBitmap(Bitmap source, int maxWidth) {
        if (source.getWidth() <= maxWidth) {
            return source;
        }
        int height = Math.max(1, Math.round(source.getHeight() * maxWidth / (float) source.getWidth()));
        return Bitmap.createScaledBitmap(source, maxWidth, height, true);
    }
}
