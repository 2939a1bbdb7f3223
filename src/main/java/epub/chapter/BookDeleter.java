package epub.chapter;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

/**
 * A book that the reader opens: its shelf row, found by the file's path or added for it; and the
 * factory that picks the source of a local file by its extension.
 */
public abstract class BookDeleter {
    public BookItem mBook;

    public BookDeleter(String bookPath) {
        mBook = DBAdapter.getInstance().queryBook(bookPath);
        if (mBook == null) {
            mBook = new BookItem(bookPath);
            mBook.mReadTime = System.currentTimeMillis();
            mBook.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            DBAdapter.getInstance().insertBook(mBook);
        }
    }

    public BookItem getBookItem() {
        return mBook;
    }

    public BookItem getBook() {
        return mBook;
    }

    /** Deletes a book's files: its file (for a comic, its folder of chapters and pages) and its cover. */
    public static void deleteBookFiles(BookItem book) {
        if (book == null || book.mFile == null) {
            return;
        }
        java.io.File file = new java.io.File(book.mFile);
        if (file.isDirectory()) {
            FILE.deleteDirectory(file);
        } else {
            FILE.delete(book.mFile);
        }
        if (book.mCoverPath != null) {
            FILE.delete(book.mCoverPath);
        }
    }

    /** The chapter that a read position ("chapter:offset") names, counted from 1; "" for none. */
    public String format(String position) {
        if (position == null || position.indexOf(':') <= 0) {
            return "";
        }
        try {
            return APP.getResources().getString(R.string.notes_chapter, Integer.parseInt(position.substring(0, position.indexOf(':'))) + 1);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** The book's contents; null when it has none. */
    public ArrayList<ChapterItem> getChapterList(boolean refresh) {
        return null;
    }

    /** The chapter that is read, counted from 0. */
    public int getCurChapterIndex() {
        return 0;
    }

    public int getChapterCount() {
        ArrayList<ChapterItem> chapters = getChapterList(false);
        return chapters == null ? 0 : chapters.size();
    }

    /** The name of the chapter that a read position ("chapter:offset") lies in; "" for none. */
    public String getChapterName(String position) {
        ArrayList<ChapterItem> chapters = getChapterList(false);
        try {
            int index = Integer.parseInt(position.substring(0, position.indexOf(':')));
            for (int i = 0; chapters != null && i < chapters.size(); i++) {
                if (chapters.get(i).getId() == index) {
                    return chapters.get(i).mName;
                }
            }
        } catch (RuntimeException e) {
            // no chapter in the position
        }
        return "";
    }

    public ArrayList<BookMark> getBookMarks() {
        return DBAdapter.getInstance().queryBookMarksA(mBook.mID);
    }

    /** What the book's notes are kept under: its file. */
    public String getBookKey() {
        return mBook.mFile;
    }

    /** Takes the note (a highlight and its idea) from the book. */
    public void deleteIdea(LocalIdeaBean idea) {
        DBAdapter.getInstance().deleteHighLight(idea.id);
    }

    /** Keeps the note's new remark. */
    public void updateIdeaRemark(LocalIdeaBean idea, String remark) {
        idea.remark = remark;
        if (idea instanceof BookHighLight) {
            DBAdapter.getInstance().updateHighLight((BookHighLight) idea);
        }
    }

    /** Forgets the highlights the open book keeps in memory; this one keeps none. */
    public void clearHighlights() {
    }

    /**
     * The source of a book: an online one by its shelf row's type (10 an EBK3 book, 24 a serialized
     * EPUB), a local file by its extension (.txt a plain book, .epub an EPUB); null for other files.
     */
    public static BookDeleter createBook(String path) {
        BookItem row = DBAdapter.getInstance().queryBook(path);
        if (row != null && row.mType == 10) {
            return new OnlineEbk3Book(path);
        }
        if (row != null && row.mType == 24) {
            return new EpubChapterLoader(path);
        }
        String ext = FILE.getExt(path).toLowerCase();
        if ("epub".equals(ext)) {
            return new EpubBook(path);
        }
        if ("txt".equals(ext)) {
            return new PlainBook(path);
        }
        return null;
    }
}
