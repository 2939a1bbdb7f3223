package epub.chapter;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

import webserver.ResourceStreamHandler;

/**
 * A layout book under the names its online formats (serialized EPUB, types 8 and 23) use: the
 * shelf row is bookItem, the core layoutCore, and each of their members is the LayoutBook member
 * of the same role.
 */
public abstract class AbsBook extends LayoutBook {
    public BookItem bookItem;
    public LayoutCore layoutCore;
    public Book_Property bookProperty;
    public ResourceStreamHandler resourceHandler;
    public boolean isFineBook;
    public String readPosition;
    public int openFlags;

    public AbsBook(String bookPath) {
        super(bookPath);
        bookItem = mBook;
        layoutCore = mLayoutCore;
    }

    /** The book's type on the shelf. */
    public abstract int getFormatCode();

    @Override
    public int getBookType() {
        return getFormatCode();
    }

    @Override
    public boolean isSerialBook() {
        return !isCacheable();
    }

    /** Whether the book's chapters are all in its file (none download one by one). */
    public boolean isCacheable() {
        return true;
    }

    /** The reader opened the chapter: the next ones are cached. */
    public void cacheNextChapters(int chapterIndex) {
    }

    @Override
    public void onChapterOpened(int chapIndex) {
        cacheNextChapters(chapIndex);
    }

    public ArrayList<ChapterItem> getChapters(boolean isPosition) {
        return super.getChapterList(isPosition);
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean refresh) {
        return getChapters(refresh);
    }

    public int getChapterPvCount() {
        return 0;
    }

    @Override
    public int getChapterListPvs() {
        return getChapterPvCount();
    }

    public ResourceStreamHandler getResourceHandler() {
        return mStreamHandler;
    }

    @Override
    public ResourceStreamHandler getStreamHandler() {
        return getResourceHandler();
    }

    public String getCurrentPosition() {
        return layoutCore.getPosition();
    }

    /** The book is being read. */
    public void applyReadConfig() {
        openInitBook();
    }

    public void applyLayoutConfig() {
        setupLayout();
    }

    /** The position to open: the saved one, or the book's start. */
    public void applyCoreConfig() {
        initPosition();
        readPosition = mStartPosition;
        openFlags = mStartOffset;
    }

    /** Lays the opened book out and shows the page where reading was left. */
    public boolean restoreReadingPosition() {
        applyReadConfig();
        applyLayoutConfig();
        applyCoreConfig();
        return layoutCore.openPosition(readPosition, openFlags);
    }

    @Override
    public boolean initLayout() {
        mBookProperty = mLayoutCore.getBookProperty();
        return restoreReadingPosition();
    }

    /** Keeps the read position in the shelf row. */
    public void resetNewChapCount(float fProgress, float fChapterPercent) {
        super.saveReadProgress(fProgress, fChapterPercent);
    }

    @Override
    public void saveReadProgress(float progress, float chapterPercent) {
        resetNewChapCount(progress, chapterPercent);
    }
}
