/*
 * Supplies task names and receives DownloadInfo lists with an integer result.
 */
package app.download2;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

public interface DownloadListProvider {
    List<String> getTaskNames();

    void notifyTasks(List<DownloadInfo> list, int result);
}
