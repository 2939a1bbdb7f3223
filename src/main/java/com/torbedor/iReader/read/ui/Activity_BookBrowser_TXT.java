package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.R;

import epub.chapter.BookDeleter;
import epub.chapter.EpubChapterLoader;
import epub.chapter.LayoutBook;

import webserver.ChmConfig;

/**
 * The text reader's screen: opens the book at the "FilePath" extra (finding or adding its shelf row),
 * serves its resources on the local web server, shows its pages in a BookBrowserFragment and keeps the read position when it closes; the keys of
 * the extras it opens a book with.
 */
public class Activity_BookBrowser_TXT extends ActivityBase {
    public static final String EXTRA_OPEN_FLAG = "openFlag";
    public static final String EXTRA_OPEN_POSITION = "openPosition";
    public static final String EXTRA_OPEN_OFFSET = "openOffset";
    public static final String EXTRA_OPEN_TAG = "openTag";
    public static final String EXTRA_OPEN_TYPE = "openType";
    public static final String EXTRA_OPEN_SOURCE = "openSource";
    public static final String EXTRA_OPEN_PARAMS = "openParams";
    public static boolean sOpenFromWelcome;

    public LayoutBook mBook;
    public BookBrowserFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("FilePath");
        BookDeleter book = path != null && FILE.isExist(path) ? BookDeleter.createBook(path) : null;
        if (!(book instanceof LayoutBook) || ((LayoutBook) book).openBook() != 0) {
            APP.showToast(R.string.read_open_fail);
            finish();
            return;
        }
        mBook = (LayoutBook) book;
        mBook.initLayout();
        if (mBook.getStreamHandler() != null) {
            ChmConfig.getInstance().setHandler(mBook.getStreamHandler(), 0);
            ChmConfig.getInstance().start();
        }
        mFragment = new BookBrowserFragment();
        mFragment.bookHolder = mBook;
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitNow();
    }

    /**
     * A serialized EPUB's chapter that downloaded while the book is open goes to the core (91073,
     * the chapter's id); one that failed (90072) is told to the user.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (mBook instanceof EpubChapterLoader && msg.what == 91073) {
            mBook.mLayoutCore.appendChap(PATH.getSerializedEpubChapPathName(mBook.mBook.mBookID, (Integer) msg.obj), 24, null);
            return true;
        }
        if (mBook instanceof EpubChapterLoader && msg.what == 90072) {
            APP.showToast(R.string.read_chap_load_fail);
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBook != null) {
            mBook.saveReadProgress(mBook.mLayoutCore.getPositionPercent(), 0);
        }
    }
}
