/*
 * Decodes in up to three steps: read the image bounds, pick the largest power-of-two sample size
 * that still covers the target, then scale down exactly if the result is still too big. The target
 * keeps the image's aspect ratio unless the scale type is FIT_XY.
 */
package toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.file.ImageLoader;

/**
 * Decodes image bytes no larger than the given size (0: no limit), keeping the aspect ratio; with
 * FIT_XY the size is taken as it is.
 */
public class BitmapResizer implements ImageLoader.BitmapDecoder {
    public final int maxWidth;
    public final int maxHeight;
    public final ImageView.ScaleType scaleType;
    public final Bitmap.Config config;

    public BitmapResizer(int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config config) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.scaleType = scaleType;
        this.config = config;
    }

    @Override
    public Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        // With no limit the image decodes at full size in one pass.
        if (maxWidth == 0 && maxHeight == 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // Bytes whose size cannot be read give null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        int targetWidth = maxWidth;
        int targetHeight = maxHeight;
        if (scaleType != ImageView.ScaleType.FIT_XY) {
            double ratio = (double) height / width;
            // The height becomes the limit when the width is zero or when the width's matching
            // height would exceed maxHeight. For a 1000x500 image (ratio 0.5) into 300x100:
            // 300*0.5=150>100, so the target is 200x100.
            if (targetWidth == 0 || targetHeight != 0 && targetWidth * ratio > targetHeight) {
                targetWidth = (int) (targetHeight / ratio);
            } else {
                targetHeight = (int) (targetWidth * ratio);
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // For 1000x500 into 200x100: 500x250 and 250x125 still cover the target, 125x62 does not,
        // so the sample size is 4.
        while (width / (options.inSampleSize * 2) >= targetWidth && height / (options.inSampleSize * 2) >= targetHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (sampled != null && (sampled.getWidth() > targetWidth || sampled.getHeight() > targetHeight)) {
            // The 250x125 decode above is scaled to 200x100 here. Math.max stops a zero target
            // from requesting an empty bitmap, and the sampled bitmap is recycled once the scaled
            // copy exists.
            Bitmap scaled = Bitmap.createScaledBitmap(sampled, Math.max(1, targetWidth), Math.max(1, targetHeight), true);
            sampled.recycle();
            return scaled;
        }
        return sampled;
    }
}
