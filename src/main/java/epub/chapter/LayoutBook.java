package epub.chapter;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;

import app.gift.GiftChapterUtil;
import app.gift.GiftInfo;
import app.gift.GiftResponse;
import http.HttpEvent;
import http.HttpEventListener;
import webserver.ResourceStreamHandler;

/**
 * A book that the layout core lays out into pages: it opens the file in the core, lays it out at the
 * screen's size and opens the position where reading was left, which it saves again on close.
 */
public abstract class LayoutBook extends BookDeleter implements JNIChapterPatchLoadCallback {
    /** The text's size, in dp, that pages are laid out with. */
    public static final int TEXT_SIZE_DP = 18;

    public LayoutCore mLayoutCore = new LayoutCore();
    public Book_Property mBookProperty;
    public int mOpenResult;
    public String mStartPosition;
    public int mStartOffset;
    public ResourceStreamHandler mStreamHandler;

    public LayoutBook(String bookPath) {
        super(bookPath);
    }

    public abstract boolean isSerialBook();

    public abstract int getBookType();

    /** What the local web server serves the book's resources from; none for a plain book. */
    public ResourceStreamHandler getStreamHandler() {
        return mStreamHandler;
    }

    public boolean isZYEpub() {
        return false;
    }

    public boolean isZYEpubTrail() {
        return false;
    }

    /** Opens the file in the core; 0 when it opened. */
    public int openBook() {
        mOpenResult = mLayoutCore.openBook(mBook.mFile, null);
        return mOpenResult;
    }

    /** Lays the opened book out and shows the page where reading was left. */
    public boolean initLayout() {
        mBookProperty = mLayoutCore.getBookProperty();
        setupLayout();
        openInitBook();
        initPosition();
        return mLayoutCore.openPosition(mStartPosition, mStartOffset);
    }

    /** The shelf row of the book that is read. */
    public BookItem getCurrentBook() {
        return mBook;
    }

    /** Gives the core the page's size: the screen's, in the text's size. */
    public void setupLayout() {
        DisplayMetrics metrics = APP.getResources().getDisplayMetrics();
        mLayoutCore.setLayout(metrics.widthPixels, metrics.heightPixels, (int) (TEXT_SIZE_DP * metrics.density));
    }

    /** The book is being read: it counts as read now. */
    public void openInitBook() {
        mBook.mReadTime = System.currentTimeMillis();
    }

    /** The start is the saved position, or the book's start. */
    public void initPosition() {
        if (mStartPosition == null || mStartPosition.length() == 0) {
            mStartPosition = mBook.mReadPosition == null || mBook.mReadPosition.length() == 0
                    ? core.createPosition(0, 0, false) : mBook.mReadPosition;
        }
    }

    /** Keeps the position that shows, and how far it is into the book, in the shelf row. */
    public void saveReadProgress() {
        if (!mLayoutCore.isBookOpened()) {
            return;
        }
        mBook.mReadPosition = mLayoutCore.getPosition();
        mBook.mReadPercent = mLayoutCore.getPositionPercent();
        DBAdapter.getInstance().updateBook(mBook);
    }

    /**
     * The core reached a chapter's end: a store book's gift block is fetched, its missing images
     * are queued, and the block rendered from its template goes back to the core on the main thread.
     */
    @Override
    public void loadChapterPatch(final int chapterIndex) {
        if (mBook.mBookID <= 0) {
            return;
        }
        final String bookId = String.valueOf(mBook.mBookID);
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType != HttpChannel.EVENT_STRING) {
                    return;
                }
                try {
                    GiftResponse response = GiftChapterUtil.parseGiftJson((String) data);
                    if (response == null || response.data == null || response.data.background == null
                            || response.data.background.items == null || response.data.background.items.isEmpty()) {
                        return;
                    }
                    GiftChapterUtil.prefetchGiftImages(bookId, response);
                    GiftResponse.GiftResponseSender sender = response.data.senders == null || response.data.senders.isEmpty()
                            ? null : response.data.senders.get(0);
                    GiftInfo info = new GiftInfo(response, response.data.background.items.get(0), sender);
                    final JNIChapterPatchItem item = GiftChapterUtil.buildPatchItem(bookId, info, null, response.data.template, false);
                    if (item != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mLayoutCore.addChapterPatch(chapterIndex, item);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    LOG.e(e);
                }
            }
        });
        channel.getUrlString(GiftChapterUtil.buildGiftUrl(URL.URL_CHAP_GIFT, bookId));
    }

    /** Keeps the read position; an online book also clears its count of new chapters. */
    public void saveReadProgress(float progress, float chapterPercent) {
        saveReadProgress();
    }

    /** The chapters that the core laid out, by their index. */
    @Override
    public ArrayList<ChapterItem> getChapterList(boolean refresh) {
        ArrayList<ChapterItem> chapters = new ArrayList<ChapterItem>();
        for (int i = 0; i < mLayoutCore.getChapterCount(); i++) {
            chapters.add(mLayoutCore.getCatalogItem(i));
        }
        return chapters;
    }

    @Override
    public int getCurChapterIndex() {
        return mLayoutCore.getChapterIndex();
    }

    /** The version of an online book's chapter list; 0 for a book without one. */
    public int getChapterListVersion() {
        return 0;
    }

    public int getChapterListPvs() {
        return 0;
    }

    /** The reader opened the chapter (counted from 0); an online book caches those after it. */
    public void onChapterOpened(int chapIndex) {
    }
}
