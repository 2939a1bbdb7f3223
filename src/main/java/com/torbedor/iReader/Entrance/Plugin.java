package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginFactory;
import com.vellelor.cata.akmh.R;

import app.plugin.PluginInstaller;

/**
 * Ways into the app's plugins: installing the PDF and Office readers, and the plugin and download
 * lists. A plugin installs on a worker thread through its PluginInstaller, from the package a
 * download left or else the one that ships with the app, and then its older versions are cleaned.
 * The lists' screens are not in this build, so a tap says they are unavailable.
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

    /** Starts the install; the user hears how it went. */
    private static boolean install(String name) {
        final PluginInstaller plugin = PluginFactory.createPlugin(name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean installed = plugin.installFromZip();
                if (installed) {
                    plugin.cleanOldPlugins();
                }
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(APP.getString(installed ? R.string.plugin_installed : R.string.plugin_unavailable));
                    }
                });
            }
        }, "PluginInstall").start();
        return true;
    }
}
