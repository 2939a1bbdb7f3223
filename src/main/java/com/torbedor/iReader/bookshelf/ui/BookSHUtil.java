package com.torbedor.iReader.bookshelf.ui;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.R;

import app.book.BookHolder;

/**
 * Shelf helpers: what a book's cover shows.
 */
public class BookSHUtil {
    /**
     * Bits of the shelf's pinyin backfill done so far (SPHelperTemp): 1 folders, 16 books.
     */
    public static final String KEY_PINYIN_INIT_STATE = "bookshelf_pinyin_init_state";

    /**
     * Makes a shelf book ready to show: a name (from its file when it has none) and its read
     * progress text.
     */
    public static void processBook(BookHolder book) {
        if (book == null) {
            return;
        }
        if (TextUtils.isEmpty(book.bookName) && !TextUtils.isEmpty(book.bookPath)) {
            book.bookName = FILE.getNameNoPostfix(book.bookPath);
        }
        prepareHolder(book);
    }

    /**
     * Puts the read progress text in syncToken, from readPercent (percent read, 0 to 100):
     * "Unread", "Read 35%" or "Finished".
     */
    public static void prepareHolder(BookHolder book) {
        if (book == null) {
            return;
        }
        float percent = 0f;
        try {
            if (!TextUtils.isEmpty(book.readPercent)) {
                percent = Float.parseFloat(book.readPercent.replace("%", "").trim());
            }
        } catch (NumberFormatException e) {
            percent = 0f;
        }
        if (percent <= 0f) {
            book.syncToken = APP.getString(R.string.bookshelf_unread);
        } else if (percent >= 100f) {
            book.syncToken = APP.getString(R.string.bookshelf_read_finished);
        } else {
            book.syncToken = APP.getAppContext().getString(R.string.bookshelf_read_progress, Math.max(1, (int) percent));
        }
    }

    public static final String KEY_SORT = "bookshelf_sort";
    public static final int SORT_BY_TIME = 1;

    /** Whether the shelf is sorted by reading time (the default) rather than by hand. */
    public static boolean isTimeSort() {
        return com.torbedor.iReader.DB.SPHelper.getInstance().getInt(KEY_SORT, SORT_BY_TIME) == SORT_BY_TIME;
    }
}
