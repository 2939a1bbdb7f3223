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
}
