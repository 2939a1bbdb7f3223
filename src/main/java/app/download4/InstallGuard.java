package app.download4;

import app.settings.DownloadSettings;

/**
 * Holds back a background install when the global settings ask for it
 * ("install_in_background_disabled" 1).
 */
public class InstallGuard {
    public static boolean shouldSkipInstall() {
        return DownloadSettings.getEmpty().getInt("install_in_background_disabled", 0) == 1;
    }
}
