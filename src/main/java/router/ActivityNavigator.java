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

    /** The same as getPluginPrefix, under the name other callers use. */
    public static String getPluginPath(String pluginName) {
        return getPluginPrefix(pluginName);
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
            LOG.I("ActivityNavigator", "no page for " + url + ", plugin installed: " + PluginManager.isInstall(plugin));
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

    /**
     * Opens the page of the address: a web address, or the web version of a plugin page, in the
     * app's web screen. A page that nothing serves in this build is only logged.
     */
    public static void openUrl(android.content.Context context, String url, Bundle bundle) {
        startFragment(false, context, url, bundle, -1, false);
    }

    /** The route of one of the app's own pages, by its class name. */
    public static String getFragmentUrl(String fragmentName) {
        return toRouteName(fragmentName);
    }

    /**
     * Shows the page of the route in a screen of its own; with a request code of 0 or more the
     * caller gets a result back.
     */
    public static void startFragment(boolean animate, android.content.Context context, String url, Bundle bundle,
                                     int requestCode, boolean finishCaller) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        String webUrl = url;
        android.content.Intent intent = null;
        if (url.startsWith(PAGE_SCHEME)) {
            intent = getPageIntent(context, url.substring(PAGE_SCHEME.length()));
            webUrl = null;
        } else if (url.startsWith(PLUGIN_SCHEME)) {
            BaseFragment fragment = createFragment(url, bundle);
            webUrl = fragment == null ? null : fragment.getArguments().getString("url");
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            webUrl = null;
        }
        if (webUrl == null && intent == null) {
            LOG.I("ActivityNavigator", "no page for " + url);
            return;
        }
        if (intent == null) {
            intent = new android.content.Intent(context, com.torbedor.iReader.online.ui.ActivityWeb.class);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (webUrl != null) {
            intent.putExtra("url", webUrl);
        }
        if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            if (finishCaller) {
                activity.finish();
            }
        } else {
            context.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void startFragment(android.app.Activity activity, String url, Bundle bundle) {
        startFragment(false, activity, url, bundle, -1, false);
    }

    /**
     * The screen of one of the app's own pages ("page://NAME"): the app's activity of that name,
     * or the page (a fragment of ui.fragment) in the page host screen; null when there is none.
     */
    public static android.content.Intent getPageIntent(android.content.Context context, String name) {
        if (name.indexOf('?') >= 0) {
            name = name.substring(0, name.indexOf('?'));
        }
        try {
            android.content.pm.ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities;
            for (android.content.pm.ActivityInfo info : activities == null ? new android.content.pm.ActivityInfo[0] : activities) {
                if (info.name.endsWith("." + name)) {
                    return new android.content.Intent().setClassName(context, info.name);
                }
            }
            String page = FRAGMENT_PACKAGE + name;
            if (android.support.v4.app.Fragment.class.isAssignableFrom(Class.forName(page))) {
                return new android.content.Intent(context, com.torbedor.iReader.app.ui.ActivityFragmentHost.class)
                        .putExtra(com.torbedor.iReader.app.ui.ActivityFragmentHost.KEY_PAGE, page);
            }
        } catch (Exception e) {
            LOG.I("ActivityNavigator", "no page " + name);
        }
        return null;
    }

    public static final String FRAGMENT_PACKAGE = "com.torbedor.iReader.ui.fragment.";
}
