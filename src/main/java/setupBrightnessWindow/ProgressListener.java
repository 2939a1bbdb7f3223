/*
 * Start and end callbacks, each given a DownloadTask and a status.
 */
package setupBrightnessWindow;

import app.download.task.DownloadTask;

public interface ProgressListener {
    void onProgressStart(DownloadTask task, int status);

    void onProgressEnd(DownloadTask task, int status);
}
