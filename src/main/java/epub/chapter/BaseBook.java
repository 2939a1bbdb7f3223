package epub.chapter;

import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;

import java.io.IOException;
import java.util.ArrayList;

import webserver.ResourceStreamHandler;

/**
 * A book whose pages the local web server serves to a web view (a CHM book): its state, its
 * messages to the screen in front, and the position that it keeps in its shelf row.
 */
public abstract class BaseBook extends BookDeleter implements ResourceStreamHandler {
    /** 3 once the book is open. */
    public int mStatus;

    public BaseBook(String bookPath) {
        super(bookPath);
    }

    public void sendEmptyMessage(int what) {
        APP.sendEmptyMessage(what);
    }

    public void sendMessage(Message msg) {
        APP.sendMessage(msg);
    }

    public void close() {
        mStatus = 0;
    }

    /** Keeps the position (set on the row by the book) in the shelf row. */
    public void saveReadPosition(Object view, float offsetX, float offsetY) {
        if (mBook.mID == -1) {
            DBAdapter.getInstance().insertBook(mBook);
        } else {
            DBAdapter.getInstance().updateBook(mBook);
        }
    }

    public abstract void refresh();

    public abstract ArrayList<ChapterItem> getChapterList(boolean isChapterPage);

    /** Opens the book; 1 when it opened, -1 when it can't be read. */
    public abstract int openBook();

    public abstract String toAccessPath(String position);

    public abstract String toRelativePath(String path);

    public abstract int getBookType();

    public abstract boolean isZYEpub();

    public abstract int getPageCount();

    public abstract void refreshIdeas();

    public abstract void updateIdea(LocalIdeaBean bean, String mark);

    public abstract void parseBook() throws IOException;

    public abstract ChapterItem getCurrentChapter(Object view);

    public abstract boolean addBookmark(Object view, String thumbnail);

    public abstract boolean hasBookmark(Object view);

    public abstract Positon parsePosition(String charset);

    public abstract void updateHighlight(BookHighLight highLight, int buyState);

    public abstract void addIdea(LocalIdeaBean idea);

    public abstract long getTextOffset(String text, int chapterIndex);

    public abstract boolean isHtmlBased();
}
