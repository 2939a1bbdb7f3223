package app.util;

/**
 * Cover helpers.
 */
public class BitmapUtil {
    /** Placeholder cover kinds: a book, a voice book (book types 26 and 27). */
    public static final int COVER_TYPE_BOOK = 0;
    public static final int COVER_TYPE_VOICE = 1;

    /** The kind of placeholder cover a book of this type gets. */
    public static int getCoverType(int bookType) {
        return bookType == 26 || bookType == 27 ? COVER_TYPE_VOICE : COVER_TYPE_BOOK;
    }

    /** No bitmap, or one that can no longer be drawn. */
    public static boolean isInvalid(android.graphics.Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /** Writes the bitmap as a PNG; false when there is none or it can't be written. */
    public static boolean saveBitmap(android.graphics.Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
            return bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            return false;
        }
    }

}
