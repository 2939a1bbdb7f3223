package app.shelf;

import android.net.Uri;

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

    public static void handleScheme(Uri uri, boolean direct) {
        LOG.I("SchemeHelper", "scheme link " + uri + ", direct " + direct);
    }
}
