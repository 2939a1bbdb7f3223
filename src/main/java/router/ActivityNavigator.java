package router;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Turns page routes into fragments. Plugin pages are named "plugin://PLUGIN/Page"; the app's own
 * pages are named after their class ("page://CLASS"). This build has no plugin runtime to load a
 * plugin's classes, so a plugin page that has a web version shows it in a WebFragment; routes that
 * nothing serves give null, and the caller keeps its own page.
 */
public class ActivityNavigator {
    public static final String PLUGIN_SCHEME = "plugin://";
    public static final String PAGE_SCHEME = "page://";

    public static String getPluginPrefix(String pluginName) {
        return PLUGIN_SCHEME + pluginName;
    }

    public static String toRouteName(String className) {
        return PAGE_SCHEME + className;
    }

    public static BaseFragment createFragment(String url, Bundle bundle) {
        if (TextUtils.isEmpty(url) || !url.startsWith(PLUGIN_SCHEME)) {
            return null;
        }
        String page = url.substring(PLUGIN_SCHEME.length());
        int query = page.indexOf('?');
        if (query >= 0) {
            page = page.substring(0, query);
        }
        String plugin = page.indexOf('/') > 0 ? page.substring(0, page.indexOf('/')) : page;
        String webUrl = getWebPage(page);
        if (webUrl == null) {
            LOG.I("ActivityNavigator", "no page for " + url + ", plugin installed: " + PluginManager.isInstalled(plugin));
            return null;
        }
        Bundle args = bundle == null ? new Bundle() : new Bundle(bundle);
        // The page's own parameters (the common ones and the channel visit) go along to its web version.
        String params = bundle == null ? null : Uri.parse(bundle.getString("url", "")).getEncodedQuery();
        if (!TextUtils.isEmpty(params)) {
            webUrl += (webUrl.contains("?") ? "&" : "?") + params;
        }
        args.putString("url", webUrl);
        return WebFragment.newInstance(args);
    }

    /** The web version of a plugin page ("PLUGIN/Page"), or null when it has none. */
    public static String getWebPage(String page) {
        if ("pluginwebdiff_bookstore/BookStoreFragment".equals(page)) {
            return URL.URL_ONLINE_HOMEPAGE;
        }
        return null;
    }
}
