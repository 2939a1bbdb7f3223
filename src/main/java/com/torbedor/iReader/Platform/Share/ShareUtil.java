package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.cata.akmh.R;

import app.util.BitmapUtil;

/**
 * Share texts and defaults.
 */
public class ShareUtil {
    /** The message type of a shared book. */
    public static final int TYPE_BOOK = 1;

    public static int getTypeBook() {
        return TYPE_BOOK;
    }

    /** The title of a shared book, with %s for its name. */
    public static String getDefault() {
        return APP.getString(R.string.share_book_title);
    }

    /** The default cover as a file, written from its drawable the first time. */
    public static String getDefaultCoverPath() {
        String path = PATH.getCoverDir() + "share_default_cover.png";
        if (!FILE.isExist(path)) {
            Bitmap cover = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.cover_default_new);
            BitmapUtil.saveBitmap(cover, path);
        }
        return path;
    }
}
