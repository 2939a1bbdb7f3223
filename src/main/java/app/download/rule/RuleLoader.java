package app.download.rule;

import android.content.Context;

import app.settings.DownloadSettings;

/**
 * Loads the downloader's global settings once set-up is built.
 */
public class RuleLoader {
    public static void load(Context context) {
        DownloadSettings.loadGlobalSettings();
    }
}
