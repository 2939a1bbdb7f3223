/*
 * Told of a failed download with its DownloadInfo, the BaseException and an int action.
 */
package app.download4;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

public interface DownloadErrorListener {

    void onDownloadError(DownloadInfo downloadInfo, BaseException baseException, int intAction);
}
