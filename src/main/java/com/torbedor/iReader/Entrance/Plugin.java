package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginManager;
import com.vellelor.cata.akmh.R;

/**
 * Ways into the app's plugins: installing the PDF and Office readers, and the plugin and download
 * lists. A plugin installs from the packages that ship with the app; the lists' screens come with
 * the plugin jobs, and until then a tap says they are unavailable.
 */
public class Plugin {
    public static final String PLUGIN_PDF = "pluginwebdiff_pdf";
    public static final String PLUGIN_OFFICE = "plugin_office";

    public static boolean startPluginPDF(Activity activity) {
        return install(PLUGIN_PDF);
    }

    public static boolean startPluginOffice(Activity activity) {
        return install(PLUGIN_OFFICE);
    }

    public static void startPlugin(Activity activity, Bundle extras) {
        APP.showToast(APP.getString(R.string.plugin_unavailable));
    }

    public static void startDownload(Activity activity, Bundle extras) {
        APP.showToast(APP.getString(R.string.plugin_unavailable));
    }

    private static boolean install(String name) {
        boolean installed = PluginManager.installAssetPlugin(name);
        APP.showToast(APP.getString(installed ? R.string.plugin_installed : R.string.plugin_unavailable));
        return installed;
    }
}
