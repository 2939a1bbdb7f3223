package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A chapter's head: the chapter and book it belongs to, how it opens and reads, and its pages.
 * Pages are numbered from 1, as the read position keeps them.
 */
public class CartoonPaintHead implements Serializable {
    /** Open type of a strip comic: one long image cut into regions. */
    public static final int OPEN_TYPE_LINE = 2;

    public int mChapID;
    public String mChapName;
    public String mBookName;
    public String mBookId;
    public int mOpenType;
    public int mReadType;
    public List<CartoonPaintPage> mPages = new ArrayList<>();
    /** Danmu counts per page of this chapter, as the danmu counts answer gives them. */
    public Map<Integer, Integer> mChapteDanmuCounts = new ConcurrentHashMap<>();
    public long mFetchChapterDanmuInfoTime;

    public boolean isCartoonLine() {
        return mOpenType == OPEN_TYPE_LINE;
    }

    public int getPageSize() {
        return mPages == null ? 0 : mPages.size();
    }

    /** The page numbered pageIndex (from 1); null past either end. */
    public CartoonPaintPage getPage(int pageIndex) {
        if (pageIndex < 1 || pageIndex > getPageSize()) {
            return null;
        }
        return mPages.get(pageIndex - 1);
    }

    /**
     * One page of a chapter. For a strip comic a page is a region (rectTop to rectBottom, 0 to
     * rectRight) of the image at headPageIndex.
     */
    public static class CartoonPaintPage implements Serializable {
        /** The head this page belongs to. */
        public CartoonPaintHead paintHead;
        public int pageIndex;
        /** The page image's address, which the page loader downloads. */
        public String cartoonId;
        /** The page image's size in bytes (0 when unknown). */
        public int sourceType;
        public String tag;
        /** The page's content address as the head names it; a page without one is not loaded. */
        public String content;
        public int regionIndex;
        public int rectTop;
        public int rectRight;
        public int rectBottom;
        public int headPageIndex;
        public int width;
        public int height;
        public long danmuFetchTime;
        public boolean danmuOpened;
        public int danmuSent;

        /** The page image's file, where the loader keeps it and the page view reads it. */
        public String getImageSource() {
            if (paintHead == null) {
                return "";
            }
            return PATH.getPaintPagePath(paintHead.mBookId, String.valueOf(paintHead.mChapID), String.valueOf(pageIndex));
        }

        public void setDanmuOpened(boolean opened) {
            danmuOpened = opened;
        }

        public void onDanmuSent() {
            danmuSent++;
        }

        /** Lets the page be fetched again: its danmu are due again. */
        public void release() {
            danmuFetchTime = 0;
        }

        public void recycle() {
            release();
        }
    }
}
