/*
 * A single callback that receives a download's info, the BaseException raised and an integer code.
 */
package setupBrightnessWindow;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Told of a download's failures.
 */
public interface FailureHandler {
    void handleFailure(DownloadInfo downloadInfo, BaseException error, int code);
}
