/*
 * Opens a book file in the external viewer through a static WpsBridge. setBridge must run first;
 * it wraps the given bridge, or a new IntentWpsBridge when given null, in a ForwardingWpsBridge,
 * and until then openBookWithSource returns false. Each open sets read mode, a close broadcast,
 * this app's package and auto jump. It then makes sure the book has a database record, restores
 * the saved position and zoom, logs a "bk" event and launches.
 */
package wps.open;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class WpsOpenManager {

    public static final int LOCAL_BOOK_SRC = 0;

    public static WpsBridge bridge;

    public static WpsBridge getBridge() {
        return bridge;
    }

    /**
     * Builds a bridge without storing it; only LOCAL_BOOK_SRC yields one, and other sources get
     * null.
     */
    public static WpsBridge createBridge(int bookSrc, Context context) {
        switch (bookSrc) {
            case LOCAL_BOOK_SRC:
                return new IntentWpsBridge(context);
            default:
                break;
        }
        return null;
    }

    public static boolean openBook(String path) {
        int mBookSrc = LOCAL_BOOK_SRC;
        return openBookWithSource(path, mBookSrc);
    }

    public static boolean openBookWithSource(String path, int mBookSrc) {
        if (bridge != null && !TextUtils.isEmpty(path)) {
            bridge.setOpenMode(WpsBridge.MODE_READ_MODE);
            bridge.setSendCloseBroad(true);
            bridge.setThirdPackage(APP.getPackageName());
            bridge.setAutoJump(true);

            // A path with no record gets a new BookItem, typed from the file extension and placed
            // in the current shelf class, and insertBook's result becomes its ID. An existing book
            // moves to the front only when the shelf sorts by time.
            BookItem bookItem = DBAdapter.getInstance().queryBook(path);
            if (bookItem == null) {
                bookItem = new BookItem(path);
                int mType = FileItem.getBookType(FILE.getExt(path));
                bookItem.mBookSrc = mBookSrc;
                bookItem.mType = mType;
                bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
            } else if (BookSHUtil.isTimeSort()) {
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            }
            bridge.setViewProgress(bookItem.mReadPercent);
            // mReadZoom goes to setViewScale, which IntentWpsBridge treats as a percentage.
            bridge.setViewScale(bookItem.mReadZoom);
            bridge.setViewScrollX((int) bookItem.mReadOffsetX);
            bridge.setViewScrollY((int) bookItem.mReadOffsetY);

            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", String.valueOf(bookItem.mBookID));
            map.put("src", String.valueOf(mBookSrc));
            map.put("bookname", bookItem.mName);
            BEvent.event("bk", map);

            // The options set here stay on the bridge for later opens, because IntentWpsBridge
            // never resets them.
            return bridge.openFile(path);
        }
        return false;
    }

    public static void setBridge(WpsBridge bridge, Context context) {
        WpsOpenManager.bridge = new ForwardingWpsBridge(bridge == null ? new IntentWpsBridge(context) : bridge);
    }

}
