package download.util;

import app.download2.DownloadComponentManager;

/**
 * Feature bits of the downloader, from the device settings' "download_flags".
 */
public class DownloadFlags {
    public static boolean isEnabled(int bit) {
        return (DownloadComponentManager.getDeviceJson().optLong("download_flags", 0) & bit) != 0;
    }

    public static boolean isFlagEnabled(int bit) {
        return isEnabled(bit);
    }
}
