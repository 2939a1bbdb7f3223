package setupBrightnessWindow;

import android.net.Uri;

/**
 * Names the file of a download.
 */
public interface DownloadMonitor {
    Uri resolveUri(String name, String ext);
}
