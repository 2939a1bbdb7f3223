/*
 * Download list listener: one finished item with a delete-file flag, or the whole loaded list.
 */
package app.download4;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

public interface DownloadListListener {

    void onDownloadFinished(DownloadInfo downloadHash, boolean isDeleteFile);

    void onDownloadListLoaded(List<DownloadInfo> downloadHashList);
}
