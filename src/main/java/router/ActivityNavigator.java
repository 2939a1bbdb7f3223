package router;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns page routes into fragments. Plugin pages are named "plugin://PLUGIN/Page"; the app's own
 * pages are named after their class ("page://CLASS", the class's full name or, for the pages in
 * PAGES, its simple name) and show in the one page host, ActivityPageHost. This build has no plugin
 * runtime to load a plugin's classes, so a plugin page that has a web version shows it in a
 * WebFragment; routes that nothing serves give null, and the caller keeps its own page.
 */
public class ActivityNavigator {
    public static final String PLUGIN_SCHEME = "plugin://";
    public static final String PAGE_SCHEME = "page://";

    /** The app's own pages by the simple name that their routes use. */
    public static final Map<String, Class<? extends Fragment>> PAGES = new HashMap<>();

    static {
        PAGES.put("PriceRemindFragment", com.torbedor.iReader.bookshelf.ui.PriceRemindFragment.class);
        PAGES.put("RewardCoinFragment", app.bookshelf.reward.RewardCoinFragment.class);
        PAGES.put("MessageFragment", com.torbedor.iReader.ui.fragment.MessageFragment.class);
        PAGES.put("NetworkDiagnoseFragment", com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment.class);
        PAGES.put("LocalBookFragment", com.torbedor.iReader.local.filelocal.LocalBookFragment.class);
        PAGES.put("CloudFragment", com.torbedor.iReader.cloud3.ui.CloudFragment.class);
    }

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
        // A page of one book (the chapter tail's more books) ends in "bid=": the bundle's id names it.
        if (webUrl.endsWith("bid=") && bundle != null) {
            webUrl += bundle.getString("id", "");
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
        if ("pluginwebdiff_bookstore2/ChapterTailFragment".equals(page)) {
            return URL.URL_MORE_BOOK;
        }
        return null;
    }

    /**
     * Opens the page of the address: one of the app's own pages, a web address, or the web version
     * of a plugin page in the app's web screen. A page that nothing serves in this build is only
     * logged.
     */
    public static void openUrl(android.content.Context context, String url, Bundle bundle) {
        startFragment(false, context, url, bundle, -1, false);
    }

    /** The route of one of the app's own pages, by its class name. */
    public static String getFragmentUrl(String fragmentName) {
        return toRouteName(fragmentName);
    }

    /**
     * The fragment class of an app page's route ("page://NAME", NAME a full class name or a name
     * in PAGES), or null when the app has no such page.
     */
    public static Class<? extends Fragment> getPageClass(String url) {
        String name = url.substring(PAGE_SCHEME.length());
        if (name.indexOf('?') >= 0) {
            name = name.substring(0, name.indexOf('?'));
        }
        if (PAGES.containsKey(name)) {
            return PAGES.get(name);
        }
        try {
            return Class.forName(name).asSubclass(Fragment.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Shows the page of the route in a screen of its own: an app page ("page://NAME") in
     * ActivityPageHost with the bundle as its arguments, a web or plugin page in the web screen.
     * With a request code of 0 or more the caller gets a result back.
     */
    public static void startFragment(boolean animate, android.content.Context context, String url, Bundle bundle,
                                     int requestCode, boolean finishCaller) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith(PAGE_SCHEME) && getScreenIntent(context, url) != null) {
            start(context, getScreenIntent(context, url).putExtras(bundle == null ? new Bundle() : bundle), requestCode, finishCaller);
            return;
        }
        if (url.startsWith(PAGE_SCHEME)) {
            Class<? extends Fragment> page = getPageClass(url);
            if (page == null) {
                LOG.I("ActivityNavigator", "no page for " + url);
                return;
            }
            start(context, ActivityPageHost.newIntent(context, page, bundle), requestCode, finishCaller);
            return;
        }
        String webUrl = url;
        if (url.startsWith(PLUGIN_SCHEME)) {
            BaseFragment fragment = createFragment(url, bundle);
            webUrl = fragment == null ? null : fragment.getArguments().getString("url");
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            webUrl = null;
        }
        if (webUrl == null) {
            LOG.I("ActivityNavigator", "no page for " + url);
            return;
        }
        android.content.Intent intent = new android.content.Intent(context, com.torbedor.iReader.online.ui.ActivityWeb.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("url", webUrl);
        start(context, intent, requestCode, finishCaller);
    }

    private static void start(android.content.Context context, android.content.Intent intent, int requestCode,
                              boolean finishCaller) {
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

    /** The app's screen (an activity of its manifest) that a route "page://NAME" names, or null. */
    public static android.content.Intent getScreenIntent(android.content.Context context, String url) {
        String name = url.substring(PAGE_SCHEME.length()).split("\\?")[0];
        try {
            android.content.pm.ActivityInfo[] screens = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_ACTIVITIES).activities;
            for (android.content.pm.ActivityInfo screen : screens == null ? new android.content.pm.ActivityInfo[0] : screens) {
                if (screen.name.endsWith("." + name)) {
                    return new android.content.Intent().setClassName(context, screen.name);
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }
        return null;
    }

    /** Opens the page (a plugin's page in the web screen). */
    public static void openPage(android.app.Activity activity, String url, Bundle bundle, int requestCode, boolean animate) {
        startFragment(animate, activity, url, bundle, requestCode, false);
    }

    public static void startFragment(android.app.Activity activity, String url, Bundle bundle) {
        startFragment(false, activity, url, bundle, -1, false);
    }
}
