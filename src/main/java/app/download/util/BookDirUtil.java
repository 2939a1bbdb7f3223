package app.download.util;

import com.torbedor.iReader.app.PATH;

/**
 * Files of a serialized EPUB's chapters.
 */
public class BookDirUtil {
    /** The chapter's key, kept beside the chapter. */
    public static String getChapPathName(int bookId, int chapterId) {
        return PATH.getSerializedEpubBookDir(bookId) + chapterId + ".key";
    }
}
