package chaptercount;

import app.readtime.PrefHelper;

/**
 * The chapter count last seen for a book of a type (listening book, album, cartoon), kept in the
 * reading preferences.
 */
public class ChapterCountUtil {

    public static String key(int type, int bookId) {
        return "chapterCount_" + type + "_" + bookId;
    }

    /** 0 when the count is unknown. */
    public static int getChapterCount(int type, int bookId) {
        return PrefHelper.getInstance().getInt(key(type, bookId), 0);
    }
}
