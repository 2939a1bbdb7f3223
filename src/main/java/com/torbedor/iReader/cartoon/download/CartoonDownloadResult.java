package com.torbedor.iReader.cartoon.download;

import android.graphics.Bitmap;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

/**
 * What a page load or a chapter download reports: the comic, chapter and page, the page's image,
 * the DRM answer (code, error text, status) and a chapter download's state.
 */
public class CartoonDownloadResult {
    public String mCartoonId;
    public int mPaintId;
    public int mPageId;
    public Bitmap mBitmap;
    public int mCode;
    public String mErrorStr;
    public int mStatus;
    public DOWNLOAD_INFO mDOWNLOAD_INFO;

    public CartoonDownloadResult(String cartoonId, int paintId, int pageId) {
        mCartoonId = cartoonId;
        mPaintId = paintId;
        mPageId = pageId;
    }
}
