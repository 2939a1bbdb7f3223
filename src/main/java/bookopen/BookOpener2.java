package bookopen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

/**
 * Opens a book in the text reader.
 */
public class BookOpener2 {

    public static void openBook(String path, int bookId, int chapterId, boolean onlineRead, boolean fromCloud,
                                boolean fromWeb, boolean startShelf, boolean openFlag, int position, int offset,
                                String tag, int type, String source, String params) {
        Activity activity = APP.getCurrActivity();
        Context context = activity != null ? activity : APP.getAppContext();
        Intent intent = new Intent(context, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", path);
        intent.putExtra("BookId", bookId);
        intent.putExtra("ChapID", chapterId);
        intent.putExtra("OnlineRead", onlineRead);
        intent.putExtra("FromCloud", fromCloud);
        intent.putExtra("FromWeb", fromWeb);
        intent.putExtra("startShelef", startShelf);
        intent.putExtra(Activity_BookBrowser_TXT.EXTRA_OPEN_FLAG, openFlag);
        intent.putExtra(Activity_BookBrowser_TXT.EXTRA_OPEN_POSITION, position);
        intent.putExtra(Activity_BookBrowser_TXT.EXTRA_OPEN_OFFSET, offset);
        intent.putExtra(Activity_BookBrowser_TXT.EXTRA_OPEN_TAG, tag);
        intent.putExtra(Activity_BookBrowser_TXT.EXTRA_OPEN_TYPE, type);
        intent.putExtra(Activity_BookBrowser_TXT.EXTRA_OPEN_SOURCE, source);
        intent.putExtra(Activity_BookBrowser_TXT.EXTRA_OPEN_PARAMS, params);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens a local file in the reader screen given (the text, HTML or PDF reader); type is the
     * open's source, as the reader reads it from EXTRA_OPEN_TYPE.
     */
    public static void openBook(Activity activity, String path, int type, Class<?> target) {
        Intent intent = new Intent(activity, target);
        intent.putExtra("FilePath", path);
        intent.putExtra(Activity_BookBrowser_TXT.EXTRA_OPEN_TYPE, type);
        activity.startActivity(intent);
    }

    /**
     * Opens a shelf book at the given chapter.
     */
    public static void openBookAtChapter(BookItem book, int chapterId) {
        openBook(book.mFile, book.mBookID, chapterId, false, false, false, false, false, 0, 0, null, 0, null, null);
    }

    /**
     * Opens a shelf book in the reader; fromWeb tells the reader that a web page's command opened
     * it.
     */
    public static void openBook(BookItem book, boolean fromWeb) {
        if (cartoon.CartoonUtil.isCartoon(book.mDownTotalSize)) {
            int[] position = cartoon.CartoonUtil.parsePosition(book.mReadPosition);
            cartoon.CartoonUtil.openCartoon(String.valueOf(book.mBookID), position[0], position[1]);
            return;
        }
        openBook(book.mFile, book.mBookID, 0, false, false, fromWeb, false, false, 0, 0, null, 0, null, null);
    }
}
