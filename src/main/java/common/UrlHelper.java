package common;

import android.text.TextUtils;

/**
 * Makes the server's page addresses loadable: trims them, and gives scheme-relative ("//host/...")
 * addresses the http scheme.
 */
public class UrlHelper {

    public static String resolveUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        url = url.trim();
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        return url;
    }
}
