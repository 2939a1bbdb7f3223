package app.image;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import android.text.TextUtils;

/**
 * Book cover files.
 */
public class BitmapHelper {

    /** Deletes the cover kept for the book at that path; false when there was none. */
    public static boolean deleteBookCover(String bookPath) {
        return !TextUtils.isEmpty(bookPath) && FILE.delete(PATH.getCoverPathName(bookPath));
    }
}
