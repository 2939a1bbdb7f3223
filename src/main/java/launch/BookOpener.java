package launch;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import web.WebLauncher;

/**
 * Third-party jumps into the app: a link "zhangyueireader://BASE64" (or "androidzhangyueireader://")
 * whose payload is the JSON {"Action":"third_part_jump","Data":{...}}. Data names a web page
 * ("Url") or a book ("BookId"), which opens in the app.
 */
public class BookOpener {

    public static boolean openFromIntent(Activity activity, Intent intent) {
        return open(activity, intent, "zhangyueireader://");
    }

    public static boolean openFromAndroidIntent(Intent intent) {
        return open(null, intent, "androidzhangyueireader://");
    }

    private static boolean open(Activity activity, Intent intent, String prefix) {
        String link = intent == null ? null : intent.getDataString();
        if (link == null || !link.toLowerCase().startsWith(prefix)) {
            return false;
        }
        try {
            String payload = new String(Base64.decode(link.substring(prefix.length()), 0), "UTF-8");
            JSONObject json = new JSONObject(payload);
            JSONObject data = json.optJSONObject("Data");
            if (!"third_part_jump".equals(json.optString("Action")) || data == null) {
                return false;
            }
            String url = data.optString("Url");
            int bookId = data.optInt("BookId");
            if (TextUtils.isEmpty(url) && bookId > 0) {
                url = URL.URL_BOOK_ONLINE_DETAIL + bookId;
            }
            Activity host = activity != null ? activity : APP.getCurrActivity();
            if (TextUtils.isEmpty(url) || host == null) {
                return false;
            }
            WebLauncher.openWebPage(host, url, false);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /** The online page of a book, as shares link to it. */
    public static String getBookUrl(int bookId) {
        return URL.URL_BOOK_ONLINE_DETAIL + bookId;
    }

    /** Opens the intent's address (an order's redirect) in the app's web screen. */
    public static void launch(Activity activity, Intent intent, com.torbedor.iReader.account.LauncherByType type) {
        Activity host = activity != null ? activity : APP.getCurrActivity();
        if (host != null && intent.getData() != null) {
            WebLauncher.openWebPage(host, intent.getDataString(), false);
        }
    }
}
