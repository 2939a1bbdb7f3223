package app.shelf;

import android.net.Uri;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

/**
 * Links in the app's own scheme (ireader://).
 */
public class SchemeHelper {
    public static final String APP_SCHEME = "ireader";

    public static boolean isAppScheme(String scheme) {
        return APP_SCHEME.equalsIgnoreCase(scheme);
    }

    /**
     * Whether the link opens its page without the home screen under it. No page of the scheme does
     * in this build, so every link goes through the home screen's router.
     */
    public static boolean canJumpDirect(Uri uri) {
        return false;
    }

    /**
     * A book link (readbook?bookid&type, as book shortcuts carry) opens the book, or fetches its
     * download command when it is not on the shelf; other links are only logged.
     */
    public static void handleScheme(Uri uri, boolean direct) {
        LOG.I("SchemeHelper", "scheme link " + uri + ", direct " + direct);
        if (uri != null && "/readbook".equals(uri.getPath())) {
            int bookId;
            int type;
            try {
                bookId = Integer.parseInt(uri.getQueryParameter("bookid"));
                type = Integer.parseInt(uri.getQueryParameter("type"));
            } catch (NumberFormatException e) {
                LOG.I("SchemeHelper", "bad book link " + uri);
                return;
            }
            BookShelfActions.openBookOrDownload(bookId, type, URL.URL_BOOK_DOWNLOAD_CMD + bookId, true);
        }
    }
}
