package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * Stand-in for the WebP library's JNI face: it decodes through Android's BitmapFactory, which
 * reads WebP itself.
 */
public class libwebpJNI {

    /**
     * Any data BitmapFactory can read, including PNG or JPEG, passes here, while libwebp accepts
     * only WebP data.
     */
    public static boolean webPGetInfo(byte[] data, long length, int[] width, int[] height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, (int) length, options);
        width[0] = Math.max(options.outWidth, 1);
        height[0] = Math.max(options.outHeight, 1);
        return options.outWidth > 0;
    }

    public static boolean webPDecodeRGB565ToBitmap(byte[] data, long length, int[] width, int[] height, Bitmap target) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) length);
        if (decoded == null || target == null) {
            return false;
        }
        new Canvas(target).drawBitmap(decoded, 0, 0, null);
        decoded.recycle();
        return true;
    }

    public static int[] webPDecodeRGBA(byte[] data, long length, int[] width, int[] height) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) length);
        if (decoded == null) {
            return null;
        }
        width[0] = decoded.getWidth();
        height[0] = decoded.getHeight();
        int[] pixels = new int[width[0] * height[0]];
        decoded.getPixels(pixels, 0, width[0], 0, 0, width[0], height[0]);
        decoded.recycle();
        return pixels;
    }
}
