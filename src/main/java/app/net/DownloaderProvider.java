package app.net;

import android.content.Context;

/**
 * The one request queue that the config code sends on.
 */
public class DownloaderProvider {
    public static Downloader downloader;

    public static synchronized Downloader getDownloader(Context context) {
        if (downloader == null) {
            downloader = new Downloader();
        }
        return downloader;
    }
}
